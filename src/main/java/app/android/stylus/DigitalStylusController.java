/*
 * Tracks which stylus type is selected, discovers styluses, connects one at a time and turns their
 * input into listener callbacks. Android styluses are found in three ways: InputManager device
 * events, a sweep of devices already attached, and stylus tool types seen in touches. All of them
 * are merged into one AndroidDigitalStylus. The SonarPen path is driven by a SonarPenDriver, which
 * calls back through the SonarPenListener methods. Nothing is scanned or connected until start
 * runs, and stop or onDestroy disconnects the current stylus and ends both scans. Shared state is
 * the detected type list, the selected type, the current stylus and a button state array sized to
 * that stylus.
 */
package app.android.stylus;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.diagnostics.DebugLog;

import java.util.ArrayList;
import java.util.List;

import jp.ne.cytemex.ibispaintx.app.configuration.ConfigurationChunk;
import jp.ne.cytemex.ibispaintx.app.digitalstylus.DigitalStylus;
import jp.ne.cytemex.ibispaintx.app.digitalstylus.SonarPen;
import jp.ne.cytemex.ibispaintx.app.digitalstylus.SonarPenDriver;
import jp.ne.cytemex.ibispaintx.app.glwtk.StylusTouch;
import jp.ne.cytemex.ibispaintx.app.glwtk.Touch;
import jp.ne.cytemex.ibispaintx.app.glwtk.TouchType;

public class DigitalStylusController implements InputManager.InputDeviceListener, SonarPenListener {
    private Activity activity;
    private View view;
    private DigitalStylusListener listener = null;

    /**
     * Types found so far. connectStylusType refuses any type not listed here, and lost or detached
     * devices remove their entry.
     */
    private List<DigitalStylusType> detectedTypes;
    /**
     * The chosen type, where None means no choice. start overwrites it with the saved
     * configuration value and replaces None with AndroidStylus.
     */
    private DigitalStylusType selectedType;

    /**
     * Set only at the end of start and cleared in stop. While false, changeSelectionType only
     * records the type and handleTouch skips stylus discovery.
     */
    private boolean started = false;
    /**
     * The single connected stylus, or null. It is either androidStylus itself or a SonarPen built
     * around sonarPenDriver, so the identity comparisons with androidStylus select the
     * Android-specific path.
     */
    private DigitalStylus currentStylus;

    /**
     * Aggregate of every stylus input device id seen. It is set back to null when its last device
     * goes away or the scan stops.
     */
    private AndroidDigitalStylus androidStylus;
    /**
     * Last reported pressed state for each button of currentStylus, indexed from 0 to count-1. It
     * is allocated on connect, resized when the device information changes, and set to null on
     * disconnect. Fresh readings are compared against it to produce press and release edges.
     */
    private boolean[] buttonStates;
    /**
     * True after a Began touch is forwarded and until an Ended or Cancelled one. It is needed to
     * split a stroke when the eraser flag changes while the tip is down.
     */
    private boolean tipDown;
    /**
     * Eraser flag of the last stylus touch seen in handleTouch.
     */
    private boolean eraserMode;
    /**
     * Created the first time the SonarPen type is started, then reused by every later start, stop
     * and connect.
     */
    private SonarPenDriver sonarPenDriver;


    /**
     * Only stores references and resets state; no scanning or listener calls happen until start.
     */
    public DigitalStylusController(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
        detectedTypes = new ArrayList<>();
        selectedType = DigitalStylusType.None;
        currentStylus = null;
        androidStylus = null;
        buttonStates = null;
        tipDown = false;
        eraserMode = false;
    }

    /**
     * Handles that the input device is removed.
     *
     * @param deviceId The device ID.
     */
    private void handleDeviceRemoved(int deviceId) {
        // Removals of devices that were never part of the Android stylus are ignored.
        if (androidStylus == null)
            return;
        if (!androidStylus.hasDevice(deviceId))
            return;
        // Update the Android stylus.
        String name = androidStylus.getName();
        // The name is captured before removeDevice so that the lost notification in
        // updateAndroidStylus can still carry it after the last device is gone.
        updateAndroidStylus(androidStylus.removeDevice(deviceId), name);
    }

