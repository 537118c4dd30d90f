/*
 * Screen for one service request, either a new one being filled in or an existing one opened
 * read-only from the local store by the "req_id" extra. It wires the form to ReqItemView for
 * display and RequestData for loading and sending, and it keeps the shared state both layers read:
 * customer name and phone, the type list, the chosen type, the current request and the attached
 * files. Files come from the camera or a file picker through onActivityResult and are appended to
 * Files before the view rebuilds its list. A read-only request can be turned back into an editable
 * one with Repeat, and an answer can be rated through a bottom dialog.
 */
package ru.telrolio.mod_request;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.telrolio.core_lib.Handlers.BitmapHandler;
import ru.telrolio.core_lib.Listners.RateDialogListener;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class ReqItemActivity extends ActivitySubjectArea implements RateDialogListener {

    protected  void setViewLayer() {ViewLayer = new ReqItemView(this);}

    protected void setIODataLayer() {IODataLayer = new RequestData(this);}

    boolean ReadOnly = false;

    /**
     * setContentView runs before Binding because Binding looks up the form views. Either "req_id"
     * or "req_uuid" makes the screen read-only, but only "req_id" loads a request, so with
     * "req_uuid" alone CurReq stays null and the plain title is used.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request);

        final Intent intent = getIntent();
        if (intent.hasExtra("req_id") || intent.hasExtra("req_uuid")) {
            ReadOnly = true;

            if (intent.hasExtra("req_id"))
                getReq(intent.getStringExtra("req_id"), "id");
        }

        if (!ReadOnly) ViewLayer.SetTitle("Новое обращение");
        else if (CurReq != null && CurReq.id != null)
            ViewLayer.SetTitle("Обращение №" + CurReq.id);
        else
            ViewLayer.SetTitle("Обращение");

        if (ReadOnly){
            findViewById(R.id.edt_phone).setVisibility(View.GONE);
            findViewById(R.id.txt_phone).setVisibility(View.GONE);
        }


        ViewLayer.setBackBtn(true);
        LoadData();
        Binding();
    }

    /**
     * Looks up the request by the given column. The type is rebuilt from the request's topic text
     * only, so CurType here carries just a ViewName and no id.
     */
    void getReq(String id, String field) {
        CurReq = (Request) StoreBase.GetObject(Request.class, field + "=?", new String[]{id});
        if (CurReq != null) {
            CurType = new ReqType();
            CurType.ViewName = CurReq.topic;
            CurText = CurReq.text;
        }
    }

    /**
     * When ReadOnly, the send button asks for confirmation and then calls Repeat instead of
     * sending. Request code 1 from the file picker is matched in onActivityResult.
     */
    protected void Binding() {
        ((ReqItemView)ViewLayer).Binding(ReadOnly);
        ((EditText)findViewById(R.id.edt_name)).setText(CustomerName);
        ((EditText)findViewById(R.id.edt_phone)).setText(CustomerPhone);
        findViewById(R.id.btn_type).setOnClickListener(v -> ((ReqItemView)ViewLayer).selectTypeDlg());

        if (CurType != null)
            ((TextView)findViewById(R.id.btn_type)).setText(CurType.ViewName);

        if (CurText != null)
            ((TextView)findViewById(R.id.edt_text)).setText(CurText);

        final ReqItemActivity activity = this;
        findViewById(R.id.btn_send).setOnClickListener(view -> {
            if (ReadOnly) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Уверены, что хотите отправить обращение повторно?");

                builder.setPositiveButton("Да", (dialog, which) -> Repeat());
                builder.setNegativeButton("Нет", null);
                builder.setCancelable(true);
                builder.show();
            }
            else
                SendOrder();
        });

        findViewById(R.id.btn_photo).setOnClickListener(view -> {
            getPictureFromCamera();
        });

        findViewById(R.id.btn_file).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 1);
        });

        ((ReqItemView)ViewLayer).updateFiles();
    }

    void updateFiles() {
        ((ReqItemView)ViewLayer).updateFiles();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 reads the image from outputFileUri, which is the target prepared for the
        // camera, while code 1 takes the picked item's uri from the result intent. Decodable
        // images are scaled down with DecreaseTo(bitmap, 1000) and named with a running counter,
        // so the first is "Фото 1" and the next "Фото 2". Anything the decoder returns null for is
        // wrapped by FileItem.GetFI instead.
        if ((requestCode == 0 || requestCode == 1) && resultCode == Activity.RESULT_OK) {
            Uri uri = outputFileUri;

            if (requestCode == 1)
                uri = data.getData();

            try {
                ContentResolver cr = getContentResolver();
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, uri);

                if (bitmap != null) {
                    Bitmap resized = BitmapHandler.DecreaseTo(bitmap, 1000);

                    Files.add(new FileItem(resized, "Фото " + fotoNameCnt++));
                }else
                    Files.add(FileItem.GetFI(this, cr, uri));

                updateFiles();
                ((ReqItemView)ViewLayer).scrollDown();

            }catch (IOException | OutOfMemoryError | SecurityException e) {
                Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Keeps the camera target uri across recreation so that a camera result arriving in a rebuilt
     * activity still finds it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outputFileUri != null)
            outState.putString("outputFileUri", outputFileUri.toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String s = savedInstanceState.getString("outputFileUri");
        if (s != null && !s.equals(""))
            outputFileUri = Uri.parse(s);
    }

    /**
     * Name and phone are filled from the stored account and user only while they are empty, so
     * values already present are not overwritten on a reload. Types are read once per screen and
     * then handed to setCurType. Attachments of an existing request are stored under ParentId
     * "mes_q_" plus the request id, for example "mes_q_42", and are passed to
     * loadFilesByIdentifiers. Always returns true.
     */
    public Boolean LoadDataLocal() {

        Account account = (Account) StoreBase.GetObject(Account.class, " accountId = ? ", new String[]{LocalDataManager.accountId});

        CurUser = (User) StoreBase.GetObject(User.class,"userUuid=?", new String[]{LocalDataManager.userUuid});

        if( CustomerName.isEmpty() && account!=null)
            CustomerName = account.FIO;

        if ( CustomerPhone.isEmpty() && CurUser != null)
            CustomerPhone = CurUser.Phone;

        if (Types.isEmpty()){
            ArrayList<IdentityObject> lt = StoreBase.GetObjectList(ReqType.class, " accountId=? ", new String[]{LocalDataManager.accountId});

            if (!lt.isEmpty())
                for (IdentityObject item : lt){
                    final ReqType it = ((ReqType) item);

                    Types.add(it);
            }
            ((RequestData)IODataLayer).setCurType();
        }

        if (Files.isEmpty()
                && CurReq != null){

            ArrayList<IdentityObject> arr = StoreBase.GetObjectList(FileItem.class, " ParentId=? ", new String[]{"mes_q_" + CurReq.id});
            List<FileItem> toLoadType = arr.stream().map(item -> ((FileItem) item)).collect(Collectors.toList());

            ((RequestData)IODataLayer).loadFilesByIdentifiers(toLoadType, "mes_q_" + CurReq.id.toString());
        }

        return true;
    }

    ArrayList<ReqType> Types = new ArrayList<>();

    User CurUser;
    ArrayList<FileItem> Files = new ArrayList<>();

    int fotoNameCnt = 1;

    /**
     * Asks the server for types only if none were found locally, and for the file list and files
     * only when a request is open. Always returns true.
     */
    public Boolean LoadDataServ() {

        if (Types.isEmpty())
            ((RequestData)IODataLayer).loadTypes();

        if (CurReq != null) {
                ((RequestData) IODataLayer).loadFileList();
                ((RequestData) IODataLayer).loadFiles();
            }

        return true;
    }

    String CustomerName = "";
    String CustomerPhone = "";
    ReqType CurType;
    Request CurReq;
    String CurText;


    View getLoad() {return ((ReqItemView)ViewLayer).getLoad();}
    View getLoadFile() { return  ((ReqItemView)ViewLayer).getLoadFile();}

    void SendOrder() {
        ((RequestData)IODataLayer).SendOrder();
    }

    /**
     * Reports RESULT_OK to the caller and closes the screen.
     */
    void created() {

        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Reuses the loaded request's fields as a new editable request. Binding(false) does not
     * refresh the answer, so setAnswer is called here as well.
     */
    void Repeat() {
        ViewLayer.SetTitle("Новое обращение");
        ReadOnly = false;
        ((ReqItemView)ViewLayer).Binding(ReadOnly);
        ((ReqItemView)ViewLayer).updateFiles();
        ((ReqItemView)ViewLayer).setAnswer();
    }

    void setAnswer() {((ReqItemView)ViewLayer).setAnswer();}

    void UpdateRate(float newRate, String newRateComment)
    {
    }

    /**
     * ReqId stays an empty string when no request is loaded.
     */
    void rate() {
        RateDialogCustom rateDialog = new RateDialogCustom();
        rateDialog.Title = "Оцените ответ";
        if (CurReq != null)
            rateDialog.ReqId = String.valueOf(CurReq.id);
        BottomDialog bd = new BottomDialog(rateDialog);
        bd.show(getSupportFragmentManager(), "bd");
    }

    @Override
    public void SendRate(String id, float rate, String comment) {
        ((RequestData)IODataLayer).SendRate(id, rate, comment);
    }
}
