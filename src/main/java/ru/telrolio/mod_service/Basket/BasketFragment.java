/*
 * Shows and edits a basket of service orders. onCreateView builds a data layer (BasketData) and a
 * view layer (BasketView) around the inflated layout, fills the customer fields, binds the view
 * and has the data layer load more info. Both layers get this fragment and share its public fields
 * (Items, desired date and time, customer data, Files), so the layers must exist before those
 * fields are loaded and bound. The date picker callback moves past dates to tomorrow and trims or
 * restores a time slot. Send, repeat, cancel and pay hand off to the layers, the host activity, or
 * a fragment loaded by class name.
 */
package ru.telrolio.mod_service.Basket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.telrolio.core_lib.Listners.DatePickerListener;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_service.Catalog.ServiceFragment;
import ru.telrolio.mod_service.Ordered.OrderedActivity;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.ServOrder;

public class BasketFragment extends androidx.fragment.app.Fragment implements DatePickerListener {
    protected BaseIODataLayerFragment IODataLayer;
    public BaseViewLayerFragment ViewLayer;
    /**
     * Orders shown in the basket; in read-only mode the first one supplies the customer, date,
     * time and file data.
     */
    public ArrayList<ServOrder> Items = new ArrayList<>();
    public boolean Readonly = false;
    /**
     * Desired date, set from an order or the date picker; stays null until one of them sets it.
     */
    public Date dis_date;
    public View v_date;
    public String dis_time = "";
    public View v_time;
    public String CustomerName = "";
    public String CustomerPhone = "";
    public boolean isArchive;
    public String CustomerComment = "";
    public boolean disareTimeSlot = false;
    /**
     * When set, removals from the basket are also passed on to this fragment.
     */
    public ServiceFragment ParentFrag;
    /**
     * Attached files; filled from storage only while the list is empty, so a second load adds no
     * duplicates.
     */
    public ArrayList<FileItem> Files = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.basket, container, false);
        // Layers come first because LoadDataLocal and Binding go through them and the fields they
        // share.
        setDLayer(view);
        setWLayer(view);
        LoadDataLocal();
        ((BasketView) ViewLayer).Binding();
        ((ActivitySubjectArea) getActivity()).setFonts(view);
        ((BasketData) IODataLayer).loadDemInfo();
        return view;
    }

    protected void setDLayer(View view) {
        IODataLayer = new BasketData((ActivitySubjectArea) getActivity(), this, view);

    }

    protected void setWLayer(View view) {
        ViewLayer = new BasketView((ActivitySubjectArea) getActivity(), this, view);
        v_date = view.findViewById(R.id.dt_date);
        v_time = view.findViewById(R.id.dt_time);
    }

    /**
     * Expects the date as "yyyy-MM-dd"; if parsing fails dis_date keeps its old value, but the
     * time is copied anyway.
     */
    protected void setDateTime(ServOrder o) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            dis_date = format.parse(o.desireDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dis_time = o.desireTime;
    }

    /**
     * Read-only mode copies the first order's data. Then any name or phone that is still an empty
     * string is taken from the stored user and account records.
     */
    private void LoadDataLocal() {
        if (Readonly && Items.size() > 0) {
            ServOrder o = Items.get(0);
            CustomerComment = o.comments;
            CustomerPhone = o.Phone;
            CustomerName = o.FIO;
            setDateTime(o);
            this.isArchive = o.isArchive.equals("1");
            if (this.Files.size() == 0) {
                String where = " ParentId=? ";
                // Files are keyed by "ppr" plus the order id, so order id 42 gives "ppr42".
                String[] argsFormWhere = {"ppr" + o.id};
                ArrayList<IdentityObject> files = StoreBase.GetObjectList(ru.telrolio.core_lib.Model.FileItem.class,
                        where,
                        argsFormWhere);
                if (files.size() > 0) {
                    for (IdentityObject item : files) {
                        FileItem file = (FileItem) item;
                        file.setBitmap(getActivity());
                        Files.add(file);
                    }
                }
            }
        }
        String where = " accountId = ? ";
        String[] argsFormWhere = {LocalDataManager.accountId};
        Account account = (Account) StoreBase.GetObject(Account.class, where, argsFormWhere);
        String w = "userUuid=?";
        argsFormWhere = new String[]{LocalDataManager.userUuid};
        User user = (User) StoreBase.GetObject(User.class, w, argsFormWhere);
        // The user's name is tried first; the account's name is used only if the name is still an
        // empty string afterwards.
        userCustomerName(user);
        if (CustomerName != null && CustomerName.equals("") && account != null) {
            CustomerName = account.FIO;
        }
        if (CustomerPhone != null && CustomerPhone.equals("") && user != null) {
            CustomerPhone = user.Phone;
        }
    }

    protected void userCustomerName(User user) {
        if (CustomerName != null && CustomerName.equals("") && user != null) {
            CustomerName = user.FIO;
        }
    }

    public void updateFiles() {
        ((BasketView) ViewLayer).updateFiles();
    }

    public View getLoadFile() {
        return ((BasketView) ViewLayer).getLoadFile();
    }

    /**
     * The parent is told before the local list changes, and the view is then refreshed.
     */
    void delFromBasket(ServOrder o) {
        if (ParentFrag != null)
            ParentFrag.delFromBasket(o);
        Items.remove(o);
        ((BasketView) ViewLayer).updateList();
    }

    @Override
    public void OnDateInput(Date Date, Object date) {
        // The calendar becomes the same time tomorrow and is the earliest date allowed.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat simpDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        Date valueDate = new Date();
        SimpleDateFormat dateFormatSum = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String dateF;
        cal.setTime(valueDate);
        cal.add(Calendar.DATE, 1);
        // A picked date that is not after this moment is replaced by tomorrow, so a past date
        // gives tomorrow's date.
        if (Date.after(valueDate)){
            this.dis_date = Date;
            dateF = dateFormatSum.format(Date);
        } else {
            this.dis_date = cal.getTime();
            dateF = dateFormatSum.format(cal.getTime());
        }
        // Whole dates are compared, so the 1st of the next month counts as tomorrow on the 31st.
        String TomorrowF = dateFormatSum.format(cal.getTime());

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH", Locale.getDefault());
        String s = simpleDateFormat.format(valueDate);
        // Current hour in 24-hour form, e.g. "16" gives 16.
        int v = Integer.parseInt(s);

        // From 15:00 on, the first time slot of the next day is dropped; otherwise it is restored
        if((v >=15) && (((BasketView)ViewLayer).timearray.size() == ((BasketView)ViewLayer).cloneTimeArray.size()) && dateF.equals(TomorrowF)) {
            // If the chosen time matches the slot about to be removed, slot 2 is selected first.
            // The equal-size check lets the removal happen only once.
            if(dis_time != null && !dis_time.equals("")) {
                if( ((BasketView)ViewLayer).timearray.get(1).Name.startsWith(dis_time) )
                    ((BasketView)ViewLayer).setTime(2);
            }
                ((BasketView)ViewLayer).timearray.remove(1);

        } else if( (((BasketView)ViewLayer).timearray.size() < ((BasketView)ViewLayer).cloneTimeArray.size()) && !dateF.equals(TomorrowF)) {
            ((BasketView)ViewLayer).timearray.add(1, ((BasketView)ViewLayer).cloneTimeArray.get(1));
        }
        ((TextView) getView().findViewById(R.id.dt_date)).setText(simpDate.format(this.dis_date));

    }

    @Override
    public void onStop() {
        // The view layer cleans up its views whenever the fragment stops.
        super.onStop();
        ((BasketView) ViewLayer).kostilDelViews();
    }

    @Override
    public void onStart() {
        // The list is rebuilt on each start so it shows any change made while stopped.
        super.onStart();
        ((BasketView) ViewLayer).updateList();
    }

    void SendOrder() {
        ((BasketData) IODataLayer).SendOrder();
    }

    /**
     * Turns a read-only order into an editable new one: the items and customer data stay, the date
     * and time are cleared and the view is bound again.
     */
    void Repeat() {
        Readonly = false;
        isArchive = false;
        dis_date = null;
        dis_time = "";
        ((BasketView) ViewLayer).clearDtTm();
        ((BasketView) ViewLayer).Binding();
    }

    /**
     * Only works in OrderedActivity with this fragment inside a BottomDialog, and cancels the
     * first order with the view's progress views.
     */
    void Cansel() {
        if (getActivity() instanceof OrderedActivity) {
            if (getParentFragment() instanceof BottomDialog) {
                if (Items.size() > 0)
                    ((OrderedActivity) getActivity()).DelOrder(Items.get(0),
                            ((BottomDialog) getParentFragment()),
                            ((BasketView) ViewLayer).getLoadSend(),
                            ((BasketView) ViewLayer).getLoadDisSend());
            }
        }
    }

    protected void pay() {
        try {
            if (Items.size() > 0) {
                ServOrder o = Items.get(0);
                // The payment fragment's class name comes from a string resource and is built with
                // its no-argument constructor.
                Fragment f = (Fragment) Class.forName(getString(R.string.mod_pay_order)).newInstance();
                Bundle b = new Bundle();
                b.putString("accountId", LocalDataManager.accountId);
                b.putString("orderId", o.id);
                double price;
                // A price that can't be parsed counts as zero.
                try {
                    price = Double.parseDouble(o.servprice);
                } catch (Exception e) {
                    e.printStackTrace();
                    price = 0.0;
                }
                // A negative total sets qty to 0; e.g. servprice "-10" with qty 3 gives -30, so
                // the sum passed on is zero. Servprice "150.5" with qty 2 gives 301.0.
                if (o.qty * price < 0.0)
                    o.qty = 0;
                double orderSum = price * o.qty;
                b.putDouble("orderSum", orderSum);
                f.setArguments(b);
                new BottomDialog(f).show(getFragmentManager(), "PayDlg");
            }
        } catch (IllegalAccessException | java.lang.InstantiationException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook for subclasses; this class reports no cancel option.
     */
    protected boolean hasCansel() {
        return false;
    }

    /**
     * Hook for subclasses; here no signature is required.
     */
    protected boolean isNeedSign() {
        return false;
    }

    /**
     * Empty here; subclasses can supply the signing step.
     */
    public void sign() {

    }
}
