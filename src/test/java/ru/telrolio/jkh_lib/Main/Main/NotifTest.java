package ru.telrolio.jkh_lib.Main.Main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Listeners.NotificationListener;
import ru.telrolio.jkh_lib.R;
import ru.telrolio.mod_news.News.NewsFragment;
import ru.telrolio.mod_notifications.Notification;
import stubserver.StubServer;

/** On the main screen that the launcher hands on to, the bell lists the stand-in's notifications, marks the new ones, and opening one marks it read. */
@RunWith(RobolectricTestRunner.class)
public class NotifTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static int stored() {
        return StoreBase.GetObjectList(Notification.class, " accountId = ? ", new String[]{"101"}).size();
    }

    private void addNews(String id, String title) {
        server.store().array("news").addObject().put("id", id).put("title", title).put("notice", "20 декабря")
                .put("htmlText", "<p>20 декабря</p>").put("houseId", "").put("url", "").put("publishDate", "2026-12-17 09:00:00")
                .put("created", "2026-12-17 09:00:00").put("show", 1).put("important", 0).put("topPost", 0);
    }

    @Test
    public void bellListsNewNotificationAndOpeningMarksItRead() throws Exception {
        AsbMainActivity main = Backend.mainScreen();
        // The first fetch takes what the server has as already seen.
        Backend.waitFor(() -> stored() == 3);
        NotificationListener notifs = main.getNotifFragment();
        assertEquals(0, notifs.newNotifCount());

        // A news item published on the server becomes a notification of the account.
        addNews("3999", "Отключение воды");
        main.getNotif();
        Backend.waitFor(() -> notifs.newNotifCount() == 1);
        ImageView bell = (ImageView) ((ViewGroup) main.findViewById(R.id.lay_right)).getChildAt(0);
        assertEquals(R.drawable.ic_bell_b, shadowOf(bell.getDrawable()).getCreatedFromResId());

        bell.performClick();
        Backend.idle();
        Fragment list = (Fragment) notifs;
        ListView lv = list.getView().findViewById(R.id.list);
        assertEquals(4, lv.getAdapter().getCount());
        // Drawing the rows marks each one read once the row below it is drawn; the new one shows its dot.
        View row = lv.getChildAt(0);
        assertEquals("Отключение воды", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_point).getVisibility());

        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Backend.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_bottom_frag) instanceof NewsFragment);
        assertEquals(0, notifs.newNotifCount());
        assertEquals("3999", main.getSupportFragmentManager().findFragmentById(R.id.frame_bottom_frag).getArguments().getString("news_id"));

        // Pulling the list down fetches it again: a second item arrives.
        addNews("3998", "Собрание жильцов");
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(lv.getParent())).onRefresh();
        Backend.waitFor(() -> lv.getAdapter().getCount() == 5);
    }
}
