/*
 * Loads the account's notifications from the server and turns each JSON entry into a Notification.
 * The list is saved locally under LocalDataManager.accountId, then an open NotifFragment is
 * refreshed, or else the activity is told through notifsUpd. The project_app string chooses
 * between two server variants, which differ in endpoint, field names, date format and how the read
 * flag is set. Read marks are sent the same way, chosen by the same string.
 */
package ru.telrolio.mod_notifications;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.ArgumentProc;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.MainActivityListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class NotifData extends BaseIODataLayerFragment {
    public NotifData(ActivitySubjectArea activitySubjectArea, Fragment _frag, View load) {
        super(activitySubjectArea, _frag, load);
        // The progress view is kept in this class's own field as well, and getNotif() hands it on
        // from there.
        this.load = load;
    }

    View load;

    /**
     * Instance entry point: it passes the ctx and frag held by the base layer together with the
     * stored load view.
     */
    void getNotif()
    {
        getNotif(ctx, frag, load);
    }

    static void getNotif(FragmentActivity ctx, Fragment frag, View load)
    {
        // Any project_app value other than comfort takes the second variant.
        if(ctx.getString(R.string.project_app).equals("comfort"))
            getNotifComfort(ctx, frag, load);
        else
            getNotifIzba(ctx, frag, load);
    }

    private static void getNotifComfort(FragmentActivity ctx, Fragment frag, View load)
    {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", LocalDataManager.accountId);

        ArgumentProc AskResProc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject result, Context context, int position, String tag, String itemname) {
                // A null result, or a reply without a notifications key, changes nothing in
                // storage or on screen.
                if (result != null) {
                    {
                        if (result.has("notifications")) {
                            try {
                                JSONArray ar = result.getJSONArray("notifications");

                                // Comfort dates come as yyyy-MM-dd'T'HH:mm:ss, where the quoted T
                                // is a literal separator.
                                SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

                                ArrayList<Notification> list = new ArrayList<>();

                                for (int i = 0; i < ar.length(); i++) {
                                    Notification item = new Notification();

                                    JSONObject res = ar.getJSONObject(i);

                                    item.accountId = LocalDataManager.accountId;
                                    try {
                                        // A JSON null, an empty string or 0000-00-00 means no
                                        // date; a string the pattern cannot parse also ends as
                                        // null through the catch.
                                        item.dt = (res.isNull("dt") || res.optString("dt").equals("") || res.optString("dt").equals("0000-00-00")) ? null : dtFormat.parse(res.optString("dt"));
                                    } catch (ParseException e) {
                                        item.dt = null;
                                    }
                                    item.id = res.optString("id");
                                    item.message = res.optString("message");
                                    item.title = res.optString("title");
                                    item.type = res.optString("type");
                                    item.data = res.optString("data");
                                    // A missing read field defaults to 1, so the entry counts as
                                    // read; any other value counts as unread.
                                    item.read = res.optInt("read", 1) == 1;

                                    list.add(item);
                                }

                                // With an open NotifFragment, SetListAsync is used and the
                                // fragment's list is replaced in place and redrawn. Otherwise
                                // SetList is used and the activity is told only after it returns.
                                if(frag instanceof NotifFragment) {
                                    // The accountId where clause ties the saved rows to the
                                    // current account.
                                    StoreBase.SetListAsync(Notification.class, list, " accountId=? ", new String[]{LocalDataManager.accountId});

                                    ((NotifFragment)frag).Notifications.clear();
                                    ((NotifFragment)frag).Notifications.addAll(list);
                                    ((NotifFragment)frag).Refresh();
                                }
                                else {
                                    StoreBase.SetList(Notification.class, list, " accountId=? ", new String[]{LocalDataManager.accountId});

                                    if(ctx instanceof MainActivityListener) {
                                        ((MainActivityListener) ctx).notifsUpd();
                                    }
                                }
                            } catch (JSONException e) {
                                // A bad array or entry stops the whole update, so no partial list
                                // is saved or shown.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        // The load view becomes the store's dialog view before the POST request is made.
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.ViewDialog = load;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "notifications/getNotifications", AskResProc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    private static void getNotifIzba(FragmentActivity ctx, Fragment frag, View load)
    {
        JsonStore store = new JsonStore(ctx);
        store.SetParams("accountId", LocalDataManager.accountId);

        ArgumentProc AskResProc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject result, Context context, int position, String tag, String itemname) {
                if (result != null) {
                    {
                        if (result.has("notifications")) {
                            try {
                                // Notifications already stored for this account supply the known
                                // ids.
                                ArrayList<Notification> oldNotif = new ArrayList<>();
                                ArrayList<IdentityObject> list = StoreBase.GetObjectList(Notification.class, "accountId = ? ", new String[]{LocalDataManager.accountId});

                                if(list.size() > 0)
                                {
                                    for (IdentityObject item : list) {
                                        oldNotif.add((Notification) item);
                                    }
                                }

                                // Ids are joined as @id@ blocks; for example, ids 5 and 7 give
                                // @5@@7@. The surrounding @ signs keep id 1 from matching inside
                                // 12.
                                StringBuilder readNotifId = new StringBuilder();
                                for (Notification item : oldNotif) {
                                    readNotifId.append("@").append(item.id).append("@");
                                }

                                JSONArray ar = result.getJSONArray("notifications");

                                // This variant sends dates with a space between the date and the
                                // time.
                                SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                                ArrayList<Notification> list2 = new ArrayList<>();

                                for (int i = 0; i < ar.length(); i++) {
                                    Notification item = new Notification();

                                    JSONObject res = ar.getJSONObject(i);

                                    item.accountId = LocalDataManager.accountId;
                                    try {
                                        item.dt = (res.isNull("dt") || res.optString("dt").equals("") || res.optString("dt").equals("0000-00-00")) ? null : dtFormat.parse(res.optString("dt"));
                                    }
                                    catch (ParseException e)
                                    {
                                        item.dt = null;
                                    }
                                    item.id = res.optString("id");
                                    // Field names differ here: the text comes from body and the
                                    // type from activity.
                                    item.message = res.optString("body");
                                    item.title = res.optString("title");
                                    item.type = res.optString("activity");
                                    item.data = res.optString("data");

                                    // The optional colorSet supplies per-item title colors that
                                    // the adapter uses in light and dark modes.
                                    JSONObject colorSet = res.optJSONObject("colorSet");
                                    if (colorSet != null) {
                                        item.colorSetName = colorSet.optString("name");
                                        item.lightTheme = colorSet.optString("lightTheme");
                                        item.darkTheme = colorSet.optString("darkTheme");
                                        item.explanation = colorSet.optString("explanation");
                                    }

                                    // With nothing stored yet, every entry counts as read, so a
                                    // first load shows no unread marks. After that, only ids
                                    // missing from storage are unread, and a stored id counts as
                                    // read whatever read value it had. Example: with @5@@7@
                                    // stored, incoming id 9 is unread and id 7 is read.
                                    if(readNotifId.length() == 0) {
                                        item.read = true;
                                    }
                                    else {
                                        if(!(readNotifId.indexOf("@" + item.id + "@") > -1))
                                            item.read = false;
                                        else
                                            item.read = true;
                                    }

                                    list2.add(item);
                                }

                                if (frag instanceof NotifFragment) {
                                    StoreBase.SetListAsync(Notification.class, list2, " accountId=? ", new String[]{LocalDataManager.accountId});

                                    ((NotifFragment) frag).Notifications.clear();
                                    ((NotifFragment) frag).Notifications.addAll(list2);
                                    ((NotifFragment) frag).Refresh();
                                } else {
                                    StoreBase.SetList(Notification.class, list2, " accountId=? ", new String[]{LocalDataManager.accountId});

                                    if (ctx instanceof MainActivityListener) {
                                        ((MainActivityListener) ctx).notifsUpd();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        store.ViewDialog = load;
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "notifications/getNotificationsAbs", AskResProc, JsonStore.RequestMethod.POST, "ViewDialog", true);
    }

    /**
     * Dispatches with the same project_app check as getNotif.
     */
    static void sendNotifRead(FragmentActivity ctx, String notifId)
    {
        if(ctx.getString(R.string.project_app).equals("comfort"))
            sendNotifReadComfort(ctx, notifId);
        else
            sendNotifReadIzba(ctx, notifId);
    }

    private static void sendNotifReadComfort(FragmentActivity ctx, String notifId)
    {
        JsonStore store = new JsonStore(ctx);
        // Posts accountId and notifId to markRead. The callback ignores the reply, so no local
        // read flag changes here.
        store.SetParams("accountId", LocalDataManager.accountId, "notifId", notifId);

        ArgumentProc AskResProc = new ArgumentProc() {
            @Override
            public void Proc(JSONObject result, Context context, int position, String tag, String itemname) {
            }
        };
        store.ParamType = JsonStore.WO_API_JSON_PARAM;
        // Uses the tag none and no progress view, unlike the loading requests.
        store.RequestForFullURL(ctx.getString(R.string.apiv2url) + "notifications/markRead", AskResProc, JsonStore.RequestMethod.POST, "none", true);
    }

    private static void sendNotifReadIzba(FragmentActivity ctx, String notifId)
    {

    }
}
