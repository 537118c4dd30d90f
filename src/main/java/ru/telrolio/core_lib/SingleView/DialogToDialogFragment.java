/*
 * Wraps a prebuilt Dialog in a DialogFragment: a dlg set before creation is returned, otherwise
 * the default dialog is built.
 */
package ru.telrolio.core_lib.SingleView;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DialogToDialogFragment extends DialogFragment {

    public Dialog dlg;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       if(dlg != null)
           return dlg;
        else
           return super.onCreateDialog(savedInstanceState);
    }
}
