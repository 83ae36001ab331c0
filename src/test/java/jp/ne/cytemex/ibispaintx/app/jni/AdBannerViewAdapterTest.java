/*
 * Drives AdBannerViewAdapter as the engine would and watches the banners it adds to the canvas
 * frame. The adapter is read by reflection from the private IbisPaintView field on the activity's
 * GL view. A banner asked for from another thread appears only after the main looper runs, placed
 * by gravity and margins. Moves and visibility changes then act on its layout params, ids rise by
 * one per banner, and destroying a banner removes only its own view. The child count taken before
 * the first banner is the baseline for every later count.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ads.AdPublisher;
import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.advertisement.AdBannerHolderView;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintView;

@RunWith(RobolectricTestRunner.class)
public class AdBannerViewAdapterTest {

    @Test
    public void engineCreatesMovesAndDestroysBannersInTheCanvasFrame() throws Exception {
        IbisPaintActivity activity = Robolectric.buildActivity(IbisPaintActivity.class).setup().get();
        Field field = IbisPaintView.class.getDeclaredField("adBannerViewAdapter");
        field.setAccessible(true);
        // The field is private to IbisPaintView, so it is made accessible and then read from the
        // view found by id.
        AdBannerViewAdapter adapter = (AdBannerViewAdapter) field.get(activity.findViewById(R.id.ibis_paint_gl_view));
        FrameLayout frame = activity.findViewById(R.id.ibis_paint_frame);
        int children = frame.getChildCount();

        // The engine calls from its own thread: the banner is made on the UI thread.
        int[] id = new int[1];
        // The one-element array carries the returned id out of the lambda, and join makes that
        // write visible to this thread.
        Thread engine = new Thread(() -> id[0] = adapter.createAdView(10, 20, 300, 50, AdPublisher.None.ordinal(), 2, false, true, false, 0.5f, 0));
        engine.start();
        engine.join();
        // Right after join the frame has no new child yet, because the view is only queued for the
        // UI thread.
        assertEquals(children, frame.getChildCount());
        // Running the main looper performs the queued work, so the banner becomes the child at the
        // old count.
        shadowOf(Looper.getMainLooper()).idle();
        View banner = frame.getChildAt(children);
        assertTrue(banner instanceof AdBannerHolderView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.LEFT | Gravity.TOP, params.gravity);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        // A new banner starts GONE, and only the later setVisibility call makes it VISIBLE.
        assertEquals(View.GONE, banner.getVisibility());

        // These calls come from the test thread, which is the main thread here, so they take
        // effect at once on the same params object read above, with no looper idle.
        adapter.setPosition(id[0], 30, 40);
        adapter.setVisibility(id[0], true);
        assertEquals(30, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A second banner made from the test thread is added without idling, and its id is the
        // first id plus one.
        int second = adapter.createAdView(0, 0, 1, 1, AdPublisher.None.ordinal(), 4, false, false, true, 1f, 0);
        assertEquals(id[0] + 1, second);
        // After the first banner is destroyed one extra child is left, and the child at the
        // baseline index is now the second banner.
        adapter.destroyAdView(id[0]);
        assertEquals(children + 1, frame.getChildCount());
        assertNotSame(banner, frame.getChildAt(children));
        adapter.destroyAdView(second);
        assertEquals(children, frame.getChildCount());

        // With publisher None the size lookup gives null for these flags.
        assertNull(AdBannerViewAdapter.getBannerSize(AdPublisher.None.ordinal(), true, false));
    }
}
