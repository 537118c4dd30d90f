/*
 * Tests the offline queue for POST requests. A JsonStore POST made while the server is stopped
 * must still report success, leave one DeferredQuery row, and ask for SendDeferredQueryService,
 * which then resends the request on a later pass. The service is run by hand with a Messenger
 * whose handler records each pass's arg1, the count still queued, into passes. setUp signs in
 * through the splash and opens AboutActivity, which serves as the Context for requests and file
 * paths. The second test seeds rows directly and checks which of them a single pass keeps.
 */
package ru.telrolio.core_lib.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.telrolio.asb.AsbSplash;
import ru.telrolio.asb.Backend;
import ru.telrolio.core_lib.Model.DeferredQuery;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.mod_menu.AboutActivity;
import stubserver.StubServer;

/** A POST that finds the server unreachable is queued and sent again by SendDeferredQueryService. */
@RunWith(RobolectricTestRunner.class)
public class DeferredQueryTest {
    /**
     * Set to null when a test stops it, so tearDown does not stop it a second time.
     */
    private StubServer server;
    private Activity screen;
    /** The remaining counts the service reports after each pass. */
    private final List<Integer> passes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
        Backend.storeLogin("AsbSplash");
        AsbSplash splash = Robolectric.buildActivity(AsbSplash.class).setup().get();
        Backend.waitFor(splash::isFinishing);
        screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /**
     * Attaches the reporting Messenger as the MESSENGER extra, then creates the service and
     * delivers one start command with start id 1; the handler runs on the main looper, so passes
     * only grows as that looper runs.
     */
    private void runService(Intent intent) {
        intent.putExtra("MESSENGER", new Messenger(new Handler(Looper.getMainLooper(), m -> {
            passes.add(m.arg1);
            return true;
        })));
        Robolectric.buildService(SendDeferredQueryService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Counts every DeferredQuery row, whatever its status, through an always-true where clause.
     */
    private static int rows() {
        return StoreBase.GetObjectList(DeferredQuery.class, " 1=1 ", null).size();
    }

    @Test
    public void postQueuedWhileOfflineIsDeliveredLater() throws Exception {
        // Stopping the server first means the POST finds nothing listening, which is what sends it
        // into the queue.
        server.stop();
        server = null;
        JSONObject[] answer = new JSONObject[1];
        JsonStore store = new JsonStore(screen);
        store.SetParams("accountId", "101", "subject", "Отзыв", "body", "Отправлено без сети");
        store.RequestForURL("mail_support.php", (json, ctx, code, msg, api) -> answer[0] = json, JsonStore.RequestMethod.POST);
        // The callback fires with success "1" even though nothing reached a server, as the
        // assertions below check.
        Backend.waitFor(() -> answer[0] != null);

        assertEquals("1", answer[0].getString("success"));
        assertEquals(1, rows());
        // Queueing also asked for the service; its intent is taken from the application's shadow
        // and run by hand below.
        Intent started = shadowOf(screen.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(SendDeferredQueryService.class.getName(), started.getComponent().getClassName());

        // The first pass still finds no server and keeps the request for the next one, 30 minutes on.
        runService(started);
        Backend.waitFor(() -> passes.size() == 1);
        assertEquals(1, (int) passes.get(0));

        // The server is restarted before the main looper is advanced 30 minutes, so the second
        // pass reaches it; a reported count of 0 means the queue emptied.
        server = Backend.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        Backend.waitFor(() -> passes.size() == 2);
        assertEquals(0, (int) passes.get(1));
        assertEquals(0, rows());
        assertEquals(1, server.store().array("supportMails").size());
        assertEquals("Отправлено без сети", server.store().array("supportMails").get(0).path("body").asText());
    }

    /**
     * Writes one queued request straight into the store: its body goes to a file, and dt is set
     * daysOld days back, so the service sees a request of the given status and age.
     */
    private DeferredQuery row(String path, int stat, int daysOld) throws Exception {
        DeferredQuery q = new DeferredQuery();
        q.url = "http://127.0.0.1:" + server.port() + path;
        q.Method = "POST";
        // The file name combines the path hash, stat and age, so each of the three rows below gets
        // its own body file.
        q.file = screen.getFilesDir() + "/dq-" + path.hashCode() + "-" + stat + "-" + daysOld;
        try (FileWriter w = new FileWriter(q.file)) {
            w.write("accountId=101&body=" + path.hashCode());
        }
        q.boundary = "";
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysOld);
        q.dt = c.getTime();
        q.stat = stat;
        StoreBase.SetObject(DeferredQuery.class, q, " url=? and Method=? and file=? and boundary=? ",
                new String[]{q.url, q.Method, q.file, q.boundary});
        return q;
    }

    @Test
    public void conflictsAndOldRequestsAreKeptUnsentOtherAnswersDropTheRow() throws Exception {
        // Three rows: a 409 conflict, a three-day-old request, and one to a path the server does
        // not serve. One pass leaves 2 and delivers no mail, so only the unknown path's row is
        // dropped.
        row("/mail_support.php", 409, 0);
        row("/mail_support.php", 0, 3);
        row("/api/v2/no/such/call", 0, 0);

        // A bare Intent is enough here, since the rows already exist and no queueing step precedes
        // the service.
        runService(new Intent());
        Backend.waitFor(() -> passes.size() == 1);

        assertEquals(2, (int) passes.get(0));
        assertEquals(2, rows());
        assertEquals(0, server.store().array("supportMails").size());
    }
}
