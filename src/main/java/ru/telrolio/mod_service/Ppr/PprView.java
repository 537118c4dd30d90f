/*
 * Drives the request form screen for PprActivity, reading and writing all shared state on the
 * activity (CurPpr, Files, ReadOnly, dis_time, the data layer). Binding sets which fields show,
 * whether they can be edited, and the send button's label, colour and visibility. It shows the
 * server answer when there is one and wires the time and date controls. updateFiles rebuilds the
 * attachment rows from the activity's Files list, and each row's delete or tap handler reuses it.
 * createDisTime runs inside Binding, so the time list is filled before the time control can be
 * tapped.
 */
package ru.telrolio.mod_service.Ppr;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import ru.telrolio.core_lib.Handlers.TextHandler;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.SingleView.DatePicker;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseViewLayer;
import ru.telrolio.mod_service.R;

/**
 * Each member casts ctx to PprActivity, so this layer works only when created with that activity.
 */
class PprView extends BaseViewLayer {
    /**
     * Options for the time dialog: a placeholder at index 0, then the entries the data layer
     * appends. The ArrayAdapter shows each entry through its toString.
     */
    ArrayList<KeyValue> timearray = new ArrayList<>();

    protected PprView(ActivitySubjectArea Context) {
        super(Context);
    }

    /**
     * Gives the caller the loading indicator from the form layout, so it can be shown and hidden
     * around requests.
     */
    View getLoad()
    {
        return MainView_2.findViewById(R.id.load_wait);
    }
    View getLoadFile()
    {
        return MainView_2.findViewById(R.id.load_file);
    }
    /**
     * ReadOnly tells the viewing of an already sent request apart from editing a new one. Beyond
     * visibility and enabling, it also picks the send button's role and whether the answer block
     * appears.
     */
    void Binding(boolean ReadOnly)
    {
        TextHandler.addPhoneNumberWatcher((EditText)MainView_2.findViewById(R.id.edt_phone), (TextView) MainView_2.findViewById(R.id.edt_phone_mask));

        // The activity returns View visibility constants, which are applied as they are to each
        // date or time control and its icon.
        MainView_2.findViewById(R.id.dt_date).setVisibility(((PprActivity)ctx).desireDateVisible());
        MainView_2.findViewById(R.id.img_date).setVisibility(((PprActivity)ctx).desireDateVisible());

        MainView_2.findViewById(R.id.dt_time).setVisibility(((PprActivity)ctx).desireTimeVisible());
        MainView_2.findViewById(R.id.img_time).setVisibility(((PprActivity)ctx).desireTimeVisible());

        MainView_2.findViewById(R.id.edt_name).setVisibility(((PprActivity)ctx).nameVisible());
        MainView_2.findViewById(R.id.edt_floor).setVisibility(((PprActivity)ctx).floorVisible());


        // Text fields and pickers are only disabled, while the photo and file buttons below are
        // removed from the layout.
        MainView_2.findViewById(R.id.edt_name).setEnabled(!ReadOnly);
        MainView_2.findViewById(R.id.edt_phone).setEnabled(!ReadOnly);
        MainView_2.findViewById(R.id.edt_phone_mask).setEnabled(!ReadOnly);
        MainView_2.findViewById(R.id.btn_type).setEnabled(!ReadOnly);
        MainView_2.findViewById(R.id.btn_analytics).setEnabled(!ReadOnly);
        MainView_2.findViewById(R.id.edt_text).setEnabled(!ReadOnly);
        if(ReadOnly)
        {
            MainView_2.findViewById(R.id.btn_photo).setVisibility(View.GONE);
            MainView_2.findViewById(R.id.btn_file).setVisibility(View.GONE);

            ((TextView)MainView_2.findViewById(R.id.btn_send)).setText("Повторить");

            // A non-archived request (isArchive present and not "1") whose activity allows
            // cancelling turns the button into an orange cancel button. Otherwise, when isPayable
            // is 2 the button is hidden, and for any other value it shows the retry label set just
            // above. A null isArchive also falls through to the isPayable check.
            if(ctx != null && ((PprActivity)ctx).CurPpr != null && ((PprActivity)ctx).CurPpr.isArchive != null && !((PprActivity)ctx).CurPpr.isArchive.equals("1") && ((PprActivity)ctx).hasCansel())
            {
                ((TextView)MainView_2.findViewById(R.id.btn_send)).setText("Отменить");
                MainView_2.findViewById(R.id.btn_send).setBackgroundResource(R.drawable.bkgr_orange_r10);
                MainView_2.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
            }
            else
                if(ctx != null && ((PprActivity)ctx).CurPpr != null && ((PprActivity)ctx).CurPpr.isPayable == 2)
                    MainView_2.findViewById(R.id.btn_send).setVisibility(View.GONE);
                else
                    MainView_2.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);

        }
        else
        {
            // Editable mode puts the attach buttons back and restores the send label. A Binding
            // call after a read-only one therefore resets both.
            MainView_2.findViewById(R.id.btn_photo).setVisibility(View.VISIBLE);
            MainView_2.findViewById(R.id.btn_file).setVisibility(View.VISIBLE);

            ((TextView)MainView_2.findViewById(R.id.btn_send)).setText("Отправить");
            MainView_2.findViewById(R.id.btn_send).setVisibility(View.VISIBLE);
        }

