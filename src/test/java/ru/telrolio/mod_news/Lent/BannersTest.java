package ru.telrolio.mod_news.Lent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.telrolio.asb.Backend;
import ru.telrolio.mod_news.NewsHost;
import ru.telrolio.mod_news.R;
import stubserver.StubServer;

/** J22: the banner strip: the stand-in's banners with their pictures, and where a banner's link leads. */
@RunWith(RobolectricTestRunner.class)
public class BannersTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        NewsHost.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static NewsHost host() {
        return Robolectric.buildActivity(NewsHost.class).setup().get();
    }

    private static ImageView picture(NewsLentFragment strip, int i) {
        // child 0 is the leading spacer
        return ((LinearLayout) strip.getView().findViewById(R.id.lay_list)).getChildAt(i + 1).findViewById(R.id.img);
    }

    @Test
    public void stripShowsTheBannersWithTheirPicturesAndKeepsThePicturesForNextTime() throws Exception {
        NewsLentFragment strip = new NewsLentFragment();
        host().show(strip);
        Backend.waitFor(() -> strip.Banners.size() == 2 && picture(strip, 0).getDrawable() instanceof BitmapDrawable
                && picture(strip, 1).getDrawable() instanceof BitmapDrawable);
        assertEquals("Оплата без комиссии", strip.Banners.get(0).name);
        assertEquals("http://127.0.0.1:18765/api/v2/news/image/4001.png", strip.Banners.get(0).imagePath);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        // the next strip shows the stored banners with the kept pictures before any reply arrives
        server.stop();
        NewsLentFragment again = new NewsLentFragment();
        host().show(again);
        assertEquals(2, again.Banners.size());
        assertTrue(picture(again, 0).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void bannerLinkOpensTheScreenItNamesOrTheBrowser() throws Exception {
        ((ObjectNode) server.store().array("banners").get(0)).put("url", "https://asb.app.link/news?news_id=3001");
        ((ObjectNode) server.store().array("banners").get(1)).put("url", "http://127.0.0.1:18765/offer");
        NewsHost host = host();
        NewsLentFragment strip = new NewsLentFragment();
        host.show(strip);
        Backend.waitFor(() -> strip.Banners.size() == 2);

        LinearLayout list = strip.getView().findViewById(R.id.lay_list);
        list.getChildAt(1).performClick();
        assertEquals("news", host.pushed.getStringExtra("activity"));
        assertEquals("3001", host.pushed.getStringExtra("news_id"));
        assertTrue(strip.Banners.get(0).read);
        assertEquals(R.drawable.bkgr_stroke_gray_r12, shadowOf(list.getChildAt(1).getBackground()).getCreatedFromResId());
        assertNull(shadowOf(host).getNextStartedActivity());

        list.getChildAt(2).performClick();
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18765/offer", browser.getDataString());
    }
}
