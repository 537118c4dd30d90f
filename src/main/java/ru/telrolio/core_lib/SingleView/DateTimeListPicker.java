/*
 * Dialog fragment that lets the user pick a date from one list and a half-hour time slot from
 * another, within optional FromDate and ToDate bounds. onCreateView builds both KeyValue lists and
 * hands each to a DateTimeArrayAdapter together with the picker itself. getAdapterView then colors
 * each row and enables or disables its click according to the bounds and the host activity's
 * reservation check. A date tap stores dateCur and redraws both lists, since slot availability
 * depends on the chosen day. A time tap reports the combined moment to the host and dismisses.
 */
package ru.telrolio.core_lib.SingleView;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.telrolio.core_lib.Adapters.DateTimeArrayAdapter;
import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Listners.DateTimeListener;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.ViewModel.ActivityBase;

public class DateTimeListPicker extends DialogFragment {
    public DateTimeListPicker(){}
    /**
     * Either bound may be null: the date list then starts today, or is limited only by the 365-day
     * cap.
     */
    public  DateTimeListPicker(Date from, Date to)
    {
        FromDate = from;
        ToDate = to;

    }

    Date FromDate = null;
    Date ToDate = null;

    DateTimeArrayAdapter dateAdapter;
    DateTimeArrayAdapter timeAdapter;

