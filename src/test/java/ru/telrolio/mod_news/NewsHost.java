package ru.telrolio.mod_news;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import ru.telrolio.asb.AsbSplash;
import ru.telrolio.asb.Backend;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.jkh_lib.Listeners.MainActivityListener;
import ru.telrolio.jkh_lib.Listeners.NotificationListener;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;


/**
 * Test host for the news screens (the app's main screens are out of these tests): a plain screen that
 * shows one fragment, records the pushes it is asked to open and hands out a notification list whose
 * unread "news" items the test sets.
 */
public class NewsHost extends ActivitySubjectArea implements MainActivityListener {
    public Intent pushed;
    public final Unread notifs = new Unread();

    /** Signs the stand-in's user in through the launcher and selects account 101. */
    public static void signIn() throws Exception {
        Backend.resetLogin();
        AsbSplash splash = Backend.signIn();
        while (org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity() != null) {
            // the splash went on to the main screen: not part of the tests that use this host
        }
        LocalDataManager.accountId = "101";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);
    }

    public void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    @Override public void openPush(Intent i) { pushed = i; }
    @Override public void openUserInerface() { }
    @Override public void notifsUpd() { }
    @Override public NotificationListener getNotifFragment() { return notifs; }
    @Override public void getNotif() { }

    /** Unread notifications: Name = notification id, Value = its data JSON. */
    public static class Unread implements NotificationListener {
        public final ArrayList<KeyValue> news = new ArrayList<>();
        public final ArrayList<String> read = new ArrayList<>();

        @Override public void requestNotif(FragmentActivity c) { }
        @Override public ArrayList<KeyValue> newCountByTypes() { return new ArrayList<>(); }
        @Override public int newNotifCount() { return news.size(); }
        @Override public ArrayList<KeyValue> getNewNotif(String types) { return new ArrayList<>(news); }
        @Override public void sendNotifRead(FragmentActivity c, String notifId) { read.add(notifId); }
    }
}
