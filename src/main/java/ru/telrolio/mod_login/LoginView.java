/*
 * Holds the login screen's widgets and switches it between phone entry and code entry. Binding
 * looks the widgets up in MainView_2 and installs watchers: a non-empty phone enables the enter
 * button, and a code field of exactly four characters triggers confirmation, routed to Telegram or
 * SMS by the telegram flag. setNewPhone and back return to phone entry, waitCode shows the code
 * field with a prompt chosen by callAuth or telegram, and countdown runs a timer that re-enables
 * the resend button after 60 seconds. LoginData sets the mode flags and checkSendCodeAgain before
 * calling waitCode and countdown, which read them.
 */
package ru.telrolio.mod_login;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;

public class LoginView extends BaseViewLayer {

    TextView
            txt_login,
            btn_simple_sms;

    EditText
            edt_login,
            edt_pwd;

    LinearLayout or_view;
    RelativeLayout tg_btn_container;
    /**
     * Current countdown timer; setNewPhone, back and countdown cancel it, so only one timer
     * updates the resend button at a time.
     */
    protected Timer waitSmsTime;
    TextView btn_polit;
    /**
     * True while the phone is being entered, false while a code is awaited.
     */
    boolean sendPhone = true;
    /**
     * Deadline in milliseconds after which a new code may be requested.
     */
    protected long startSmsTime;
    boolean
            callAuth = false,
            smsAuth = false,
            telegram = false;
    /**
     * Raised by LoginData on every send attempt; when a countdown expires with a value above 1,
     * the support block is shown, that is, from the second attempt on.
     */
    int checkSendCodeAgain = 0;

    protected LoginView(ActivitySubjectArea context) {
        super(context);
    }