    ArrayList<KeyValue> dateArr = new ArrayList<>();
    ArrayList<KeyValue> timeArr = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResHandler.getLayoutId(getActivity(), "date_time_dialog"), container, false);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        Calendar cal = Calendar.getInstance();

        //Begin fill date array

        if (FromDate != null)
            cal.setTime(FromDate);

        // Truncating to midnight makes each entry a whole day and lets the ToDate test below
        // include ToDate's own day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat sqlDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat display = new SimpleDateFormat("d MMMM", Locale.getDefault());

        // At most 365 days, and the loop stops early once a day's midnight falls after ToDate. For
        // example, FromDate 10 March 15:20 and ToDate 12 March 09:00 give 10, 11 and 12 March,
        // because 13 March 00:00 is after ToDate.
        for (int i = 0; i < 365; i++) {

            Date currDate = cal.getTime();
            if (ToDate != null)
                if (ToDate.before(currDate))
                    break;

            // Later code parses and compares Name as yyyy-MM-dd text, and joins Value into the
            // string passed to OnDateTimeInput.
            KeyValue dt = new KeyValue(sqlDate.format(currDate), display.format(currDate), "date");
            dateArr.add(dt);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }


        //Begin fill time array

        SimpleDateFormat sqlTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // Only hours and minutes are formatted, so the calendar date set here does not matter;
        // starting at 00:00, the 48 half-hour steps give 00:00 through 23:30.
        cal.set(2000, 1, 1, 0, 0, 0);
        for (int i = 0; i < 48; i++) {

            Date currentDate = cal.getTime();
            KeyValue dt = new KeyValue(sqlTime.format(currentDate), sqlTime.format(currentDate), "time");
            timeArr.add(dt);
            cal.add(Calendar.MINUTE, 30);
        }

        ListView lstDates = (ListView) v.findViewById(ResHandler.getId(getActivity(), "lst_date"));
        dateAdapter = new DateTimeArrayAdapter(getActivity(), ResHandler.getLayoutId(getActivity(), "custom_spinner_item"), dateArr, this);
        lstDates.setAdapter(dateAdapter);

        ListView lstTime = (ListView) v.findViewById(ResHandler.getId(getActivity(), "lst_time"));
        timeAdapter = new DateTimeArrayAdapter(getActivity(), ResHandler.getLayoutId(getActivity(), "custom_spinner_item"), timeArr, this);
        lstTime.setAdapter(timeAdapter);


        ((ActivityBase) getActivity()).setFonts(v);

        return v;
    }

    /**
     * Selected row positions; dateCur starts at 0, the first listed day, and time rows are checked
     * against it.
     */
    int dateCur = 0;
    int timeCur = 0;

    /**
     * Styles one row: KeyType "date" or "time" decides which list the row is in, and pos indexes
     * dateArr or timeArr to match. A row found unavailable gets the transparent gray text and has
     * its click listener cleared, so a reused view does not keep an earlier listener.
     */
    public void getAdapterView(final View v, KeyValue k, final int pos) {

        boolean canSelected = true;

        if (k.KeyType.equals("date")) {

            // Only the current date row is highlighted; time rows get no highlight.
            if (pos == dateCur)
                v.setBackgroundColor(Color.LTGRAY);
            else
                v.setBackgroundColor(Color.TRANSPARENT);

            // Without a DateTimeListener host no row is grayed out, and a time tap below does
            // nothing.
            if (getActivity() instanceof DateTimeListener)
                if (v instanceof TextView) {
                    // A day counts as reserved when the host reports the whole span from 00:00:00
                    // to 23:59:59 as taken.
                    if (((DateTimeListener)getActivity()).CheckDatesReserved(dateArr.get(pos).Name + " 00:00:00", dateArr.get(pos).Name + " 23:59:59")) {
                        ((TextView) v).setTextColor(ColorHandler.getColorByRes(getActivity(), ResHandler.getColorId(getActivity(),"color_gray_transp")));
                        canSelected = false;
                    } else {
                        ((TextView) v).setTextColor(ColorHandler.getColorByRes(getActivity(), ResHandler.getColorId(getActivity(),"color_gray_text")));

                    }
                }


            if (canSelected) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // dateCur changes before the redraw, so both the highlight and time
                        // availability follow the new day.
                        dateCur = pos;


                        RefreshDate();
                    }
                });
            } else {
                v.setOnClickListener(null);
            }
        }
        if (k.KeyType.equals("time")) {

            if (getActivity() instanceof DateTimeListener)
                if (v instanceof TextView) {

                    boolean timeValid = true;
                    // On the first day, slots at or before FromDate's time are disabled;
                    // zero-padded HH:mm strings compare in time order. With FromDate at 15:20,
                    // 15:00 is disabled and 15:30 allowed; a FromDate of exactly 15:30 disables
                    // 15:30 as well.
                    if (FromDate != null && dateArr.size() > 0 && dateCur == 0) {
                        SimpleDateFormat sd = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        String curFrom = sd.format(FromDate);
                        String cmp = timeArr.get(pos).Name;
                        if (cmp.compareTo(curFrom) <= 0) {
                            timeValid = false;
                        }
                    }
                    // Later slots are cut only when the last listed day is ToDate's own day, which
                    // fails when the 365-day cap ended the list first. With ToDate at 09:00, 09:00
                    // stays allowed and 09:30 is disabled.
                    if (ToDate != null && dateArr.size() > 0 && dateCur == dateArr.size() - 1
                            && new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(ToDate).equals(dateArr.get(dateCur).Name)) {
                        SimpleDateFormat sd = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        String curFrom = sd.format(ToDate);
                        String cmp = timeArr.get(pos).Name;
                        if (cmp.compareTo(curFrom) > 0) {
                            timeValid = false;
                        }
                    }

                    // The slot is checked as one timestamp on the chosen day with seconds fixed at
                    // 00; an empty date list disables every slot.
                    if (dateArr.isEmpty() || ((DateTimeListener)getActivity()).CheckDatesReserved((dateArr.get(dateCur).Name + " " + timeArr.get(pos).Name + ":00")) || !timeValid) {
                        ((TextView) v).setTextColor(ColorHandler.getColorByRes(getActivity(), ResHandler.getColorId(getActivity(),"color_gray_transp")));
                        canSelected = false;
                    } else {
                        ((TextView) v).setTextColor(ColorHandler.getColorByRes(getActivity(), ResHandler.getColorId(getActivity(),"color_gray_text")));

                    }
                }


            if (canSelected) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        timeCur = pos;
                        if(getActivity() instanceof DateTimeListener) {
                            // The display string joins Values, while the Date comes from the
                            // yyyy-MM-dd and HH:mm Names joined with no separator, matching the
                            // pattern. If parsing fails, d keeps the current time from new Date().
                            String s = dateArr.get(dateCur).Value + " " + timeArr.get(timeCur).Value;
                            Date d = new Date();
                            SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-ddHH:mm", Locale.getDefault());
                            try {
                                d = sqlDateFormat.parse(dateArr.get(dateCur).Name+timeArr.get(timeCur).Name);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            ((DateTimeListener)getActivity()).OnDateTimeInput(d,s,DateTimeListPicker.this.getTag());
                            dismiss();
                        }
                    }
                });
            } else {
                v.setOnClickListener(null);
            }
        }
    }
    /**
     * Asks both adapters to redraw so highlight and availability follow dateCur; the null checks
     * cover calls made before onCreateView set the adapters.
     */
    void RefreshDate()
    {


        if(dateAdapter != null)
            dateAdapter.notifyDataSetChanged();
        if(timeAdapter != null)
            timeAdapter.notifyDataSetChanged();

    }


    @Override
    public void onStop() {
         // onStop runs on dismissal and also whenever the host activity stops, so OnDismiss can be
         // reported without any selection.
         if(getActivity() instanceof DateTimeListener)
         {
             ((DateTimeListener) getActivity()).OnDismiss(getTag());
         }
         super.onStop();
    }
}
