/*
 * Checks how HttpRequestHelper.postTask, for the registered instance 1L, treats the calling
 * thread. A call on the main thread leaves nothing queued, while a call from another thread queues
 * work on the main looper. Whether the looper is idle after each call shows which path was taken.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestHelperTest {

    @Test
    public void taskFromAnotherThreadIsPostedToTheLooper() throws InterruptedException {
        HttpRequestHelper helper = new HttpRequestHelper();
        helper.registerInstance(1L);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        helper.postTask(1L, 0, 0L);
        // Called from the main thread, the task leaves nothing queued.
        assertTrue(looper.isIdle());

        Thread request = new Thread(() -> helper.postTask(1L, 0, 0L));
        request.start();
        request.join();
        // Called from the other thread, a message waits on the looper until idle runs it.
        assertFalse(looper.isIdle());
        looper.idle();
        assertTrue(looper.isIdle());
    }
}
