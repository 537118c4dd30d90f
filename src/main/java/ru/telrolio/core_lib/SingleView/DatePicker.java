/*
 * Shows the platform date-picker dialog, starting at curDate or today. It applies optional minimum
 * and maximum dates in epoch milliseconds, where 0 means unset, and relabels the OK and Cancel
 * buttons. The chosen date is set to midnight and sent, together with this fragment's tag, to the
 * parent fragment if it implements DatePickerListener, or else to the activity.
 */
package ru.telrolio.core_lib.SingleView;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

import ru.telrolio.core_lib.Listners.DatePickerListener;
import ru.telrolio.core_lib.R;

public class DatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public long mindate = 0, maxdate = 0;
    public Fragment parent;
    public Calendar curDate=null;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Calendar calendar = Calendar.getInstance();
        // curDate is used as the same Calendar object, not a copy.
        if (curDate!=null) calendar = curDate;
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
        int day = calendar.get(Calendar.DATE);
        Dialog dialog = new DatePickerDialog(getActivity(), R.style.DatePickerCustTheme, this, year, month, day);
        ((DatePickerDialog)dialog).setTitle(getResources().getString(R.string.choose_date));
        if (mindate != 0)
            ((DatePickerDialog)dialog).getDatePicker().setMinDate(mindate);
        if (maxdate != 0)
            ((DatePickerDialog)dialog).getDatePicker().setMaxDate(maxdate);
        return dialog;
    }

    @Override
    public void onStart() {
        // The dialog's buttons exist only once it is shown, so relabeling has to wait until after
        // super.onStart.
        super.onStart();
        ((DatePickerDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setText(getResources().getString(R.string.ready));
        ((DatePickerDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setText(getResources().getString(R.string.cancel));
    }

    @Override
    public void onDateSet(android.widget.DatePicker datePicker, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Hours, minutes and seconds are zeroed, but the milliseconds from the current time are
        // kept.
        calendar.set(year, month, day,0,0,0);
        // The parent fragment takes priority; if neither it nor the activity is a
        // DatePickerListener, the choice is dropped.
        if (parent instanceof DatePickerListener) {
            ((DatePickerListener) parent).OnDateInput(calendar.getTime(),getTag());
        } else if (getActivity() instanceof DatePickerListener) {
            ((DatePickerListener) getActivity()).OnDateInput(calendar.getTime(),getTag());
        }
    }
}