    /**
     * Change the selection type and may connect the digital stylus associated with the type.
     *
     * @param type A digital stylus type.
     * @param doConnect {@code true} to connect the digital stylus associated with the type automatically. {@code false} otherwise.
     */
    private void changeSelectionType(DigitalStylusType type, boolean doConnect) {
        DigitalStylusType oldType = selectedType;
        // Reselecting the current type does nothing, so no listener call or reconnection happens.
        if (oldType == type)
            return;

        selectedType = type;

        if (listener != null)
            listener.onDigitalStylusChangeSelectionType(oldType, type);

        // Before start nothing is connected or driven, so only the selection and its notification
        // change.
        if (!started)
            return;
        // Only a stylus of the old type is dropped. The old type's driver is then stopped, and the
        // new type's driver starts before any connect attempt, so a SonarPen always gets a running
        // driver.
        if (currentStylus != null && currentStylus.getType() == oldType) {
            disconnectDigitalStylus(currentStylus);
            currentStylus = null;
        }
        stopSonarPen(oldType);

        if (selectedType != DigitalStylusType.None) {
            startSonarPen(selectedType);
            // connectStylusType logs and returns when the type is not yet detected, so selecting
            // an undetected type just waits for a detection callback to connect it.
            if (doConnect)
                connectStylusType(selectedType);
        }
    }


    /**
     * Starts scanning for the Android Stylus.
     */
    private void startAndroidStylusScan() {
        if (activity == null) {
            DebugLog.logWarning("DigitalStylusController", "startAndroidStylusScan: activity is null.");
            return;
        }
        InputManager manager = getInputManager();
        if (manager == null) {
            DebugLog.logWarning("DigitalStylusController", "startAndroidStylusScan: Failed to get InputManager class.");
            return;
        }
        // Handler() binds to the calling thread's looper, so device callbacks arrive on that
        // thread. The sweep runs after registration so that devices attached earlier are also
        // picked up.
        manager.registerInputDeviceListener(this, new Handler());
        // Check devices already attached.
        checkDevices(manager);
    }

    private void startSonarPen(DigitalStylusType type) {
        // Only the SonarPen type has a driver, and other types are ignored. The driver reports
        // back through this object's SonarPenListener methods.
        if (type == DigitalStylusType.GreenbulbSonarPenAndroid) {
            if (sonarPenDriver == null) {
                sonarPenDriver = new SonarPenDriver(activity,view,this);
            }
            sonarPenDriver.startDriver();
        }
    }
    /**
     * Stops scanning for the Android Stylus.
     */
    private void stopAndroidStylusScan() {
        // Forgets the Android stylus and reports it lost before unregistering. currentStylus is
        // not touched here, which is why stop disconnects it first.
        if (androidStylus != null) {
            AndroidDigitalStylus oldDevice = androidStylus;
            androidStylus = null;
            detectedTypes.remove(DigitalStylusType.AndroidStylus);
            if (listener != null) {
                listener.onDigitalStylusLost(oldDevice.getType(), oldDevice.getName());
            }
        }

        if (activity == null) {
            DebugLog.logWarning("DigitalStylusController", "stopAndroidStylusScan: activity is null.");
            return;
        }
        InputManager manager = getInputManager();
        if (manager == null) {
            DebugLog.logWarning("DigitalStylusController", "startAndroidStylusScan: Failed to get InputManager class.");
            return;
        }
        manager.unregisterInputDeviceListener(this);
    }

    private void stopSonarPen(DigitalStylusType type) {
        if (type == DigitalStylusType.GreenbulbSonarPenAndroid) {
            if (sonarPenDriver!= null)
                sonarPenDriver.stopDriver();
        }
    }

