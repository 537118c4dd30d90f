/*
 * Drives the waste-collection area screen against a stub backend under Robolectric. Each test
 * signs a user in through the splash and builds the main screen from the intent the splash starts.
 * It then opens the area fragment in the bottom frame and reads loading states from the
 * activity-scoped AreaViewModel. It picks platforms through the address search dialog and checks
 * the rendered rows. Background replies are awaited with Backend.waitFor and settle(). The tests
 * then change the stub's data and pull to refresh, to check reloads and error messages.
 */
package com.telrolio.mod_asb_area.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telrolio.mod_asb_area.R;
import com.telrolio.mod_asb_area.find_dialog.FindDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalTime;

import ru.telrolio.asb.AsbSplash;
import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.jkh_lib.Models.Account;
import stubserver.StubServer;

/** The waste-collection area screen opened from the main screen's bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class AreaTest {
    /**
     * A fresh stub backend for each test, stopped in tearDown so the next test can bind the same
     * port.
     */
    private StubServer server;
    private AsbMainActivity main;
    private AreaFragment area;
    /**
     * Taken from the main activity's ViewModelProvider, so it is the same instance across
     * reopenings of the fragment.
     */
    private AreaViewModel vm;

    @Before
    public void setUp() throws Exception {
        // Cleared before the server starts, so no login state from an earlier test reaches this
        // one.
        Backend.resetLogin();
        server = Backend.start();
        // Route r1 runs every day and moves all day, so the truck is always somewhere on it:
        // at point (minutes since midnight) / 288 of its five points.
        ObjectNode r1 = server.store().find("routes", "id", "r1");
        // Five points of 288 minutes each make 1440, one whole day. At 10:30, for example, 630 /
        // 288 = 2, so the truck is at the third point.
        r1.put("start", "00:00").put("stepMinutes", 288);
        ArrayNode days = r1.putArray("days");
        for (int d = 1; d <= 7; d++) days.add(d);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A returning user whose current account is stored, through the splash to the main screen's area. */
    private void openArea(String accountId, String companyId) throws Exception {
        Backend.storeLogin("AsbSplash");
        // Written with commit(), so the splash built next already finds this account and company
        // as current.
        RuntimeEnvironment.getApplication().getSharedPreferences("AsbSplash", Context.MODE_PRIVATE).edit()
                .putString("ACCOUNT_ID", accountId).putString("COMPANYID", companyId).commit();
        AsbSplash splash = Robolectric.buildActivity(AsbSplash.class).setup().get();
        Backend.waitFor(splash::isFinishing);
        // The intent the splash started is replayed by hand to build the main screen.
        Intent next = shadowOf(splash).getNextStartedActivity();
        main = Robolectric.buildActivity(AsbMainActivity.class, next).setup().get();
        vm = new ViewModelProvider(main).get(AreaViewModel.class);
        reopenArea();
    }

    private void reopenArea() throws Exception {
        main.setFragment(main.getString(R.string.mod_asb_area));
        settle();
        // Looked up again after each reopen, so the helpers below read the fragment now in the
        // frame.
        area = (AreaFragment) main.getSupportFragmentManager().findFragmentById(ru.telrolio.asb.R.id.frame_bottom_frag);
    }

    private static void settle() throws Exception {
        // One second of looper time lets delayed posts and fragment transactions run. Backend.idle
        // then delivers what background requests posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Backend.idle();
    }

    private void waitPlatforms() throws Exception {
        Backend.waitFor(() -> vm.getPlatforms().getValue() instanceof PlatformState.Success);
    }

    private TextView text(int id) {
        return area.getView().findViewById(id);
    }

    private TextView value(int includeId) {
        // Each detail row is an include whose text sits in its child with id value.
        return area.getView().findViewById(includeId).findViewById(R.id.value);
    }

    /** Opens the address search, types the query and picks the first item found; returns how many were found. */
    private int choose(String query) throws Exception {
        text(R.id.address).performClick();
        settle();
        // The dialog is added under its class name as the tag.
        FindDialog dlg = (FindDialog) area.getChildFragmentManager().findFragmentByTag(FindDialog.class.getName());
        ((EditText) dlg.getView().findViewById(R.id.findText)).setText(query);
        ListView list = dlg.getView().findViewById(R.id.list);
        // The count is read right after the text is set, so it reflects the list filtered by the
        // query.
        int found = list.getAdapter().getCount();
        if (found > 0) list.performItemClick(null, 0, 0);
        settle();
        return found;
    }

    private void waitRoute() throws Exception {
        // All three must hold: a non-empty movement list and a loaded timetable. A success with an
        // empty list is not yet the chosen route.
        Backend.waitFor(() -> vm.getMovement().getValue() instanceof MovementState.Success
                && !((MovementState.Success) vm.getMovement().getValue()).getList().isEmpty()
                && vm.getTimetable().getValue() instanceof TimetableState.Success);
        settle();
    }

    private void swipeRefresh() throws Exception {
        SwipeRefreshLayout swipe = area.getView().findViewById(R.id.swipe);
        // The refresh listener is private, so it is read by reflection and called directly, with
        // the same effect as a pull gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        settle();
    }

    @Test
    public void choosingAPlatformShowsItsRouteWithTheTruckAndCompany98Details() throws Exception {
        openArea("101", "98");
        waitPlatforms();
        assertEquals(1, choose("Ленина, 14"));
        waitRoute();
        assertEquals("ул. Ленина, 14", text(R.id.address).getText().toString());

        RecyclerView route = area.getView().findViewById(R.id.route);
        assertEquals(5, route.getAdapter().getItemCount());
        // The same rule as the stub's schedule in setUp: at 14:05, 845 / 288 = 2, so only the
        // third row shows the truck.
        int truckAt = (LocalTime.now().getHour() * 60 + LocalTime.now().getMinute()) / 288;
        route.measure(0, 0);
        // Measuring and laying out makes the RecyclerView bind its rows. 5000 pixels of height
        // leave room for all five, so no holder below is null.
        route.layout(0, 0, 1000, 5000);
        for (int i = 0; i < 5; i++) {
            View row = route.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(i == truckAt ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.truk).getVisibility());
        }

        // For company 98 the user container shows and the weekly timetable is hidden; the test for
        // company 99 expects the opposite.
        assertEquals(View.VISIBLE, area.getView().findViewById(R.id.user_container).getVisibility());
        assertEquals(View.GONE, area.getView().findViewById(R.id.timetable).getVisibility());
        assertEquals("ТКО", value(R.id.type_of_garbage).getText().toString());
        assertTrue(value(R.id.nearest_date).getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        assertTrue(value(R.id.predicted_time).getText().toString().matches("\\d\\d:\\d\\d"));
    }

    /** On the first start no account is stored yet: the area gets it once the accounts came. */
    @Test
    public void onTheFirstStartTheAreaGetsTheAccountOnceItIsKnown() throws Exception {
        // No login or account was stored before, so the main screen opens with no current account.
        main = Robolectric.buildActivity(AsbMainActivity.class, shadowOf(Backend.signIn()).getNextStartedActivity()).setup().get();
        vm = new ViewModelProvider(main).get(AreaViewModel.class);
        // TypeUser.SEV_FL appearing marks that the account is known; only then is the area opened.
        Backend.waitFor(() -> vm.getTypeUser().getValue() == TypeUser.SEV_FL);
        reopenArea();
        waitPlatforms();
        assertEquals(1, choose("Ленина, 14"));
        waitRoute();
        assertEquals(View.VISIBLE, area.getView().findViewById(R.id.user_container).getVisibility());
    }

    @Test
    public void otherCompaniesGetTheWeeklyTimetable() throws Exception {
        openArea("102", "99");
        waitPlatforms();
        assertEquals(1, choose("Мира"));
        waitRoute();
        assertEquals(View.GONE, area.getView().findViewById(R.id.user_container).getVisibility());
        View row = ((android.view.ViewGroup) area.getView().findViewById(R.id.timetable)).getChildAt(0);
        assertEquals("Среда", ((TextView) row.findViewById(R.id.weekday)).getText().toString());
        assertEquals("1 контейнер", ((TextView) row.findViewById(R.id.count_text)).getText().toString());
    }

    @Test
    public void theChoiceIsKeptPerAccountAfterReopening() throws Exception {
        openArea("101", "98");
        waitPlatforms();
        choose("ленина, 10");
        waitRoute();
        // Removing the fragment and opening it again checks that the choice outlives the fragment.
        main.setFragment(null);
        settle();
        reopenArea();
        assertEquals("ул. Ленина, 10 (во дворе)", text(R.id.address).getText().toString());

        Account second = new Account();
        second.accountId = "102";
        // Account 102 has no stored choice, so switching to it clears the selection.
        main.AccsDlgSelect(second);
        settle();
        assertNull(vm.getSelectPlatform().getValue());
        Account first = new Account();
        first.accountId = "101";
        main.AccsDlgSelect(first);
        settle();
        // Switching back to 101 restores its platform, id 7, the one chosen above.
        assertEquals(Integer.valueOf(7), vm.getSelectPlatform().getValue().getId());
    }

    @Test
    public void pullToRefreshReloadsThePlatforms() throws Exception {
        openArea("101", "98");
        waitPlatforms();
        server.store().find("platforms", "id", "8").put("name", "ул. Ленина, 14 (у арки)");
        swipeRefresh();
        Backend.waitFor(() -> vm.getPlatforms().getValue() instanceof PlatformState.Success
                && ((PlatformState.Success) vm.getPlatforms().getValue()).getList().get(1).getName().endsWith("(у арки)"));
        // Only the renamed platform contains this text, so exactly one is found.
        assertEquals(1, choose("АРКИ"));
    }

    @Test
    public void anAccountWithNoPlatformsIsToldDataNotFound() throws Exception {
        // Every platform now belongs only to account 999, so account 101 has none.
        for (JsonNode p : server.store().array("platforms")) ((ObjectNode) p).putArray("accountIds").add("999");
        openArea("101", "98");
        swipeRefresh();
        Backend.waitFor(() -> "Данные не найдены".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A route whose tracking is offline answers 502, a platform no longer served 404; each has its message. */
    @Test
    public void serverErrorsShowTheirMessages() throws Exception {
        openArea("101", "98");
        waitPlatforms();
        choose("Ленина, 14");
        waitRoute();

        // The docstring above says an offline route makes the stub answer 502.
        server.store().find("routes", "id", "r1").put("online", false);
        swipeRefresh();
        Backend.waitFor(() -> vm.getMovement().getValue() instanceof MovementState.Error);
        settle();
        assertEquals("Неполадки с сервером. Попробуйте позже", text(R.id.error_message).getText().toString());

        server.store().find("routes", "id", "r1").put("online", true);
        // Platform 8 now serves only account 102, so the route request for account 101 gets 404.
        server.store().find("platforms", "id", "8").putArray("accountIds").add("102");
        swipeRefresh();
        // The text is checked too, because the earlier 502 error state would already pass an
        // Error-only check.
        Backend.waitFor(() -> vm.getMovement().getValue() instanceof MovementState.Error
                && "Данные не найдены".equals(((MovementState.Error) vm.getMovement().getValue()).getError()));
        settle();
        assertEquals("Данные не найдены", text(R.id.error_message).getText().toString());
    }
}
