/*
 * Drives IbisPaintActivity the way the app is entered: an intent goes to
 * MarketAuthenticationActivity, which finishes and starts IbisPaintActivity with the intent it
 * forwards. Tests then check the application's record of that activity (top activity, resumed
 * flag, token listener), how privacy confirmation starts services once and from any thread, moves
 * through the lifecycle including recreate and finish, how touches on the GlapeView become Touch
 * objects, and error dialogs. Each test's controllers are closed and the process-wide default
 * uncaught exception handler is restored afterwards.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.jni.NativeException;
import jp.ne.cytemex.ibispaintx.app.jni.NativeInvoker;
import jp.ne.cytemex.ibispaintx.app.market.MarketAuthenticationActivity;
import jp.ne.cytemex.ibispaintx.app.network.BrowserActivity;

/** The program's start, its launch from a notification, privacy confirmation, lifecycle and touch input. */
@RunWith(RobolectricTestRunner.class)
public class IbisPaintActivityTest {
    /**
     * Every IbisPaintActivity controller launched by a test, closed in tearDown so that activities
     * do not remain with the application in the next test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Saved before each test because tests install their own default handler and privacy
     * confirmation replaces it with one that hands on.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void saveHandler() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.close();
        }
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Opens the launcher with the given intent and follows it to IbisPaintActivity, resumed. */
    private ActivityController<IbisPaintActivity> launch(Intent launch) {
        // setup() runs create, start and resume; the launcher must finish by itself and leave
        // behind the intent for the next activity.
        ActivityController<MarketAuthenticationActivity> launcher =
                Robolectric.buildActivity(MarketAuthenticationActivity.class, launch).setup();
        assertTrue(launcher.get().isFinishing());
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        // The launcher is destroyed before IbisPaintActivity is built, which is why the
        // application's top activity is the new activity.
        launcher.pause().stop().destroy();
        assertEquals(IbisPaintActivity.class.getName(), next.getComponent().getClassName());
        // The forwarded intent is used as it is, so extras from a notification tap reach
        // IbisPaintActivity.
        ActivityController<IbisPaintActivity> controller = Robolectric.buildActivity(IbisPaintActivity.class, next).setup();
        controllers.add(controller);
        return controller;
    }

    @Test
    public void launcherStartsIbisPaintActivityWithItsLayout() throws Exception {
        IbisPaintActivity activity = launch(launcherIntent()).get();
        IbisPaintApplication application = IbisPaintApplication.getApplication();

        assertFalse(activity.isFinishing());
        assertTrue(application.isActivityResumed());
        assertTrue(activity.findViewById(R.id.ibis_paint_gl_view) instanceof IbisPaintView);
        // The GL view sits directly inside the frame view of the layout.
        assertSame(activity.findViewById(R.id.ibis_paint_frame), activity.glapeView.getParent());
        // the launcher left the activity stack when it was destroyed
        assertSame(activity, application.getTopActivity());
        assertSame(activity, application.getTopIbisPaintActivity());
        assertFalse(application.isDisplayedInitialScreen());
        // the engine stand-in is loaded, and a native call returns
        NativeInvoker.getInvoker().notifyUncaughtException();
    }