    /**
     * Updates the Android Stylus and notifies changed it to the listener, after it detects device.
     *
     * @param changedInformation {@code true} to notify that the information changed to the listener. {@code false} otherwise.
     * @param name The name of the Android Stylus.
     */
    private void updateAndroidStylus(boolean changedInformation, String name) {
        if (androidStylus == null)
            return;

        // With no devices left, the aggregate is torn down in this order: disconnect it if it is
        // connected, drop it from the detected types, report it lost, then null the field.
        if (androidStylus.getDeviceCount() == 0) {
            if (currentStylus == androidStylus) {
                disconnectDigitalStylus(androidStylus);
                currentStylus = null;
            }
            detectedTypes.remove(DigitalStylusType.AndroidStylus);
            if (listener != null) {
                listener.onDigitalStylusLost(DigitalStylusType.AndroidStylus, name);
            }
            androidStylus = null;
        } else {
            // Only a connected Android stylus with changed information resizes buttonStates,
            // keeping the states of surviving indices. For example, [true,false] grown to 3
            // buttons becomes [true,false,false], and shrunk to 1 button becomes [true].
            if (currentStylus == androidStylus && changedInformation) {
                int buttonCount = currentStylus.getButtonCount();
                if (buttonCount != buttonStates.length) {
                    boolean[] newButtonStates = new boolean[buttonCount];
                    for (int i = 0; i < buttonCount; i++) {
                        newButtonStates[i] = i < buttonStates.length ? buttonStates[i] : false;
                    }
                    buttonStates = newButtonStates;
                }
                if (listener != null) {
                    listener.onDigitalStylusChangeInformation(androidStylus);
                }
            }
        }
    }


    /**
     * Adds the device to the Android Stylus and notifies changed it to the listener, after it detects device.
     *
     * @param id The device id
     * @param device The device class. This parameter cannot be a null.
     */
    private void addAndroidStylusDevice(int id, InputDevice device) {
        if (device == null) {
            DebugLog.logWarning("DigitalStylusController", "addAndroidStylusDevice: Parameter device cannot be a null.");
            return;
        }

        // The first stylus device creates the aggregate and announces detection. Later devices
        // merge into it, and the boolean from addDevice decides whether a change is reported.
        // Connecting is left to the callers.
        if (androidStylus == null) {
            androidStylus = new AndroidDigitalStylus();
            androidStylus.addDevice(id, device);
            detectedTypes.add(DigitalStylusType.AndroidStylus);
            if (listener != null) {
                listener.onDigitalStylusDetect(DigitalStylusType.AndroidStylus, androidStylus.getName());
            }
        } else {
            updateAndroidStylus(androidStylus.addDevice(id, device), androidStylus.getName());
        }
    }


    /**
     * Updates the device of the Android Stylus and notifies changed it to the listener, after it detects device.
     *
     * @param id The device id
     * @param device The device class.
     */
    private void updateAndroidStylusDevice(int id, InputDevice device) {
        // A changed device that now counts as a stylus is treated as an add when no aggregate
        // exists. Otherwise the aggregate's updateDevice result decides whether a change is
        // reported.
        if (androidStylus == null) {
            // If the device has a stylus sensor, the device will be added to the Android Stylus.
            if (AndroidDigitalStylus.isStylus(device))
                addAndroidStylusDevice(id, device);
        } else {
            updateAndroidStylus(androidStylus.updateDevice(id, device), androidStylus.getName());
        }
    }


    /**
     * Releases a button of the Android Stylus, after an user releases it.
     *
     * @param event A motion event.
     * @param isTouch A boolean value of whether the event is touch event.
     */
    private void releaseAndroidStylusButton(MotionEvent event, boolean isTouch) {
        // Only applies while the Android stylus is the connected one.
        if (currentStylus == null || androidStylus == null || currentStylus != androidStylus)
            return;

        int index = androidStylus.getOneshotButtonIndex(event, isTouch);
        // A negative index means no one-shot button fired in this event. The count check keeps the
        // write away from an empty state array.
        if (index < 0 || androidStylus.getButtonCount() <= 0)
            return;
        // Marks the button released and reports it directly, rather than waiting for
        // updateButtonStates to read an edge.
        buttonStates[index] = false;
        if (listener != null)
            listener.onDigitalStylusReleaseButton(currentStylus, index);
    }


    /**
     * Updates the button states of the digital stylus and notifies the changes of buttons to the listener.
     * This method does nothing if {@link #currentStylus} is a null.
     */
    private void updateButtonStates() {
        if (currentStylus == null)
            return;

        // Reports a press only on false-to-true and a release only on true-to-false, so repeated
        // identical readings produce no callbacks. States are still updated when there is no
        // listener. Requires buttonStates to hold at least count entries.
        int count = currentStylus.getButtonCount();
        for (int i = 0; i < count; ++i) {
            boolean oldState = buttonStates[i];
            buttonStates[i] = currentStylus.isButtonPressed(i);
            if (listener != null) {
                if (!oldState && buttonStates[i]) {
                    listener.onDigitalStylusPressButton(currentStylus, i);
                } else if (oldState && !buttonStates[i]) {
                    listener.onDigitalStylusReleaseButton(currentStylus, i);
                }
            }
        }
    }

