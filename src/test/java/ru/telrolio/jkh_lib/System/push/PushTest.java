/*
 * Tests the push path. MyFirebaseMessagingService turns a RemoteMessage into a posted system
 * notification, and the notification's tap intent goes to Backend.launch, which runs the app from
 * the launcher so the route can be checked. message() builds messages the way FCM stores them in a
 * Bundle, and posted() reads back notification id 0. The cases cover a news route, a url route, a
 * url push without its link, a push with no route showing its body in an alert, a data-only call
 * message posting nothing, and the push token registered on the server.
 */
package ru.telrolio.jkh_lib.System.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.mod_news.News.NewsFragment;
import stubserver.StubServer;

/** Token registration, a message becomes a notification, and its tap starts the app from the launcher, which routes it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        // Granted, so the main screen asks for nothing before the push is opened.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A message as FCM hands it: notification keys under "gcm.n.", data pairs as they are. */
    private static RemoteMessage message(String title, String body, String... data) {
        Bundle b = new Bundle();
        b.putString("from", "stub-sender");
        // A null title leaves out every gcm.n. key, giving a data-only message.
        if (title != null) {
            b.putString("gcm.n.e", "1");
            b.putString("gcm.n.title", title);
            b.putString("gcm.n.body", body);
        }
        // The data varargs are read as key, value pairs, so callers pass an even count.
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0, or null when none was posted.
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void messageShowsNotificationAndTappingOpensItsScreen() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("Новость дома", "Отключение воды 20 декабря", "activity", "news", "notifId", "9001"));

        Notification n = posted();
        assertEquals(app.getString(R.string.notif_channel), n.getChannelId());
        assertEquals("Новость дома", n.extras.getString(Notification.EXTRA_TITLE));
        // The PendingIntent's saved intent is what a tap would start; its class is the one named
        // by notif_activ_open, and it carries isNew and the message's data.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(app.getString(R.string.notif_activ_open), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("isNew", false));
        assertEquals("news", tap.getStringExtra("activity"));

        // Launching with the tap intent must end on the main screen with the news fragment chosen
        // for the bottom section.
        assertEquals(NewsFragment.class.getName(), Backend.launch(tap).activBottomFragmentStr);
    }

    @Test
    public void aLaterPushOpensItsOwnScreen() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("Новость дома", "Отключение воды 20 декабря", "activity", "news", "notifId", "9001"));
        // After both pushes, posted() returns the second one under id 0, and launching it must
        // open its external_url.
        service.onMessageReceived(message("Опрос жильцов", "Оцените уборку", "activity", "url", "external_url", "https://example.invalid/poll"));

        AsbMainActivity main = Backend.launch(shadowOf(posted().contentIntent).getSavedIntent());
        assertEquals("https://example.invalid/poll", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** No screen opens a page from a url push's extras alone, so without its link nothing starts. */
    @Test
    public void urlPushWithoutItsLinkOpensNothing() throws Exception {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message("Опрос жильцов", "Оцените уборку", "activity", "url"));
        // With activity url but no external_url, the main screen starts no activity.
        assertNull(shadowOf(Backend.launch(shadowOf(posted().contentIntent).getSavedIntent())).getNextStartedActivity());
    }

    @Test
    public void tokenIsRegisteredWithItsType() throws Exception {
        // A plain launch with no intent still registers the token; the server's first user is
        // polled until pushTokens has an entry.
        Backend.launch(null);
        Backend.waitFor(() -> server.store().array("users").get(0).path("pushTokens").size() > 0);
        JsonNode token = server.store().array("users").get(0).path("pushTokens").get(0);
        // No Google Play services on this host, so the Huawei branch gives the token.
        assertEquals("hms", token.path("tokenType").asText());
        assertTrue(token.path("token").asText().length() > 0);
    }

    @Test
    public void pushWithoutRouteShowsTitleAndBody() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("Собрание жильцов", "В четверг в 19:00"));
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();

        Backend.launch(tap);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Takes the last AlertDialog shown, skipping other dialogs, and checks that its message is
        // the push body.
        AlertDialog dialog = (AlertDialog) shown.stream().filter(d -> d instanceof AlertDialog).reduce((a, b) -> b).get();
        assertEquals("В четверг в 19:00", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void dataOnlyMessageWithoutIntercomShowsNothing() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The call key alone, with no notification part, must post nothing.
        service.onMessageReceived(message(null, null, "call", "door-1"));
        assertNull(posted());
    }
}
