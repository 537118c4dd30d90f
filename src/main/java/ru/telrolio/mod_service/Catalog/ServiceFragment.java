/*
 * Shows a browsable catalog of service groups and items and keeps a basket of orders picked from
 * it. onCreateView creates a ServiceData layer for loading and a ServiceView layer for drawing. It
 * then fills the full lists from local storage if they are empty, asks the server for fresh data
 * and draws the current level. setParent and find rebuild the visible lists from the full lists
 * for the view layer to render, and checking an item adds a ServOrder to BasketItems, which the
 * basket dialog shares. Fragment arguments can name a service to open automatically once, either
 * into the basket or as a web page.
 */
package ru.telrolio.mod_service.Catalog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import ru.telrolio.core_lib.Listners.LoadDataIntf;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.SingleView.BottomDialog;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.BackBtnProcessing;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.User;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.jkh_lib.System.WebActivity;
import ru.telrolio.mod_service.Basket.BasketFragment;
import ru.telrolio.mod_service.R;
import ru.telrolio.mod_service.ServOrder;
import ru.telrolio.mod_service.ServiceGroup;
import ru.telrolio.mod_service.ServiceItem;

public class ServiceFragment extends Fragment implements BackBtnProcessing, LoadDataIntf
{


    //layers
    protected BaseIODataLayerFragment IODataLayer;
    protected BaseViewLayerFragment ViewLayer;
    /**
     * Created once by reflection from a class name held in resources; it stays null if that fails.
     */
    protected BasketFragment Basket;

    /**
     * Full catalog as last loaded; ServiceData clears and refills both lists on each server reply.
     */
    public ArrayList<ServiceGroup> ServiceGroups = new ArrayList<ServiceGroup>();
    public ArrayList<ServiceItem> ServiceItems = new ArrayList<ServiceItem>();

    //visual
    public ArrayList<ServiceGroup> VisGroups = new ArrayList<ServiceGroup>();
    /**
     * Groups and items currently shown, rebuilt by setParent or find; the view layer reads them.
     */
    public ArrayList<ServiceItem> VisItems = new ArrayList<ServiceItem>();

    //cur
    private String curParent = "";
    /**
     * Holds at most one order per service, as long as orders are added only through ServChecked.
     */
    public ArrayList<ServOrder> BasketItems = new ArrayList<ServOrder>();


    protected void setLayers(View V){
        // V is the inflated root and both layers work on it; ServiceData casts this fragment back
        // to ServiceFragment in its callback.
        IODataLayer = new ServiceData((ActivitySubjectArea)getActivity(),this,V);
        ViewLayer = new ServiceView((ActivitySubjectArea)getActivity(),this,V);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View V = inflater.inflate(R.layout.service,container,false);
        setLayers(V);
        ((ServiceView)ViewLayer).MainTop();
        ((ServiceData)IODataLayer).setLoad(((ServiceView)ViewLayer).getLoad());
        LoadDataLocal();
        ((ServiceView)ViewLayer).Binding();
        Refresh();
        ((ActivitySubjectArea)getActivity()).setFonts(V);
        return V;
    }

    /**
     * Cached rows are read only when the in-memory list is empty, so lists kept on a retained
     * fragment instance are not loaded twice. The server request is made either way.
     */
    private void LoadDataLocal(){
        if(ServiceGroups.size()==0) {
            ArrayList<IdentityObject> SG = StoreBase.GetObjectList(ServiceGroup.class, " accountId=? ", new String[]{LocalDataManager.accountId});
            if(SG.size()>0){
                for (IdentityObject U : SG) {
                    ServiceGroups.add((ServiceGroup) U);
                }
            }
        }
        if(ServiceItems.size()==0) {
            ArrayList<IdentityObject> SI = StoreBase.GetObjectList(ServiceItem.class, " accountId=? ", new String[]{LocalDataManager.accountId});
            if (SI.size() > 0) {
                for (IdentityObject U : SI) {
                    ServiceItems.add((ServiceItem) U);
                }
            }
        }
        ((ServiceData) IODataLayer).getPrice();
    }
    @Override
    public void LoadDataSwipe() {
        ((ServiceData) IODataLayer).getPrice();
    }

    /**
     * Rebuilds the current level from the full lists, then lets pushOpen act on any pending
     * argument.
     */
    public void Refresh(){
        setParent(curParent);
        //сразу проверить, не открыть ли услугу из аргументов
        pushOpen();
    }


