/*
 * Runs the news list screen by tying a NewsData loader and a NewsView presenter to shared lists.
 * onCreateView sets things up in a fixed order: action bar, progress view for the loader, cached
 * items and organisation name with a server fetch, unread notifications, list binding, then any
 * news id passed in the arguments. NewsItems holds every loaded item, and NewsItemsVis is the
 * filtered list the adapter shows, rebuilt in place by checkType on each Refresh. NotifArr pairs
 * unread notification names with news ids; it colours rows and is emptied as items are opened or
 * readAll runs.
 */
package ru.telrolio.mod_news.News;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Listners.LoadDataIntf;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.MainActivityListener;
import ru.telrolio.jkh_lib.Listeners.NotificationListener;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.Companies;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import ru.telrolio.mod_news.NewsItem;
import ru.telrolio.mod_news.NewsWeb.NewsWebActivity;
import ru.telrolio.mod_news.R;

public class NewsFragment extends Fragment implements LoadDataIntf {


    protected BaseIODataLayerFragment IODataLayer;
    protected BaseViewLayerFragment ViewLayer;
    /**
     * All kept items in load order; NewsData appends to or clears it directly.
     */
    ArrayList<NewsItem> NewsItems = new ArrayList<>();
    /**
     * The adapter holds this exact instance, so it is only cleared and refilled, never reassigned.
     */
    ArrayList<NewsItem> NewsItemsVis = new ArrayList<>();
    /**
     * True when only topPost items are shown.
     */
    boolean isTopPost = false;
    String orgName;


    NotificationListener mod_notifications;
    /**
     * Each entry has Name set to the notification name and Value set to the news id taken from its
     * JSON payload.
     */
    ArrayList<KeyValue> NotifArr = new ArrayList<>();