    /**
     * Connects the digital stylus and notify connection status to the listener.
     *
     * @param ds A digital stylus this will be connected to.
     */
    private void connectDigitalStylus(DigitalStylus ds) {
        if (ds == null) {
            DebugLog.logWarning("DigitalStylusController", "connectDigitalStylus: Parameter ds cannot be a null.");
            return;
        }

        // Connecting a stylus of another type first switches the selection without auto-connect.
        // That switch also disconnects a current stylus of the old type and swaps the SonarPen
        // driver state.
        if (selectedType != ds.getType())
            changeSelectionType(ds.getType(), false);

        // Registers the type as detected if it is not already, announcing it once.
        if (!detectedTypes.contains(ds.getType())) {
            detectedTypes.add(ds.getType());
            if (listener != null) {
                listener.onDigitalStylusDetect(ds.getType(), ds.getName());
            }
        }
        currentStylus = ds;

        int count = ds.getButtonCount();
        // Button states start as all released. The real states are read and reported only after
        // the connect callbacks.
        buttonStates = new boolean[count];
        for (int i = 0; i < count; i++) {
            buttonStates[i] = false;
        }

        // Without a listener the stylus is still current but buttonStates stay all false, so the
        // first updateButtonStates reports any button that is being held.
        if (listener == null)
            return;
        // Callback order is start-connecting, then connect, then pen detection, then a tip press
        // as a Began touch built from the last sampled point, then one press per held button.
        listener.onDigitalStylusStartConnecting(currentStylus.getType(), currentStylus.getName());
        listener.onDigitalStylusConnect(currentStylus);
        // Since the listener does not known the stylus information until now, call the methods that there is the pen and it is pressed.
        if (currentStylus.isPenDetected())
            listener.onDigitalStylusDetectPen(currentStylus);
        if (currentStylus.isTipPressed()) {
            StylusTouch stylusTouch = createStylusTouch(currentStylus);
            if (stylusTouch != null) {
                stylusTouch.setType(TouchType.Began);
                listener.onDigitalStylusPressTip(currentStylus, stylusTouch);
            }
        }
        for (int i = 0; i < count; i++) {
            buttonStates[i] = currentStylus.isButtonPressed(i);
            if (buttonStates[i])
                listener.onDigitalStylusPressButton(currentStylus, i);
        }
    }

    /**
     * Connects a digital stylus to this application.
     * The type must already be detected.
     *  - If the type is {@link DigitalStylusType#AndroidStylus}, connects the Android Stylus.
     *  - If the type is {@link DigitalStylusType#GreenbulbSonarPenAndroid}, connects a new SonarPen.
     *
     * @param type A stylus type this will be connected to.
     */
    private void connectStylusType(DigitalStylusType type) {
        // Refuses undetected types. A SonarPen connect builds a new SonarPen object around the
        // shared driver each time.
        if (!detectedTypes.contains(type)) {
            DebugLog.logWarning("DigitalStylusController", "connectDigitalStylus: This digital stylus is not detected: " + type);
            return;
        }
        if (type == DigitalStylusType.AndroidStylus) {
            if (androidStylus == null) {
                DebugLog.logWarning("DigitalStylusController", "connectDigitalStylus: AndroidStylus class is not created yet.");
                return;
            }
            // Connect the Android Stylus.
            connectDigitalStylus(androidStylus);
        } else if (type == DigitalStylusType.GreenbulbSonarPenAndroid) {
            connectDigitalStylus(new SonarPen(sonarPenDriver));
        }
    }

