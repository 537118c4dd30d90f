/*
 * Drives the news feed through the launcher with a StubServer. feed(link) calls Backend.launch
 * with an intent, and shown() waits until the bottom frame holds a NewsFragment with its first ten
 * items. row() binds rows through the list adapter; binding row 9 or the last row is how the tests
 * trigger paging. publish appends items to the server's news array, either to shift the feed or to
 * create unread items. Paging state is read from NewsData.skip_count, which ends at
 * Integer.MAX_VALUE once the feed runs out; unread counts come from the main screen's notification
 * fragment.
 */
package ru.telrolio.mod_news.News;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ru.telrolio.asb.AsbSplash;
import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.mod_news.Lent.NewsLentFragment;
import ru.telrolio.mod_news.NewsItem;
import ru.telrolio.mod_news.NewsWeb.NewsWebActivity;
import ru.telrolio.mod_news.R;
import ru.telrolio.mod_notifications.Notification;
import stubserver.StubServer;

/** The news feed (paging, top posts, unread marks), an article, and opening one item by a link;
 *  each opened as the app opens it: a link or a push starts the launcher, whose main screen shows the feed. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * The feed's app link; with a news_id query it opens one item.
     */
    private static final String FEED = "https://asb.app.link/news";
    private StubServer server;
    /**
     * Set by feed() or by a direct launch; shown(), unread() and the started-activity checks read
     * it.
     */
    private AsbMainActivity main;

    @Before
    public void setUp() throws Exception {
        Backend.resetLogin();
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NewsFragment feed(Intent link) throws Exception {
        main = Backend.launch(link);
        return shown();
    }

    /** The feed that the main screen shows, once its first page is in. */
    private NewsFragment shown() throws Exception {
        // Checks both conditions, since the fragment can be attached before its first page of ten
        // arrives.
        Backend.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_bottom_frag) instanceof NewsFragment
                && ((NewsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_bottom_frag)).NewsItems.size() == 10);
        return (NewsFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_bottom_frag);
    }

    private NewsFragment feed(String link) throws Exception {
        return feed(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Appends a shown, non-top item with empty text fields; its date places it in the feed.
     */
    private void publish(String id, String date) {
        server.store().array("news").addObject().put("id", id).put("title", "Новость " + id).put("notice", "").put("htmlText", "")
                .put("houseId", "").put("url", "").put("publishDate", date).put("show", 1).put("topPost", 0);
    }

    private static List<String> ids(List<NewsItem> items) {
        return items.stream().map(i -> i.id).collect(Collectors.toList());
    }

    /** Binds row i, as the list does when it scrolls there. */
    private static View row(NewsFragment news, int i) {
        ListView list = news.getView().findViewById(R.id.list);
        // Passing no recycled view makes each call bind the row anew.
        return list.getAdapter().getView(i, null, list);
    }

    private static int icon(NewsFragment news, int i) {
        // The resource the row's icon came from: ic_newsitem_green marks unread, ic_newsitem read.
        return shadowOf(((ImageView) row(news, i).findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void feedPagesFurtherDownAndStopsAtTheEnd() throws Exception {
        NewsFragment news = feed(FEED);
        // The newest item comes first.
        assertEquals("3100", news.NewsItems.get(0).id);
        // Binding the last of the ten rows asks for the next page, which brings three more.
        row(news, 9);
        Backend.waitFor(() -> news.NewsItems.size() == 13);
        assertEquals(Arrays.asList("3002", "3012", "3001"), ids(news.NewsItems.subList(10, 13)));

        // Binding the last row again finds nothing more. After a pause nothing is added, and
        // skip_count is set to Integer.MAX_VALUE.
        row(news, 12);
        Thread.sleep(300);
        Backend.idle();
        assertEquals(13, news.NewsItems.size());
        assertEquals(Integer.MAX_VALUE, ((NewsData) news.IODataLayer).skip_count);
    }

    @Test
    public void aRepeatedPageIsSkippedAndPagingGoesOn() throws Exception {
        NewsFragment news = feed(FEED);
        // a newer item shifts the feed: the next page starts with an item already listed
        publish("3200", "2026-12-15 10:00:00");
        // The next page now starts with an already listed item, so the page is dropped and the
        // count stays at 10.
        row(news, 9);
        Thread.sleep(300);
        Backend.idle();
        assertEquals(10, news.NewsItems.size());

        // Removes the item just published, since it was appended last, so the next request lines
        // up again and brings three items.
        server.store().array("news").remove(server.store().array("news").size() - 1);
        row(news, 9);
        Backend.waitFor(() -> news.NewsItems.size() == 13);
    }

    @Test
    public void topFilterShowsTopPostsAndARowOpensItsArticle() throws Exception {
        NewsFragment news = feed(FEED);
        row(news, 9);
        Backend.waitFor(() -> news.NewsItems.size() == 13);
        RadioGroup filter = news.getView().findViewById(R.id.rg_news_top);
        // The top filter narrows NewsItemsVis to top posts, two of the 13; the news button
        // restores all 13.
        filter.check(R.id.rb_top);
        assertEquals(Arrays.asList("3007", "3012"), ids(news.NewsItemsVis));
        filter.check(R.id.rb_news);
        assertEquals(13, news.NewsItemsVis.size());

        // Row 1 opens NewsWebActivity in html mode with the item's title and full text.
        row(news, 1).performClick();
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsWebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("html", article.getStringExtra("Mode"));
        assertTrue(article.getStringExtra("html").contains("<b>Новость 11</b><br><p>Полный текст новости 11.</p>"));
        NewsWebActivity web = Robolectric.buildActivity(NewsWebActivity.class, article).setup().get();
        // The article screen shows the date passed in the date extra.
        assertEquals(article.getStringExtra("date"), ((TextView) web.findViewById(R.id.txt_dt)).getText().toString());
    }

    /** A link reaches the launcher (the manifest's filter), and the feed opens its item without shifting the paging. */
    @Test
    public void newsLinkOpensItsItemWithoutShiftingThePaging() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(FEED + "?news_id=3001")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager must resolve the browsable link to the splash alone.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        assertEquals(1, found.size());
        assertEquals(AsbSplash.class.getName(), found.get(0).activityInfo.name);

        NewsFragment news = feed(link);
        Intent article = null;
        // Polls up to 15 s for the article to start; on timeout article stays null and the next
        // line throws.
        long end = System.currentTimeMillis() + 15000;
        while (article == null && System.currentTimeMillis() < end) {
            Backend.idle();
            article = shadowOf(main).getNextStartedActivity();
        }
        assertTrue(article.getStringExtra("html").contains("Плановое отключение горячей воды"));
        Backend.idle();
        // Opening the linked item leaves the feed at its first ten items and skip_count at 10.
        assertEquals(10, news.NewsItems.size());
        assertEquals(10, ((NewsData) news.IODataLayer).skip_count);
    }

    private int unread() {
        // Counts the news entries the notification fragment holds as new.
        return main.getNotifFragment().getNewNotif("news").size();
    }

    /** Items published after the app's first look come as unread notifications when the main screen is pulled down;
     *  the feed, opened from a banner that links to it, marks their rows until they are opened. */
    @Test
    public void unreadNewsIsMarkedUntilOpened() throws Exception {
        ((ObjectNode) server.store().find("banners", "id", "4002")).put("url", FEED);
        main = Backend.launch(null);
        // Waits for account 101's three notifications, so the app's first look is over before new
        // items are published.
        Backend.waitFor(() -> StoreBase.GetObjectList(Notification.class, " accountId = ? ", new String[]{"101"}).size() == 3);
        // These dates put both items right after 3100, as the order check below shows.
        publish("3201", "2026-11-15 10:00:00");
        publish("3202", "2026-11-14 10:00:00");
        // SetSwipeRefreshLayout keeps its listener in a private field, so it is read by reflection
        // and called the way a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe))).onRefresh();
        Backend.waitFor(() -> unread() == 2);
        // Tapping the second banner, child 2, whose url now points to the feed, opens the feed.
        NewsLentFragment strip = (NewsLentFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewsLentFragment).findFirst().get();
        ((LinearLayout) strip.getView().findViewById(R.id.lay_list)).getChildAt(2).performClick();

        NewsFragment news = shown();
        assertEquals(Arrays.asList("3100", "3201", "3202"), ids(news.NewsItems.subList(0, 3)));
        // Row 0 (3100) shows as read and row 1 (3201) as unread.
        assertEquals(R.drawable.ic_newsitem, icon(news, 0));
        assertEquals(R.drawable.ic_newsitem_green, icon(news, 1));

        // Opening one unread row marks it read, leaving one unread.
        row(news, 1).performClick();
        assertEquals(1, unread());
        assertEquals(R.drawable.ic_newsitem, icon(news, 1));
        assertEquals(R.drawable.ic_newsitem_green, icon(news, 2));

        // "Просмотреть все" in the action bar
        ((LinearLayout) main.getSupportActionBar().getCustomView().findViewById(R.id.lay_right)).getChildAt(0).performClick();
        // The first button on the action bar's right marks all read, so the last green row turns
        // plain.
        assertEquals(0, unread());
        assertEquals(R.drawable.ic_newsitem, icon(news, 2));
    }
}
