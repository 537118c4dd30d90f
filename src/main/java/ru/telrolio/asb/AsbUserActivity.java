/*
 * User screen that runs the base binding first, then hides the change-password and set-answer
 * buttons.
 */
package ru.telrolio.asb;

import android.view.View;
import android.widget.TextView;

import ru.telrolio.mod_user.UserActivity;

public class AsbUserActivity extends UserActivity {
    @Override
    public void Binding() {
        super.Binding();
        findViewById(R.id.btn_chpwd).setVisibility(View.GONE);
        findViewById(R.id.btn_set_answer).setVisibility(View.GONE);
    }
}
