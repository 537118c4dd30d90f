/*
 * Builds a column of action buttons and refreshes the company and phone data they rely on.
 * onCreateView keeps the inflated root in view, which setButton treats as a LinearLayout and
 * appends to, so it must be set before setBtns runs. setBtns adds the fault-request, call, cameras
 * and access-control buttons and records where the last two sit, so updCameras and updPACS can
 * show or hide them from the stored AccountOtherInfo. getCompanies and getCompanyPhones store
 * lists in StoreBase for callUK and CompanyPhonesFragment; LoadDataSwipe repeats the requests and
 * the visibility checks.
 */
package ru.telrolio.jkh_lib.Main.Main;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ColorHandler;
import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Listners.LoadDataIntf;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.Models.AccountOtherInfo;
import ru.telrolio.jkh_lib.Models.Companies;
import ru.telrolio.jkh_lib.Models.CompanyPhones;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class MainActionsFragment extends Fragment implements LoadDataIntf {
    /**
     * Child positions of the cameras and access-control buttons; -1 until setBtns adds them, and
     * the update methods skip any position outside the children.
     */
    int cameraIdx = -1;
    int pacsIdx = -1;

    protected View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_action_list, container, false);
        view = v;


        // Empty in this class; being protected it can be overridden, and it runs before any button
        // is added.
        getOtherHouseInfo();
        setBtns();

        ((ActivitySubjectArea) getActivity()).setFonts(v);

        getCompanies();
        getCompanyPhones();

        return v;
    }

    protected void setBtns() {
        int imgid = R.drawable.ic_take_photo;
        // Left out when the boolean resource mod_ppr_disabled is true. The activity class named in
        // mod_ppr is started for result with request code 5; a missing class only prints a stack
        // trace.
        setButton(imgid, "Создать заявку на устранение неисправностей", ResHandler.getBool(getActivity(), "mod_ppr_disabled"), v -> {
            Intent intent = null;
            try {
                if (getActivity() != null) {
                    intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_ppr)));
                    getActivity().startActivityForResult(intent, 5);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        });

        setButton(R.drawable.ic_phone_antic, getString(R.string.call_uk), v -> {
            callUK();
        });

        setButton(R.drawable.ic_camera, "Видеонаблюдение", v -> {
            Intent intent = null;
            try {
                if (getActivity() != null) {
                    intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_cameras)));
                    getActivity().startActivity(intent);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        });
        // Taken from the child count because the fault-request button may be absent: starting from
        // an empty layout, 2 when that button is shown, 1 when it is left out.
        cameraIdx = ((LinearLayout) view).getChildCount() - 1;
        updCameras();

        setButton(R.drawable.ic_pacs, "Управление доступом", v -> {
            Intent intent = null;
            try {
                if (getActivity() != null) {
                    intent = new Intent(getActivity(), Class.forName(getString(R.string.mod_pacs)));
                    getActivity().startActivity(intent);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        });
        // The cameras button is always added, so this is one more than cameraIdx.
        pacsIdx = ((LinearLayout) view).getChildCount() - 1;
        updPACS();
    }

    protected void setButton(int imageMipmap, String btnText, View.OnClickListener oclick) {
        setButton(imageMipmap, btnText, false, oclick);
    }
    /**
     * A disabled button returns before inflating, so nothing is added and later positions shift
     * down by one.
     */
    protected void setButton(int imageMipmap, String btnText, boolean disabled, View.OnClickListener oclick) {
        if (disabled) return;
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.action_list_button, null);
        Button btn = v.findViewById(R.id.btn);
        btn.setText(btnText);
        btn.setOnClickListener(oclick);
        // A null drawable or missing img view throws NullPointerException, which is ignored; the
        // button is still added, only without its icon.
        try {
            Drawable img = getActivity().getDrawable(imageMipmap);
            img.setColorFilter(ColorHandler.getIntColorByRes(getActivity(), R.color.black_af), PorterDuff.Mode.SRC_ATOP);
            ((ImageView)v.findViewById(R.id.img)).setImageDrawable(img);
        } catch (NullPointerException ignore) {}


        ((LinearLayout) view).addView(v);
    }

    protected void updViews(){
        ((ActivitySubjectArea) getActivity()).setFonts(view);
    }

    @Override
    public void LoadDataSwipe() {
        getCompanies();
        getCompanyPhones();
        updCameras();
        updPACS();
    }

    public void updCameras(){
        if(cameraIdx >= 0 && cameraIdx<((LinearLayout)view).getChildCount()) {
            AccountOtherInfo account = (AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{LocalDataManager.accountId});
            // showCameras is a Boolean object: null, false or no stored row all hide the button.
            if (account != null && account.showCameras != null && account.showCameras) {
                ((LinearLayout) view).getChildAt(cameraIdx).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) view).getChildAt(cameraIdx).setVisibility(View.GONE);
            }
        }
    }
    public void updPACS(){
        if(pacsIdx >= 0 && pacsIdx<((LinearLayout)view).getChildCount()) {
            // Hidden unless jsonParams holds companyParams.PACS_enable equal to "1", e.g.
            // {"companyParams":{"PACS_enable":"1"}}; a missing companyParams or unparsable text
            // throws JSONException, which is ignored, so the button stays hidden.
            int vis = View.GONE;
            AccountOtherInfo x = (AccountOtherInfo) StoreBase.GetObject(AccountOtherInfo.class, " accountId = ? ", new String[]{LocalDataManager.accountId});
            if (x != null && x.jsonParams != null) {
                try {
                    JSONObject params = new JSONObject(x.jsonParams).getJSONObject("companyParams");
                    if(params.optString("PACS_enable").equals("1")){
                        vis = View.VISIBLE;
                    }
                } catch (JSONException ignore) {
                }
            }
            ((LinearLayout) view).getChildAt(pacsIdx).setVisibility(vis);
        }
    }

    protected void getOtherHouseInfo() {
    }

    /**
     * GET with no parameters; name maps to orgName, companyUuid to orgUuid, and the list is stored
     * under the match-all condition 1=1. A response without companies is ignored silently.
     */
    protected void getCompanies() {
        final JsonStore js = new JsonStore(getActivity());
        js.SetParams();
        ArgumentProc o = (result, context, event, errorCode, type) -> {
            JSONArray responseRequests;
            if (result != null && result.has("companies")) {
                JSONObject element;
                try {
                    JSONObject jdata = result;
                    responseRequests = jdata.getJSONArray("companies");

                    ArrayList<IdentityObject> companiesList = new ArrayList<>();

                    for (int a = 0; a < responseRequests.length(); a++) {
                        Companies o1 = new Companies();
                        element = responseRequests.getJSONObject(a);

                        o1.id = element.optString("id");
                        o1.orgName = element.optString("name");
                        o1.orgUuid = element.optString("companyUuid");
                        o1.phone = element.optString("phone");
                        companiesList.add(o1);
                    }
                    StoreBase.SetListAsync(Companies.class, companiesList, " 1=1 ", null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        js.ViewDialog = null;
        js.RequestForFullURL(getActivity().getString(R.string.apiv2url) + "auth/companies", o, JsonStore.RequestMethod.GET, "ViewDialog", true);
    }

    protected void getCompanyPhones() {
        final JsonStore js = new JsonStore(getActivity());
        js.SetParams("accountId", LocalDataManager.accountId);
        ArgumentProc o = (result, context, event, errorCode, type) -> {
            JSONArray responseRequests;
            if (result != null && result.has("phones")) {
                JSONObject element;
                try {
                    responseRequests = result.getJSONArray("phones");
                    ArrayList<IdentityObject> listPhones = new ArrayList<>();

                    for (int a = 0; a < responseRequests.length(); a++) {
                        element = responseRequests.getJSONObject(a);
                        // This local holds the JSON phone field, which becomes phoneCompPhones,
                        // the number that is dialed; the displayed name comes from the phoneName
                        // field.
                        String phoneName = element.optString("phone");

                        CompanyPhones objectItem = new CompanyPhones();
                        objectItem.id = element.optString("id");
                        objectItem.companyId = element.optString("companyId");
                        objectItem.accountId = LocalDataManager.accountId;
                        objectItem.allTime = element.optString("allTime");
                        objectItem.availableWeekendsHoliday = element.optString("availableWeekendsHoliday");
                        objectItem.phoneCompPhones = phoneName;
                        objectItem.phoneName = element.optString("phoneName");
                        objectItem.availableTimeFrom = element.optString("availableTimeFrom");
                        objectItem.availableTimeto = element.optString("availableTimeTo");
                        listPhones.add(objectItem);
                    }

                    StoreBase.SetListAsync(CompanyPhones.class, listPhones, " accountId=? ", new String[]{LocalDataManager.accountId});
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        js.ParamType = JsonStore.WO_API_JSON_PARAM;
        js.ViewDialog = null;
        js.RequestForFullURL(getActivity().getString(R.string.apiv2url) + "auth/companyPhones", o, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    protected void callUK() {
        // The phone list is used only when the host MainActivity's frag_company_phones implements
        // CompanyPhonesListener and reports a stored number.
        Fragment company_phones = ((MainActivity) getActivity()).frag_company_phones;
        if (company_phones instanceof CompanyPhonesListener) {
            CompanyPhonesListener f = (CompanyPhonesListener) company_phones;
            if (f.havePhones()) {
                f.callListPhones();
                return;
            }
        }

        // Otherwise the company's single phone is dialed if the account, its company and that
        // phone are all stored; if not, nothing happens.
        Companies com = getCom();
        if (getActivity() instanceof ActivitySubjectArea && com != null && com.phone != null) {
            ((ActivitySubjectArea) getActivity()).callPhone(com.phone);
        }
    }

    protected Companies getCom() {
        Account acc = (Account) StoreBase.GetObject(Account.class, " accountId = ? ", new String[]{LocalDataManager.accountId});
        if (acc == null) return null;
        // Looks up the company by the account's CompanyID; getCom returns null when no account row
        // is stored.
        Companies com = (Companies) StoreBase.GetObject(Companies.class, " id = ? ", new String[]{acc.CompanyID});
        return com;
    }

    /**
     * Implemented by CompanyPhonesFragment; callUK checks havePhones before calling
     * callListPhones.
     */
    public interface CompanyPhonesListener {
        boolean havePhones();
        void callListPhones();
    }
}
