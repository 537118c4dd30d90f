/*
 * Guards entry to the app with a numeric PIN and, when enabled and available, a fingerprint
 * prompt; either path ends in Success, which returns RESULT_OK and closes the screen. Digits from
 * the pad build up the pin field, NumbClick checks it against LocalDataManager.Pin once the
 * lengths match, and refreshLayPoints redraws the dots. The same screen also saves a new PIN
 * through Done and wipes all data through Fogot. For fingerprints, onCreate builds the prompt
 * before Binding calls startFingerPrint, which creates a Keystore key, binds a cipher to it and
 * passes that cipher to the prompt.
 */
package ru.telrolio.mod_login;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class PinActivity extends ActivitySubjectArea {
    /**
     * Digits typed so far in this session; it is cleared after a wrong full-length entry and
     * shortened by the erase button.
     */
    String pin = "";
    /**
     * Set by generateKey and reused by initCipher, so generateKey must run first or initCipher
     * fails and returns false.
     */
    private KeyStore keyStore;
    // Имя ключа в AndroidKeyStore
    static final String KEY_NAME = "yourKey";

    /**
     * Built once in onCreate and reused by every startFingerPrint call.
     */
    private BiometricPrompt biometricPrompt;
    /**
     * Cipher bound to the Keystore key; it is wrapped in the CryptoObject that the prompt unlocks.
     */
    private Cipher cipher;
    private KeyGenerator keyGenerator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin);
        ViewLayer.setBackBtn(true);
        ViewLayer.SetTitle("");
        ViewLayer.chTitleColor(R.color.login_txt);
        // The prompt must exist before Binding, because Binding may call startFingerPrint, which
        // uses it straight away.
        biometricPrompt = createBiometricPrompt();
        Binding();
    }

    /**
     * Callbacks run on the main executor, so onFingerAuthSucceeded can finish the activity
     * directly. Only success has an effect; errors and failed reads just call super, the prompt
     * closes, and the PIN pad stays usable.
     */
    BiometricPrompt createBiometricPrompt() {
        BiometricPrompt biometricPrompt;
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                onFingerAuthSucceeded();
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                super.onAuthenticationError(errMsgId, errString);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        };
        biometricPrompt = new BiometricPrompt(PinActivity.this, executor, callback);

        return biometricPrompt;
    }

    /**
     * Shared exit for both the PIN path and the fingerprint path; the caller gets RESULT_OK with
     * no data.
     */
    void Success() {
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Sets the prompt text for the enabled methods. When no PIN is required, the digit pad is
     * hidden. The fingerprint prompt starts only when the user enabled it and
     * isFingerPrintAvailable passes.
     */
    @Override
    protected void Binding() {
        TextView title = findViewById(R.id.txt_title);

        title.setText("Введите ПИН...");
        if (!LocalDataManager.requirePIN)
            findViewById(R.id.lay_numbers).setVisibility(View.INVISIBLE);
        else
            refreshLayPoints();

        if (LocalDataManager.useFprint && isFingerPrintAvailable(this)) {
            title.setText("Введите ПИН или воспользуйтесь входом через отпечаток пальца");
            if (!LocalDataManager.requirePIN)
                title.setText("Воспользуйтесь входом через отпечаток пальца");
            startFingerPrint();
        }
    }

    /**
     * Saves the typed digits as the new PIN and turns on the PIN requirement. Both the flag and
     * the value are persisted through LocalDataManager before the screen closes. An empty entry is
     * refused with a toast.
     */
    public void Done(View view) {
        if (pin.length() > 0) {
            LocalDataManager.requirePIN = true;
            LocalDataManager.Pin = pin;
            LocalDataManager.requirePINSave();
            LocalDataManager.PINSave();

            Toast.makeText(this, "ПИН установлен", Toast.LENGTH_SHORT).show();
            finish();
        } else
            Toast.makeText(this, "Вы не ввели ни одной цифры", Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for confirmation first, because the positive button erases all locally stored data.
     */
    public void Fogot(View view) {
        AlertDialog.Builder a_builder = new AlertDialog.Builder(this);
        a_builder.setTitle("Сбросить данные?");
        a_builder.setMessage(getString(R.string.del_pin));
        a_builder.setPositiveButton("Сбросить данные", (dialog, which) -> onFogotPositiveClick());
        a_builder.setNegativeButton("Отмена", null);
        a_builder.setCancelable(true);

        AlertDialog alert = a_builder.create();
        alert.show();
    }

    /**
     * Erases local data, then restarts the app: finishAffinity closes every activity in the task
     * and the launch intent opens the entry screen fresh.
     */
    void onFogotPositiveClick() {
        LocalDataManager.DeleteData();
        Context context = getBaseContext();
        Intent i = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        finishAffinity();
        startActivity(i);
    }

    /**
     * Digit keys are TextViews and the erase key is an ImageView; the same handler serves both.
     */
    public void NumbClick(View view) {
        if (view instanceof TextView) {
            pin += ((TextView) view).getText().toString();
            refreshLayPoints();
            // Checks only when the entry reaches the stored PIN length. For example, with a stored
            // "1234", typing "1235" shows "Неверно" on the fourth digit and resets the entry,
            // while "1234" calls Success. If the stored PIN is empty, the lengths never match
            // after a digit, so no check happens.
            if (pin.length() == LocalDataManager.Pin.length())
                if (pin.equals(LocalDataManager.Pin))
                    Success();
                else {
                    Toast.makeText(this, "Неверно", Toast.LENGTH_SHORT).show();
                    pin = "";
                    refreshLayPoints();
                }
        }
        // The erase key drops the last digit and does nothing on an empty entry.
        if (view instanceof ImageView && pin.length() > 0) {
            pin = pin.substring(0, pin.length() - 1);
            refreshLayPoints();
        }
    }

    /**
     * Draws one dot per digit of the stored PIN, filling as many as have been typed. With a stored
     * PIN of length 4 and pin "12", the first two dots get the filled background and the last two
     * the gray one.
     */
    void refreshLayPoints() {
        LinearLayout layPoints = findViewById(R.id.lay_points);
        layPoints.removeAllViews();
        int maxlen = pin.length();
        maxlen = LocalDataManager.Pin.length();

        // The dots are 15 by 15 with an 8 margin on each side, converted by toPixels.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(toPixels(15), toPixels(15));
        lparams.setMargins(toPixels(8), toPixels(8), toPixels(8), toPixels(8));


        for (int i = 0; i < maxlen; i++) {
            View view = new View(this);
            view.setLayoutParams(lparams);
            if (i < pin.length())
                view.setBackgroundResource(R.drawable.bkgr_w_r10);
            else
                view.setBackgroundResource(R.drawable.bkgr_gray_r10);
            layPoints.addView(view);
        }
    }

    /**
     * A new key is generated on each call; if that throws, the error is printed and the method
     * still tries initCipher with whatever key is stored. The prompt is shown only when the cipher
     * was initialised.
     */
    void startFingerPrint() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

        try {
            generateKey();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (initCipher()) {
            BiometricPrompt.PromptInfo promptInfo = createPromptInfo();


            // Tying the prompt to the cipher means success is reported only after the key, which
            // requires user authentication, has been unlocked.
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        }
    }

    /**
     * Allows only strong biometrics and needs no extra confirmation tap after a match.
     * BiometricPrompt requires a negative button when device credentials are not allowed.
     */
    BiometricPrompt.PromptInfo createPromptInfo() {
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Вход в приложение")
                .setSubtitle("Используйте отпечаток пальца")
                .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                .setConfirmationRequired(false)
                .setNegativeButtonText("Отмена")
                .build();
    }

    /**
     * Создает секретный ключ, который будет использоваться для аутентификации.
     *
     * @throws Exception
     */
    public void generateKey() throws Exception {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            keyStore.load(null);

            // AES key for encryption and decryption with CBC and PKCS7 padding;
            // setUserAuthenticationRequired makes the key usable only after the user
            // authenticates.
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            keyGenerator.generateKey();
        } catch (KeyStoreException
                | RuntimeException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            exc.printStackTrace();
            // Rewraps every listed failure in a plain Exception, so callers catch a single type.
            throw new Exception(exc);
        }
    }


    /**
     * Инициализация алгоритма шифрования
     *
     * @return true, если шифр инициализирован ключом
     */
    public boolean initCipher() {
        // Uses the same algorithm, mode and padding as the key spec in generateKey; a mismatch
        // would make cipher.init throw.
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
        }
        try {
            keyStore.load(null);
            // The key is loaded again by its alias, so any key already stored under KEY_NAME is
            // used.
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            // Any failure here, such as a missing key or keyStore not set, returns false, so
            // startFingerPrint skips the prompt.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onFingerAuthSucceeded() {
        Success();
    }

    /**
     * Checks in order: compat hardware, the platform fingerprint service and its hardware, the
     * USE_FINGERPRINT permission, at least one enrolled fingerprint, and a secure lock screen. It
     * returns true only if all of them pass.
     */
    public static boolean isFingerPrintAvailable(Context context) {
        boolean result = false;
        FingerprintManagerCompat fmc = FingerprintManagerCompat.from(context);
        if (fmc.isHardwareDetected()) {                      // Определяем, есть ли датчик отпечатка
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if(fingerprintManager == null || !fingerprintManager.isHardwareDetected())
                return false;
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
                return false;
            if (!fingerprintManager.hasEnrolledFingerprints())
                return false;
            // A secure keyguard is needed because Keystore keys that require authentication can
            // only be created while a lock screen is set.
            result =  (keyguardManager!=null && keyguardManager.isKeyguardSecure());
        }
        return result;
    }
}
