/*
 * Screen for creating a new service request or viewing an existing one, which opens read-only when
 * the intent carries "ppr_id". onCreate loads the stored order through getPpr, calls LoadData and
 * then Binding, which copies the activity's fields into the PprView widgets and wires the buttons.
 * The send button creates the request through PprData, or in read-only mode cancels the order or
 * switches to Repeat. Photos and files from the camera or a picker are collected in Files through
 * onActivityResult. The date-picker callback OnDateInput also trims or restores the time-interval
 * list held by PprView.
 */
package ru.telrolio.mod_service.Ppr;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.telrolio.core_lib.Handlers.BitmapHandler;
import ru.telrolio.core_lib.Handlers.DisableIntfsHandler;
import ru.telrolio.core_lib.Listners.DatePickerListener;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.Reason;
import ru.telrolio.mod_service.ServOrder;
import ru.telrolio.mod_service.WorkAnalytic;
import ru.telrolio.mod_service.WorkType;

/**
 * Implements DatePickerListener so that OnDateInput receives the date picked for the desired
 * visit.
 */
public class PprActivity  extends ActivitySubjectArea implements DatePickerListener {

    /**
     * Order loaded by getPpr, or null for a new request or an id not found in the store. It drives
     * the title, the file and detail requests in LoadDataServ, and the send-button branch.
     */
    public ServOrder CurPpr;
    /**
     * Set to true when the intent carries "ppr_id"; Repeat sets it back to false so the loaded
     * values can be resent as a new request.
     */
    boolean ReadOnly = false;

    public User CurUser;
    String CustomerName="";
    String CustomerPhone="";
    String DesireDate="";
    String DesireTimeInterval="";
    public String dis_time="";
    /**
     * Set by OnDateInput to the picked date, or to tomorrow when the picked date is not after the
     * current moment.
     */
    public Date dis_date;
    String Floor="";
    boolean need_rate =false;/*флаг, что необходимо поставить оценку*/

    public WorkType CurType;
    /**
     * Filled from the store once in LoadDataLocal; the type dialog maps its clicked position
     * straight into this list.
     */
    public ArrayList<WorkType> Types =new ArrayList<WorkType>();
    String CurText;
    /**
     * Attachments: the stored files of an existing order, plus images or files added through
     * onActivityResult.
     */
    public ArrayList<FileItem> Files = new ArrayList<>();
    public WorkAnalytic CurAnalytic;

    /**
     * Numbers captured photos, giving "Фото 1", then "Фото 2". It is not saved in the instance
     * state, so it starts again at 1 after the activity is recreated.
     */
    int fotoNameCnt = 1;
    @Override
    protected void setViewLayer() {
        // Binding, updateFiles and OnDateInput cast ViewLayer to PprView, so it has to stay a
        // PprView.
        ViewLayer=new PprView(this);
    }
    @Override
    protected void setIODataLayer() {
        // The load, send and cancel calls cast IODataLayer to PprData.
        IODataLayer=new PprData(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding clicks the photo button when "takePhoto" is present, so removing it on
        // recreation keeps the camera from opening a second time.
        if (savedInstanceState != null)
            getIntent().removeExtra("takePhoto");
        setContentView(R.layout.ppr);

        Intent intent = getIntent();
        // getPpr runs before LoadData and Binding, so the stored order's values are already in the
        // fields when they are shown.
        if (intent.hasExtra("ppr_id")) {
            ReadOnly=true;
            getPpr(intent.getStringExtra("ppr_id"));
        }
        if (intent.hasExtra("rate_order"))
            need_rate=true;

        if (!ReadOnly) {
            ViewLayer.SetTitle("Новая заявка");

            String mes = getString(R.string.create_ppr_mes);

            // The hint dialog appears only when the resource string is non-empty.
            if (mes.length() > 0)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(mes);
                dialog.setCancelable(true);
                dialog.show();
            }
        }
        else if(CurPpr != null){
            // Falls back from number to externalId to id. With an empty number and externalId
            // "A-17", the title becomes "Заявка №A-17".
            String orderNumber = CurPpr.number;
            if(orderNumber == null||orderNumber.equals(""))
                orderNumber = CurPpr.externalId;
            if(orderNumber == null||orderNumber.equals(""))
                orderNumber = CurPpr.id;
            ViewLayer.SetTitle("Заявка №"+orderNumber);
        }
        else{
            // Reached when "ppr_id" was given but no stored order matched it.
            ViewLayer.SetTitle("Заявка");
        }

        ViewLayer.setBackBtn(true);
        // Binding reads the fields that loading fills, so LoadData runs first.
        LoadData();
        Binding();
    }

