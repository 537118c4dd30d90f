/*
 * Shows the current account's requests. It sets up a RequestView and a RequestData, and loads
 * request types and requests either from the local store for LocalDataManager.accountId or from
 * the server through RequestData. It also looks up topic names for the list rows. Starting a new
 * request opens ReqItemActivity, and a RESULT_OK on return reloads the data from the server.
 */
package ru.telrolio.mod_request;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class RequestActivity extends ActivitySubjectArea {
    /**
     * Request and type caches filled by LoadDataLocal; each is filled only while it is empty, so
     * repeated local loads do not add duplicates.
     */
    ArrayList<Request> Requests = new ArrayList<>();
    ArrayList<ReqType> Types = new ArrayList<>();
    /**
     * Cleared at the start of every server load in LoadDataServ.
     */
    ArrayList<String> loaded_uuids = new ArrayList<>();

    @Override
    protected void setViewLayer() {
        ViewLayer = new RequestView(this);
    }

    @Override
    protected void setIODataLayer() {
        IODataLayer = new RequestData(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The RequestView and RequestData casts in this class assume ViewLayer and IODataLayer
        // hold the objects created in setViewLayer and setIODataLayer.
        setContentView(R.layout.requests);
        ((RequestView)ViewLayer).setTop();
        LoadData();
        Binding();
    }

    /**
     * Types are loaded before requests, and setCurType runs after the type load even when no types
     * were found. Always returns true.
     */
    public Boolean LoadDataLocal(){
        if(Types.isEmpty()){
            String[] params = new String[] { LocalDataManager.accountId };
            ArrayList<IdentityObject> alObj = StoreBase.GetObjectList(ReqType.class, " accountId=? ",params);
            if(!alObj.isEmpty()) {
                for (IdentityObject el: alObj) {
                    Types.add((ReqType)el);
                }
            }
            ((RequestData)IODataLayer).setCurType();
        }
        if(Requests.isEmpty()){
            String[] params = new String[] { LocalDataManager.accountId };
            ArrayList<IdentityObject> alObj = StoreBase.GetObjectList(Request.class, " accountId=? ",params);
            if(!alObj.isEmpty()) {
                for (IdentityObject el: alObj) {
                    Requests.add((Request) el);
                }
            }
        }
        return true;
    }

    /**
     * Scans every type and keeps the last match, so with duplicate externalIds the later one wins;
     * a null or unknown id gives an empty string.
     */
    public String getTopicNameForId(String id){
        String out = "";
        for (ReqType el: Types) {
            if(el.externalId != null && el.externalId.equals(id)){
                out = el.ViewName;
            }
        }
        return out;
    }

    protected void Binding(){
        ((RequestView)ViewLayer).Binding();
    }

    protected void Refresh(){
        ((RequestView)ViewLayer).Refresh();
    }

    @Override
    public Boolean LoadDataServ() {
        // Requests are fetched before types.
        loaded_uuids.clear();
        ((RequestData)IODataLayer).getReq();
        ((RequestData)IODataLayer).loadTypes();
        return true;
    }

    void newClick() {
        Intent intent = new Intent(this, ReqItemActivity.class);
        startActivityForResult(intent, 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode 4 = started from newClick
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                LoadDataServ();
            }
        }
    }
}