    //Установить текущий узел
    protected void setParent(String uuid){
        // Items and groups whose parent equals uuid become visible. "" is the root, where
        // ServiceData places every group. A group whose own uuid matches is drawn as the header
        // through ParentTop, after MainTop has reset the header.
        curParent=uuid;
        VisGroups.clear();

        VisItems.clear();
        ((ServiceView)ViewLayer).MainTop();

        for(ServiceItem I : ServiceItems){
            if(I.parent.equals(uuid)){
                VisItems.add(I);
            }
        }
        boolean found = false;
        for(ServiceGroup G : ServiceGroups)
        {
            if(G.parent.equals(uuid))
            {
                VisGroups.add(G);
            }

            if(G.uuid.equals(uuid)){
                found=true;
                ((ServiceView)ViewLayer).ParentTop(G);
            }

        }

        ((ServiceView)ViewLayer).updateServs();
        // Falls back to the root when the level shows nothing and no group carries uuid, for
        // example a group gone after a reload. The root itself is excluded, so the fallback cannot
        // repeat endlessly.
        if(VisGroups.size()+VisItems.size()==0 && !found && !uuid.equals(""))
        {
            curParent = "";
            Refresh();
        }

    }

    /**
     * Searches item names only, case-insensitively, across the whole catalog whatever the current
     * level; groups are hidden while searching. An empty query returns to the root, not to the
     * level the search began from, and a search never changes curParent.
     */
    void find(String q){
        if(q.equals("")) {
            setParent("");
        }
        else
        {
            VisGroups.clear();

            VisItems.clear();
            ((ServiceView)ViewLayer).MainTop();
            for(ServiceItem I : ServiceItems){
                if(I.name.toLowerCase().contains(q.toLowerCase())){
                    VisItems.add(I);
                }
            }
            ((ServiceView)ViewLayer).updateServs();
        }
    }
    @Override
    public boolean onBackClick() {
        // Returns whatever the view layer reports for the back press.
        return ((ServiceView)ViewLayer).backBtnClick();
    }
    //basket
    void ServChecked(ServiceItem srv){
        // The loop does not stop early, so the last matching order is the one kept.
        ServOrder SO=null;
        for(ServOrder so : BasketItems){
            if(so.ServiceId.equals(srv.uuid)){
                SO = so;
            }
        }

        // Checking calls the newOrderCheck hook every time, but creates an order with quantity 1
        // only when the service is not yet in the basket, so repeated checks never duplicate it.
        // Unchecking removes the order if there is one.
        if(srv.IsChecked){
            newOrderCheck(srv);
            //по сути новый заказ
            if (SO == null) {
                SO = new ServOrder();
                SO.servcode = srv.code;
                SO.ServiceId = srv.uuid;
                SO.GroupId = srv.parent;
                SO.servname = srv.name;
                SO.servprice = srv.price;
                SO.units = srv.unit;
                SO.qty = 1;
                BasketItems.add(SO);
            }
        }
        else
        {
            if(SO != null) {
                BasketItems.remove(SO);
            }
        }

        ((ServiceView)ViewLayer).updateBasket(BasketItems.size());
    }

    /**
     * Unchecks the catalog item with the order's ServiceId and lets ServChecked remove the order.
     * If no item has that id, the basket is left as is.
     */
    public void delFromBasket(ServOrder SO){
        for(ServiceItem si: ServiceItems){
            if(si.uuid.equals(SO.ServiceId)){
                si.IsChecked = false;
                Refresh();
                ServChecked(si);
                break;
            }
        }

    }
    //Очистить полностью
    public void clearBasket(){
        // Passing null unchecks every item, since equals(null) is false for any object; Refresh
        // then redraws the checkboxes.
        partClearBasket(null);
        Refresh();

        ((ServiceView)ViewLayer).updateBasket(BasketItems.size());
    }

    //Очистить всё, кроме указанной услуги
    protected void partClearBasket(ServiceItem except){
        // Removes every order, including one for except. Only the checked state of except
        // survives, so a caller that wants its order kept must add it again, for example through
        // ServChecked.
        BasketItems.clear();
        for(ServiceItem si: ServiceItems){
            if(!si.equals(except)){
                si.IsChecked = false;
            }
        }
    }