    public @Override
    Boolean LoadDataLocal(){

        // Either lookup can yield null; the checks below then leave name and phone as they are.
        Account Acc = (Account)StoreBase.GetObject(Account.class," accountId = ? ",new String[]{LocalDataManager.accountId});
        CurUser = (User)StoreBase.GetObject(User.class,"userUuid=?",new String[]{LocalDataManager.userUuid});

        // Only blank values are filled, so the name and phone copied from a stored order take
        // precedence over the account and user data.
        if ((CustomerName==null||CustomerName.equals(""))&&Acc!=null)
            CustomerName=Acc.FIO;
        if ((CustomerPhone==null||CustomerPhone.equals(""))&&CurUser!=null)
            CustomerPhone=CurUser.Phone;

        // The empty-list guard keeps repeated loads from adding the types twice; setCurType runs
        // after the list is filled.
        if (Types.size()==0)
        {
            ArrayList<IdentityObject> types_arr = StoreBase.GetObjectList(WorkType.class, " accountId=? ", new String[]{LocalDataManager.accountId});
            if (types_arr.size() > 0) {
                for (IdentityObject io : types_arr) {
                    Types.add(((WorkType) io));
                }
            }

            ((PprData)IODataLayer).setCurType();
        }
        if (Files.size() == 0&&CurPpr!=null) {
            // Files are keyed by "ppr" plus the order id, so order id "42" is looked up as
            // ParentId "ppr42"; each item gets its bitmap before it is listed.
            ArrayList<IdentityObject> files_arr = StoreBase.GetObjectList(FileItem.class, " ParentId=? ", new String[]{"ppr" + CurPpr.id});
            if (files_arr.size() > 0) {
                for (IdentityObject io : files_arr) {
                    FileItem it = (FileItem) io;
                    it.setBitmap(this);
                    Files.add(it);
                }
            }
        }

        return true;
    }
    public @Override
    Boolean LoadDataServ(){
        ((PprData)IODataLayer).loadTypes();
        if(CurPpr!=null){
            ((PprData)IODataLayer).loadFileList(CurPpr.id);
            ((PprData)IODataLayer).loadDemInfo(CurPpr.id);
        }

        return true;
    }


    public View getLoad()
    {
        return ((PprView)ViewLayer).getLoad();
    }

    public View getLoadFile()
    {
        return ((PprView)ViewLayer).getLoadFile();
    }

    /**
     * Copies the stored order into the editable fields. CurType is a new WorkType with only
     * publicName set from the subject, and CurAnalytic is found by the order's analytics uuid and
     * may be null.
     */
    void getPpr(String id) {
        CurPpr=(ServOrder)StoreBase.GetObject(ServOrder.class,"id=?", new String[]{id});
        if (CurPpr!=null)
        {
            CustomerPhone=CurPpr.Phone;
            CustomerName=CurPpr.FIO;
            DesireDate=CurPpr.desireDate;
            DesireTimeInterval=CurPpr.desireTime;
            Floor=CurPpr.floor;
            CurType=new WorkType();
            CurType.publicName=CurPpr.subject;
            CurText=CurPpr.text;

            CurAnalytic = (WorkAnalytic)StoreBase.GetObjectNull(WorkAnalytic.class, " uuid=? ", new String[]{CurPpr.analytics});
        }
    }

