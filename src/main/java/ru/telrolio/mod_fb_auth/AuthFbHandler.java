/*
 * Drives Firebase phone-number sign-in for an activity: mCallbacks receives the verification
 * events (code sent, instant verification, failure), keeps the verification id and passes any
 * ready credential to signInWithPhoneAuthCredential, which reports the outcome. The activity is
 * reached only through optional AuthFbListener calls, checked with instanceof each time, so a
 * context that does not implement it still gets dialogs and toasts but no progress notifications.
 * Failures are mapped by exception type and error code to Russian alert messages. Unrecognised
 * ones go through UnknownError, which posts a report to the server and adds a button for emailing
 * support.
 */
package ru.telrolio.mod_fb_auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import org.json.JSONObject;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class AuthFbHandler{

    ActivitySubjectArea ctx;

    /**
     * If FirebaseAuth.getInstance throws IllegalStateException, mAuth stays null and every later
     * sign-in attempt silently does nothing.
     */
    public AuthFbHandler(ActivitySubjectArea c){
        ctx = c;
        try{
            mAuth = FirebaseAuth.getInstance();
        }catch (IllegalStateException e){
        }
    }

    FirebaseAuth mAuth;

    /**
     * The completion listener is registered with ctx as its activity, so the Tasks library
     * detaches it when that activity stops.
     */
    public void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // Firebase was not available in the constructor; returning here means no listener method,
        // not even loadFinish, is called.
        if(mAuth==null)
            return;
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(ctx, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // loadFinish runs before the result check so the listener leaves its
                        // loading state on success and failure alike.
                        if(ctx instanceof AuthFbListener)
                            ((AuthFbListener)ctx).loadFinish();
                        if (task.isSuccessful()) {
                            if(ctx instanceof AuthFbListener)
                                ((AuthFbListener)ctx).authSuccess();
                        } else {
                            // This fallback text is used only in the unknown-error report and
                            // email, never in the dialog message itself.
                            String exex = "task.getException() вернул null. Текст ошибки показать не можем.";
                            if(task.getException()!=null)
                                exex = task.getException().toString();
                            // Sign in failed, display a message
                            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle("Не удалось верифицировать код");
                            // Checks run in order: too many requests, expired session, wrong code,
                            // network, and anything else is treated as unknown.
                            if (task.getException() instanceof FirebaseTooManyRequestsException) {
                                builder.setMessage("Слишком много запросов на авторизацию этого номера. " +
                                        "Сервис сможет повторно отправить смс только через 4 часа. Извините :(");
                            } else {
                                if (task.getException() instanceof FirebaseAuthInvalidCredentialsException
                                        && ((FirebaseAuthInvalidCredentialsException)task.getException()).getErrorCode()
                                        .equals("ERROR_SESSION_EXPIRED")) {
                                    builder.setMessage("Срок действия кода истек. " +
                                            "Либо этот код уже ввели. Необходимо получить новый код.");
                                    // For an expired code the listener is also asked to restart
                                    // with setNewPhone; the dialog is still shown afterwards.
                                    if(ctx instanceof AuthFbListener) {
                                        ((AuthFbListener)ctx).setNewPhone();
                                    }
                                }else {
                                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException
                                            && ((FirebaseAuthInvalidCredentialsException)task.getException()).getErrorCode()
                                            .equals("ERROR_INVALID_VERIFICATION_CODE")) {
                                        builder.setMessage("Код подтверждения неверный.");
                                    }else{
                                        if(task.getException() instanceof FirebaseNetworkException){
                                            builder.setMessage("Нет связи с сервисом проверки номеров.");
                                        }else{
                                            // UnknownError sets the message and a
                                            // write-to-developers button on this same builder and
                                            // posts the report immediately.
                                            UnknownError("Ошибка при вводе кода подтверждения авторизации.",
                                                    "Код подтверждения проверить не удается. Почему? Пока непонятно." +
                                                            " Ошибка уже отправлена разработчикам. Можете написать нам, " +
                                                            "возможно мы сможем помочь.", exex, builder);
                                        }
                                    }
                                }
                            }
                            // Every failure branch falls through to here, so one dialog is shown
                            // for each failed sign-in.
                            builder.setCancelable(true);
                            builder.show();
                        }
                    }
                });
    }

    /**
     * Set by onCodeSent; stays null until a code has been sent and is overwritten on each new
     * send.
     */
    public String _verificationId;
    // Callback function for Phone Auth
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks =

            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Reached without the user typing a code; loadFinish is called here and again when the
        // sign-in task completes.
        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            // This callback will be invoked in two situations:
            // 1 - Instant verification. In some cases the phone number can be instantly
            //     verified without needing to send or enter a verification code.
            // 2 - Auto-retrieval. On some devices Google Play services can automatically
            //     detect the incoming verification SMS and perform verification without
            //     user action.
            if(ctx instanceof AuthFbListener)
                ((AuthFbListener)ctx).loadFinish();
            signInWithPhoneAuthCredential(credential);
        }

        // Reached when the verification request itself fails, before any code is entered.
        @Override
        public void onVerificationFailed(FirebaseException e) {
            // This callback is invoked in an invalid request for verification is made,
            // for instance if the the phone number format is not valid.
            if(ctx instanceof AuthFbListener)
                ((AuthFbListener)ctx).loadFinish();
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle("Не удалось отправить смс");
            if (e instanceof FirebaseTooManyRequestsException) {
                builder.setMessage("Слишком много запросов на авторизацию этого номера. " +
                        "Сервис сможет повторно отправить смс только через 4 часа. Извините :(");
            } else {
                if (e instanceof FirebaseAuthInvalidCredentialsException
                        && ((FirebaseAuthInvalidCredentialsException)e).getErrorCode()
                        .equals("ERROR_INVALID_PHONE_NUMBER")) {
                    builder.setMessage("Неверный формат телефона. " +
                            "Либо такого телефона не существует.");
                }else{
                    if(e instanceof FirebaseNetworkException){
                        builder.setMessage("Нет связи с сервисом проверки номеров.");
                    }else{
                        // The unknown case hands control to the listener's sendCall and returns
                        // before builder.show, so no dialog appears for it here, although
                        // UnknownError has already posted the error report.
                        UnknownError("Ошибка авторизации по телефону.",
                                "Сервис не смог отправить смс на Ваш номер. Почему? " +
                                        "Пока непонятно. Ошибка уже отправлена разработчикам. " +
                                        "Можете написать нам, возможно мы сможем помочь.", e.toString(), builder);
                        if(ctx instanceof AuthFbListener)
                            ((AuthFbListener)ctx).sendCall();
                        return;//вернем звонок
                    }
                }
            }
            builder.setCancelable(true);
            builder.show();
        }

        // The resending token is not kept, so a later request cannot force a resend with it.
        @Override
        public void onCodeSent(String verificationId,
                               PhoneAuthProvider.ForceResendingToken token) {
            // The SMS verification code has been sent to the provided phone number, we
            // now need to ask the user to enter the code and then construct a credential
            // by combining the code with a verification ID.

            // Save verification ID so we can use it later
            if(ctx instanceof AuthFbListener)
                ((AuthFbListener)ctx).loadFinish();
            Toast.makeText(ctx,"Код подтверждения выслан", Toast.LENGTH_SHORT).show();
            // Stored before waitFbCode so a listener reading _verificationId from that call
            // already sees the new id.
            _verificationId = verificationId;
            if(ctx instanceof AuthFbListener)
                ((AuthFbListener)ctx).waitFbCode();
        }
    };

    /**
     * Builds a diagnostic text, posts it to the server, then sets the message and a positive
     * button on the caller's builder; showing the dialog is left to the caller.
     */
    void UnknownError(String theme, String message, final String errorDetails,
                      AlertDialog.Builder builder){
        String version;
        try {
            // Flags 0 request only the basic package information, which is enough for packageName
            // and versionName.
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Gives a value shaped as "<packageName>/<versionName>".
            version = pInfo.packageName+"/"+ pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A missing package only degrades the report text; the error is still sent and the
            // dialog still built.
            version = "Не знаем версию =(";
        }
        final String version_f=version;
        // Stays empty when ctx is not an AuthFbListener, so the report then carries no phone
        // number.
        String phone = "";
        if(ctx instanceof AuthFbListener)
            phone = ((AuthFbListener)ctx).getPhoneForAuth();
        // Joins release, incremental build, manufacturer, model and product so support can
        // identify the device.
        String model = " (Android "+Build.VERSION.RELEASE+"; "+Build.VERSION.INCREMENTAL+") "
                +Build.MANUFACTURER+" "+Build.MODEL+" "+Build.PRODUCT;

        final String theme2 = theme;
        // Only the email body uses this combined text; SendError receives the pieces separately.
        final String txt = theme
                +" \nВерсия " + version
                +"\nАппарат " + model
                +"\nВведенный телефон " + phone
                +"\nТекст ошибки " + errorDetails;
        // The report goes out as soon as the dialog is prepared, whether or not the user taps the
        // button.
        SendError(version, phone, model, errorDetails);

        builder.setMessage(message);
        builder.setPositiveButton("Написать разработчикам",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        // Each part is passed through Uri.encode so spaces, line breaks and
                        // Cyrillic text survive inside the mailto URI.
                        intent.setData(Uri.parse("mailto:" + Uri.encode(LocalDataManager.sup_mail) +
                                "?subject=" + Uri.encode(theme2+" Андроид. "+version_f) +
                                "&body=" + Uri.encode(txt)));
                        // createChooser lets the user pick which mail app handles the
                        // ACTION_SENDTO intent.
                        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.mail_to_dev)));
                    }
                });
    }

    /**
     * POSTs the four fields to errors_from_mp.php through JsonStore; the result handler is empty,
     * so any reply or failure is ignored.
     */
    public void SendError(String version, String phone, String model, String string){
        JsonStore store = new JsonStore(ctx);
        store.SetParams("version", version,
                "phone", phone,
                "model", model,
                "error", string);
        store.RequestForURL("errors_from_mp.php", new ArgumentProc() {
            @Override
            public void Proc(JSONObject result, Context ctx, int color, String message, String image) {
            }
        }, JsonStore.RequestMethod.POST, "none", true);
    }


}