    public void myOrders(){
        try {

            if(getActivity() != null) {
                // The activity class name is read from resources; if no such class exists, the
                // error is printed and nothing opens.
                Intent i = new Intent(getActivity(), Class.forName(getActivity().getString(R.string.mod_ordered)));
                getActivity().startActivity(i);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    void basket(){
        basketCreate();

        if(Basket!=null) {
            // Basket gets the same list object, not a copy, so orders it changes are changes to
            // BasketItems.
            Basket.Items = BasketItems;
            Basket.ParentFrag = this;
            BottomDialog D = new BottomDialog(Basket);
            D.show(getFragmentManager(), "BasketDlg");
        }
    }

    protected void basketCreate(){
        if(Basket == null) {
            if(getActivity() != null) {
                try {
                    // Instantiated through the no-argument constructor. Any failure is printed and
                    // Basket stays null, which makes basket() do nothing.
                    Basket = (BasketFragment)Class.forName(getActivity().getString(R.string.mod_basket)).newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Fragment.InstantiationException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void ppr(){
        try {
            if(getActivity() != null) {
                Intent i = new Intent(getActivity(), Class.forName(getActivity().getString(R.string.mod_ppr)));
                // Request code 5 is matched in onActivityResult, where an OK result opens the
                // orders screen.
                startActivityForResult(i,5);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 5){
            if(resultCode == Activity.RESULT_OK){
                myOrders();
            }
        }
    }

    /**
     * Empty hook, called each time an item is checked and before its order is added; a subclass
     * can override it.
     */
    protected void newOrderCheck(ServiceItem srv){

    }

    //Push

    void pushOpen(){
        // Runs on every Refresh, so the alreadyShown flag written into the argument bundle below
        // is what stops the same service from opening again.
        Bundle bundle  = getArguments();

        if(bundle==null || (!bundle.containsKey("service_uuid") && !bundle.containsKey("service_name") && !bundle.containsKey("service_counter"))|| bundle.containsKey("alreadyShown")) return;

        String service_uuid = bundle.getString("service_uuid");
        String service_name = bundle.getString("service_name");

        // With service_counter, setParent is called for each counter group in turn, so the last
        // one in the list ends up shown.
        if(bundle.containsKey("service_counter")){
            for(ServiceGroup SG : ServiceGroups){
              if(SG.isCounterService) {
                  setParent(SG.uuid);
              }
            }
        }
        for(ServiceItem SI: ServiceItems){
            // An item matches by uuid or by name, each only when that key was given, or when it is
            // itself a counter service. The first match in list order is opened and the method
            // returns.
            if((SI.uuid!=null && SI.uuid.equals(service_uuid)&& bundle.containsKey("service_uuid")) || (SI.name !=null && SI.name.equals(service_name) && bundle.containsKey("service_name"))||SI.isCounterService ){
                bundle.putBoolean("alreadyShown", true);

                //в корзину
                if(!SI.isContractorsService) {
                    // Regular services are checked, added to the basket, and the basket dialog is
                    // opened.
                    SI.IsChecked = true;
                    ServChecked(SI);
                    basket();
                }
                //внешняя
                else
                {
                    // Services with a viewPath open as a web page instead.
                    openWebService(SI);
                }
                return;
            }
        }
    }

    void openWebService(ServiceItem SI){
        if(getActivity() != null) {
            Intent i = new Intent(getActivity(), WebActivity.class);
            i.putExtra("Mode", "url");
            // The page address gets the account, service and user ids, plus fio and phone when the
            // stored account and user have them, each URL-encoded as UTF-8. A viewPath P becomes
            // P?accountId=A&contractorServiceId=S&user=U&fio=F&phone=N.
            String link = SI.viewPath;
            try {

                link+="?accountId=" + URLEncoder.encode(LocalDataManager.accountId, "UTF-8");
                link+="&contractorServiceId=" + URLEncoder.encode(SI.uuid, "UTF-8");

                String myUserId;
                myUserId = LocalDataManager.User;
                link+="&user=" + URLEncoder.encode(myUserId,"UTF-8");

                Account acc = (Account)StoreBase.GetObject(Account.class,
                        " accountId = ? ",
                        new String[]{LocalDataManager.accountId});
                User u = (User)StoreBase.GetObject(User.class, "userUuid=?", new String[]{LocalDataManager.userUuid});
                if(acc!=null && acc.FIO!=null){
                    link+="&fio="+URLEncoder.encode(acc.FIO,"UTF-8");
                }
                if(u!=null && u.Phone!=null){
                    link+="&phone="+URLEncoder.encode(u.Phone,"UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            i.putExtra("url",link);
            getActivity().startActivity(i);
        }
    }
//GROUPS

    void openWebGroup(ServiceGroup SG){
        // Calls the logWebGroup hook, then opens the group's openLink in WebActivity with zoom
        // off, passing along the group's exit and external-open settings.
        if(getActivity() != null) {
            logWebGroup(SG);
            Intent i = new Intent(getActivity(), WebActivity.class);
            i.putExtra("Mode", "url");
            i.putExtra("url",SG.openLink);
            i.putExtra("needZoom",false);

            i.putExtra("successExitUrl", SG.successExitUrl);
            i.putExtra("ifExternalOpen", SG.ifExternalOpen);
            i.putExtra("ifExternalOpenUrl", SG.ifExternalOpenUrl);

            getActivity().startActivity(i);
        }
    }

    /**
     * Empty hook called before each group page opens; a subclass can override it.
     */
    protected void logWebGroup(ServiceGroup SG){}

}
