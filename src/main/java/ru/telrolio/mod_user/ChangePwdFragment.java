package ru.telrolio.mod_user;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

/**
 * Dialog that sends the old password, the new one and its repeat for the current account to the
 * user/updatePassword endpoint. A response with a true successflag closes the dialog. Any other
 * outcome shows an error toast and keeps the dialog open. The error text comes from the response's
 * error field, or from the failure message when there is no response.
 */
public class ChangePwdFragment extends DialogFragment {

    ActivitySubjectArea ctx;

    public ChangePwdFragment() {}

    public ChangePwdFragment(ActivitySubjectArea Ctx) {
        ctx=Ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_pwd, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.btn).setOnClickListener(v -> change(view));

        // ctx comes from the one-argument constructor. When the framework recreates the dialog
        // with the no-argument one, it is taken from the hosting activity.
        if (ctx == null && getActivity() instanceof ActivitySubjectArea)
            ctx = (ActivitySubjectArea) getActivity();
        ctx.setFonts(view);
        return view;
    }

    private void change(View v) {
        JsonStore JC = new JsonStore(ctx);
        // The three fields are sent as typed, with no local comparison of the new and repeated
        // passwords.
        JC.SetParams("accountId", LocalDataManager.accountId,
                "oldpassword", ((TextView)v.findViewById(R.id.edt_old)).getText().toString(),
                "password", ((TextView)v.findViewById(R.id.edt_new)).getText().toString(),
                "confirmpassword", ((TextView)v.findViewById(R.id.edt_rep)).getText().toString());
        ArgumentProc Proc = (r, c, code, Message, ext) -> {
            // Success requires successflag to be true; a missing flag counts as failure.
            if (r!=null && r.optBoolean("successflag", false)) {
                Toast.makeText(c, "Пароль изменен", Toast.LENGTH_LONG).show();
                dismiss();
            }
            else {
                // A response without success shows its error text, which is empty when the key is
                // missing.
                if (r!=null)
                    Toast.makeText(c, r.optString("error"), Toast.LENGTH_LONG).show();
                else {
                    // With no response, the message is first unwrapped by its error key and then
                    // by its message key.
                    String T = ServerErrorHandler.GetErrMessage(Message, "error");
                    String T2 = ServerErrorHandler.GetErrMessage(T, "message");
                    // When the second lookup yields the generic server-data error text, the result
                    // of the first lookup is shown instead.
                    if (T2.equals("Ошибка при получении данных с сервера"))
                        T2 = T;
                    Toast.makeText(c, T2, Toast.LENGTH_LONG).show();
                }
            }
        };
        JC.ParamType = JsonStore.WO_API_JSON_PARAM;
        // The load view is shown as the progress indicator and the button is passed as the control
        // to disable while the request runs.
        JC.ViewDialog = v.findViewById(R.id.load);
        JC.ViewDisabled = v.findViewById(R.id.btn);
        JC.RequestForFullURL(ctx.getString(R.string.apiv2url)+"user/updatePassword", Proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }
}
