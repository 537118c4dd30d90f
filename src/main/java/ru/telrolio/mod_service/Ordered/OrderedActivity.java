/*
 * Shows the current account's service orders and lets the client open, rate, confirm or cancel
 * them. LoadDataLocal fills Orders and Reasons from the local store, and LoadDataServ has
 * OrderedData fetch both from the server. OrderedData rewrites the shared Orders list, and
 * OrderedView filters it into OrdersVis for the list. Tapping an order opens one of three things:
 * a read-only basket sheet for payable orders, the PPR activity, or a rating or confirm dialog.
 * Rating answers, confirmations and the files picked on the confirm sheet return here through
 * listener callbacks and onActivityResult, and are passed on to OrderedData.
 */
package ru.telrolio.mod_service.Ordered;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.telrolio.core_lib.Handlers.BitmapHandler;
import ru.telrolio.core_lib.Listners.RateDialogListener;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.PayFragProcessing;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_service.Basket.BasketFragment;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.Reason;
import ru.telrolio.mod_service.ServOrder;

public class OrderedActivity extends ActivitySubjectArea implements RateDialogListener, OrderCloseListener {

    /**
     * Orders holds every line for the account, newest first. OrderedData clears and refills it on
     * each server load, and OrderedView reads it. OrdersVis holds only the current tab's entries,
     * one per order number, and the adapter shows it.
     */
    public ArrayList<ServOrder> Orders = new ArrayList<>();
    ArrayList<ServOrder> OrdersVis = new ArrayList<>();
    public ArrayList<Reason> Reasons = new ArrayList<>();
    /**
     * OrderedData sets each order's orderType to one of these from the server's "order" field, and
     * OnOrderClick picks its branch by them.
     */
    public static String ORDER_TYPE_PPR = "ppr";
    public static String ORDER_TYPE_PAY = "payable";

    @Override
    protected void setViewLayer() {
        ViewLayer = new OrderedView(this);
    }
    @Override
    protected void setIODataLayer() {
        IODataLayer = new OrderedData(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orderlist);
        ViewLayer.SetTitle("Мои заказы");
        ViewLayer.setBackBtn(true);
        LoadData();
        Binding();
    }

    @Override
    public Boolean LoadDataLocal() {
        // The store is read only while the list is empty, so rows already loaded are never added
        // twice; the query returns them newest first.
        if (Orders.size() == 0){
            String[] param = {LocalDataManager.accountId};
            String ord = " accountId=? order by Date desc ";
            ArrayList<IdentityObject> a = StoreBase.GetObjectList(ServOrder.class, ord, param);
            if (a.size() > 0)
                for (IdentityObject i : a
                ) {
                    Orders.add((ServOrder)i);
                }
        }
        // Only reasons with initiator 'client' are loaded; DelOrder offers them as cancellation
        // choices.
        if (Reasons.size() == 0){
            String[] param = {LocalDataManager.accountId};
            String rsnfilter = " accountId=? and initiator='client' ";
            ArrayList<IdentityObject> reas = StoreBase.GetObjectList(Reason.class, rsnfilter, param);
            if (reas.size() > 0)
                for (IdentityObject i : reas
                ) {
                    Reasons.add((Reason) i);
                }
        }
        return true;
    }
    @Override
    public Boolean LoadDataServ() {
        ((OrderedData)IODataLayer).loadReasons();
        ((OrderedData)IODataLayer).loadOrders();
        return true;
    }

    public View getLoad() {
        return ((OrderedView)ViewLayer).getLoad();
    }

    @Override
    protected void Binding() {
        ((OrderedView)ViewLayer).Binding();
    }