    @Override
    protected void Binding(){
        ((PprView)ViewLayer).Binding(ReadOnly);
        {//привязка поля ИМЯ
            ((EditText)findViewById(R.id.edt_name)).setText(CustomerName);
        }
        {//привязка поля ТЕЛЕФОН
            ((EditText)findViewById(R.id.edt_phone)).setText(CustomerPhone);
        }
        {//привязка поля Этаж
            ((EditText)findViewById(R.id.edt_floor)).setText(Floor);
        }
        // A non-empty user FIO overwrites the name set just above, whether it came from the order
        // or the account.
        if (CurUser!=null&&CurUser.FIO!=null&&CurUser.FIO.length()>0)
        {//заполняем ФИО из данных пользователя
            ((EditText)findViewById(R.id.edt_name)).setText(CurUser.FIO);
        }
        if (DesireDate!=null&&!DesireDate.equals(""))
            ((TextView)findViewById(R.id.dt_date)).setText(DesireDate);
        if (DesireTimeInterval!=null&&!DesireTimeInterval.equals(""))
            ((TextView)findViewById(R.id.dt_time)).setText(DesireTimeInterval);

        final PprActivity ctx=this;
        findViewById(R.id.btn_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Тема заявки");

                // The clicked position indexes Types directly. Choosing a type reloads the
                // analytics for that type's uuid and clears any earlier analytic.
                ArrayAdapter<WorkType> arr = new ArrayAdapter<WorkType>(ctx,R.layout.arr_item, Types);
                builder.setAdapter(arr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CurType = Types.get(which);
                        ((TextView)findViewById(R.id.btn_type)).setText(Types.get(which).publicName);

                        setAnalyticsList(Types.get(which).uuid);
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        });
        if (CurType!=null)
        {
            ((TextView)findViewById(R.id.btn_type)).setText(CurType.publicName);
        }
        // The analytics row stays hidden unless an analytic is already known, for example from a
        // stored order.
        if (CurAnalytic!=null)
        {
            findViewById(R.id.lay_analytics).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.btn_analytics)).setText(CurAnalytic.name);
        }
        else
        {
            findViewById(R.id.lay_analytics).setVisibility(View.GONE);
        }

        if (CurText!=null)
        {
            ((TextView)findViewById(R.id.edt_text)).setText(CurText);
        }

        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A read-only order is cancelled only if it is not archived and hasCansel allows
                // it. hasCansel returns false in this class, so this class takes the Repeat path.
                if (ReadOnly) {
                    if(CurPpr!=null && !CurPpr.isArchive.equals("1") && hasCansel()) {
                        Cancel();
                    }else{
                        Repeat();
                    }
                } else {
                    // Hiding the button stops a second tap from sending the order twice.
                    findViewById(R.id.btn_send).setVisibility(View.INVISIBLE);
                    SendOrder();
                }
            }
        });

        findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onActivityResult treats request code 0 as the camera result and reads the image
                // from outputFileUri.
                getPictureFromCamera();
            }
        });

        findViewById(R.id.btn_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
                // Any MIME type is allowed. Request code 1 makes onActivityResult take the URI
                // from the returned intent.
                intent.setType("*/*");
                startActivityForResult(intent, 1);
            }
        });

        ((PprView)ViewLayer).updateFiles();

        // Opens the camera straight after binding when the caller asked for a photo.
        if (getIntent().hasExtra("takePhoto"))
        {
            findViewById(R.id.btn_photo).callOnClick();
        }
    }

    /**
     * Lists the analytics of one work type. The row and its dialog appear only when the type has
     * at least one analytic; the click listener keeps its own final copy of the list.
     */
    private void setAnalyticsList(String uuid) {
        final ArrayList<WorkAnalytic> types = new ArrayList<>();
        ArrayList<IdentityObject> types_arr = StoreBase.GetObjectList(WorkAnalytic.class, " workTypeUUID=? ", new String[]{uuid});
        if (types_arr.size() > 0) {
            for (IdentityObject io : types_arr) {
                types.add(((WorkAnalytic) io));
            }
        }
        // Clearing the selection keeps an analytic of the previous type from being sent with the
        // new one.
        CurAnalytic = null;
        ((TextView)findViewById(R.id.btn_analytics)).setText("Выберите работу");
        findViewById(R.id.txt_analytics_discr).setVisibility(View.GONE);

        if (types.size()>0)
        {
            findViewById(R.id.lay_analytics).setVisibility(View.VISIBLE);
            final PprActivity ctx=this;
            findViewById(R.id.btn_analytics).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("Работы");

                    ArrayAdapter<WorkAnalytic> arr = new ArrayAdapter<WorkAnalytic>(ctx,R.layout.arr_item, types);
                    builder.setAdapter(arr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CurAnalytic = types.get(which);
                            ((TextView)findViewById(R.id.btn_analytics)).setText(types.get(which).name);

                            // The description line is shown only for a non-empty description;
                            // otherwise the text from an earlier choice is hidden.
                            if (types.get(which).description!=null&&!types.get(which).description.equals("")) {

                                findViewById(R.id.txt_analytics_discr).setVisibility(View.VISIBLE);
                                ((TextView)findViewById(R.id.txt_analytics_discr)).setText(types.get(which).description);
                            }
                            else  {
                                findViewById(R.id.txt_analytics_discr).setVisibility(View.GONE);
                            }
                        }
                    });
                    builder.setCancelable(true);
                    builder.show();
                }
            });
        }
        else
        {
            findViewById(R.id.lay_analytics).setVisibility(View.GONE);
        }
    }

    public void updateFiles()
    {
        ((PprView)ViewLayer).updateFiles();
    }

    void SendOrder() {
        ((PprData)IODataLayer).SendOrder();
    }
    /**
     * Returns RESULT_OK to the caller and closes the screen once the request has been created.
     */
    public void created() {
        setResult(RESULT_OK,new Intent());
        finish();
    }
    /**
     * Turns the read-only view into an editable new request that reuses the loaded fields; CurPpr
     * stays set.
     */
    void Repeat()
    {
        ViewLayer.SetTitle("Новая заявка");
        ReadOnly = false;
        ((PprView)ViewLayer).Binding(ReadOnly);

        ((PprView)ViewLayer).updateFiles();
    }
    /**
     * Offers the client-initiated cancel reasons of the current account. With no reasons, no
     * dialog is shown and nothing happens.
     */
    void Cancel()
    {
        final ArrayList<Reason> Reasons = new ArrayList<>();
        ArrayList<IdentityObject> reas_arr = StoreBase.GetObjectList(Reason.class, " accountId=? and initiator='client' ", new String[]{LocalDataManager.accountId});
        if (reas_arr.size()>0)
        {
            for (IdentityObject io:reas_arr)
            {
                Reasons.add((Reason)io);
            }
        }
        if (Reasons.size()>0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Выберите причину отмены заявки");

            // names is parallel to Reasons, so the clicked position picks the uuid sent to
            // PprData.Cancel.
            String names[] = new String[Reasons.size()];
            for (int i = 0;i<Reasons.size();i++) names[i] = Reasons.get(i).name;

            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((PprData)IODataLayer).Cancel(Reasons.get(which).uuid);
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only camera (0) and picker (1) results with RESULT_OK are handled; a cancelled pick
        // leaves Files unchanged.
        if ((requestCode == 0 || requestCode == 1) &&(resultCode == RESULT_OK)) {

            //Image from Camera
            Uri imageUri = outputFileUri;
            //File chosen by the user
            if(requestCode == 1)
                imageUri = data.getData();

            try {
                ContentResolver ccon = getContentResolver();
                // A returned bitmap is downscaled and added as a numbered photo; a null bitmap
                // makes the URI load as a plain file instead.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(ccon, imageUri);
                if(bitmap != null){
                    bitmap = BitmapHandler.DecreaseTo(bitmap, 1000);
                    Files.add(new FileItem(bitmap, "Фото " + fotoNameCnt++));
                }
                else{
                    //Not an image: load as a plain file
                    Files.add(FileItem.GetFI(this, ccon, imageUri));
                }

                ((PprView)ViewLayer).updateFiles();
                ((PprView)ViewLayer).scrollDown();
            } catch (IOException e) {
                // Any of the three failures shows the same toast, and nothing is added to Files.
                Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
            }
            catch(OutOfMemoryError e){
                Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
            }
            catch(SecurityException e){
                Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keeping the camera target URI lets the result still be read if the activity is recreated
        // while the camera is open.
        if(outputFileUri!=null)
            savedInstanceState.putString("outputFileUri", outputFileUri.toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String uriStr = savedInstanceState.getString("outputFileUri");
        // A missing or empty saved value leaves outputFileUri untouched.
        if(uriStr!=null&&!uriStr.equals(""))
            outputFileUri = Uri.parse(uriStr);
    }

    /**
     * The date row is shown only when DisableIntfsHandler returns a non-null value for
     * "show_ppr_time". desireTimeVisible uses the same name, so date and time show together.
     */
    protected int desireDateVisible()
    {
        if (DisableIntfsHandler.isDisabledName(LocalDataManager.accountId,"show_ppr_time")!=null)
        {
            return View.VISIBLE;
        }
        return View.GONE;
    }
    /**
     * Protected so that a subclass can hide the name field; here it is always visible.
     */
    protected int nameVisible()
    {
        return View.VISIBLE;
    }
    protected int desireTimeVisible()
    {
        if (DisableIntfsHandler.isDisabledName(LocalDataManager.accountId,"show_ppr_time")!=null)
        {
            return View.VISIBLE;
        }
        return View.GONE;
    }
    /**
     * The floor field follows "show_demand_floor" in the same way the date and time follow
     * "show_ppr_time".
     */
    protected int floorVisible()
    {
        if (DisableIntfsHandler.isDisabledName(LocalDataManager.accountId,"show_demand_floor")!=null)
        {
            return View.VISIBLE;
        }
        return View.GONE;
    }

    /**получаем дату из пикера*/
    @Override
    public void OnDateInput(Date dis_date, Object param) {
        // Example: at 16:00 on the 10th, picking the 11th gives a fyrstDay equal to tomorrow. The
        // full time list then loses entry 1, and a matching dis_time first moves to entry 2.
        // Picking today or an earlier day is replaced by tomorrow.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpl = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        Date nowDate = new Date();
        SimpleDateFormat simplDay = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String fyrstDay = "";
        calendar.setTime(nowDate);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Whole dates are compared below, so on the 31st the 1st of the next month counts as
        // tomorrow.
        if (dis_date.after(nowDate)) {
            this.dis_date = dis_date;
            fyrstDay = simplDay.format(dis_date);
        } else {
            this.dis_date = calendar.getTime();
            fyrstDay = simplDay.format(calendar.getTime());
        }
        String tomorrow = simplDay.format(calendar.getTime());

        SimpleDateFormat simplHour = new SimpleDateFormat("HH", Locale.getDefault());

        // Entry 1 is removed only while the list is still full, so a second pick of tomorrow does
        // not remove another entry.
        if (Integer.parseInt(simplHour.format(nowDate))>=15 && (((PprView)ViewLayer).timearray.size() == ((PprView)ViewLayer).cloneTimeArray.size()) && fyrstDay.equals(tomorrow)) {

            if (dis_time != null && !dis_time.equals("") && ((PprView)ViewLayer).timearray.get(1).Name.startsWith(dis_time))
                ((PprView)ViewLayer).setTime(2);

            ((PprView)ViewLayer).timearray.remove(1);
        } else if (((PprView)ViewLayer).timearray.size() < ((PprView)ViewLayer).cloneTimeArray.size() && !fyrstDay.equals(tomorrow)) {
            ((PprView)ViewLayer).timearray.add(1, ((PprView)ViewLayer).cloneTimeArray.get(1));
        }

        ((TextView)findViewById(R.id.dt_date)).setText(simpl.format(this.dis_date));
    }

    /**
     * Returning false sends the read-only send button to Repeat; a subclass can override this to
     * allow cancelling.
     */
    protected boolean hasCansel()
    {
        return false;
    }
}
