package ru.telrolio.asb.Main;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import ru.telrolio.asb.R;

/**
 * "Заказать обратный звонок": asks for a phone and hands it to the main screen, which sends it to
 * account/orderFeedback and then dismisses this dialog or turns its loading off.
 */
public class OrderFeedbackDialog extends DialogFragment {
    View view;

    public OrderFeedbackDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.order_feedback, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.btn_send).setOnClickListener(v -> {
            isLoad(true);
            ((AsbMainActivity) getActivity()).orderFeedback(((EditText) view.findViewById(R.id.edt_phone)).getText().toString(), this);
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());

        ((AsbMainActivity) getActivity()).setFonts(view);
        return view;
    }

    /**
     * While loading, the progress shows and the send button is disabled.
     */
    public void isLoad(boolean load) {
        if (view == null) return;
        view.findViewById(R.id.load).setVisibility(load ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btn_send).setEnabled(!load);
    }
}
