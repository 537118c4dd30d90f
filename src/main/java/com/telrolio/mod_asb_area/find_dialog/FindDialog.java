/*
 * Shows a dialog with a searchable list of strings. Strings holds the full list and buf holds the
 * filtered subset that the ArrayAdapter displays. Each edit of the search field calls find, which
 * refills buf from FindItems and refreshes the adapter. Tapping an item maps it back to its index
 * in Strings, reports that index to the parent fragment if it implements FindListListener, and
 * dismisses the dialog. customResume sets the window size, position and animation, and runs in
 * both onCreateView and onResume. setStrings, setLoadState and setErrorMessage update the dialog
 * after data arrives; the last two do nothing until the view exists.
 */
package com.telrolio.mod_asb_area.find_dialog;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.telrolio.mod_asb_area.R;

import java.util.ArrayList;

import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class FindDialog extends DialogFragment {
    /**
     * The adapter keeps a reference to this list, so it is only changed in place with clear and
     * addAll, never reassigned.
     */
    private final ArrayList<String> buf = new ArrayList<>();
    /**
     * Full, unfiltered list; indexes reported to the listener refer to positions in this list.
     */
    public ArrayList<String> Strings = new ArrayList<>();
    public boolean isWidthWrapC = false;
    /**
     * Integer.MAX_VALUE means "no position set". Any other value pins the window to the top at
     * that y offset.
     */
    int startY = Integer.MAX_VALUE;
    private ArrayAdapter adapt;
    TextView errorMessage;
    LinearProgressIndicator circularProgressIndicator;

    public FindDialog() {
    }

    /**
     * When the system recreates a fragment it uses the no-argument constructor, so in that case
     * Strings starts empty until setStrings is called.
     */
    public FindDialog(ArrayList<String> s) {
        Strings = s;
    }

    @Override
    public void onResume() {
        customResume();
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.find_dialog_layout, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        circularProgressIndicator = rootView.findViewById(R.id.load);
        // An empty list at creation is treated as still loading, so the progress indicator is
        // shown.
        circularProgressIndicator.setVisibility(Strings.isEmpty() ? View.VISIBLE : View.GONE);
        errorMessage = rootView.findViewById(R.id.error_text);
        buf.clear();
        buf.addAll(Strings);
        adapt = new ArrayAdapter<>(requireActivity(), R.layout.arr_item, buf);
        (((ListView) rootView.findViewById(R.id.list))).setAdapter(adapt);
        (((ListView) rootView.findViewById(R.id.list))).setOnItemClickListener((parent, view, position, id) -> {
            // Map the filtered item back to its index in the full list
            int s = 0;
            // The search uses equals and stops at the first match, so duplicates resolve to the
            // earliest index; if nothing matches, s stays 0.
            for (int i = 0; i < Strings.size(); i++) {
                if (Strings.get(i).equals(parent.getItemAtPosition(position))) {
                    s = i;
                    break;
                }
            }
            // Only a parent fragment is notified; a hosting activity gets no callback.
            if (getParentFragment() instanceof FindListListener) {
                ((FindListListener) getParentFragment()).FindListSelect(s);
            }
            dismiss();
        });
        EditText findField = ((EditText) rootView.findViewById(R.id.findText));
        findField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // INVISIBLE hides the clear button but keeps its space in the layout.
                if (charSequence.length() > 0)
                    rootView.findViewById(R.id.findTextClear).setVisibility(View.VISIBLE);
                else
                    rootView.findViewById(R.id.findTextClear).setVisibility(View.INVISIBLE);
                // Runs on every change, including the empty text set by the clear button, which
                // restores the full list.
                find(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        rootView.findViewById(R.id.findTextClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findField.setText("");
            }
        });
        customResume();
        return rootView;
    }

    protected void customResume() {
        WindowManager.LayoutParams windowParams = getDialog().getWindow().getAttributes();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x - (((ActivityBase) getActivity()).toPixels(16.0F));
        windowParams.width = width;
        // startY applies only when it has been set; otherwise the window keeps its default
        // gravity.
        if (startY != Integer.MAX_VALUE) {
            getDialog().getWindow().setGravity(Gravity.TOP);
            windowParams.y = startY;
        }
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.windowAnimations = ru.telrolio.core_lib.R.style.InnerDialogAnimation;
        getDialog().getWindow().setAttributes(windowParams);
        // The padding is in raw pixels and keeps a margin around the full-width window.
        getDialog().getWindow().getDecorView().setPadding(50, 100, 50, 100);
    }

    private void find(String value) {
        buf.clear();
        // An empty query shows the whole list instead of a search result.
        if (value.equals("")) {
            buf.addAll(Strings);
        } else {
            buf.addAll(FindItems.INSTANCE.findFromList(Strings, value));
        }
        Refresh();
    }

    public void Refresh() {
        // adapt is null before onCreateView. Strings set earlier still reaches the screen, because
        // onCreateView refills buf from Strings.
        if (adapt != null) {
            adapt.notifyDataSetChanged();
        }
    }

    public void setStrings(ArrayList<String> strings) {
        Strings = strings;
        buf.clear();
        buf.addAll(strings);
        Refresh();
    }

    /**
     * null means still loading and shows the indicator; true or false hides it.
     */
    public void setLoadState(Boolean success) {
        if (circularProgressIndicator == null) return;
        circularProgressIndicator.setVisibility(success == null ? View.VISIBLE : View.GONE);
    }
    public void setErrorMessage(String error) {
        if (errorMessage == null) return;
        // A null or empty message hides the error view.
        if (error != null && !error.isEmpty()) {
            errorMessage.setVisibility(View.VISIBLE);
            errorMessage.setText(error);
        } else {
            errorMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the parent fragment to receive the index in Strings of the tapped item.
     */
    public interface FindListListener {
        void FindListSelect(int index);
    }
}
