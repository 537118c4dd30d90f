/*
 * Shows the current account's notifications from the local store and marks them read, while also
 * answering unread-count and unread-list queries for the rest of the app through
 * NotificationListener. onCreateView builds NotifData for I/O and NotifView for display on one
 * inflated layout, fills the Notifications list, then binds it; the adapter reads that same list
 * instance. Marking read sends the read report through NotifData, saves the flag to StoreBase, and
 * schedules one UI and badge refresh three seconds later.
 */
package ru.telrolio.mod_notifications;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import ru.telrolio.core_lib.Listners.LoadDataIntf;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.MainActivityListener;
import ru.telrolio.jkh_lib.Listeners.NotificationListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.BaseIODataLayerFragment;
import ru.telrolio.jkh_lib.System.BaseViewLayerFragment;
import ru.telrolio.jkh_lib.System.LocalDataManager;

public class NotifFragment extends Fragment implements NotificationListener, LoadDataIntf {
    protected BaseIODataLayerFragment IODataLayer;
    protected BaseViewLayerFragment ViewLayer;

    /**
     * Shared with the adapter created in NotifView.Binding, so it must be changed in place, never
     * reassigned.
     */
    ArrayList<Notification> Notifications = new ArrayList<>();

    /**
     * True while a delayed refresh is pending; it makes a burst of read marks within three seconds
     * trigger only one refresh.
     */
    private boolean wait = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notifications, container, false);
        IODataLayer = new NotifData((ActivitySubjectArea) getActivity(), this, view);
        ViewLayer = new NotifView((ActivitySubjectArea) getActivity(), this, view);
        ((NotifData) IODataLayer).load = ((NotifView) ViewLayer).getLoad();
        // The list is filled before Binding so the adapter starts with the stored rows.
        LoadDataLocal();
        ((NotifView) ViewLayer).Binding();
        ((ActivitySubjectArea) getActivity()).setFonts(view);

        view.findViewById(R.id.chAll).setOnClickListener(v -> {
            // checkAllNotif runs on the main thread 10 ms after the click, not inside the click
            // handler itself.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAllNotif();
                }
            }, 10);
        });

        return view;
    }

    void LoadDataLocal() {
        // Cleared rather than replaced, because the adapter keeps a reference to this list.
        Notifications.clear();
        // Newest first by dt; only rows whose accountId matches LocalDataManager.accountId are
        // loaded, so an empty result leaves the list empty.
        ArrayList<IdentityObject> n = StoreBase.GetObjectList(Notification.class, "accountId = ? order by dt desc ", new String[]{LocalDataManager.accountId});
        if (n.size() > 0) {
            for (IdentityObject ln : n) {
                Notifications.add((Notification) ln);
            }
        }
    }

    @Override
    public void requestNotif(FragmentActivity fa) {
        NotifData.getNotif(fa, null, null);
    }

    @Override
    public int newNotifCount() {
        // Counts rows whose read column is not 'true' for the current account.
        ArrayList<IdentityObject> nl = StoreBase.GetObjectList(Notification.class, "accountId = ? and read != 'true' ", new String[]{LocalDataManager.accountId});
        return nl.size();
    }

    @Override
    public ArrayList<KeyValue> newCountByTypes() {
        ArrayList<KeyValue> alArr = new ArrayList<>();
        // For example, 2 unread news and no unread pushStatusOrders gives [("news","2")]; a type
        // with zero unread gets no entry.
        ArrayList<IdentityObject> nl = StoreBase.GetObjectList(Notification.class, "accountId = ? and read != 'true' and type='news' ", new String[]{LocalDataManager.accountId});
        if (nl.size() > 0) {
            alArr.add(new KeyValue("news", Integer.toString(nl.size())));
        }

        // Unread pushStatusOrders rows are reported under the key "service".
        nl = StoreBase.GetObjectList(Notification.class, "accountId = ? and read != 'true' and type='pushStatusOrders' ", new String[]{LocalDataManager.accountId});
        if (nl.size() > 0) {
            alArr.add(new KeyValue("service", Integer.toString(nl.size())));
        }
        return alArr;
    }

    @Override
    public ArrayList<KeyValue> getNewNotif(String type) {
        ArrayList<KeyValue> alArr = new ArrayList<>();
        // Each unread notification of the given type becomes an id to data pair.
        ArrayList<IdentityObject> nl = StoreBase.GetObjectList(Notification.class, "accountId = ? and read != 'true' and type=? ", new String[]{LocalDataManager.accountId, type});
        for (IdentityObject aNl : nl) {
            Notification n = (Notification)aNl;
            alArr.add(new KeyValue(n.id, n.data));
        }
        return alArr;
    }

    @Override
    public void LoadDataSwipe() {
        ((NotifData) IODataLayer).getNotif();
    }

    void Refresh() {
        ((NotifView) ViewLayer).Refresh();
    }

    void onOpenNotif(Notification notif) {
        ActivitySubjectArea aPush = (ActivitySubjectArea) getActivity();
        if (aPush != null) {
            Intent current = aPush.getIntent();
            // Keys from the notification replace extras of the same name already on the activity's
            // intent.
            current.putExtras(notif.getPushExtras());
            // The intent is only opened when the activity implements MainActivityListener;
            // otherwise the extras are just merged.
            if(aPush instanceof  MainActivityListener) {
                ((MainActivityListener) aPush).openPush(current);
            }
        }
    }

    void checkNotif(Notification notif) {
        // The server is told first; the local flag and stored row are then updated without waiting
        // for it.
        NotifData.sendNotifRead(getActivity(), notif.id);
        notif.read = true;
        StoreBase.SetObject(notif.getClass(), notif, " id=? and accountId = ? ", new String[]{notif.id, LocalDataManager.accountId});
        if (!wait) {
            wait = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Refresh();
                // If the fragment has detached by the time this runs, getActivity() is null and
                // the badge update is skipped.
                if (getActivity() instanceof MainActivityListener) {
                    ((MainActivityListener) getActivity()).getNotif();
                }
                wait = false;
            }, 3000);
        }
    }

    @Override
    public void sendNotifRead(FragmentActivity fa, String notifId) {
        NotifData.sendNotifRead(fa, notifId);
        // Expects the notification to exist in the store for the current account.
        Notification n = (Notification) StoreBase.GetObject(Notification.class, "accountId = ? and id = ? ", new String[]{LocalDataManager.accountId, notifId});
        n.read = true;
        StoreBase.UpdObject(Notification.class, n, "accountId = ? and id = ? ", new String[]{LocalDataManager.accountId, notifId});
    }

    void checkAllNotif() {
        for (Notification notif : Notifications) {
            // Already-read items are skipped; for each unread one, sendNotifRead updates the store
            // while the next line updates the in-memory copy the adapter shows.
            if (!notif.read) {
                sendNotifRead(getActivity(), notif.id);
                notif.read = true;
            }
        }
        if (!wait) {
            wait = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Refresh();
                    if (getActivity() instanceof MainActivityListener) {
                        ((MainActivityListener) getActivity()).getNotif();
                    }
                    wait = false;
                }
            }, 3000);
        }
    }
}
