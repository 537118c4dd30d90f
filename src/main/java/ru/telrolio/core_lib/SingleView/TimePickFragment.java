/*
 * Dialog fragment wrapping a 24-hour TimePickerDialog that starts at the current time, with this
 * fragment registered as its OnTimeSetListener. The title and the positive-button text come from
 * string resources.
 */
package ru.telrolio.core_lib.SingleView;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import ru.telrolio.core_lib.R;

public class TimePickFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		TimePickerDialog timePicker = new TimePickerDialog(getActivity(), this, hour, minute, true);
		timePicker.setTitle(getResources().getString(R.string.choose_time));
		return timePicker;
	}

	@Override
	public void onStart(){
		super.onStart();
		// The dialog's buttons exist only once it has been shown, hence relabeling after
		// super.onStart rather than in onCreateDialog.
		AlertDialog d = (AlertDialog) getDialog();
		Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
		positive.setText(getResources().getString(R.string.ready));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

	}
}
