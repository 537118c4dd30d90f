package ru.telrolio.mod_user;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import org.json.JSONObject;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

/**
 * Confirmation dialog that asks the server to delete the current account's user data through
 * account/delUserData. The cancel button just dismisses. The delete button sends the request,
 * disabling itself and showing the load view meanwhile. On any non-null response the dialog closes
 * if still attached and the activity restarts login. A null response shows a failure toast
 * instead.
 */
public class DelUserFragment extends DialogFragment {

    ActivitySubjectArea ctx;

    public DelUserFragment() {}

    DelUserFragment(ActivitySubjectArea Ctx) {
        ctx = Ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.delete_usr, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.btn_del_usr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete(view);
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // ctx comes from the one-argument constructor. When the framework recreates the dialog
        // with the no-argument one, it is taken from the hosting activity.
        if (ctx == null) ctx = (ActivitySubjectArea) getActivity();
        ctx.setFonts(view);
        return view;
    }

    private void delete(View v) {
        // The store uses the activity, while the URL comes from getContext, and requireNonNull
        // throws if the fragment is no longer attached when delete runs.
        JsonStore JC = new JsonStore(getActivity());
        JC.SetParams("accountId", LocalDataManager.accountId);
        ArgumentProc Proc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject r, Context c, int Code, String res, String ext) {
                // Any non-null response counts as success; its contents are not checked.
                if (r!=null) {
                    // The dialog is dismissed before login restarts. When it was cancelled or its
                    // screen left while the request ran, it is gone, and ctx restarts login.
                    if (isAdded()) dismiss();
                    ctx.RestartLoginPublic();
                }
                else
                    Toast.makeText(c, "Удалить не удалось", Toast.LENGTH_SHORT).show();
            }
        };
        JC.ParamType = JsonStore.WO_API_JSON_PARAM;
        JC.ViewDialog = v.findViewById(R.id.load);
        JC.ViewDisabled = v.findViewById(R.id.btn_del_usr);
        JC.RequestForFullURL(Objects.requireNonNull(getContext()).getString(R.string.apiv2url)+"account/delUserData", Proc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }
}