    private StylusTouch createStylusTouch(DigitalStylus digitalStylus) {
        if (digitalStylus == null)
            return null;
        // Builds a synthetic touch at the last sampled point with the now and previous values
        // equal, so it carries no motion. Pressure, altitude and azimuth are set only when the
        // stylus reports that sensor; otherwise they keep the StylusTouch defaults. The caller
        // sets the touch type.
        StylusTouch touch = new StylusTouch();
        touch.setPointerId(digitalStylus.getLastPointerId());
        touch.setNowX(digitalStylus.getLastPointX());
        touch.setPreviousX(digitalStylus.getLastPointX());
        touch.setNowY(digitalStylus.getLastPointY());
        touch.setPreviousY(digitalStylus.getLastPointY());
        if (digitalStylus.hasPressureSensor()) {
            touch.setNowPressure(digitalStylus.getLastPressure());
            touch.setPreviousPressure(digitalStylus.getLastPressure());
        }
        if (digitalStylus.hasAltitude()) {
            touch.setNowAltitude(digitalStylus.getLastAltitude());
            touch.setPreviousAltitude(digitalStylus.getLastAltitude());
        }
        if (digitalStylus.hasAzimuth()) {
            touch.setNowAzimuth(digitalStylus.getLastAzimuth());
            touch.setPreviousAzimuth(digitalStylus.getLastAzimuth());
        }
        touch.setIsEraser(digitalStylus.getLastEraserMode());
        return touch;
    }

    /**
     * Disconnects the digital stylus and notify disconnection status to the listener.
     *
     * @param ds A digital stylus this will be disconnected.
     */
    private void disconnectDigitalStylus(DigitalStylus ds) {
        if (ds == null) {
            DebugLog.logWarning("DigitalStylusController", "connectDigitalStylus: Parameter ds cannot be a null.");
            return;
        }

        // Unwinds in reverse of connect: release held buttons, cancel an active tip with a
        // Cancelled touch, report the pen lost, then disconnect. These states are read from the
        // stylus itself, not from buttonStates.
        if (listener != null) {
            int count = ds.getButtonCount();
            for (int i = 0; i < count; ++i) {
                if (ds.isButtonPressed(i)) {
                    listener.onDigitalStylusReleaseButton(ds, i);
                }
            }
            if (ds.isTipPressed()) {
                StylusTouch stylusTouch = createStylusTouch(ds);
                if (stylusTouch != null) {
                    stylusTouch.setType(TouchType.Cancelled);
                    listener.onDigitalStylusCancel(ds, stylusTouch);
                }
            }
            if (ds.isPenDetected()) {
                listener.onDigitalStylusLostPen(ds);
            }

            listener.onDigitalStylusDisconnect(ds);
        }
        // The controller's state is cleared only when ds is the current stylus. Callers also null
        // currentStylus themselves.
        if (currentStylus == ds) {
            currentStylus = null;
            buttonStates = null;
        }
    }


