package ru.telrolio.jkh_lib.System.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.telrolio.asb.AsbSplash;
import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.jkh_lib.Main.Main.MainActivity;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.mod_news.News.NewsFragment;
import stubserver.StubServer;

/** J9: token registration, a message becomes a notification, and opening a push routes to its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        // Granted, so the main screen asks for nothing before the push is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        server = ru.telrolio.jkh_lib.Main.Main.LibMainTest.startServer();
        Backend.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A message as FCM hands it: notification keys under "gcm.n.", data pairs as they are. */
    private static RemoteMessage message(String title, String body, String... data) {
        Bundle b = new Bundle();
        b.putString("from", "stub-sender");
        if (title != null) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.n.title", title);
            b.putString("gcm.n.body", body);
        }
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    /** What the splash hands on to the main screen, opened here on the library's main screen. */
    private MainActivity open(Intent push) throws Exception {
        Intent it = new Intent(app, MainActivity.class).putExtras(push.getExtras());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        Backend.waitFor(() -> main.CurAcc != null);
        Backend.idle();
        return main;
    }

    /** As the app joins: the splash started with the intent (a tap, a link), then the main screen it hands on to,
     *  until it has placed its actions (it opens the push right after). */
    private AsbMainActivity launch(Intent it) throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the sign-in's splash started is not this launch's
        }
        AsbSplash splash = Robolectric.buildActivity(AsbSplash.class, it).setup().get();
        Backend.waitFor(splash::isFinishing);
        AsbMainActivity main = Robolectric.buildActivity(AsbMainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        String actions = app.getString(R.string.frag_main_actions);
        Backend.waitFor(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getClass().getName().equals(actions)));
        return main;
    }

    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void messageShowsNotificationAndTappingOpensItsScreen() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("Новость дома", "Отключение воды 20 декабря", "activity", "news", "notifId", "9001"));

        Notification n = posted();
        assertEquals(app.getString(R.string.notif_channel), n.getChannelId());
        assertEquals("Новость дома", n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(app.getString(R.string.notif_activ_open), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("isNew", false));
        assertEquals("news", tap.getStringExtra("activity"));

        MainActivity main = open(tap);
        Backend.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_bottom_frag) != null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_bottom_frag) instanceof NewsFragment);
    }

    @Test
    public void aLaterPushOpensItsOwnScreen() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("Новость дома", "Отключение воды 20 декабря", "activity", "news", "notifId", "9001"));
        service.onMessageReceived(message("Опрос жильцов", "Оцените уборку", "activity", "url", "external_url", "https://example.invalid/poll"));

        AsbMainActivity main = launch(shadowOf(posted().contentIntent).getSavedIntent());
        assertEquals("https://example.invalid/poll", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void deepLinkReachesTheLauncherAndOpensItsScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://asb.app.link/news?news_id=3001")).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(link, 0);
        assertEquals(1, found.size());
        assertEquals(AsbSplash.class.getName(), found.get(0).activityInfo.name);

        AsbMainActivity main = launch(link.setClassName(app, found.get(0).activityInfo.name));
        assertEquals(NewsFragment.class.getName(), main.activBottomFragmentStr);
    }

    @Test
    public void tokenIsRegisteredWithItsType() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        Backend.waitFor(() -> server.store().array("users").get(0).path("pushTokens").size() > 0);
        JsonNode token = server.store().array("users").get(0).path("pushTokens").get(0);
        // No Google Play services on this host, so the Huawei branch gives the token.
        assertEquals("hms", token.path("tokenType").asText());
        assertTrue(token.path("token").asText().length() > 0);
    }

    @Test
    public void urlPushOpensItsLinkAndWithoutOneNothing() throws Exception {
        Intent push = new Intent().putExtra("activity", "url").putExtra("external_url", "https://example.invalid/page");
        MainActivity main = open(push);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.invalid/page", view.getDataString());

        // Without the link: no screen opens a page from a push's extras alone, so nothing starts.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message("Опрос жильцов", "Оцените уборку", "activity", "url"));
        assertNull(shadowOf(launch(shadowOf(posted().contentIntent).getSavedIntent())).getNextStartedActivity());
    }

    @Test
    public void pushWithoutRouteShowsTitleAndBody() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("Собрание жильцов", "В четверг в 19:00"));
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();

        open(tap);
        AlertDialog dialog = ru.telrolio.jkh_lib.Main.Main.LibMainTest.lastAlert();
        assertEquals("В четверг в 19:00", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void dataOnlyMessageWithoutIntercomShowsNothing() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message(null, null, "call", "door-1"));
        assertNull(posted());
    }
}
