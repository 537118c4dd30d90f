package ru.telrolio.mod_news.News;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ru.telrolio.asb.Backend;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.mod_news.NewsHost;
import ru.telrolio.mod_news.NewsItem;
import ru.telrolio.mod_news.NewsWeb.NewsWebActivity;
import ru.telrolio.mod_news.R;
import stubserver.StubServer;

/** J22: the news feed (paging, top posts, unread marks), an article, and opening one item from a push. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private StubServer server;
    private NewsHost host;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        NewsHost.signIn();
        host = Robolectric.buildActivity(NewsHost.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private NewsFragment feed(Bundle args) throws Exception {
        NewsFragment news = new NewsFragment();
        news.setArguments(args);
        host.show(news);
        Backend.waitFor(() -> news.NewsItems.size() == 10);
        return news;
    }

    private static List<String> ids(List<NewsItem> items) {
        return items.stream().map(i -> i.id).collect(Collectors.toList());
    }

    /** Binds row i, as the list does when it scrolls there. */
    private static View row(NewsFragment news, int i) {
        ListView list = news.getView().findViewById(R.id.list);
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void feedPagesFurtherDownAndStopsAtTheEnd() throws Exception {
        NewsFragment news = feed(null);
        assertEquals("3100", news.NewsItems.get(0).id);
        row(news, 9);
        Backend.waitFor(() -> news.NewsItems.size() == 13);
        assertEquals(Arrays.asList("3002", "3012", "3001"), ids(news.NewsItems.subList(10, 13)));

        row(news, 12);
        Thread.sleep(300);
        Backend.idle();
        assertEquals(13, news.NewsItems.size());
        assertEquals(Integer.MAX_VALUE, ((NewsData) news.IODataLayer).skip_count);
    }

    @Test
    public void aRepeatedPageStopsPagingForGood() throws Exception {
        NewsFragment news = feed(null);
        // a newer item shifts the feed: the next page starts with an item already listed
        server.store().array("news").addObject().put("id", "3200").put("title", "Свежая").put("notice", "")
                .put("htmlText", "").put("url", "").put("publishDate", "2026-12-15 10:00:00").put("show", 1).put("topPost", 0);
        row(news, 9);
        Backend.waitFor(() -> ((NewsData) news.IODataLayer).skip_count == Integer.MAX_VALUE);
        assertEquals(10, news.NewsItems.size());

        server.store().array("news").remove(server.store().array("news").size() - 1);
        row(news, 9);
        Thread.sleep(300);
        Backend.idle();
        assertEquals(10, news.NewsItems.size());
    }

    @Test
    public void topFilterShowsTopPostsAndARowOpensItsArticle() throws Exception {
        NewsFragment news = feed(null);
        row(news, 9);
        Backend.waitFor(() -> news.NewsItems.size() == 13);
        RadioGroup filter = news.getView().findViewById(R.id.rg_news_top);
        filter.check(R.id.rb_top);
        assertEquals(Arrays.asList("3007", "3012"), ids(news.NewsItemsVis));
        filter.check(R.id.rb_news);
        assertEquals(13, news.NewsItemsVis.size());

        row(news, 1).performClick();
        Intent article = shadowOf(host).getNextStartedActivity();
        assertEquals(NewsWebActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("html", article.getStringExtra("Mode"));
        assertTrue(article.getStringExtra("html").contains("<b>Новость 11</b><br><p>Полный текст новости 11.</p>"));
        NewsWebActivity web = Robolectric.buildActivity(NewsWebActivity.class, article).setup().get();
        assertEquals(article.getStringExtra("date"), ((TextView) web.findViewById(R.id.txt_dt)).getText().toString());
    }

    @Test
    public void newsPushOpensItsItemWithoutShiftingThePaging() throws Exception {
        Bundle args = new Bundle();
        args.putString("news_id", "3001");
        NewsFragment news = feed(args);
        Intent article = null;
        long end = System.currentTimeMillis() + 15000;
        while (article == null && System.currentTimeMillis() < end) {
            Backend.idle();
            article = shadowOf(host).getNextStartedActivity();
        }
        assertTrue(article.getStringExtra("html").contains("Плановое отключение горячей воды"));
        Backend.idle();
        assertEquals(10, news.NewsItems.size());
        assertEquals(10, ((NewsData) news.IODataLayer).skip_count);
    }

    @Test
    public void unreadNewsIsMarkedUntilOpened() throws Exception {
        host.notifs.news.add(new KeyValue("9501", "{\"news_id\":\"3011\"}"));
        host.notifs.news.add(new KeyValue("9502", "{\"news_id\":\"3010\"}"));
        NewsFragment news = feed(null);
        assertEquals(R.drawable.ic_newsitem, shadowOf(((ImageView) row(news, 0).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_newsitem_green, shadowOf(((ImageView) row(news, 1).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());

        row(news, 1).performClick();
        assertEquals(Arrays.asList("9501"), host.notifs.read);
        assertEquals(R.drawable.ic_newsitem, shadowOf(((ImageView) row(news, 1).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_newsitem_green, shadowOf(((ImageView) row(news, 2).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());

        // "Просмотреть все" in the action bar
        ((LinearLayout) host.getSupportActionBar().getCustomView().findViewById(R.id.lay_right)).getChildAt(0).performClick();
        assertEquals(Arrays.asList("9501", "9502"), host.notifs.read);
        assertEquals(R.drawable.ic_newsitem, shadowOf(((ImageView) row(news, 2).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
    }
}