    /**
     * Must run before any other method here, since they all use the fields it assigns.
     */
    void Binding() {

        txt_login = ((TextView) MainView_2.findViewById(R.id.txt_login));
        edt_login = ((EditText) MainView_2.findViewById(R.id.edt_login));
        edt_pwd = ((EditText) MainView_2.findViewById(R.id.edt_pwd));
        btn_polit = ((TextView) MainView_2.findViewById(R.id.btn_polit));
        btn_simple_sms = ((TextView) MainView_2.findViewById(R.id.btn_simple_sms));
        or_view = ((LinearLayout) MainView_2.findViewById(R.id.or_view));
        tg_btn_container = ((RelativeLayout) MainView_2.findViewById(R.id.tg_btn_container));

        (MainView_2.findViewById(R.id.btn_enter)).setVisibility(View.VISIBLE);
        (((TextView) MainView_2.findViewById(R.id.btn_polit)))
                .setText(Html.fromHtml("При входе или регистрации вы принимаете условия <u><b>политики конфиденциальности</b></u>."));

        edt_login.setInputType(InputType.TYPE_CLASS_PHONE);
        // The formatting watcher inserts spaces and dashes, which LoginData strips again before
        // sending.
        edt_login.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        edt_login.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The enter button is usable only while the phone field has text; setNewPhone disables
            // it again.
            @Override
            public void afterTextChanged(Editable s) {

                (MainView_2.findViewById(R.id.btn_enter))
                        .setEnabled(!s.toString().equals(""));
            }
        });

        edt_pwd.setInputType(InputType.TYPE_CLASS_NUMBER);
        edt_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires only when the length becomes exactly 4, e.g. on typing the fourth digit; a
                // pasted longer code does not trigger it, and deleting and retyping the fourth
                // digit triggers it again.
                if(s.length()==4)
                    if(telegram)
                        ((LoginActivity)ctx).confirmTelegram();
                    else
                        ((LoginActivity)ctx).confirmSimpleSMS();
            }
        });

        // The screen starts in phone entry.
        setNewPhone();
    }

    /**
     * Returns to phone entry, clears the typed code and resets callAuth and telegram; smsAuth is
     * left unchanged here.
     */
    void setNewPhone() {

        sendPhone = true;

        (MainView_2.findViewById(R.id.btn_enter))
                .setEnabled(false);
        (MainView_2.findViewById(R.id.btn_enter))
                .setVisibility(View.VISIBLE);
        (MainView_2.findViewById(R.id.btn_back))
                .setVisibility(View.GONE);
        (txt_login).setText("Введите номер телефона");
        edt_login.setVisibility(View.VISIBLE);
        btn_polit.setVisibility(View.VISIBLE);
        or_view.setVisibility(View.VISIBLE);
        tg_btn_container.setVisibility(View.VISIBLE);
        edt_pwd.setVisibility(View.GONE);
        btn_simple_sms.setVisibility(View.GONE);
        edt_pwd.setText("");
        callAuth = false;
        telegram = false;
        // Cancelling stops a running countdown from writing to the resend button after the reset.
        if(waitSmsTime!= null)
            waitSmsTime.cancel();
        ((LoginActivity) ctx).firstRepeat = true;
    }

    /**
     * The SMS prompt is the default; the call branch and then the Telegram branch override it, so
     * if both flags are set the Telegram text wins.
     */
    void waitCode() {

        sendPhone = false;

        txt_login.setText("Введите код из СМС");
        edt_pwd.setHint("Код");

        edt_login.setVisibility(View.GONE);
        btn_polit.setVisibility(View.GONE);
        MainView_2.setVisibility(View.VISIBLE);
        edt_pwd.setVisibility(View.VISIBLE);

        // With the enter button hidden, code entry relies on the four-digit watcher.
        if(callAuth){
            MainView_2.findViewById(R.id.btn_enter).setVisibility(View.GONE);
            txt_login.setText("Введите последние 4 цифры номера входящего звонка");
            edt_pwd.setHint("Последние 4 цифры номера");
        }

        if(telegram){
            (MainView_2.findViewById(R.id.btn_enter))
                    .setVisibility(View.GONE);
            (MainView_2.findViewById(R.id.btn_enter))
                    .setEnabled(true);
            txt_login.setText("Введите код из Telegram");
            edt_pwd.setHint("Код");
            or_view.setVisibility(View.GONE);
            tg_btn_container.setVisibility(View.GONE);
        }
    }

    /**
     * The countdown ticks every 500 ms from now until the 60-second deadline.
     */
    void countdown() {

        (MainView_2.findViewById(R.id.btn_back))
                .setVisibility(View.VISIBLE);

        btn_simple_sms.setVisibility(View.VISIBLE);
        btn_simple_sms.setEnabled(false);
        startSmsTime = Calendar.getInstance().getTimeInMillis() + 60000;
        if(waitSmsTime != null)
            waitSmsTime.cancel();
        // The task holds this local timer, so on expiry it cancels its own timer even if
        // waitSmsTime has since been replaced.
        final Timer timer = new Timer();
        waitSmsTime = timer;
        waitSmsTime.schedule(new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on a background thread, so widget updates are posted to the UI
                // thread.
                ctx.runOnUiThread(new TimerTask() {
                    @Override
                    public void run() {

                        // The remaining seconds use integer division, so 59,600 ms left shows as
                        // 59.
                        long ost = startSmsTime - Calendar.getInstance().getTimeInMillis();
                        if (ost <= 0) {
                            timer.cancel();
                            btn_simple_sms.setEnabled(true);
                            btn_simple_sms.setText("Новый смс-код");
                            if(checkSendCodeAgain > 1)
                                MainView_2.findViewById(R.id.bottom_lay).setVisibility(View.VISIBLE);
                        } else
                            btn_simple_sms.setText("Новый смс-код через " + ost/1000 + " сек.");
                    }
                });
            }

        }, 0, 500);
    }

    /**
     * Shows or hides the support block.
     */
    void supportShow(boolean need) {
        if(need)
            MainView_2.findViewById(R.id.bottom_lay).setVisibility(View.VISIBLE);
        else
            MainView_2.findViewById(R.id.bottom_lay).setVisibility(View.GONE);
    }

    /**
     * loadStart and loadFinish swap the enter button and the loading indicator.
     */
    void loadStart() {
        (MainView_2.findViewById(R.id.btn_enter))
                .setVisibility(View.GONE);
        (MainView_2.findViewById(R.id.load))
                .setVisibility(View.VISIBLE);
    }

    void loadFinish() {
        (MainView_2.findViewById(R.id.btn_enter))
                .setVisibility(View.VISIBLE);
        (MainView_2.findViewById(R.id.load))
                .setVisibility(View.GONE);
    }

    /**
     * Unlike setNewPhone, it keeps the typed code, leaves or_view, the Telegram container and the
     * enter button's enabled state untouched, and does not reset firstRepeat.
     */
    public void back() {
        (MainView_2.findViewById(R.id.btn_back))
                .setVisibility(View.GONE);
        sendPhone = true;
        callAuth = false;
        smsAuth = false;
        telegram = false;
        if(waitSmsTime != null)
            waitSmsTime.cancel();
        (MainView_2.findViewById(R.id.btn_enter))
                .setVisibility(View.VISIBLE);
        (btn_simple_sms).setVisibility(View.GONE);
        txt_login.setText("Введите номер телефона");
        edt_pwd.setVisibility(View.GONE);
        edt_login.setVisibility(View.VISIBLE);
        btn_polit.setVisibility(View.VISIBLE);
    }
}