    @Test
    public void notificationExtrasReachIbisPaintActivity() {
        IbisPaintApplication application = IbisPaintApplication.getApplication();
        // A news-type 100 message with a page-url; posting it and taking its tap intent makes the
        // launch arrive just as a notification tap would.
        Bundle message = new Bundle();
        message.putString("news-id", "7");
        message.putString("news-type", "100");
        message.putString("news-title", "News");
        message.putString("page-url", "http://127.0.0.1:8080/news/7");
        application.getFcmNotificationManager().handleFcmMessage(new RemoteMessage(message));
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();

        IbisPaintActivity activity = launch(tapped).get();

        assertEquals("7", activity.getIntent().getStringExtra("news-id"));
        // A launch from a notification is marked as showing the initial screen, while a plain
        // launcher start is not.
        assertTrue(application.isDisplayedInitialScreen());
        // once the services start, the notification opens its page
        application.getGlapeApplication().onPrivacyConfirmed();
        // The page opens only when onPrivacyConfirmed runs, not at launch.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080/news/7", page.getStringExtra("URL"));

        // reopened from the recent apps, the old notification is not handed on again
        IbisPaintActivity reopened = launch(tapped.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get();
        // The FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY flag makes the forwarded intent lose the news
        // extras.
        assertNull(reopened.getIntent().getStringExtra("news-id"));
    }

    @Test
    public void privacyConfirmedFromTheEngineThreadStartsServicesAndManagers() throws Exception {
        IbisPaintActivity activity = launch(launcherIntent()).get();
        IbisPaintApplication application = IbisPaintApplication.getApplication();
        List<Throwable> delegated = new ArrayList<>();
        // This handler collects whatever the installed handler hands on, so the delegation can be
        // seen.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> delegated.add(throwable));

        // Confirmation runs on a thread of its own; the listener is still null after join because
        // the start is posted to the main looper, which idle() then runs.
        Thread engine = new Thread(() -> application.getGlapeApplication().onPrivacyConfirmed());
        engine.start();
        engine.join();
        assertNull(application.getFcmNotificationManager().getTokenListener());
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, application.getFcmNotificationManager().getTokenListener());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // a second confirmation starts nothing again, so the handler still hands on to the first one
        application.getGlapeApplication().onPrivacyConfirmed();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        RuntimeException crash = new RuntimeException("crash");
        // Calling the installed handler passes the crash to the handler that was default before,
        // exactly once.
        handler.uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), delegated);

        // an activity created after the start gets its managers at once
        IbisPaintActivity second = launch(launcherIntent()).get();
        assertSame(second, application.getFcmNotificationManager().getTokenListener());
        // The newer activity takes the token listener, yet the first one is still reported as the
        // top IbisPaintActivity.
        assertSame(activity, application.getTopIbisPaintActivity());
    }

    @Test
    public void backgroundAndForegroundThenBackAndFinish() {
        ActivityController<IbisPaintActivity> controller = launch(launcherIntent());
        IbisPaintApplication application = IbisPaintApplication.getApplication();
        application.getGlapeApplication().onPrivacyConfirmed();

        // Pause and stop clear the resumed flag, and restart, start and resume set it again.
        controller.pause().stop();
        assertFalse(application.isActivityResumed());
        controller.restart().start().resume();
        assertTrue(application.isActivityResumed());
        // destroyed in the background and made anew from its saved state
        controller.recreate();
        IbisPaintActivity activity = controller.get();
        // The recreated instance takes over the listener and the top-activity place from the
        // destroyed one.
        assertSame(activity, application.getFcmNotificationManager().getTokenListener());
        assertSame(activity, application.getTopActivity());

        // Back does not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.finish();
        controller.pause();
        // finishing releases the activity's hold on the application at once
        assertNull(application.getFcmNotificationManager().getTokenListener());
        controller.stop().destroy();
        // Once it is destroyed the application has no top activity.
        assertNull(application.getTopActivity());
    }

    @Test
    public void touchOnTheGlapeViewGoesThroughItsTouchPath() {
        IbisPaintActivity activity = launch(launcherIntent()).get();
        GlapeView view = activity.glapeView;
        int[] origin = new int[2];
        // The helper takes window coordinates, while Touch reports coordinates relative to the
        // view, so the view's origin is added: origin + (10, 20) reads back as (10, 20).
        view.getLocationInWindow(origin);

        touch(activity, MotionEvent.ACTION_DOWN, origin[0] + 10, origin[1] + 20);
        // activeTouches is indexed by pointer id; the only finger down is id 0.
        Touch began = view.activeTouches.get(0);
        assertEquals(TouchType.Began, began.getType());
        assertEquals(10, began.getNowX(), 0);
        assertEquals(20, began.getNowY(), 0);
        // 0.5 is the pressure every event from the touch helper carries.
        assertEquals(0.5f, began.getNowPressure(), 0);

        touch(activity, MotionEvent.ACTION_MOVE, origin[0] + 30, origin[1] + 20);
        Touch moved = view.activeTouches.get(0);
        assertEquals(TouchType.Moved, moved.getType());
        // A move keeps the earlier position: x goes from 10 to 30 and previous x reads 10.
        assertEquals(10, moved.getPreviousX(), 0);
        assertEquals(30, moved.getNowX(), 0);
        assertEquals(0.5f, moved.getNowPressure(), 0);

        touch(activity, MotionEvent.ACTION_UP, origin[0] + 30, origin[1] + 20);
        // Lifting the last finger removes its Touch.
        assertEquals(0, view.activeTouches.size());
    }

    @Test
    public void touchesAreDroppedWhileDisabledOrAfterAnErrorAndFollowedPointerByPointer() {
        IbisPaintActivity activity = launch(launcherIntent()).get();
        GlapeView view = activity.glapeView;
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        float x = origin[0];
        float y = origin[1];

        // While user operation is off, a down adds nothing.
        activity.setEnableUserOperation(false);
        touch(activity, MotionEvent.ACTION_DOWN, x + 10, y + 20);
        assertEquals(0, view.activeTouches.size());
        activity.setEnableUserOperation(true);

        touch(activity, MotionEvent.ACTION_DOWN, x + 10, y + 20);
        Touch first = view.activeTouches.get(0);
        // The pointer index 1 is shifted into the action's upper bits, so this is a second finger
        // going down while finger 0 stays at (10, 20).
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x + 10, y + 20, x + 50, y + 60);
        // the first finger did not move, so it is left as it was
        assertSame(first, view.activeTouches.get(0));
        assertEquals(TouchType.Began, view.activeTouches.get(1).getType());
        assertEquals(60, view.activeTouches.get(1).getNowY(), 0);

        touch(activity, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x + 10, y + 20, x + 50, y + 60);
        // After pointer 1 lifts, its slot reads null and only finger 0 is counted.
        assertNull(view.activeTouches.get(1));
        assertEquals(1, view.activeTouches.size());
        // Cancel drops every active touch at once.
        touch(activity, MotionEvent.ACTION_CANCEL, x + 10, y + 20);
        assertEquals(0, view.activeTouches.size());

        // after an engine error the view takes no touches, and the error's OK closes the app
        activity.catchNativeException(new NativeException("engine failed"));
        touch(activity, MotionEvent.ACTION_DOWN, x + 10, y + 20);
        assertEquals(0, view.activeTouches.size());
        // The OK button is the neutral button; the finish it leads to is posted, so the main
        // looper must run before it shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anImageThatCannotBeReadShowsOneError() {
        IbisPaintActivity activity = launch(launcherIntent()).get();
        // The picker is opened for a result, and the intent it started is read back to answer it.
        activity.openImagePicker(0, 0, 0, 64, 64);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The dialog count is taken first, so dialogs shown earlier are not counted.
        int shown = ShadowDialog.getShownDialogs().size();

        // the picker answers without an image
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());

        // An empty result intent leads to exactly one new dialog.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    /** Dispatches a touch event with pointers 0, 1... at the given window x, y pairs. */
    private static void touch(Activity activity, int action, float... xy) {
        // Values come in x, y pairs, and integer division drops an unpaired last value.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes, so ids 0 and 1 match the index in a pointer action.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 0.5f;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, the precision values are 1, and the source is the
        // touchscreen so the event is handled as a touch.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
        // dispatchTouchEvent has returned by this point, so the event can go back to the pool.
        event.recycle();
    }
}
