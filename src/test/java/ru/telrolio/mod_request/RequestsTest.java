/*
 * Robolectric tests for the requests screens, run against a StubServer that starts before each
 * test and stops after it. openList goes from the main screen to RequestActivity and newRequest
 * goes from the list to ReqItemActivity. Robolectric only records the intents these screens start,
 * so each helper builds the next activity from the recorded intent and then waits for the data it
 * loads. The tests drive the views and then check the server's "appeals" and "appealFiles" arrays.
 * stored() must run before anything reads StoreBase, because the stores land on the main looper
 * only after a delay.
 */
package ru.telrolio.mod_request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.core_lib.Model.FileItem;
import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;
import stubserver.StubServer;

/** Requests to the company: list, a new request with topic, text and attachments, a request's answer and files. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    /**
     * Authority under which the Documents provider is registered; the PDF test builds its content
     * URI with it, so both must stay equal.
     */
    private static final String FILES = "ru.telrolio.asb.test.files";
    /**
     * A new server per test, assigned in setUp, so one test's appeals never show up in another's
     * counts.
     */
    private StubServer server;

    /** A picked document: its name, size and MIME type, as a document provider gives them. */
    public static class Documents extends ContentProvider {
        /**
         * Returning true tells Android the provider started, so queries through this authority
         * reach it.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and order and always answers with one row, which is how
         * FileItem learns the name and size of any document URI.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{uri.getLastPathSegment(), 9});
            return c;
        }
        /**
         * Every URI reports this type, and the PDF test expects it to reach both the FileItem and
         * the server.
         */
        @Override public String getType(Uri uri) { return "application/pdf"; }
        /**
         * insert, delete and update are stubs, since the tests only read from this provider.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        // Stopping the server here lets the next test's setUp start a fresh one.
        server.stop();
    }

    /** The main screen's "Написать обращение": the requests list it opens, once loaded. */
    private static RequestActivity openList() throws Exception {
        AsbMainActivity main = Backend.mainScreen();
        Backend.tap(main.getWindow().getDecorView(), "Написать обращение");
        // Taking the started intent consumes it; its target is checked before a real activity is
        // built from it.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), open.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its loading begins
        // before the wait below.
        RequestActivity list = Robolectric.buildActivity(RequestActivity.class, open).setup().get();
        // The counts match the server's seed data: two requests and five topics. stored() then
        // flushes the stores that loading posted.
        Backend.waitFor(() -> list.Requests.size() == 2 && list.Types.size() == 5);
        stored();
        return list;
    }

    /** The list's "+": the new request screen it starts, once it has the topics. */
    private static ReqItemActivity newRequest(RequestActivity list) throws Exception {
        ((LinearLayout) list.getSupportActionBar().getCustomView().findViewById(R.id.lay_right)).getChildAt(0).performClick();
        // The "+" starts the new-request screen for a result, which is what later lets the list
        // receive RESULT_OK back.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(ReqItemActivity.class.getName(), started.intent.getComponent().getClassName());
        ReqItemActivity item = Robolectric.buildActivity(ReqItemActivity.class, started.intent).setup().get();
        // The topic tree is built from Types, so topicTree would show nothing before all five
        // topics arrive.
        Backend.waitFor(() -> item.Types.size() == 5);
        return item;
    }

    /** Runs the stores that StoreBase.SetListAsync posts 10 ms later. */
    private static void stored() {
        // Fifty milliseconds of looper time covers the 10 ms delay with room to spare, and runs
        // every task posted within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // Checks the root first, then searches children depth-first and returns the first match.
        // It returns null when no view in the tree has that class.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        return null;
    }

    /** Opens the topic picker and returns its tree. */
    private static ExpandableListView topicTree(ReqItemActivity item) {
        item.findViewById(R.id.btn_type).performClick();
        // Clicking the topic button shows typeDlg, and the tree is looked up inside that dialog's
        // window, not the activity's.
        return find(((ReqItemView) item.ViewLayer).typeDlg.getWindow().getDecorView(), ExpandableListView.class);
    }

    /** Picks a file as the system picker would hand it back (request code 1). */
    private static void pick(ReqItemActivity item, Uri uri) {
        item.findViewById(R.id.btn_file).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(item).getNextStartedActivityForResult();
        // Request code 1 is the file picker's; the camera's request is a separate one in the first
        // test.
        assertEquals(1, picker.requestCode);
        // The chosen URI travels as the result's data, which is how the screen receives a file
        // from the system picker.
        shadowOf(item).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private JsonNode appealWithText(String text) {
        // Returns the first appeal whose text matches exactly, or null if none does; each test
        // uses a text of its own.
        for (JsonNode ap : server.store().array("appeals")) if (ap.path("text").asText().equals(text)) return ap;
        return null;
    }

    private ArrayList<JsonNode> filesOf(String appealId) {
        ArrayList<JsonNode> out = new ArrayList<>();
        // Ids are compared as text, so a numeric appealId in the JSON still matches the string
        // from the appeal.
        for (JsonNode f : server.store().array("appealFiles")) if (f.path("appealId").asText().equals(appealId)) out.add(f);
        return out;
    }

    @Test
    public void newRequestWithTopicTextAndPhotoReachesTheServerAndIsListed() throws Exception {
        RequestActivity list = openList();
        ReqItemActivity item = newRequest(list);

        // the tree: group "Содержание дома" expanded, its first child picked
        ExpandableListView tree = topicTree(item);
        // Once group 0 is expanded, flat position 0 is that group, 1 its first child ("Уборка
        // подъезда") and 2 its second child ("Лифт").
        tree.expandGroup(0);
        tree.performItemClick(null, 1, 0);
        assertEquals("Содержание дома/Уборка подъезда", ((TextView) item.findViewById(R.id.btn_type)).getText().toString());

        ((EditText) item.findViewById(R.id.edt_text)).setText("Не закрывается дверь подъезда");
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 PNG made in memory serves as the picked photo and as the camera's output.
        ImageIO.write(img, "png", png);
        Uri photo = Uri.parse("content://media.test/photo.png");
        shadowOf(item.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        pick(item, photo);
        // and one taken with the camera, which writes it where the screen asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        item.findViewById(R.id.btn_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(item).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals("content", ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        // The camera result carries no data, so the picture must already be in filesDir as
        // picture.jpeg when the result arrives.
        java.nio.file.Files.write(new java.io.File(item.getFilesDir(), "picture.jpeg").toPath(), png.toByteArray());
        shadowOf(item).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Both attachments are named by their order of arrival: the picked PNG first, the camera
        // shot second.
        assertEquals(Arrays.asList("Фото 1", "Фото 2"), Arrays.asList(item.Files.get(0).name, item.Files.get(1).name));

        item.findViewById(R.id.btn_send).performClick();
        // The screen finishes only after sending succeeds, so this wait also covers the upload.
        Backend.waitFor(item::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());

        JsonNode ap = appealWithText("Не закрывается дверь подъезда");
        assertEquals("Содержание дома/Уборка подъезда", ap.path("topic").asText());
        ArrayList<JsonNode> files = filesOf(ap.path("id").asText());
        assertEquals(2, files.size());
        // Both attachments are PNG bytes, yet each reaches the server as image/jpg.
        assertEquals("image/jpg", files.get(0).path("contentType").asText());
        assertEquals("image/jpg", files.get(1).path("contentType").asText());

        // Passing the result back to the list makes it reload, which gives the two seeded requests
        // plus the new one.
        shadowOf(list).receiveResult(item.getIntent(), Activity.RESULT_OK, new Intent());
        Backend.waitFor(() -> list.Requests.size() == 3);
        ListView rows = list.findViewById(R.id.list);
        // The new request is expected in row 0, which means the list places it first.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Обращение №" + ap.path("id").asText(), ((TextView) row.findViewById(R.id.txt_number)).getText().toString());
        assertEquals("Содержание дома/Уборка подъезда", ((TextView) row.findViewById(R.id.txt_type)).getText().toString());
        assertEquals("Прикрепленные файлы (2)", ((TextView) row.findViewById(R.id.txt_attach)).getText().toString());
    }

    @Test
    public void topicTreeListsChildrenUnderTheirGroupAndShowsATopicsComment() throws Exception {
        ReqItemActivity item = newRequest(openList());
        ExpandableListView view = topicTree(item);
        ExpandableListAdapter tree = view.getExpandableListAdapter();
        // Three groups, and only the first has children (two of them); the other two are topics on
        // their own.
        assertEquals(3, tree.getGroupCount());
        assertEquals(2, tree.getChildrenCount(0));
        assertEquals(0, tree.getChildrenCount(1));
        assertEquals(0, tree.getChildrenCount(2));

        view.expandGroup(0);
        view.performItemClick(null, 2, 0);
        assertEquals("112", item.CurType.id);
        assertEquals("Содержание дома/Лифт", item.CurType.ViewName);
        // "Лифт" has a comment, and picking it shows that comment in a dialog.
        assertEquals("При аварии лифта звоните в диспетчерскую.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void requestWithEmptyTextIsNotSent() throws Exception {
        ReqItemActivity item = newRequest(openList());
        // No group is expanded, so position 2 is the third group, a topic on its own with id "13".
        topicTree(item).performItemClick(null, 2, 0);
        assertEquals("13", item.CurType.id);

        item.findViewById(R.id.btn_send).performClick();
        Backend.idle();
        // The topic is set but the text is empty, so sending is refused with a toast, the screen
        // stays open and the server still holds its two appeals.
        assertEquals("Нужно заполнить тему и текст обращения", ShadowToast.getTextOfLatestToast());
        assertFalse(item.isFinishing());
        assertEquals(2, server.store().array("appeals").size());
    }

    @Test
    public void pickedDocumentGoesOutWithItsMimeType() throws Exception {
        // Registering the provider under FILES makes name and type lookups on the document URI
        // reach Documents.
        Robolectric.setupContentProvider(Documents.class, FILES);
        ReqItemActivity item = newRequest(openList());
        topicTree(item).performItemClick(null, 1, 0);
        ((EditText) item.findViewById(R.id.edt_text)).setText("Прошу пересчитать, квитанция во вложении");
        Uri doc = Uri.parse("content://" + FILES + "/bill.pdf");
        shadowOf(item.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("%PDF-1.4\n".getBytes()));
        // under Robolectric MediaStore decodes any stream as a picture, so the picker's fallback is taken here
        item.Files.add(FileItem.GetFI(item, item.getContentResolver(), doc));
        // The name comes from the provider's DISPLAY_NAME column and the type from its getType.
        assertEquals("bill.pdf", item.Files.get(0).name);
        assertEquals("application/pdf", item.Files.get(0).type);

        item.findViewById(R.id.btn_send).performClick();
        Backend.waitFor(item::isFinishing);
        ArrayList<JsonNode> files = filesOf(appealWithText("Прошу пересчитать, квитанция во вложении").path("id").asText());
        assertEquals("application/pdf", files.get(0).path("contentType").asText());
        // The server stores the extension under the key "extention", derived here as "pdf".
        assertEquals("pdf", files.get(0).path("extention").asText());
    }

    @Test
    public void openedRequestShowsItsAnswerAndFiles() throws Exception {
        RequestActivity list = openList();
        // The order of the two requests is not fixed, so the row holding id 6001 is looked up
        // first.
        int pos = list.Requests.get(0).id == 6001 ? 0 : 1;
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, pos, pos);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // An opened request passes its id to the item screen as the string extra "req_id".
        assertEquals("6001", started.intent.getStringExtra("req_id"));

        ReqItemActivity item = Robolectric.buildActivity(ReqItemActivity.class, started.intent).setup().get();
        // the user's photo (getFileUrls + GET) and the company's act (appealFiles + appealFile)
        Backend.waitFor(() -> item.Files.size() == 2 && item.Files.stream().allMatch(f -> f.uri != null));
        assertEquals(View.VISIBLE, item.findViewById(R.id.edt_answer).getVisibility());
        assertEquals("Лампы заменены 04.10. Акт во вложении.", ((TextView) item.findViewById(R.id.edt_answer)).getText().toString());
        assertEquals("Прикреплено файлов: 2", ((TextView) item.findViewById(R.id.txt_files)).getText().toString());
        // The screen for an existing request shows the company's answer and hides the send button.
        assertEquals(View.GONE, item.findViewById(R.id.btn_send).getVisibility());
        // each file is saved under the name the server gives it
        ArrayList<String> names = new ArrayList<>();
        for (FileItem f : item.Files) {
            assertEquals("image/png", f.type);
            // Each FileItem's uri is a local file path, and a non-empty file shows its download
            // completed.
            java.io.File file = new java.io.File(f.uri.getPath());
            assertTrue(file.length() > 0);
            names.add(file.getName());
        }
        assertTrue(names.contains("act.png") && names.contains("photo.png"));

        // the company's files are kept under the key every reader uses
        stored();
        // The company's files are stored under the ParentId "mes_q_6001", while the bare request
        // id "6001" finds no files at all.
        ArrayList<IdentityObject> stored = StoreBase.GetObjectList(FileItem.class, " ParentId=? ", new String[]{"mes_q_6001"});
        assertTrue(stored.stream().anyMatch(f -> ((FileItem) f).id.equals("6102") && ((FileItem) f).name.equals("act.png")));
        assertTrue(StoreBase.GetObjectList(FileItem.class, " ParentId=? ", new String[]{"6001"}).isEmpty());
    }
}
