/*
 * Starts the main screen against a StubServer and finds its NewsLentFragment. It waits until both
 * banners and their downloaded pictures are shown, then taps the second banner and checks that its
 * read flag is set and its frame drawable turns from green to gray. After the main looper moves 50
 * ms, the server is stopped and a second main screen is built from the first one's intent. That
 * way every banner, picture and mark it shows must come from what the app stored.
 */
package ru.telrolio.mod_news.Lent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.telrolio.asb.Backend;
import ru.telrolio.asb.Main.AsbMainActivity;
import ru.telrolio.mod_news.R;
import stubserver.StubServer;

/** The banner strip of the main screen: the stand-in's banners with their pictures, kept with their read marks
 *  for the next start (MainScreenTest taps where the links lead). */
@RunWith(RobolectricTestRunner.class)
public class BannersTest {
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

    /**
     * Returns the first NewsLentFragment among the activity's fragments; get throws if none is
     * attached.
     */
    private static NewsLentFragment strip(AsbMainActivity main) {
        return (NewsLentFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NewsLentFragment).findFirst().get();
    }

    private static LinearLayout list(NewsLentFragment strip) {
        return strip.getView().findViewById(R.id.lay_list);
    }

    private static ImageView picture(NewsLentFragment strip, int i) {
        // child 0 is the leading spacer
        return list(strip).getChildAt(i + 1).findViewById(R.id.img);
    }

    @Test
    public void stripShowsTheBannersWithTheirPicturesAndKeepsThemAndTheirReadMarksForNextTime() throws Exception {
        // launch(null) opens the main screen without a link.
        AsbMainActivity main = Backend.launch(null);
        NewsLentFragment strip = strip(main);
        Backend.waitFor(() -> strip.Banners.size() == 2 && picture(strip, 0).getDrawable() instanceof BitmapDrawable
                && picture(strip, 1).getDrawable() instanceof BitmapDrawable);
        assertEquals("Оплата без комиссии", strip.Banners.get(0).name);
        // The picture's address points at the local server, which serves the bitmaps awaited
        // above.
        assertEquals("http://127.0.0.1:18765/api/v2/news/image/4001.png", strip.Banners.get(0).imagePath);
        // Child 2 is the second banner; a green frame marks it unread.
        assertEquals(R.drawable.bkgr_stroke_green_r12, shadowOf(list(strip).getChildAt(2).getBackground()).getCreatedFromResId());
        list(strip).getChildAt(2).performClick();
        assertTrue(strip.Banners.get(1).read);
        assertEquals(R.drawable.bkgr_stroke_gray_r12, shadowOf(list(strip).getChildAt(2).getBackground()).getCreatedFromResId());
        // Gives delayed work on the main looper time to run, so the read mark can be stored before
        // the screen is rebuilt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        // The main screen opened again shows the stored banners, pictures and marks before any reply arrives.
        server.stop();
        // Rebuilt from main's intent while the server is stopped, so nothing can be fetched.
        NewsLentFragment again = strip(Robolectric.buildActivity(AsbMainActivity.class, main.getIntent()).setup().get());
        assertEquals(2, again.Banners.size());
        assertTrue(picture(again, 0).getDrawable() instanceof BitmapDrawable);
        // Child 1, the first banner, stays green and child 2 stays gray: the read mark survived.
        assertEquals(R.drawable.bkgr_stroke_green_r12, shadowOf(list(again).getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bkgr_stroke_gray_r12, shadowOf(list(again).getChildAt(2).getBackground()).getCreatedFromResId());
    }
}
