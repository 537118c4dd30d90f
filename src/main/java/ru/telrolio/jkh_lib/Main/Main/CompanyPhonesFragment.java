/*
 * Picks which of the current company's phone numbers can be called right now and dials one, using
 * holiday data it downloads when its view is created. onCreateView binds the host activity and
 * requests this year's weekends and holidays, storing them as WeekendsHoliday rows.
 * callListPhones, reached through CompanyPhonesListener, reads the CompanyPhones rows stored for
 * LocalDataManager.accountId and keeps those of LocalDataManager.CompanyID whose rules fit today's
 * date and current time. It then shows a toast, dials the single match or offers a chooser, with
 * every number passed through phoneCheck first.
 */
package ru.telrolio.jkh_lib.Main.Main;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.CompanyPhones;
import ru.telrolio.jkh_lib.Models.WeekendsHoliday;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

public class CompanyPhonesFragment extends Fragment implements MainActionsFragment.CompanyPhonesListener {

    /**
     * Set in onCreateView; callListPhones dials through it, so that method needs the view to have
     * been created first.
     */
    public ActivitySubjectArea asa;
    protected BaseIODataLayerFragment IODataLayer;
    protected BaseViewLayerFragment ViewLayer;
    /**
     * The date and time are taken when the fragment object is created and taken again at the
     * start of every callListPhones. Field order matters: each format must be
     * initialised before the text built from it.
     */
    Date currentDate = new Date();
    /**
     * The part of this text before the first dash is the year sent for holidays, and the whole
     * text is matched against the stored dt column.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    String dateText = dateFormat.format(currentDate);
    /**
     * Zero-padded 24-hour text, so plain string comparison orders times correctly, e.g. "09:30"
     * sorts before "18:00".
     */
    DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    String timeText = timeFormat.format(currentDate);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.empty, container, false);
        asa = (ActivitySubjectArea) getActivity();
        getWeekendsHoliday(dateText.split("-")[0]);
        return v;
    }

    @Override
    public boolean havePhones() {
        // Looks at the one row StoreBase returns for the current account;
        // MainActionsFragment.callUK uses this answer to choose callListPhones over the company's
        // single phone.
        CompanyPhones cp = (CompanyPhones) StoreBase.GetObject(CompanyPhones.class, " accountId = ? ", new String[]{LocalDataManager.accountId});
        if (cp.phoneCompPhones != null)
            return true;
        else
            return false;
    }

    /**
     * POSTs the year to the holidays_url resource; the callback parses the weekends array and
     * stores it.
     */
    protected void getWeekendsHoliday(String year) {

        final JsonStore js = new JsonStore(getActivity());
        js.SetParams("year", year);
        
        ArgumentProc o = new ArgumentProc() {
            @Override
            public void Proc(JSONObject result, Context context, int event, String errorCode, String type) {
                JSONArray responseRequests;

                // A null result or one without weekends shows the error message for errorCode; an
                // empty array still counts as success and stores an empty list.
                if (result != null && result.has("weekends")) {
                    JSONObject element;
                    try {
                        responseRequests = result.getJSONArray("weekends");

                        ArrayList<IdentityObject> weekendList = new ArrayList<>();
                        for (int a = 0; a < responseRequests.length(); a++) {
                            WeekendsHoliday objectItem = new WeekendsHoliday();

                            element = responseRequests.getJSONObject(a);
                            // optString gives "" for a missing key, so absent fields are stored as
                            // empty strings, not null.
                            objectItem.id = element.optString("id");
                            objectItem.stuffId = element.optString("stuffId");
                            objectItem.weekend = element.optString("weekend");
                            objectItem.dt = element.optString("dt");
                            objectItem.dtCreate = element.optString("dtCreate");
                            objectItem.nameHoliday = element.optString("nameHoliday");

                            weekendList.add(objectItem);
                        }

                        StoreBase.SetListAsync(WeekendsHoliday.class, weekendList, " 1=1 ", null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, ServerErrorHandler.GetErrMessage(errorCode, "error"), Toast.LENGTH_LONG).show();
                }
            }

        };

        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.RequestForFullURL(getString(R.string.holidays_url), o, JsonStore.RequestMethod.POST, true);
    }

    /**
     * Checked in order: '+' with length 12 or more stays; '7' with length 11 or more gets '+'; any
     * length 10 gets "+7"; '8' with length 11 or more has the 8 swapped for "+7"; anything else is
     * returned unchanged. A ten-character text starting with 8 is caught by the length-10 case and
     * becomes "+78…". The input must be non-empty, since charAt(0) is read first.
     */
    protected String phoneCheck(String acc) {
        if (acc.charAt(0) == '+' && acc.length() >= 12) {
            return acc;
        } else if (acc.charAt(0) == '7' && acc.length() >= 11) {
            return "+" + acc;
        } else if (acc.length() == 10) {
            return "+7" + acc;

        } else if (acc.charAt(0) == '8' && acc.length() >= 11) {
            return "+7" + acc.substring(1);
        }
        return acc;
    }

    @Override
    public void callListPhones() {
        // Refreshes the date and time so the filter uses the moment of this call; the holiday year
        // requested in onCreateView is not refreshed.
        currentDate = new Date();
        dateText = dateFormat.format(currentDate);
        timeText = timeFormat.format(currentDate);
        ArrayList<CompanyPhones> ListPhones = new ArrayList<>();
        ArrayList<IdentityObject> list = StoreBase.GetObjectList(CompanyPhones.class, " accountId = ? ", new String[]{LocalDataManager.accountId});
        if (list.size() > 0) {
            for (IdentityObject o : list) {
                ListPhones.add((CompanyPhones) o);
            }
        }

        final ArrayList<Map<String, String>> LSArrayStr = new ArrayList<>();
        // Today's stored holiday row, if any; the check below treats a null id as meaning today is
        // not a stored weekend or holiday.
        WeekendsHoliday weekendDate = (WeekendsHoliday) StoreBase.GetObject(WeekendsHoliday.class, "dt = ? ", new String[]{dateText});

        for (int i = 0; i < ListPhones.size(); i++) {

            if (ListPhones.get(i).companyId.equals(LocalDataManager.CompanyID)) {

                // allTime "1" means no hour limits; availableWeekendsHoliday "1" keeps the number
                // every day, "0" only when today has no holiday row, and any other value drops it.
                if (ListPhones.get(i).allTime.equals("1")) {

                    if (ListPhones.get(i).availableWeekendsHoliday.equals("1") || (ListPhones.get(i).availableWeekendsHoliday.equals("0") && weekendDate.id == null)) {

                        Map<String, String> m = new HashMap<>();
                        m.put("phoneCompPhones", ListPhones.get(i).phoneCompPhones);
                        m.put("phoneName", ListPhones.get(i).phoneName);

                        LSArrayStr.add(m);
                    }
                } else {

                    // Timed numbers ignore holidays; timeFrom1 and timeTo1 become the whole-day
                    // bounds 00:00 and 24:00 when the window wraps.
                    String timeFrom = ListPhones.get(i).availableTimeFrom;
                    String timeTo = ListPhones.get(i).availableTimeto;
                    String timeFrom1 = ListPhones.get(i).availableTimeFrom;
                    String timeTo1 = ListPhones.get(i).availableTimeto;

                    // interval crossing midnight: check both parts of the day
                    if (timeFrom != null && timeTo != null && timeFrom.compareTo(timeTo) >= 0) {
                        timeFrom1 = "00:00";
                        timeTo1 = "24:00";
                    }

                    // Missing times arrive as "" and pass this null check; equal From and To
                    // values, both empty included, count as wrapping and so cover the whole day.
                    if (ListPhones.get(i).availableTimeFrom != null && ListPhones.get(i).availableTimeto != null) {

                        // A plain window excludes its end: with 09:00 to 18:00, 17:59 passes and
                        // 18:00 does not. For 22:00 to 06:00, 23:15 passes the first half (22:00
                        // up to 24:00), 05:00 the second (00:00 up to 06:00), and 12:00 neither.
                        if ((timeText.compareTo(ListPhones.get(i).availableTimeFrom) >= 0 && timeText.compareTo(ListPhones.get(i).availableTimeto) < 0)
                                || (timeFrom.compareTo(timeTo) >= 0 && ((timeText.compareTo(ListPhones.get(i).availableTimeFrom) >= 0 && timeText.compareTo(timeTo1) <= 0)
                                || (timeText.compareTo(ListPhones.get(i).availableTimeto) < 0 && timeText.compareTo(timeFrom1) >= 0)))) {

                            Map<String, String> m = new HashMap<>();
                            m.put("phoneCompPhones", ListPhones.get(i).phoneCompPhones);
                            m.put("phoneName", ListPhones.get(i).phoneName);

                            LSArrayStr.add(m);
                        }
                    }
                }
            }
        }
        if (LSArrayStr.size() == 0) {
            Toast.makeText(getActivity(), "В данный момент нет доступного телефона", Toast.LENGTH_SHORT).show();
        } else if (LSArrayStr.size() == 1) {

            String phone = phoneCheck(LSArrayStr.get(0).get("phoneCompPhones").toString());
            asa.callPhone(phone);

        } else if (LSArrayStr.size() > 1) {
            final AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
            // ArrayAdapter would otherwise fill text1 with the map's toString, so getView
            // overwrites both lines with the normalised number and its name.
            final ArrayAdapter<Map<String, String>> adapter = new ArrayAdapter<Map<String, String>>(
                    getActivity(),
                    android.R.layout.simple_list_item_2, android.R.id.text1, LSArrayStr) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    String phone = phoneCheck(LSArrayStr.get(position).get("phoneCompPhones").toString());
                    View view = super.getView(position, convertView, parent);
                    TextView text1 = view.findViewById(android.R.id.text1);
                    text1.setTextSize(20);
                    text1.setGravity(Gravity.CENTER_HORIZONTAL);
                    TextView text2 = view.findViewById(android.R.id.text2);
                    text2.setGravity(Gravity.CENTER_HORIZONTAL);
                    text2.setTextColor(ColorHandler.getColorByRes(getActivity(), R.color.gray));
                    text1.setText(phone);
                    text2.setText(LSArrayStr.get(position).get("phoneName").toString());
                    return view;
                }
            };

            ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            ad.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    // The tapped row's number is normalised the same way getView showed it, then
                    // dialed.
                    String phone = phoneCheck(adapter.getItem(i).get("phoneCompPhones").toString());
                    asa.callPhone(phone);
                }
            });
            ad.show();
        }
    }
}
