package ru.telrolio.mod_user;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;

import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

/**
 * Dialog for setting a five-character PIN and choosing whether to use fingerprint unlock. The new
 * and repeated PIN fields must match and be exactly five characters. Only then are the require-PIN
 * flag, the fingerprint flag and the PIN written to LocalDataManager and saved. The fingerprint
 * controls are made visible when the device reports fingerprint hardware.
 */
public class ChangePinFragment extends DialogFragment {

    ActivitySubjectArea ctx;

    public ChangePinFragment() {}

    ChangePinFragment(ActivitySubjectArea Ctx) {
        ctx = Ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_pin, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final SwitchCompat SFP = view.findViewById(R.id.swt_fp);
        // The row button toggles the switch, so either control changes it.
        view.findViewById(R.id.btn_fp).setOnClickListener(v -> SFP.toggle());
        // The switch starts from the stored fingerprint flag.
        SFP.setChecked(LocalDataManager.useFprint);

        // Without detected hardware the controls keep whatever visibility the layout gives them.
        if (FingerprintManagerCompat.from(getActivity()).isHardwareDetected()) {
            view.findViewById(R.id.btn_fp).setVisibility(View.VISIBLE);
            SFP.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.btn).setOnClickListener(v -> change(view));

        // When the framework recreates the dialog through the no-argument constructor, ctx is
        // taken from the hosting activity.
        if (ctx==null) ctx = (ActivitySubjectArea) getActivity();
        if (ctx!=null) ctx.setFonts(view);
        return view;
    }

    private void change(View v) {
        TextView pin = v.findViewById(R.id.edt_new);
        TextView rep = v.findViewById(R.id.edt_rep);
        // Matching is checked before length, so mismatched entries get the mismatch toast even
        // when the lengths are also wrong.
        if (!pin.getText().toString().equals(rep.getText().toString())) {
            Toast.makeText(getActivity(), "PIN не совпадает", Toast.LENGTH_SHORT).show();
            return;
        }

        // Exactly five characters are required; four or six are both rejected and the dialog stays
        // open.
        if (pin.getText().length() != 5) {
            Toast.makeText(getActivity(), "PIN должен быть 5 символов", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both flags are saved before the PIN itself, through a separate save call.
        LocalDataManager.requirePIN = true;
        LocalDataManager.useFprint = ((SwitchCompat)v.findViewById(R.id.swt_fp)).isChecked();
        LocalDataManager.requirePINSave();

        LocalDataManager.Pin = pin.getText().toString();
        LocalDataManager.PINSave();

        Toast.makeText(getActivity(), "PIN установлен", Toast.LENGTH_SHORT).show();
        // Dismissed only after a successful save; every rejection leaves the dialog open for
        // another try.
        dismiss();
    }
}
