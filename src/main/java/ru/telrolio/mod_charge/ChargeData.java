/*
 * Fetches a personal account's billing periods, a period's charges and its bill PDF address from
 * the server, and fills the owning ChargeFragment's lists and fields from the JSON replies. Each
 * request method builds a JsonStore with the account id, attaches a callback and posts to a path
 * under the apiv2url resource. The callback parses, sorts and saves to the local store, then tells
 * the fragment to refresh. The loading view set through setLoad is handed to every request except
 * epdFromServ, so setLoad has to run before the first call. A null reply shows an error toast and
 * leaves fragment state unchanged.
 */
package ru.telrolio.mod_charge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Models.ChPeriod;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.ServerErrorHandler;

@SuppressLint("NonConstantResourceId")
public class ChargeData extends BaseIODataLayerFragment {

    /**
     * Stores the view that JsonStore gets as ViewDialog on later requests; ChargeFragment sets it
     * from ChargeView before it requests periods.
     */
    void setLoad(View load) {
        this.load = load;
    }

    View load;

    public ChargeData(ActivitySubjectArea main, Fragment frag, View view) {
        super(main, frag, view);
    }

    /**
     * Posts accountId to charge/periods. An empty or missing chargePeriods array leaves Periods as
     * it was and skips PeriodsLoaded, so the periods read from the local store stay on screen.
     */
    void getPeriodsFromDB()
    {
        JsonStore jStore = new JsonStore(ctx);
        jStore.SetParams("accountId", ((ChargeFragment) frag).accountId);
        ArgumentProc p = new ArgumentProc() {
            @Override
            public void Proc(JSONObject object, Context context, int responseCode, String errCode, String badresponce) {
                if (object != null) {
                    try {
                        // Periods is cleared only once a non-empty array is known to exist. A
                        // JSONException while reading an entry stops the loop, leaving Periods
                        // partly rebuilt and PeriodsLoaded uncalled.
                        if (object.has("chargePeriods") && object.getJSONArray("chargePeriods").
                                length() > 0) {

                            ((ChargeFragment) frag).Periods.clear();

                            JSONArray array = object.getJSONArray("chargePeriods");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject periodArray = array.getJSONObject(i);

                                ChPeriod period = new ChPeriod();
                                period.accountId = periodArray.optString("accountId", "");
                                period.id = periodArray.optString("id", "");
                                // Amounts arrive in hundredths, so 123456 becomes 1234.56.
                                // optDouble without a fallback gives NaN for a missing key, and
                                // NaN stays NaN after the division.
                                period.monthAmount = (periodArray.optDouble("monthAmount") / 100.);
                                period.periodId = periodArray.optString("periodId", "");
                                period.periodName = periodArray.optString("periodName", "");

                                ((ChargeFragment) frag).Periods.add(period);
                            }

                            // Sorting by the periodId string matches the local query's order by
                            // periodId, so a pager index points at the same period whichever
                            // source filled the list. A null period compares as equal to anything.
                            Collections.sort(((ChargeFragment) frag).Periods, new Comparator<ChPeriod>() {
                                @Override
                                public int compare(ChPeriod first, ChPeriod second) {
                                    if (first != null && second != null) {
                                        return first.periodId.compareTo(second.periodId);
                                    } else return 0;
                                }
                            });

                            // The new list is saved for this account only, selected by the
                            // accountId clause, and the fragment then rebuilds its pages from it.
                            StoreBase.SetListAsync(ChPeriod.class, ((ChargeFragment) frag).Periods, " accountId=? ",
                                    new String[]{((ChargeFragment) frag).accountId});

                            (( ChargeFragment) frag).PeriodsLoaded();
                        }
                    } catch (JSONException ignored) {

                    }
                } else {
                    Toast.makeText(context, ServerErrorHandler
                                    .GetErrMessage(errCode, "error"),
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        jStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        jStore.ViewDialog = load;

        jStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "charge/periods",
                p, JsonStore.RequestMethod.POST, "ViewDialog",  true);
    }

    /**
     * Posts accountId and period.id to charge/rent, rebuilds Charges from the reply and rebinds
     * the page. The period object is updated in place, so the month total lands on the ChPeriod
     * that Periods already holds.
     */
    void getCharges(ChPeriod period)
    {
        JsonStore jStore = new JsonStore(ctx);
        jStore.SetParams("accountId"
                , ((ChargeFragment) frag).accountId
                , "chargePeriodId"
                , period.id);
        ArgumentProc p = new ArgumentProc() {
            @Override
            public void Proc(JSONObject object, Context context, int responseCode, String errCode, String badresponce) {
                if (object != null) {
                    try {
                        // When charges is missing or empty, Charges is neither cleared nor saved,
                        // yet the month total below is still read and the page rebound.
                        if (object.has("charges") && object.getJSONArray("charges").length() > 0) {
                            ((ChargeFragment) frag).Charges.clear();

                            JSONArray array = object.getJSONArray("charges");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject chargeobj = array.getJSONObject(i);

                                Charge charge = new Charge();

                                // toPay is in hundredths with a fallback of 0, so 2550 becomes
                                // 25.5 and a missing value becomes 0.
                                charge.accruedTotal = (chargeobj.optDouble("toPay", 0) / 100);
                                charge.id = chargeobj.optString("id", "");
                                charge.serviceId = chargeobj.optString("serviceId", "");
                                charge.serviceName = chargeobj.optString("serviceName", "");
                                charge.serviceTypesId = chargeobj.optString("serviceTypesId", "");
                                // The local store is queried with ChPeriodId against the period
                                // id, and SetListAsync replaces rows by that id.
                                charge.ChPeriodId = period.id;
                                // String fields fall back to "" rather than null, so the
                                // comparator's compareTo calls on typeName, serviceName and
                                // unitPrice get non-null values.
                                charge.typeName = chargeobj.optString("typeName", "");
                                charge.unitId = chargeobj.optString("unitId", "");
                                charge.unitName = chargeobj.optString("unitName", "");
                                charge.unitPrice = chargeobj.optString("unitPrice", "");
                                charge.volumePersonal = chargeobj.optString("volumePersonal", "");
                                charge.volumePublic = chargeobj.optString("volumePublic", "");
                                charge.volumeTotal = chargeobj.optString("volumeTotal", "");
                                charge.isPeny = chargeobj.optBoolean("isPeny", false);

                                // accountId comes from the fragment, not the reply, so the rows
                                // match the accountId clause used when saving and reading them.
                                charge.accountId = ((ChargeFragment) frag).accountId;

                                ((ChargeFragment) frag).Charges.add(charge);

                                // The service row has already been added, so a bad tariffs entry
                                // only stops the remaining tariffs of this service; the exception
                                // is swallowed and the next service is still read.
                                try {
                                    if (chargeobj.has("tarifs") && !chargeobj.isNull("tarifs")) {
                                        JSONArray tarifsarray = chargeobj.getJSONArray("tarifs");
                                        for (int j = 0; j < tarifsarray.length(); j++) {
                                            JSONObject tarifobj = tarifsarray.getJSONObject(j);
                                            // Each tariff row copies the grouping and sort keys of
                                            // its service, so after sorting it stays in the same
                                            // type and service group. It keeps its own volume,
                                            // name and amount, also divided by 100.
                                            Charge tarif = new Charge();
                                            tarif.accountId = charge.accountId;
                                            tarif.ChPeriodId = charge.ChPeriodId;
                                            tarif.typeName = charge.typeName;
                                            tarif.serviceName = charge.serviceName;
                                            tarif.unitPrice = charge.unitPrice;
                                            tarif.unitName = charge.unitName;
                                            tarif.isPeny = charge.isPeny;
                                            // is_root false marks a tariff row: the adapter
                                            // prefixes its name, hides its divider and leaves it
                                            // out of subtotals.
                                            tarif.is_root = false;

                                            tarif.volumeTotal = tarifobj.optString("volume", "");
                                            tarif.tarifName = tarifobj.optString("tarifName", "");
                                            tarif.accruedTotal = tarifobj.optDouble("toPay", 0) / 100;

                                            ((ChargeFragment) frag).Charges.add(tarif);
                                        }
                                    }
                                } catch (Exception ignored){}
                            }

                            // Order: non-penalty before penalty, then typeName, serviceName,
                            // unitPrice, tarifName. Service rows have a null tarifName, which
                            // sorts ahead of every tariff name, so each service row stays ahead
                            // of its tariffs. The local query's order by clause follows the same
                            // keys.
                            Collections.sort(((ChargeFragment) frag).Charges, new Comparator<Charge>() {
                                @Override
                                public int compare(Charge first, Charge second) {
                                    int res = 0;
                                    if (first != null && second != null) {
                                        if(first.isPeny && !second.isPeny) res = 1;
                                        else if(!first.isPeny && second.isPeny) res = -1;
                                        if(res == 0) res = first.typeName.compareTo(second.typeName);
                                        if(res == 0) res =  first.serviceName.compareTo(second.serviceName);
                                        if(res == 0) res = first.unitPrice.compareTo(second.unitPrice);
                                        // The reference check settles the both-null case at 0. A
                                        // null tarifName, as on a service row, sorts first, so a
                                        // service row against a tariff named A gives -1, and two
                                        // non-null names fall through to compareTo.
                                        if(res == 0 && first.tarifName != second.tarifName)
                                            res = first.tarifName == null ? -1 : second.tarifName == null ? 1
                                                    : first.tarifName.compareTo(second.tarifName);
                                    }
                                    return res;
                                }
                            });

                            // Saved under both accountId and the period id, the same pair
                            // LoadChargesLocal queries by.
                            StoreBase.SetListAsync(Charge.class, ((ChargeFragment) frag).Charges, " accountId=? and ChPeriodId=? ",
                                    new String[]{((ChargeFragment) frag).accountId, period.id});
                        }
                        // totalByMonth overwrites the period's monthAmount, again in hundredths,
                        // even when no charges came back.
                        if (object.has("totalByMonth")) {
                            JSONObject chargeobj = object.getJSONObject("totalByMonth");
                            period.monthAmount = (chargeobj.optDouble("monthAmount") / 100.);
                        }
                        ((ChargeFragment) frag).BindPage();
                    } catch (JSONException ignored) {
                    }
                } else {
                    Toast.makeText(context, ServerErrorHandler
                                    .GetErrMessage(errCode, "error"),
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        jStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        jStore.ViewDialog = load;
        jStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "charge/rent",
                p, JsonStore.RequestMethod.POST, "ViewDialog",  true);
    }

    /**
     * Posts accountId and PeriodId to charge/pdfAddress and records the returned file address as
     * the fragment's epd, which uploadClick later opens.
     */
    void getEpd(String PeriodId)
    {
        JsonStore jStore = new JsonStore(ctx);
        jStore.SetParams("accountId"
                , ((ChargeFragment) frag).accountId
                , "chargePeriodId"
                , PeriodId);

        ArgumentProc p = new ArgumentProc() {
            @Override
            public void Proc(JSONObject object, Context context, int responseCode, String errCode, String badresponce) {
                if (object != null) {

                    EpdFile loadEPD = new EpdFile();
                    // Missing keys give empty strings, and uploadClick ignores an epd whose path
                    // is empty.
                    loadEPD.periodId = object.optString("chargePeriodId","");
                    loadEPD.path = object.optString("pdfFile","");

                    ((ChargeFragment) frag).epd = loadEPD;
                    // The stored row is keyed by the requested PeriodId, not the chargePeriodId
                    // from the reply, matching the periodId lookup in LoadChargesLocal.
                    String[] selArgs = {PeriodId};
                    StoreBase.SetObject(EpdFile.class, loadEPD, " periodId=? ",
                            selArgs);
                } else {
                    Toast.makeText(context, ServerErrorHandler
                                    .GetErrMessage(errCode, "error"),
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        jStore.ParamType = JsonStore.WO_API_JSON_PARAM;
        jStore.ViewDialog = load;

        jStore.RequestForFullURL(ctx.getString(R.string.apiv2url) + "charge/pdfAddress",
                p, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Fetches url with GET and no parameters; a reply carrying type and fileuri is handed to
     * ctx.OpenFile.
     */
    void epdFromServ(String url)
    {
        JsonStore jStore = new JsonStore(ctx);
        jStore.SetParams();

        ArgumentProc p = new ArgumentProc() {
            @Override
            public void Proc(JSONObject object, Context context, int responseCode, String errCode, String badresponce) {
                // opened only records that the 404 toast was shown, so a 404 without a body does
                // not also show the download failure toast.
                boolean opened = false;
                if(responseCode == 404){
                    Toast.makeText(context, "ЕПД недоступен"
                            , Toast.LENGTH_SHORT).show();
                    opened = true;
                }
                if (object != null) {

                    String type = "";
                    String uri = "";
                    // A JSON null or a missing key leaves the value as "", so OpenFile still gets
                    // non-null strings.
                    if(!object.isNull("type"))
                        type = object.optString("type");
                    if(!object.isNull("fileuri"))
                        uri = object.optString("fileuri");
                    ctx.OpenFile(type,uri);
                } else {
                    if(!opened) Toast.makeText(context, "Не удалось скачать файл"
                            , Toast.LENGTH_SHORT).show();
                }
            }
        };

        jStore.RequestForFullURL(url, p, JsonStore.RequestMethod.GET, true);
    }

}