    /**
     * Called at the end of every order-list response, including failed ones. It opens the order
     * named by the intent's extras. If both extras are present, order_id overrides claim_id. The
     * alreadyShown extra is written onto the activity's own intent, so later reloads do not open
     * the order again. If no loaded order matches the id, nothing is marked, and the next reload
     * tries again.
     */
    public void openIntentExtras(){
        Intent intent = getIntent();
        if (intent.hasExtra("alreadyShown"))
            return;
        String id = "";
        if (intent.hasExtra("claim_id"))
            id = intent.getStringExtra("claim_id");
        if (intent.hasExtra("order_id"))
            id = intent.getStringExtra("order_id");
        if (id != null && !id.equals("")){
            for (ServOrder o : Orders
            ) {
                if (o.id != null && o.id.equals(id)){
                    final String orderId = id;
                    boolean isRate = intent.hasExtra("rate_order");
                    boolean isConfirm = intent.hasExtra("confirm_order");
                    boolean isSign = intent.hasExtra("need_sign");
                    intent.putExtra("alreadyShown", true);
                    intent.getStringExtra("order_status");
                    OnOrderClick(o, isRate, isConfirm, isSign);
                    // The tab switch waits one second and looks the order up again by id; it moves
                    // to the archive tab only when that order is archived.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkTab(orderId);
                        }
                    }, 1000);
                    break;
                }
            }
        }
    }
    private void checkTab(String id) {
        for (ServOrder o : Orders
        ) {
            if (o.id != null && o.id.equals(id)){
                if (o.isArchive.equals("1"))
                    ((OrderedView)ViewLayer).tabArch();
                break;
            }
        }
    }

    @Override
    protected void Refresh(){
        ((OrderedView)ViewLayer).Filter();
        ((OrderedView)ViewLayer).Refresh();
    }

    void OnOrderClick(ServOrder order) {
        OnOrderClick(order, false, false, false);
    }
    /**
     * Payable orders open the basket class named in the mod_basket resource, read-only, holding
     * every line with the same non-empty unionId. For example, two lines whose unionId is "123"
     * both appear. Errors creating the sheet are only logged, and rating still follows. Those
     * orders ask for a rating only while rating is below 1. For PPR orders the rate flag takes
     * precedence over confirm; with neither flag set, the mod_ppr activity starts with request
     * code 5.
     */
    void OnOrderClick(ServOrder order, boolean isRate, boolean isConfirm, boolean isSign) {
        if (order.orderType.equals(ORDER_TYPE_PAY)){
            try {
                String basketDlgClass = getString(R.string.mod_basket);
                BasketFragment bft = (BasketFragment) Class.forName(basketDlgClass).newInstance();
                bft.Readonly = true;
                for (ServOrder i: Orders
                     ) {
                    if (i.unionId != null && !i.unionId.equals("") && i.unionId.equals(order.unionId))
                        bft.Items.add(i);
                }
                orderCheck(bft);
                new BottomDialog(bft).show(getSupportFragmentManager(), "BasketDlg");
            } catch (InstantiationException | IllegalAccessException | Fragment.InstantiationException | ClassNotFoundException e) {
                e.printStackTrace();
            }
            if (isRate) {
                if (order.rating < 1) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
                    rate(order, "Оцените заявку №" + order.number + (order.Date != null ? " от " + sdf.format(order.Date) : "") + " в категории " + order.subject);
                }
            }
        }else
        {
            try {
                //mod ppr
                if (isRate) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
                    rate(order, "Оцените заявку №" + order.number + (order.Date != null ? " от " + sdf.format(order.Date) : "") + " в категории " + order.subject);
                } else if (isConfirm){
                    confirm(order);
                } else {
                    String name = getString(R.string.mod_ppr);
                    Intent newAct = new Intent(OrderedActivity.this, Class.forName(name));
                    newAct.putExtra("ppr_id", order.id);
                    startActivityForResult(newAct, 5);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result from the PPR activity reloads orders from the server only when it reports
        // RESULT_OK.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            LoadDataServ();
        }
        // 2 - the pay page of the pay sheet (PayDlg) that the order's card (BasketDlg) opened, handed to it as on the main screen
        if (requestCode == 2) {
            // The pay fragment is found by walking the nested fragment managers: first BasketDlg,
            // then PayDlg inside it, then R.id.fragment. If any level is missing, the result is
            // dropped.
            Fragment basketDlg = getSupportFragmentManager().findFragmentByTag("BasketDlg");
            Fragment payDlg = basketDlg == null ? null : basketDlg.getChildFragmentManager().findFragmentByTag("PayDlg");
            Fragment payFrag = payDlg == null ? null : payDlg.getChildFragmentManager().findFragmentById(R.id.fragment);
            if (payFrag instanceof PayFragProcessing) {
                ((PayFragProcessing) payFrag).webPay(resultCode, data);
            }
        }
        // 0 - photo from camera, 1 - picked file
        if ((requestCode == 0 || requestCode == 1) && resultCode == RESULT_OK) {
            // Camera results come back in outputFileUri, while a picked file's URI comes in the
            // result intent.
            Uri selectedUri = outputFileUri;
            if(requestCode == 1){
                selectedUri = data.getData();
            }
            try {
                ContentResolver cr = getContentResolver();
                Bitmap mBitmap = MediaStore.Images.Media.getBitmap(cr, selectedUri);
                FileItem fi = null;
                // A decodable image is scaled by DecreaseTo with the limit 1000 and named "Фото"
                // plus a running counter. Anything that does not decode is wrapped by
                // FileItem.GetFI. The file is kept only while a confirm sheet exists.
                if (mBitmap != null){
                    mBitmap = BitmapHandler.DecreaseTo(mBitmap,1000);
                    fi = new FileItem(mBitmap, "Фото "+fotoNameCnt++);
                }else
                {
                    fi = FileItem.GetFI(this, cr, selectedUri);
                }
                if (confDlg != null && fi != null)
                    confDlg.addFile(fi);
            } catch (IOException | OutOfMemoryError | SecurityException e) {
                // Out-of-memory errors while decoding large images are caught along with I/O and
                // permission errors, and each shows the same toast.
                Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only entries in OrdersVis, the group heads, are searched. The float is truncated on the
     * cast, so 4.7 becomes 4.
     */
    public void UpdateRate(String orderId, float rating){
        for (ServOrder o:OrdersVis
             ) {
            if (o.id.equals(orderId)){
                o.rating = (int) rating;
                ((OrderedView)ViewLayer).Refresh();
            }
        }
    }
    /**
     * With no reasons loaded the call does nothing. The tapped row index selects the Reason whose
     * uuid is sent to OrderedData.DelOrder together with the sheet, button and load views.
     */
    public void DelOrder(ServOrder servOrder, BottomDialog dlg, View btn, View load){
        if (Reasons.size() > 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Выберите причину отмены заявки");
            String[] items = new String[Reasons.size()];
            for (int i = 0; i < Reasons.size(); i++) {
                items[i] = Reasons.get(i).name;
            }
            builder.setItems(items, (dialogInterface, i) -> ((OrderedData) IODataLayer).DelOrder(servOrder.id, Reasons.get(i).uuid, dlg, btn, load));
            builder.setCancelable(true);
            builder.show();
        }
    }
    void rate(ServOrder order){
        rate(order, null);
    }
    protected void rate(ServOrder order, String title){
        // The dialog reports back through SendRate or SendAnswer on this activity.
        RateDialogCustom rd = new RateDialogCustom();
        rd.ReqId = order.id;
        rd.Title = title;
        rd.show(getSupportFragmentManager(), "bd");
    }
    ConfirmDialog confDlg;
    /**
     * The confirm sheet is kept in confDlg so that onActivityResult can add photos and files to
     * it. It is keyed by unionId, not by id.
     */
    void confirm(ServOrder order){
        confDlg = new ConfirmDialog();
        confDlg.ReqId = order.unionId;
        confDlg.Title = "Заявка №" + order.number + " выполнена";
        confDlg.RequestText = order.text;
        new BottomDialog(confDlg).show(getSupportFragmentManager(), "bd");
    }
    @Override
    public void SendRate(String orderId, float rating, String comment) {
        ((OrderedData)IODataLayer).SendRate(orderId, rating, comment);
    }
    @Override
    public void SendAnswer(String orderId, boolean answerRes) {
        ((OrderedData)IODataLayer).SendAnswer(orderId, answerRes);
    }
    /**
     * Confirmation and attachments go out as two separate requests. SendAttach sends nothing when
     * the list is empty.
     */
    @Override
    public void SendConfirm(String orderId, boolean confirmRes, String comment, ArrayList<FileItem> files) {
        ((OrderedData)IODataLayer).SendConfirm(orderId, confirmRes, comment);
        ((OrderedData)IODataLayer).SendAttach(orderId, files);
    }

    @Override
    public void getPicClick() {
        getPictureFromCamera();
    }
    @Override
    public void getFileClick() {
        // Any content type can be picked; the result returns with request code 1.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
    }

    /**
     * It does nothing in this class and is called just before the basket sheet is shown; because
     * it is protected, a subclass can adjust the sheet here.
     */
    protected void orderCheck(BasketFragment bft) {
    }
    /**
     * Numbers the default photo names, starting at 1 and going up for each decoded image.
     */
    int fotoNameCnt = 1;
}
