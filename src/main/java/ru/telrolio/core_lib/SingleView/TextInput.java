/*
 * Dialog fragment showing a single text field in an AlertDialog with no buttons. When it stops,
 * the entered text and the caller-set obj go to the host activity if it implements
 * TextInputListener.
 */
package ru.telrolio.core_lib.SingleView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import ru.telrolio.core_lib.Listners.TextInputListener;

public class TextInput extends DialogFragment {

    public TextInput()
    {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        input = new EditText(getActivity());

        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(input);

        return builder.create();
    }

    EditText input;

    public Object obj;

    @Override
    public void onStop() {

        super.onStop();

        // onStop runs on dismissal and also whenever the host activity stops, so the text can be
        // reported more than once.
        if(getActivity() instanceof TextInputListener) {
            TextInputListener listener = (TextInputListener) getActivity();
            listener.OnTextInput(input.getText().toString(),obj);
        }


    }
}