        // The answer block appears only when viewing and the answer is non-null and non-empty. An
        // empty answer hides it just as a missing one does.
        if(ReadOnly && ctx != null && ((PprActivity)ctx).CurPpr != null && ((PprActivity)ctx).CurPpr.answer != null && !((PprActivity)ctx).CurPpr.answer.equals(""))
        {
            MainView_2.findViewById(R.id.txt_answer).setVisibility(View.VISIBLE);
            MainView_2.findViewById(R.id.edt_answer).setVisibility(View.VISIBLE);
            ((TextView)MainView_2.findViewById(R.id.edt_answer)).setText(((PprActivity)ctx).CurPpr.answer);
        }
        else
        {
            MainView_2.findViewById(R.id.txt_answer).setVisibility(View.GONE);
            MainView_2.findViewById(R.id.edt_answer).setVisibility(View.GONE);
        }

        // The time list is rebuilt on each Binding, and the date click handler is replaced.
        createDisTime();
        createDisDate();
    }
    /**
     * Clears and redraws the attachment list from the activity's Files list. It is called again
     * after each deletion.
     */
    void updateFiles()
    {
        LinearLayout LayFiles = (LinearLayout) MainView_2.findViewById(R.id.lay_files);
        // The old rows are removed first, so repeated calls do not stack duplicate rows.
        LayFiles.removeAllViews();
        if(((PprActivity)ctx).Files.size() > 0)
        {
            // The header text comes from a string resource formatted with the file count, for
            // example 3 files gives the resource text with 3 filled in.
            MainView_2.findViewById(R.id.txt_files).setVisibility(View.VISIBLE);
            ((TextView)MainView_2.findViewById(R.id.txt_files)).setText(ctx.getString(R.string.added_files, ((PprActivity)ctx).Files.size()));

            for (FileItem f : ((PprActivity)ctx).Files)
            {
                View fileV = ctx.getLayoutInflater().inflate(R.layout.file, LayFiles, false);

                ((TextView)fileV.findViewById(R.id.name)).setText(f.name);
                ((ImageView)fileV.findViewById(R.id.img)).setImageBitmap(f.bitmap);
                // INVISIBLE keeps the delete icon's space in the row. The click listener below is
                // still attached.
                if(((PprActivity)ctx).ReadOnly)
                {
                    fileV.findViewById(R.id.del).setVisibility(View.INVISIBLE);
                }
                else
                    fileV.findViewById(R.id.del).setVisibility(View.VISIBLE);

                // The tapped FileItem is taken out of the activity's list, and the whole list is
                // rebuilt, which also updates the count header.
                fileV.findViewById(R.id.del).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((PprActivity)ctx).Files.remove(f);
                        updateFiles();
                    }
                });

                fileV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(f.uri == null)
                            ctx.OpenBitmap(f.bitmap);
                        else
                            if(f.uri.getScheme() != null && f.uri.getScheme().equals("content"))
                                OpenFile(f.uri.toString(), f);
                            else
                                OpenFile(f.uri.getPath(), f);
                    }
                });

                LayFiles.addView(fileV);
            }
        }
        else
            MainView_2.findViewById(R.id.txt_files).setVisibility(View.GONE);
    }
    /**
     * Hands the file type and the given path string to the activity's OpenFile. The path may be a
     * content URI string rather than a file system path.
     */
    void OpenFile(String Path, FileItem f)
    {
        File file = new File(Path);
        Uri path = Uri.fromFile(file);

        ctx.OpenFile(f.type, Path);
    }


    /**
     * Scrolls the form's ScrollView to its bottom.
     */
    void scrollDown()
    {
        ((ScrollView)MainView_2.findViewById(R.id.scroll)).fullScroll(View.FOCUS_DOWN);
    }
    /**
     * Shallow copy of timearray taken right after filling. It shares the same KeyValue objects.
     */
    ArrayList<KeyValue> cloneTimeArray;
    /**
     * Fills timearray and attaches a handler that shows it as a picker dialog each time the time
     * control is tapped.
     */
    private void createDisTime()
    {
        // Clearing first keeps repeated Binding calls from adding the options twice.
        timearray.clear();

        timearray.add(new KeyValue("", "Желаемое время"));


        ((PprData)((PprActivity)ctx).IODataLayer).getTimeArr(timearray);

        // The copy is taken after the data layer has added its entries, so it holds the
        // placeholder plus every option.
        cloneTimeArray = (ArrayList<KeyValue>) timearray.clone();

        MainView_2.findViewById(R.id.dt_time).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // A new dialog is built on every tap, over the live timearray, so it always lists
                // the current options.
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Желаемое время");
                // адаптер
                final ArrayAdapter<KeyValue> adapter = new ArrayAdapter<KeyValue>(ctx,R.layout.arr_item, timearray);

                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position in the adapter, which is the same as
                        // its index in timearray.
                        setTime(which);
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        });
    }
    /**
     * Stores the chosen entry's Name on the activity as dis_time and shows its Value on the time
     * control. An index outside timearray throws.
     */
    void setTime(int Ind)
    {
        ((PprActivity)ctx).dis_time = timearray.get(Ind).Name;
        ((TextView)MainView_2.findViewById(R.id.dt_time)).setText(timearray.get(Ind).Value);
    }

    /**
     * Attaches a handler to the date control that opens a DatePicker starting from tomorrow.
     */
    private void createDisDate()
    {
        MainView_2.findViewById(R.id.dt_date).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DatePicker picker = new DatePicker();
                Calendar calendar = Calendar.getInstance();
                // Calendar.add carries into the next month. For example, on the 31st of a month
                // the minimum becomes the 1st of the next one.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                picker.mindate = calendar.getTimeInMillis();
                picker.show(ctx.getSupportFragmentManager(),"datePicker");
            }
        });
    }
}