    // инициализируем данные
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.news, container, false);

        // The loader must exist before LoadDataLocal, and setLoad must run before it, because
        // getNews uses both.
        IODataLayer = new NewsData((ActivitySubjectArea) getActivity(), this,  root);
        ViewLayer =  new NewsView((ActivitySubjectArea) getActivity(), this,  root);

        ((NewsView)ViewLayer).MainTop();
        ((NewsData)IODataLayer).setLoad(((NewsView)ViewLayer).getLoad());
        // Runs before Binding creates the adapter; any Refresh until then only rebuilds
        // NewsItemsVis, since NewsView.Refresh skips a null adapter.
        LoadDataLocal();
        getNotif();
        ((NewsView)ViewLayer).Binding();
        // Runs after the cache load so a pushed id already stored locally opens without a request.
        pushOpen();
        ((ActivitySubjectArea) getActivity()).setFonts(root);
        return root;
    }








    // загрузка данных локально
    private void LoadDataLocal() {

        // The cache is read only while the list is empty, so a list kept from an earlier view is
        // not duplicated.
        if (NewsItems.size() == 0) {
            ArrayList<IdentityObject> al = StoreBase.GetObjectList(NewsItem.class, " accountId=? ", new String[]{LocalDataManager.accountId});
            if (al.size() > 0) {
                // получаем данные с клиента
                for (IdentityObject itemO : al) {
                    NewsItem item = (NewsItem) itemO;
                    NewsItems.add(item);
                }
            }
        }

        ArrayList<Companies> comp = new ArrayList<>();
        ArrayList<IdentityObject> allComp = StoreBase.GetObjectList(Companies.class, " 1=1 ", null);
        if(allComp.size() > 0){
            for (IdentityObject item : allComp ){
                Companies cmp = (Companies) item;
                comp.add(cmp);
            }
        }
        // The name comes from the company whose id equals the account's CompanyID. It stays ""
        // with no account or no match, and setOrgName is skipped entirely when no companies are
        // stored.
        if(comp.size() > 0){
            Account acc = (Account) StoreBase.GetObject(Account.class," accountId = ? ", new String[]{LocalDataManager.accountId} );
            String org = "";
            if(acc != null) {
                for (int i = 0; i < comp.size(); i++) {
                    if(comp.get(i).id.equals(acc.CompanyID)){
                        org = comp.get(i).orgName;
                        break;
                    }
                }
            }
            setOrgName(org);
        }


        ((NewsData) IODataLayer).getNews();

    }

    // перегрузка данных
    @Override
    public void LoadDataSwipe(){
        ((NewsData) IODataLayer).getNews();
    }

    /**
     * Filters first, then notifies the adapter, so the list view always sees the rebuilt
     * NewsItemsVis.
     */
    void Refresh(){
        checkType();
        ((NewsView)ViewLayer).Refresh();
    }

    void checkType(){
        NewsItemsVis.clear();
        for (NewsItem item: NewsItems) {
            if(isTopPost){
                if(item.topPost){
                    NewsItemsVis.add(item);
                }
            } else {
                NewsItemsVis.add(item);
            }
        }
    }

    void LoadUp(View loadCircle){
        ((NewsData)IODataLayer).LoadUp(loadCircle);
    }

    void changeType(boolean param) {
        isTopPost = param;
        Refresh();
    }

    /**
     * An item without a url opens as generated HTML with the title in bold above htmlText;
     * otherwise the url is loaded. After the screen starts, every notification pointing at this id
     * is marked read and dropped, and the refresh turns its row icon back to normal.
     */
    void onOpenNews(NewsItem item) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yy", Locale.getDefault());
        String sDate = item.publishDate != null ? format.format(item.publishDate) : "";
        Intent intent = new Intent(getActivity(), NewsWebActivity.class);
        if(item.url == null  || item.url.equals("")) {
            String html =  "<html><body><b>" + item.title + "</b><br>" + item.htmlText + "</body></html>";
            intent.putExtra("Mode", "html");
            intent.putExtra("html", html);
            intent.putExtra("date", sDate);
            intent.putExtra("org",  item.org);
        } else {
            intent.putExtra("Mode", "url");
            intent.putExtra("url", item.url);
            intent.putExtra("date", sDate);
            intent.putExtra("org",  item.org);
        }
        startActivity(intent);
        if(mod_notifications != null) {
            ArrayList<KeyValue> removeItem  = new ArrayList<>();
            for (KeyValue itm : NotifArr){
                if(itm.Value != null && itm.Value.equals(item.id)) {
                    mod_notifications.sendNotifRead(getActivity(), itm.Name);
                    removeItem.add(itm);
                }
            }
            if(removeItem.size()>0){
                NotifArr.removeAll(removeItem);
                ((NewsView)ViewLayer).Refresh();
            }
        }

    }

    /**
     * Marks every stored news notification read, then clears NotifArr so all rows lose the green
     * icon.
     */
    void readAll() {
        if(mod_notifications != null) {
            for (KeyValue itm : NotifArr){
                    mod_notifications.sendNotifRead(getActivity(), itm.Name);
            }
            NotifArr.clear();
            ((NewsView)ViewLayer).Refresh();
        }
    }

    private void pushOpen(){
        Bundle arguments = this.getArguments();
        if(arguments == null){
            return;
        }
        if (!arguments.containsKey("news_id")) {
            return;
        }
        // The flag is written into the arguments bundle itself, so a recreated view does not open
        // the same push twice.
        if (arguments.containsKey("alreadyShown")) {
            return;
        }
        arguments.putBoolean("alreadyShown",true);
        String id = arguments.getString("news_id");
        boolean found = false;
        for (NewsItem itm : NewsItems){
            if(itm != null && itm.id != null){
                if(itm.id.equals(id)){
                    found = true;
                    onOpenNews(itm);
                    break;
                }
            }
        }
        // Ids not in the loaded list are fetched by id and opened when the response arrives.
        if (!found){
            ((NewsData)IODataLayer).LoadOneNews(id);
        }

    }

    /**
     * Copies the name onto items already listed, since they were parsed or cached before it was
     * known.
     */
    void setOrgName(String orgName){
        this.orgName = orgName;
        for (NewsItem item:NewsItems) {
            item.org = this.orgName;
        }
        Refresh();
    }

    /**
     * Works only when the activity implements MainActivityListener and supplies a notification
     * module. Each payload is parsed as JSON for news_id; a malformed one is skipped, and a
     * missing key gives an empty id.
     */
    private void getNotif(){
        if(getActivity() instanceof MainActivityListener){
            mod_notifications = ((MainActivityListener) getActivity()).getNotifFragment();
        }
        if(mod_notifications != null) {
            NotifArr.clear();
            ArrayList<KeyValue> notif = mod_notifications.getNewNotif("news");
            for (KeyValue itm : notif){
                try {
                    JSONObject ObjEx = new JSONObject(itm.Value);
                    KeyValue itm1 = new KeyValue(itm.Name,ObjEx.optString("news_id"));
                    NotifArr.add(itm1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
    /**
     * True when any unread notification refers to this item's id.
     */
    boolean newNews(NewsItem newsItem){
        for (KeyValue itm : NotifArr){
            if(itm.Value != null && itm.Value.equals(newsItem.id)) {
                return true;
            }
        }
        return false;
    }
}
