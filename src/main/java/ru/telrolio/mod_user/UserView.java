/*
 * Drives the user profile screen. It fills the name, email and phone fields from the activity's
 * current user and slides in a confirm button when one of them is edited. Once the activity
 * reports that a code was sent, the phone and email rows switch to code entry. Confirm callbacks
 * copy the field into CurUser and persist it through StoreBase, keyed by
 * LocalDataManager.userUuid. Settings rows open dialog fragments or flip switches. The phone
 * resend countdown shares startSmsTime, waitSmsTime and simpleSMS with close_phone, codePhone and
 * confirmedPhone.
 */
package ru.telrolio.mod_user;

import android.graphics.Paint;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Settings;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class UserView extends BaseViewLayer {

    /**
     * Loaded at the end of Binding; setDomofon reads and rewrites its JsonParams, so Binding must
     * run before setDomofon.
     */
    Settings CustomSettings;
    protected UserView(ActivitySubjectArea a) {
        super(a);
    }

    /**
     * Holds the epoch-millis moment when resending becomes allowed, not the send time; each
     * countdown tick subtracts the current clock from it.
     */
    protected long startSmsTime;
    /**
     * The running countdown, if any; it is cancelled before a new one is made, on closing the
     * phone row and on confirming the phone.
     */
    protected Timer waitSmsTime;


    /**
     * Set when the user taps the retry button; codePhone then shows call-style labels, and
     * close_phone and confirmedPhone reset it.
     */
    boolean simpleSMS = false;
    void Binding(){
        EditText edt_phone = MainView_2.findViewById(R.id.edt_phone);
        EditText edt_fio = MainView_2.findViewById(R.id.edt_fio);
        EditText edt_mail = MainView_2.findViewById(R.id.edt_mail);
        View btn_fio = MainView_2.findViewById(R.id.btn_fio);
        View btn_mail = MainView_2.findViewById(R.id.btn_mail);
        View btn_phone = MainView_2.findViewById(R.id.btn_phone);

        edt_phone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());


        // The fields are filled before popupBtn attaches its watchers, so loading the stored
        // values does not pop up the confirm buttons.
        edt_fio.setText(((UserActivity)ctx).CurUser.FIO);
        edt_mail.setText(((UserActivity)ctx).CurUser.Email);
        edt_phone.setText(((UserActivity)ctx).CurUser.Phone);


        // setText runs while the button is still visible, so the popup watcher skips this change;
        // hiding the button first would make the restore show it again.
        Runnable close_fio = () -> {
            edt_fio.setText(((UserActivity)ctx).CurUser.FIO);
            btn_fio.setVisibility(View.INVISIBLE);
        };
        popupBtn(edt_fio, btn_fio,
                () -> ((UserActivity)ctx).saveName(),
                close_fio, "Готово");

        // The field is re-enabled here because the confirm action disables it while a code is
        // pending; close_phone then restores text and stops the countdown.
        Runnable close_phone = () -> {
            edt_phone.setEnabled(true);
            close_phone();
        };
        popupBtn(edt_phone, btn_phone,
                () -> {
                    // Locks the number so it cannot change between requesting a code and
                    // confirming it; close_phone's runnable or confirmedPhone unlocks it.
                    edt_phone.setEnabled(false);
                    ((UserActivity)ctx).savePhone();
                },
                close_phone, "Подтвердить");

        Runnable close_mail = () -> {
            edt_mail.setEnabled(true);
            edt_mail.setText(((UserActivity)ctx).CurUser.Email);
            btn_mail.setVisibility(View.INVISIBLE);
            MainView_2.findViewById(R.id.code_mail).setVisibility(View.GONE);
        };
        popupBtn(edt_mail, btn_mail,
                () -> {
                    edt_mail.setEnabled(false);
                    ((UserActivity)ctx).saveMail();
                },
                close_mail, "Подтвердить");





        // Настройки
        TextView btnChpwd = MainView_2.findViewById(R.id.btn_chpwd);
        TextView btnSetAnswer = MainView_2.findViewById(R.id.btn_set_answer);
        TextView btnPin = MainView_2.findViewById(R.id.btn_pin);
        SwitchCompat swtPin = MainView_2.findViewById(R.id.swt_pin);
        TextView btnDelUsr = MainView_2.findViewById(R.id.btn_del_usr);

        // The stored state is applied before the listener is attached, so opening the screen does
        // not launch the PIN dialog.
        swtPin.setChecked(LocalDataManager.requirePIN);

        btnChpwd.setPaintFlags(btnChpwd.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnSetAnswer.setPaintFlags(btnSetAnswer.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnDelUsr.setPaintFlags(btnDelUsr.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        btnChpwd.setOnClickListener(v -> {
            DialogFragment df = new ChangePwdFragment(ctx);
            df.show(ctx.getSupportFragmentManager(), "PwdDlg");
        });

        btnDelUsr.setOnClickListener(v -> {
            DialogFragment df = new DelUserFragment(ctx);
            df.show(ctx.getSupportFragmentManager(), "DelUsr");
        });

        btnSetAnswer.setOnClickListener(v -> {
            DialogFragment df = new SecQuestionFragment(ctx);
            df.show(ctx.getSupportFragmentManager(), "SecQuestion");
        });



        // Tapping the row flips the switch, which runs the same listener as touching the switch
        // itself.
        btnPin.setOnClickListener(v -> swtPin.toggle());
        swtPin.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning PIN on only opens the dialog and does not set requirePIN here; turning it
            // off clears and saves the flag at once.
            if (isChecked) {
                DialogFragment df = new ChangePinFragment(ctx);
                df.show(ctx.getSupportFragmentManager(), "PinDlg");
            } else {
                LocalDataManager.requirePIN = false;
                LocalDataManager.requirePINSave();
                Toast.makeText(ctx, "PIN запрашиваться не будет", Toast.LENGTH_SHORT).show();
            }
        });


        TextView btnPapEpd = MainView_2.findViewById(R.id.btn_pap_epd);
        SwitchCompat swtPapEpd = MainView_2.findViewById(R.id.swt_pap_epd);
        TextView btnMailEpd = MainView_2.findViewById(R.id.btn_mail_epd);
        SwitchCompat swtMailEpd = MainView_2.findViewById(R.id.swt_mail_epd);
        TextView btnDomofon = MainView_2.findViewById(R.id.btn_domofon);
        SwitchCompat swtDomofon = MainView_2.findViewById(R.id.swt_domofon);
        
        // The mail EPD row is always hidden on this screen.
        btnMailEpd.setVisibility(View.GONE);
        swtMailEpd.setVisibility(View.GONE);
        
        btnPapEpd.setOnClickListener(v -> swtPapEpd.toggle());
        btnDomofon.setOnClickListener(v -> swtDomofon.toggle());

        // Hook for subclasses, run after the standard bindings and before CustomSettings is
        // loaded.
        CustomB();

        CustomSettings = Settings.LoadObject();
    }
    protected void CustomB(){}

    /**
     * Restores the stored phone before hiding the button (so the watcher ignores the change),
     * hides the code panel, and stops any countdown.
     */
    void close_phone(){
        EditText edt_phone = MainView_2.findViewById(R.id.edt_phone);
        edt_phone.setText(((UserActivity)ctx).CurUser.Phone);
        MainView_2.findViewById(R.id.btn_phone).setVisibility(View.INVISIBLE);
        MainView_2.findViewById(R.id.code_phone).setVisibility(View.GONE);
        simpleSMS = false;
        if (waitSmsTime != null)
            waitSmsTime.cancel();
    }

    /**
     * input is cast to EditText, so it must be one. The watcher acts only while the button is
     * INVISIBLE. The first edit after a hide rebinds both handlers and restores the title and
     * green style that codePhone, codeMail and countdown overwrite. It then slides the button in
     * from 400 px to the right over 1000 ms. Later edits while it is visible do nothing.
     */
    void popupBtn(View input, View btn_popup, Runnable click, Runnable close, String title){
        EditText edt_phone = (EditText) input;
        edt_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (btn_popup.getVisibility() == View.INVISIBLE) {
                    btn_popup.findViewById(R.id.text).setOnClickListener(v -> click.run());
                    btn_popup.findViewById(R.id.close).setOnClickListener(v -> close.run());
                    ((TextView) btn_popup.findViewById(R.id.text)).setText(title);
                    ((TextView) btn_popup.findViewById(R.id.text)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.white));
                    btn_popup.findViewById(R.id.text).setBackgroundResource(R.drawable.bkgr_green_r10);
                    btn_popup.setTranslationX(400);
                    btn_popup.setVisibility(View.VISIBLE);
                    btn_popup.animate().setDuration(1000).translationX(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
    }


    /**
     * Turns the email button into a passive status label, with a transparent background and no
     * click handler, so the code cannot be re-requested until the row is reset. It then reveals
     * the code panel, whose done button asks the activity to confirm.
     */
    void codeMail() {
        ((TextView)MainView_2.findViewById(R.id.btn_mail)
                .findViewById(R.id.text)).setText("Код отправлен");
        ((TextView)MainView_2.findViewById(R.id.btn_mail)
                .findViewById(R.id.text)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.black));
        MainView_2.findViewById(R.id.btn_mail).findViewById(R.id.text).setBackgroundColor(0);
        MainView_2.findViewById(R.id.btn_mail).findViewById(R.id.text).setOnClickListener(null);


        MainView_2.findViewById(R.id.code_mail).setVisibility(View.VISIBLE);
        MainView_2.findViewById(R.id.code_mail).findViewById(R.id.btn_done)
                .setOnClickListener(view -> ((UserActivity)ctx).confirmMail());
    }

    /**
     * Same switch for the phone row; it also resets the code label to "Код", which the simpleSMS
     * branch may override.
     */
    public void codePhone() {
        ((TextView)MainView_2.findViewById(R.id.btn_phone)
                .findViewById(R.id.text)).setText("Код отправлен");
        ((TextView)MainView_2.findViewById(R.id.btn_phone)
                .findViewById(R.id.text)).setTextColor(ColorHandler.getColorByRes(ctx, R.color.black));
        MainView_2.findViewById(R.id.btn_phone).findViewById(R.id.text).setBackgroundColor(0);
        MainView_2.findViewById(R.id.btn_phone).findViewById(R.id.text).setOnClickListener(null);

        MainView_2.findViewById(R.id.code_phone).setVisibility(View.VISIBLE);
        MainView_2.findViewById(R.id.code_phone).findViewById(R.id.btn_done)
                .setOnClickListener(view -> ((UserActivity)ctx).confirmPhone());

        ((TextView)MainView_2.findViewById(R.id.code_phone).findViewById(R.id.text)).setText("Код");

        // In retry mode the labels change to waiting for a call and entering the last four digits.
        if (simpleSMS) {
            ((TextView)MainView_2.findViewById(R.id.btn_phone)
                    .findViewById(R.id.text)).setText("Ждите звонок");
            ((TextView)MainView_2.findViewById(R.id.code_phone)
                    .findViewById(R.id.text)).setText("Последние 4 цифры");
        }
    }


    /**
     * Spaces are stripped before storing the email. The whole CurUser row is written for the
     * current userUuid, and the code input is cleared for next time.
     */
    void confirmedMail() {
        ((UserActivity)ctx).CurUser.Email = ((EditText)MainView_2.findViewById(R.id.edt_mail)).getText().toString().replace(" ", "");
        StoreBase.<User>SetObject(User.class, ((UserActivity)ctx).CurUser, "userUuid=?", new String[]{LocalDataManager.userUuid});
        MainView_2.findViewById(R.id.btn_mail).setVisibility(View.INVISIBLE);
        MainView_2.findViewById(R.id.edt_mail).setEnabled(true);

        ((TextView)MainView_2.findViewById(R.id.code_mail).findViewById(R.id.edt)).setText("");
        MainView_2.findViewById(R.id.code_mail).setVisibility(View.GONE);
        Toast.makeText(ctx,"почта обновлена",Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike email, the phone is stored exactly as formatted on screen, spaces included, and is
     * marked activated with the string "1".
     */
    public void confirmedPhone() {
        ((UserActivity)ctx).CurUser.Phone = ((EditText)MainView_2.findViewById(R.id.edt_phone)).getText().toString();
        ((UserActivity)ctx).CurUser.phoneActivated = "1";
        StoreBase.<User>SetObject(User.class, ((UserActivity)ctx).CurUser, "userUuid=?", new String[]{LocalDataManager.userUuid});
        MainView_2.findViewById(R.id.btn_phone).setVisibility(View.INVISIBLE);
        MainView_2.findViewById(R.id.edt_phone).setEnabled(true);
        simpleSMS = false;
        if (waitSmsTime != null)
            waitSmsTime.cancel();

        ((TextView)MainView_2.findViewById(R.id.code_phone).findViewById(R.id.edt)).setText("");
        MainView_2.findViewById(R.id.code_phone).setVisibility(View.GONE);
        Toast.makeText(ctx,"телефон обновлен",Toast.LENGTH_SHORT).show();
    }

    /**
     * No re-enable step is needed because the name field is never disabled.
     */
    void nameSetted() {
        ((UserActivity)ctx).CurUser.FIO = ((EditText)MainView_2.findViewById(R.id.edt_fio)).getText().toString();
        StoreBase.<User>SetObject(User.class, ((UserActivity)ctx).CurUser, "userUuid=?", new String[]{LocalDataManager.userUuid});
        MainView_2.findViewById(R.id.btn_fio).setVisibility(View.INVISIBLE);

        Toast.makeText(ctx,"имя пользователя обновлено",Toast.LENGTH_SHORT).show();

    }

    /**
     * The value is applied before the listener is attached, so setting the initial state does not
     * call chPapEpd.
     */
    protected void setPapEpd(boolean epd_print_now) {
        SwitchCompat swtPapEpd = MainView_2.findViewById(R.id.swt_pap_epd);
        swtPapEpd.setChecked(epd_print_now);
        swtPapEpd.setOnCheckedChangeListener((_swtPapEpd, isChecked) -> ((UserActivity)ctx).chPapEpd(isChecked));
    }


    /**
     * The flag only makes the intercom row visible and never hides it. The checked state comes
     * from "useIntercom" in JsonParams, which optBoolean reads as false when the key is missing;
     * if the JSON cannot be parsed, the switch keeps its current state.
     */
    void setDomofon(boolean epd_print_now) {
        SwitchCompat swtDomofon = MainView_2.findViewById(R.id.swt_domofon);
        if (epd_print_now) {
            MainView_2.findViewById(R.id.btn_domofon).setVisibility(View.VISIBLE);
            swtDomofon.setVisibility(View.VISIBLE);
        }
        try {
            JSONObject tmp = new JSONObject(CustomSettings.JsonParams);
            swtDomofon.setChecked(tmp.optBoolean("useIntercom"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // JsonParams is parsed again on every change, so other keys survive; a parse error leaves
        // the settings unsaved.
        swtDomofon.setOnCheckedChangeListener((_swtPapEpd, isChecked) -> {
            try {
                JSONObject tmp = new JSONObject(CustomSettings.JsonParams);
                tmp.put("useIntercom", isChecked);
                CustomSettings.JsonParams = tmp.toString();
                CustomSettings.SaveObject();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Assigns the field its own text, which fires the formatting watcher and the popup watcher
     * again without changing the content.
     */
    void confirmPhone(){
        EditText edt_phone = MainView_2.findViewById(R.id.edt_phone);
        String res = edt_phone.getText().toString();
        edt_phone.setText(res);
    }

    void countdown(){
        TextView btn_phone = MainView_2.findViewById(R.id.btn_phone)
                .findViewById(R.id.text);
        // повторная отправка кода доступна через 90 секунд
        startSmsTime = Calendar.getInstance().getTimeInMillis() + 90*1000;
        if (waitSmsTime != null)
            waitSmsTime.cancel();
        // The timer is kept in a final local so that each tick cancels its own timer, even after
        // waitSmsTime points to a newer one.
        final Timer timer = new Timer();
        waitSmsTime = timer;
        // Ticks start at once and repeat every 500 ms on the timer thread; view updates are posted
        // to the UI thread.
        waitSmsTime.schedule(new TimerTask() {
            @Override
            public void run() {
                ctx.runOnUiThread(new TimerTask() {
                    @Override
                    public void run() {
                        long leftMillis = startSmsTime - Calendar.getInstance().getTimeInMillis();
                        // Once the deadline passes, the timer stops and the button turns into a
                        // green retry. Tapping it enters simpleSMS mode and calls savePhone again.
                        if (leftMillis <= 0) {
                            timer.cancel();
                            btn_phone.setText("Повторить");
                            btn_phone.setTextColor(ColorHandler.getColorByRes(ctx, R.color.white));
                            btn_phone.setBackgroundResource(R.drawable.bkgr_green_r10);
                            btn_phone.setOnClickListener(v -> {
                                simpleSMS = true;
                                ((UserActivity)ctx).savePhone();
                            });
                        } else {
                            // Integer division floors the seconds: 89600 ms left shows "Повторно
                            // 89 сек.", and 400 ms left shows 0 until the next tick.
                            btn_phone.setText("Повторно " + (leftMillis / 1000) + " сек.");
                        }
                    }
                });

            }
        }, 0, 500);
    }


}
