/*
 * Checks the private RewardManagerAdapter of the activity as the engine uses it: reading the mode,
 * reward and network state, asking for a video, and setting the mode from a string. A
 * dynamic-proxy listener on the activity's reward manager records each callback's name and
 * arguments. That record shows which requests reach the manager, and only after the main looper is
 * idled.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;
import reward.RewardManagerListener;
import reward.RewardMode;

@RunWith(RobolectricTestRunner.class)
public class RewardManagerAdapterTest {

    @Test
    public void engineReadsRewardStateWatchesAndSetsTheMode() throws Exception {
        IbisPaintActivity activity = Robolectric.buildActivity(IbisPaintActivity.class).setup().get();
        Field field = IbisPaintActivity.class.getDeclaredField("rewardManagerAdapter");
        field.setAccessible(true);
        RewardManagerAdapter adapter = (RewardManagerAdapter) field.get(activity);
        List<String> heard = new ArrayList<>();
        activity.getRewardManager().addListener((RewardManagerListener) Proxy.newProxyInstance(RewardManagerListener.class.getClassLoader(),
                new Class<?>[] { RewardManagerListener.class }, (proxy, method, args) ->
                method.getDeclaringClass() == Object.class ? (Object) (proxy == args[0]) : heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)))));

        // The adapter reports DEFAULT mode with no reward ready, and it reports the internet as
        // available.
        assertEquals(RewardMode.DEFAULT.ordinal(), adapter.getRewardModeValue());
        assertFalse(adapter.isRewardAvailable());
        assertTrue(adapter.isInternetAvailable());

        // Requests from the engine run on the UI thread.
        adapter.watchVideo();
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onRewardManagerVideoNotAvailable"), heard);

        heard.clear();
        // The setting is the mode's ordinal as decimal text, and after idle the listener is told
        // the old mode and the new one.
        adapter.setRewardSettings(String.valueOf(RewardMode.TIMED.ordinal()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onRewardManagerRewardModeChanged[DEFAULT, TIMED]"), heard);
        assertEquals(RewardMode.TIMED, activity.getRewardManager().getRewardMode());
        assertEquals(RewardMode.TIMED.ordinal(), adapter.getRewardModeValue());

        // Neither a word nor 99 changes the mode, and neither adds a callback, so heard still
        // holds one entry.
        adapter.setRewardSettings("timed");
        adapter.setRewardSettings("99");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RewardMode.TIMED.ordinal(), adapter.getRewardModeValue());
        assertEquals(1, heard.size());
    }
}
