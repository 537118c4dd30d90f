package ru.telrolio.jkh_lib.System.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

import ru.telrolio.asb.Backend;
import ru.telrolio.jkh_lib.Main.Main.MainActivity;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.jkh_lib.System.WebActivity;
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
    public void tokenIsRegisteredWithItsType() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        Backend.waitFor(() -> server.store().array("users").get(0).path("pushTokens").size() > 0);
        JsonNode token = server.store().array("users").get(0).path("pushTokens").get(0);
        // No Google Play services on this host, so the Huawei branch gives the token.
        assertEquals("hms", token.path("tokenType").asText());
        assertTrue(token.path("token").asText().length() > 0);
    }

    @Test
    public void urlRoutesOpenTheLinkOrTheBrowserScreen() throws Exception {
        Intent push = new Intent().putExtra("activity", "url").putExtra("external_url", "https://example.invalid/page");
        MainActivity main = open(push);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.invalid/page", view.getDataString());

        // An activity@ route starts its class with all the push extras.
        MainActivity main2 = open(new Intent().putExtra("activity", "url").putExtra("Mode", "url").putExtra("url", "http://127.0.0.1/"));
        Intent web = shadowOf(main2).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("url", web.getStringExtra("Mode"));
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
