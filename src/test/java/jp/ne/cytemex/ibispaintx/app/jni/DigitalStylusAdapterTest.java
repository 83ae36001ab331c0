/*
 * Tests the stylus path end to end: Android motion and key events reach the activity's
 * DigitalStylusController, which calls its listener, the DigitalStylusAdapter that the engine
 * talks to. Before each test a proxy listener is put in between. The proxy writes each call as its
 * method name and arguments into heard, then forwards the call, so the adapter keeps working while
 * the order of calls is checked. A fake input device, the wired-headset flag and the activity
 * lifecycle drive stylus detection. After each test the adapter is stopped and the fake device id
 * is removed from AndroidDigitalStylus's static collection, so the next test does not find it.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import app.android.stylus.AndroidDigitalStylus;
import app.android.stylus.DigitalStylusController;
import app.android.stylus.DigitalStylusListener;
import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.digitalstylus.DigitalStylus;
import jp.ne.cytemex.ibispaintx.app.digitalstylus.SonarPen;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;
import jp.ne.cytemex.ibispaintx.app.glwtk.StylusTouch;
import jp.ne.cytemex.ibispaintx.app.glwtk.Touch;

/**
 * The stylus through the adapter that IbisPaintView creates and IbisPaintActivity joins to its
 * controller, called as the engine calls it; events come in as Android delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class DigitalStylusAdapterTest {

    /**
     * This device id is given to the fake input device and to every event, so the two match.
     */
    private static final int PEN = 4711;
    /**
     * These are the type numbers the adapter reports for the OS stylus and the SonarPen; the
     * asserts show 0 whenever no stylus is current.
     */
    private static final int ANDROID_STYLUS = 13;
    private static final int SONAR_PEN = 14;

    private ActivityController<IbisPaintActivity> activityController;
    private IbisPaintActivity activity;
    private DigitalStylusController controller;
    private DigitalStylusAdapter adapter;
    /**
     * Log of listener calls, filled by the proxy set up in startActivity.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void startActivity() throws Exception {
        activityController = Robolectric.buildActivity(IbisPaintActivity.class).setup();
        activity = activityController.get();
        controller = (DigitalStylusController) field(IbisPaintActivity.class, "digitalStylusController").get(activity);
        // The adapter is taken from the controller's listener before the proxy replaces it, so the
        // proxy still has it to forward to.
        adapter = (DigitalStylusAdapter) controller.getListener();
        // records what the controller tells the adapter, and hands it on
        controller.setListener((DigitalStylusListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DigitalStylusListener.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    // A call with no arguments passes null for args, hence the empty array.
                    for (Object arg : args == null ? new Object[0] : args) {
                        // A DigitalStylus is written as its type, and a StylusTouch as its type,
                        // the word eraser when it is one, and its current pressure; any other
                        // argument is written as is.
                        call.append(' ').append(arg instanceof DigitalStylus ? ((DigitalStylus) arg).getType() : arg instanceof StylusTouch
                                ? ((StylusTouch) arg).getType() + (((StylusTouch) arg).isEraser() ? " eraser " : " ") + ((StylusTouch) arg).getNowPressure() : arg);
                    }
                    heard.add(call.toString());
                    // Forwarding with the same args keeps the adapter's own behaviour, and its
                    // return value goes back to the controller.
                    return method.invoke(adapter, args);
                }));
    }

    @After
    public void stop() throws Exception {
        // The adapter is stopped first, then PEN is dropped from the static deviceIds collection.
        adapter.stop();
        ((Collection<?>) field(AndroidDigitalStylus.class, "deviceIds").get(null)).remove(PEN);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Builds a one-pointer event from device PEN with source stylus and the given tool, pressure
     * and button state; x is 10 plus the pressure, so events with different pressures sit at
     * different places.
     */
    private static MotionEvent event(int action, int tool, float pressure, int buttons) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = tool;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 10f + pressure;
        coords.pressure = pressure;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, buttons, 1f, 1f, PEN, 0, InputDevice.SOURCE_STYLUS, 0);
    }

    // A finger touch as GlapeView hands it over (observed, then offered); answers the pressure it is given.
    private float touch(int action, float pressure) {
        // The adapter sees the event first, as an observer, and is then offered the touch, which
        // it must decline.
        MotionEvent event = event(action, MotionEvent.TOOL_TYPE_FINGER, pressure, 0);
        Touch touch = new Touch();
        adapter.observeMotionEvent(event);
        assertFalse(adapter.isHandleTouch(touch, event, 0, false));
        return touch.getNowPressure();
    }

    // A stylus whose pressure runs from 0 to 4096.
    private void plugInPen() {
        // With a pressure range of 0 to 4096, a raw 2048 comes out as 0.5 and 1024 as 0.25 in the
        // log below.
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(new InputDevice.Builder().setId(PEN)
                .setName("Test Pen").setSources(InputDevice.SOURCE_STYLUS)
                .addMotionRange(MotionEvent.AXIS_PRESSURE, InputDevice.SOURCE_STYLUS, 0f, 4096f, 0f, 0f, 0f).build());
    }

    private void selectSonarPen() {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // The wired headset is turned on before start; choosing the SonarPen afterwards makes it
        // the current stylus.
        adapter.start();
        adapter.setSelectionDigitalStylusType(SONAR_PEN);
    }

    @Test
    public void stylusTouchesAndButtons() {
        adapter.start();
        plugInPen();
        // Announcing the added device makes it the current stylus with type 13.
        controller.onInputDeviceAdded(PEN);
        assertEquals(ANDROID_STYLUS, adapter.getCurrentDigitalStylusType());
        heard.clear();

        View view = activity.findViewById(R.id.ibis_paint_gl_view);
        // Events go through the GL view as Android dispatches them, and raw pressures 2048 and
        // 4096 become 0.5 and 1.0.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 2048f, 0));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_STYLUS, 4096f, 0));
        // Switching the tool to eraser in mid-stroke gives three calls: the pen stroke ends at
        // 0.25, then an eraser press and an eraser move follow.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_ERASER, 1024f, 0));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_ERASER, 0f, 0));
        // Hover moves with the primary stylus button down and then up give a press and then a
        // release of button 0.
        view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.TOOL_TYPE_STYLUS, 0f, MotionEvent.BUTTON_STYLUS_PRIMARY));
        view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.TOOL_TYPE_STYLUS, 0f, 0));
        // turning the pen round ends the stroke and begins an eraser stroke where it is
        assertEquals(Arrays.asList("onDigitalStylusPressTip AndroidStylus Began 0.5", "onDigitalStylusMove AndroidStylus Moved 1.0",
                "onDigitalStylusReleaseTip AndroidStylus Ended 0.25", "onDigitalStylusPressTip AndroidStylus Began eraser 0.25",
                "onDigitalStylusMove AndroidStylus Moved eraser 0.25", "onDigitalStylusReleaseTip AndroidStylus Ended eraser 0.0",
                "onDigitalStylusPressButton AndroidStylus 0", "onDigitalStylusReleaseButton AndroidStylus 0"), heard);

        // a finger is left to the canvas; unplugging loses the stylus
        heard.clear();
        // For a finger the returned pressure is 1 whatever was passed, and the listener hears
        // nothing.
        assertEquals(1f, touch(MotionEvent.ACTION_DOWN, 0.3f), 0f);
        assertTrue(heard.isEmpty());
        // Removing the device gives lost pen, disconnect and lost, in that order, and the current
        // type falls to 0.
        controller.onInputDeviceRemoved(PEN);
        assertEquals(Arrays.asList("onDigitalStylusLostPen AndroidStylus", "onDigitalStylusDisconnect AndroidStylus",
                "onDigitalStylusLost AndroidStylus Canvas_Configuration_Stylus_DigitalStylus"), heard);
        assertEquals(0, adapter.getCurrentDigitalStylusType());
    }

    @Test
    public void stylusSettings() throws Exception {
        plugInPen();
        // The supported types are 13 and 14, in that order, and 0 is not one of them; nothing is
        // selected yet, so the selection is 0.
        assertArrayEquals(new int[] {ANDROID_STYLUS, SONAR_PEN}, adapter.getSupportedDigitalStylusTypes());
        assertTrue(adapter.isSupportedDigitalStylusType(SONAR_PEN) && !adapter.isSupportedDigitalStylusType(0));
        assertEquals(0, adapter.getSelectionDigitalStylusType());

        // asked off the UI thread, start runs there; with nothing chosen the OS stylus is chosen and connected
        Thread engine = new Thread(adapter::start);
        engine.start();
        engine.join();
        // Right after join the adapter has not started, because start was only posted to the main
        // looper.
        assertFalse(adapter.isStarted());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isStarted());
        // With nothing chosen before, start picks 13, and the plugged-in pen is then listed as
        // detected and is current.
        assertEquals(ANDROID_STYLUS, adapter.getSelectionDigitalStylusType());
        assertArrayEquals(new int[] {ANDROID_STYLUS}, adapter.getDetectedDigitalStylusTypes());
        assertEquals(ANDROID_STYLUS, adapter.getCurrentDigitalStylusType());

        // choosing the SonarPen, not plugged in, disconnects the stylus; choosing back reconnects it
        adapter.setSelectionDigitalStylusType(SONAR_PEN);
        assertEquals(SONAR_PEN, adapter.getSelectionDigitalStylusType());
        assertEquals(0, adapter.getCurrentDigitalStylusType());
        adapter.setSelectionDigitalStylusType(ANDROID_STYLUS);
        assertEquals(ANDROID_STYLUS, adapter.getCurrentDigitalStylusType());

        // stop clears the current type and empties the detected list.
        adapter.stop();
        assertFalse(adapter.isStarted());
        assertEquals(0, adapter.getCurrentDigitalStylusType());
        assertArrayEquals(new int[0], adapter.getDetectedDigitalStylusTypes());
    }

    @Test
    public void sonarPen() {
        selectSonarPen();
        assertEquals(SONAR_PEN, adapter.getCurrentDigitalStylusType());
        // Choosing the SonarPen with the headset flag on connects it, and the listener hears this
        // with the pen's type.
        assertTrue(heard.contains("onDigitalStylusConnect GreenbulbSonarPenAndroid"));

        // pressure comes from the pen's amplitude, here as calibrated by the engine from 0.2 to 0.6
        assertEquals(0.6f, touch(MotionEvent.ACTION_DOWN, 0.6f), 0.0001f);
        SonarPen pen = (SonarPen) controller.getCurrentStylus();
        // With calibration from 0.2 to 0.6, an amplitude of 0.4 sits halfway: (0.4 - 0.2) / (0.6 -
        // 0.2) = 0.5.
        pen.setCalibrationResult(new float[] {0.2f, 0.6f, 0.1f});
        assertEquals(0.5f, touch(MotionEvent.ACTION_MOVE, 0.4f), 0.0001f);
        pen.resetCalibrationResult();
        // After the reset, 0.4 maps straight to 0.4 again, and lifting the touch gives pressure 0.
        assertEquals(0.4f, touch(MotionEvent.ACTION_MOVE, 0.4f), 0.0001f);
        assertEquals(0f, touch(MotionEvent.ACTION_UP, 0.4f), 0f);

        // its button is the headset key
        heard.clear();
        // Both handlers return true for the headset key, and the listener hears a press and then a
        // release of button 0.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertEquals(Arrays.asList("onDigitalStylusPressButton GreenbulbSonarPenAndroid 0",
                "onDigitalStylusReleaseButton GreenbulbSonarPenAndroid 0"), heard);

        // the pen is let go while the activity is stopped, and taken up again on restart
        activityController.pause().stop();
        assertEquals(0, adapter.getCurrentDigitalStylusType());
        activityController.restart().resume();
        assertEquals(SONAR_PEN, adapter.getCurrentDigitalStylusType());
    }

    @Test
    public void sonarPenCalibration() throws Exception {
        selectSonarPen();
        SonarPen pen = (SonarPen) controller.getCurrentStylus();
        // amplitudes are read every 16 ms: a touch pressing from 0.3 to 0.8, a rest, and another touch
        pen.startCalibration();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        float[] amplitudes = {0.3f, 0.8f, 0f, 0.3f, 0f};
        heard.clear();
        for (int i = 0; i < actions.length; i++) {
            // canGetCalibrationResult is checked before each event, so it is false for steps 0 to
            // 3 and true only just before step 4, after the second touch has gone down.
            assertEquals(i == 4, pen.canGetCalibrationResult());
            MotionEvent event = event(actions[i], MotionEvent.TOOL_TYPE_FINGER, amplitudes[i], 0);
            adapter.observeMotionEvent(event);
            assertTrue(adapter.isHandleTouch(new Touch(), event, 0, false));
            // At 250 ms per step, each amplitude is read many times at 16 ms intervals.
            Thread.sleep(250);
        }
        assertEquals("onDigitalStylusPressTip GreenbulbSonarPenAndroid Began 1.0", heard.get(0));
        // the rest level, the strongest reading, and the first reading well above the rest
        assertArrayEquals(new float[] {0f, 0.8f, 0.3f}, pen.getCalibrationResult(), 0.0001f);

        // after the calibration the next touch takes its pressure from the amplitude again
        pen.endCalibration();
        // An amplitude of 0.7 gives 0.7 out, and once calibration has ended the result is null.
        assertEquals(0.7f, touch(MotionEvent.ACTION_DOWN, 0.7f), 0.0001f);
        assertNull(pen.getCalibrationResult());
    }
}