    /**
     * Gets the InputManager class.
     *
     * @return The InputManager class.
     */
    private InputManager getInputManager() {
        // Returns null when there is no activity, and every caller logs and gives up on null.
        if (activity == null) {
            DebugLog.logWarning("DigitalStylusController", "getInputManager: activity is null.");
            return null;
        }

        return (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
    }

    public void pauseSonarPen()
    {
        // Stops the driver only when SonarPen is the selected type, leaving started and the
        // current connection untouched. resumeSonarPen is the matching restart.
        if (sonarPenDriver != null && selectedType == DigitalStylusType.GreenbulbSonarPenAndroid) {
            sonarPenDriver.stopDriver();
        }
    }

    public void resumeSonarPen()
    {
        if (sonarPenDriver != null && selectedType == DigitalStylusType.GreenbulbSonarPenAndroid) {
            sonarPenDriver.startDriver();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // A key event claimed by the SonarPen driver is consumed, and on key down the driver's
        // onPause is called.
        if (sonarPenDriver != null && sonarPenDriver.onKeyEvent(keyEvent)) {
            sonarPenDriver.onPause();
            return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
    {
        if (sonarPenDriver != null && sonarPenDriver.onKeyEvent(keyEvent)) {
            sonarPenDriver.onStop();
            if (listener != null) {
                // Key up is reported as an immediate click of button 0 on the current stylus,
                // after the driver's onStop. buttonStates is not changed.
                listener.onDigitalStylusPressButton(currentStylus,0);
                listener.onDigitalStylusReleaseButton(currentStylus,0);
            }
            return true;
        }
        return false;
    }


    /**
     * Lifecycle hook with no work; scanning is controlled only by start and stop.
     */
    public void onStart() {
    }

    public void start() {
        if (started)
            return;

        // Read the configuration and set the selection type to the read value.
        ConfigurationChunk config = ConfigurationChunk.getInstance();
        // The saved selection replaces whatever selectType set before start.
        selectedType = config.getSelectionDigitalStylusType();
        // If the read value is None, set AndroidStylus to it.
        if (selectedType == DigitalStylusType.None) {
            DigitalStylusType oldType = selectedType;
            selectedType = DigitalStylusType.AndroidStylus;
            config.setSelectionDigitalStylusType(selectedType);
            config.save();
            if (listener != null)
                listener.onDigitalStylusChangeSelectionType(oldType, selectedType);
        }

        // The Android scan may connect right away through checkDevices, which reads selectedType.
        // started becomes true only after both scans are running.
        startAndroidStylusScan();
        startSonarPen(selectedType);

        started = true;
    }

    public void stop() {
        if (!started)
            return;

        // Disconnects first so the listener gets the release, cancel and disconnect callbacks
        // while the state is intact. It then stops the selected type's driver and the Android
        // scan, which also reports the Android stylus lost.
        if (currentStylus != null) {
            disconnectDigitalStylus(currentStylus);
            currentStylus = null;
        }

        stopSonarPen(selectedType);
        stopAndroidStylusScan();
        started = false;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onFocusLost() {

    }

    public void onDestroy() {
        if (started)
            stop();
    }

    /**
     * Used by getInputManager and by a SonarPenDriver created later. A driver that was already
     * created received the earlier activity at construction.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public boolean isStarted() {
        return started;
    }

    public void setListener(DigitalStylusListener listener) {
        this.listener = listener;
    }

    public DigitalStylusListener getListener() {
        return listener;
    }

    public void selectType(DigitalStylusType type) {
        // Public selection change. It also connects the new type when start has run and the type
        // is detected.
        changeSelectionType(type, true);
    }

    public boolean isSupportedType(DigitalStylusType type) {
        // Agrees with getSupportedTypes: both types other than None.
        return type == DigitalStylusType.AndroidStylus || type == DigitalStylusType.GreenbulbSonarPenAndroid;
    }

    public List<DigitalStylusType> getSupportedTypes() {
        List<DigitalStylusType> types = new ArrayList<>(2);
        types.add(DigitalStylusType.AndroidStylus);
        types.add(DigitalStylusType.GreenbulbSonarPenAndroid);
        return types;
    }

    public DigitalStylusType getSelectionType() {
        return selectedType;
    }

    public DigitalStylus getCurrentStylus() {
        return currentStylus;
    }

    public void observeMotionEvent(MotionEvent motionEvent) {
        // Passes every event to the connected stylus without consuming it.
        if (currentStylus != null)
            currentStylus.observeMotionEvent(motionEvent);
    }

    public boolean handleStylusMotion(MotionEvent motionEvent) {
        // Consumes only events from the connected Android stylus's own devices; SonarPen and other
        // events return false.
        if (currentStylus == null)
            return false;
        if (currentStylus == androidStylus) {
            int deviceId = motionEvent.getDeviceId();
            if (!androidStylus.hasDevice(deviceId))
                return false;

            // Refreshes the aggregate's button readings from the event, then emits the resulting
            // button edges.
            androidStylus.updateButtonStates(motionEvent);
            updateButtonStates();
            // Releases the oneshot button state after the stylus button notifies that the button is released.
            if (currentStylus == androidStylus)
                releaseAndroidStylusButton(motionEvent, false);
            return true;
        }
        return false;
    }

    public boolean handleTouch(Touch touch, MotionEvent motionEvent, int index, boolean isHandledTouch) {
        // If the touch device is the Android Stylus, add it to the Android Stylus.
        if (!isHandledTouch && started) {
            int type = motionEvent.getToolType(index);
            // Discovery from touches: a stylus or eraser tool, or a finger tool that isHuionPen
            // accepts, has its id registered. The device is added if it is new, and the connection
            // switches to the Android stylus unless that is already the connected type.
            if (type == MotionEvent.TOOL_TYPE_STYLUS || type == MotionEvent.TOOL_TYPE_ERASER || (type == MotionEvent.TOOL_TYPE_FINGER && AndroidDigitalStylus.isHuionPen(motionEvent))) {
                AndroidDigitalStylus.registerDeviceId(motionEvent.getDeviceId());
                if (androidStylus == null || !androidStylus.hasDevice(motionEvent.getDeviceId()))
                    addAndroidStylusDevice(motionEvent.getDeviceId(), motionEvent.getDevice());
                if (androidStylus != null && androidStylus.hasDevice(motionEvent.getDeviceId())) {
                    if (currentStylus== null || currentStylus.getType() != DigitalStylusType.AndroidStylus)
                        connectStylusType(DigitalStylusType.AndroidStylus);
                }
            }
        }
        if (currentStylus == null)
            return false;

        StylusTouch[] stylusTouches = currentStylus.createStylusTouch(touch, motionEvent, index);
        // A null array means the stylus produced nothing for this pointer, and the stylus then
        // decides whether the touch is swallowed.
        if (stylusTouches == null)
            return currentStylus.isConsumeTouch(touch, motionEvent, index);

        boolean isHandleTouch = false;
        // Without a listener no touch counts as handled, so the result comes from isConsumeTouch.
        if (listener != null) {
            for (StylusTouch stylusTouch : stylusTouches) {
                if (stylusTouch != null) {
                    // If the eraser flag flips while the tip is down, the stroke is split before
                    // the touch itself is dispatched. First an Ended copy with the old flag is
                    // sent, then a Began copy with the new flag. For example, a Moved touch with
                    // eraser true during a pen stroke yields Ended(pen), then Began(eraser), then
                    // Moved(eraser).
                    if(tipDown && eraserMode != stylusTouch.isEraser()) {
                        DebugLog.logDebug("DigitalStylusController", "isHandleTouch: Changed the eraser mode: " + eraserMode + " -> " + stylusTouch.isEraser());
                        StylusTouch EraserEnd = new StylusTouch(stylusTouch);
                        EraserEnd.setType(TouchType.Ended);
                        EraserEnd.setIsEraser(eraserMode);
                        listener.onDigitalStylusReleaseTip(currentStylus,  EraserEnd);
                        StylusTouch EraserStart = new StylusTouch(stylusTouch);
                        EraserStart.setType(TouchType.Began);
                        listener.onDigitalStylusPressTip(currentStylus, EraserStart);
                        eraserMode = stylusTouch.isEraser();
                    }
                    else eraserMode = stylusTouch.isEraser();
                    // tipDown follows Began versus Ended or Cancelled; Moved and Stayed leave it
                    // unchanged.
                    switch (stylusTouch.getType()) {
                        case Began:
                            tipDown = true;
                            listener.onDigitalStylusPressTip(currentStylus, stylusTouch);
                            break;
                        case Moved:
                            listener.onDigitalStylusMove(currentStylus, stylusTouch);
                            break;
                        case Ended:
                            tipDown = false;
                            listener.onDigitalStylusReleaseTip(currentStylus, stylusTouch);
                            break;
                        case Stayed:
                            listener.onDigitalStylusStay(currentStylus, stylusTouch);
                            break;
                        case Cancelled:
                            tipDown = false;
                            listener.onDigitalStylusCancel(currentStylus, stylusTouch);
                            break;
                        default:
                            DebugLog.logWarning("DigitalStylusController", "isHandleTouch: Unknown touch type: " + stylusTouch.getTime());
                    }
                    isHandleTouch = true;
                }
            }
        }
        if (!isHandleTouch) {
            return currentStylus.isConsumeTouch(touch, motionEvent, index);
        } else {
            // Button edges and one-shot releases are handled as in handleStylusMotion, but with
            // isTouch true.
            updateButtonStates();
            // Releases the oneshot button state after the stylus button notifies that the button is released.
            if (currentStylus == androidStylus)
                releaseAndroidStylusButton(motionEvent, true);
            return true;
        }
    }









    /// External digital stylus scan ////////////////////////////////////////////////////////////

    public List<DigitalStylusType> getDetectedTypes() {
        // Returns a copy, so callers cannot change the controller's list.
        return new ArrayList<>(detectedTypes);
    }

    // Android Stylus scan /////////////////////////////////////////////////////////////////////
    public void checkDevices(InputManager manager) {
        // Adds every attached device that looks like a stylus, then connects the aggregate if
        // AndroidStylus is selected. Unlike onInputDeviceAdded, it connects without checking
        // currentStylus.
        if (manager == null) {
            DebugLog.logWarning("DigitalStylusController", "checkDevices: InputManager class is null.");
            return;
        }
        int[] deviceIds = manager.getInputDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice device = manager.getInputDevice(deviceId);
            // A device id whose InputDevice cannot be fetched is logged and skipped; the sweep
            // continues.
            if (device == null) {
                DebugLog.logWarning("DigitalStylusController", "checkDevices: Failed to get InputDevice class: " + deviceId);
                continue;
            }
            // If the device has a stylus sensor, the device will be added to the Android Stylus.
            if (AndroidDigitalStylus.isStylus(device))
                addAndroidStylusDevice(deviceId, device);
        }

        // If the current selection type is AndroidStylus, connect the detected Android Stylus.
        if (selectedType == DigitalStylusType.AndroidStylus && androidStylus != null) {
            connectDigitalStylus(androidStylus);
        }
    }

    @Override
    public void onInputDeviceAdded(int id) {
        InputManager manager = getInputManager();
        if (manager == null) {
            DebugLog.logWarning("DigitalStylusController", "onInputDeviceAdded: Failed to get InputManager class.");
            return;
        }
        InputDevice device = manager.getInputDevice(id);
        if (device == null) {
            DebugLog.logWarning("DigitalStylusController", "onInputDeviceAdded: Failed to get InputDevice: " + id);
            return;
        }

        // Non-stylus devices are ignored.
        if (!AndroidDigitalStylus.isStylus(device))
            return;
        // If the device has a stylus sensor, the device will be added to the Android Stylus.
        addAndroidStylusDevice(id, device);

        // A new stylus device connects the aggregate only when AndroidStylus is selected and
        // nothing is connected yet.
        if (selectedType == DigitalStylusType.AndroidStylus && currentStylus == null && androidStylus != null)
            connectDigitalStylus(androidStylus);
    }

    @Override
    public void onInputDeviceRemoved(int id) {
        // Only removals of devices belonging to the Android stylus have any effect.
        handleDeviceRemoved(id);
    }

    @Override
    public void onInputDeviceChanged(int id) {
        InputManager manager = getInputManager();
        if (manager == null) {
            DebugLog.logWarning("DigitalStylusController", "onInputDeviceChanged: Failed to get InputManager class.");
            return;
        }
        InputDevice device = manager.getInputDevice(id);
        if (device == null) {
            DebugLog.logWarning("DigitalStylusController", "onInputDeviceChanged: Failed to get InputDevice: " + id);
            return;
        }
        // The freshly fetched InputDevice either becomes a new stylus or updates the existing
        // aggregate.
        updateAndroidStylusDevice(id, device);
    }


    // SonarPen scan ////////////////////////////////////////////////////////////////////////
    @Override
    public void showWaitIndicator()
    {
        // Relays the driver's request; nothing happens without a listener.
        if (listener != null)
            listener.onShouldShowWaitIndicator();
    }

    @Override
    public void hideWaitIndicator()
    {
        if (listener != null)
            listener.onShouldHideWaitIndicator();
    }

    @Override
    public void onSonarPenAttached()
    {
        // If the current selection type is SonarPen, connect the detected SonarPen.
        if (selectedType == DigitalStylusType.GreenbulbSonarPenAndroid) {
            // Attachment is ignored unless SonarPen is the selected type. Otherwise the type is
            // marked detected first, so that connectStylusType accepts it and builds a new
            // SonarPen.
            if (!detectedTypes.contains(DigitalStylusType.GreenbulbSonarPenAndroid))
                detectedTypes.add(DigitalStylusType.GreenbulbSonarPenAndroid);
            connectStylusType(DigitalStylusType.GreenbulbSonarPenAndroid);
        }
    }

    @Override
    public void onSonarPenDetached()
    {
        // Disconnects only a SonarPen connection, but always clears the SonarPen detected entry.
        if (currentStylus != null && currentStylus.getType() == DigitalStylusType.GreenbulbSonarPenAndroid) {
            disconnectDigitalStylus(currentStylus);
            currentStylus = null;
        }
        detectedTypes.remove(DigitalStylusType.GreenbulbSonarPenAndroid);
    }
}
