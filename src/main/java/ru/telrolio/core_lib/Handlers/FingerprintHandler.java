/*
 * Runs a fingerprint scan through FingerprintManager and acts as its callback. Errors,
 * non-matching fingers and hints are only logged under the "fingerprint" tag. A successful match
 * is passed to the context, but only when that context is an ActivityBase. startAuth must be
 * called to begin a scan; the framework then calls the methods below.
 */
package ru.telrolio.core_lib.Handlers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Used both for the permission check and as the target of the success notification.
     */
    private Context context;

    // Конструктор с контекстом
    public FingerprintHandler(Context mContext) {
        context = mContext;
    }


    private CancellationSignal cancellationSignal;

    // Запуск сканера отпечатка пальца, если есть разрешение
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        // Without the USE_FINGERPRINT permission the method returns silently, so no callback fires
        // for this attempt.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Flags are 0 and no Handler is passed; each call stores a fresh CancellationSignal in the
        // field.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    // Вызываем автоматически, при ошибки
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        String error = "Authentication error\n" + errString;
        Log.e("fingerprint", error);
    }

    // Вызываем автоматически, когда палец не совпадает с тем, что в датчики
    @Override
    public void onAuthenticationFailed() {
        String error = "Authentication failed";
        Log.e("fingerprint", error);
    }

    // Подсказка во время распознавания
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        String error = "Authentication help\n\"" + helpString;
        Log.e("fingerprint", error);
    }

    // Отпечаток распознан
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Log.e("fingerprint", "Success!");
        // Сообщаем активити об успешной авторизации
        if(context instanceof ActivityBase)
        ((ActivityBase)context).onFingerAuthSucceeded();
    }
}
