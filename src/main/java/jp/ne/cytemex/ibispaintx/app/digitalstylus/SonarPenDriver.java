/*
 * Turns touch events and the pen amplitude reported by SonarPenController into stylus input, in
 * one of three translation modes. The caller feeds each MotionEvent to processEvent, which applies
 * any queued mode change on ACTION_DOWN, refreshes the amplitude and, in modes 1 and 2, stores one
 * batch of StylusTouch objects in pendingResult. translate then hands that batch out once, or in
 * mode 0 only writes a pressure into the caller's Touch. onChanged receives controller states,
 * keeps sonarPenActive, raises attach and detach events and shows or hides a wait indicator. Mode
 * requests from setPenSwitchOn, setPendingModeFull and applyPendingMode are stored in pendingMode
 * and take effect only at the next ACTION_DOWN.
 */
package jp.ne.cytemex.ibispaintx.app.digitalstylus;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.android.stylus.SonarPenListener;
import app.diagnostics.DebugLog;
import app.diagnostics.EventLogger;
import callback.Callback;
import callback.SonarPenController;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.ne.cytemex.ibispaintx.app.glwtk.StylusTouch;
import jp.ne.cytemex.ibispaintx.app.glwtk.Touch;
import jp.ne.cytemex.ibispaintx.app.glwtk.TouchType;

public class SonarPenDriver implements Callback {
    private Activity activity;
    private SonarPenController sonarPenController;
    private boolean sonarPenActive;
    private float maximumAmplitude = 1.0f;
    private float minimumAmplitude = 0.0f;
    private float pressureSmoothing = 0.1f;
    private SonarPenListener listener;
    private SonarPenCalibrator translator;
    private float currentAmplitude = 0.0f;
    private int translationMode = 0; // 0: pressure only, 1: pen pointer tracking, 2: calibrator
    private long primaryPointerId = -0x80000001L;
    /**
     * Pen pointer id in mode 1; -0x80000001L is a long below Integer.MIN_VALUE, so no int pointer
     * id can equal it and it marks "no pointer".
     */
    private long secondaryPointerId = -0x80000001L;
    private StylusTouch lastStylusTouch = new StylusTouch();
    private ArrayList<PointerTouch> pendingTouches = new ArrayList<>();
    private PendingTouches pendingResult = null;
    /**
     * Mode queued for the next ACTION_DOWN; -1 means nothing is queued.
     */
    private int pendingMode = -1;
    private boolean penSwitchOn = false;
    private boolean buttonPressed = false;
    private boolean multiTouch = false;
    private boolean initializing = false;
    /**
     * Incremented for each fallback timer so a timer can tell whether it still belongs to the
     * current initialization.
     */
    private int initializingGeneration = 0;
    private boolean useSystemPressure = false;

    private class PointerTouch {
        Touch touch;
        int pointerId;

        PointerTouch(int pointerId, Touch touch) {
            this.touch = touch;
            this.pointerId = pointerId;
        }
    }

    private class PendingTouches {
        StylusTouch[] touches;
        int pointerId;

        PendingTouches(StylusTouch[] touches, int pointerId) {
            this.touches = touches;
            this.pointerId = pointerId;
        }
    }

    public SonarPenDriver(Activity activity, View view, SonarPenListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.sonarPenController = new SonarPenController(activity);
        this.sonarPenController.setCallback(this);
    }

    /**
     * Maps a raw amplitude linearly onto 0..1, e.g. min 0.2, max 0.6: 0.4 gives 0.5 and 0.8 clamps
     * to 1.0. Equal bounds return 1.0 instead of dividing by zero, and inverted bounds are logged
     * and also give 1.0.
     */
    private float normalizePressure(float value) {
        if (minimumAmplitude == maximumAmplitude) {
            return 1.0f;
        }

        if (minimumAmplitude > maximumAmplitude) {
            EventLogger.logEvent(false, "minimumAmplitude > maximumAmplitude!");
            return 1.0f;
        }

        float result = (value - minimumAmplitude) / (maximumAmplitude - minimumAmplitude);
        result = Math.max(0.0f, result);
        result = Math.min(1.0f, result);

        return result;
    }

    /**
     * Applies pendingMode only on ACTION_DOWN, so a gesture in progress keeps the mode it started
     * in. A queued value equal to the current mode, or -1, is simply cleared.
     */
    private void handleModeTransition(MotionEvent event) {
        if (pendingMode != -1 && pendingMode != translationMode) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return;
            } else {
                // Switching modes drops all pointer tracking, buffered touches and stroke history,
                // because they belong to the old mode's gesture.
                primaryPointerId = -0x80000001L;
                secondaryPointerId = -0x80000001L;
                pendingTouches.clear();
                pendingResult = null;
                translationMode = pendingMode;
                lastStylusTouch = new StylusTouch();
                pendingMode = -1;
                
                // Mode 2 reuses an existing calibrator or creates one; every other mode stops its
                // timer and discards it.
                if (translationMode == 2) {
                    if (translator == null) {
                        translator = new SonarPenCalibrator(sonarPenController);
                    }
                } else if (translator != null) {
                    translator.stopTimer();
                    translator = null;
                }
                return;
            }
        } else {
            pendingMode = -1;
            return;
        }
    }

    /**
     * Builds one Touch per affected pointer, all carrying the same pressure sampled now. For
     * ACTION_POINTER_DOWN or ACTION_POINTER_UP only the pointer at the action index is kept, e.g.
     * with 3 pointers and action index 2 a single Began touch results. Actions other than down,
     * up, move and cancel add nothing.
     */
    private ArrayList<PointerTouch> buildTouches(MotionEvent event) {
        ArrayList<PointerTouch> touches = new ArrayList<>();
        for (int i = 0; i < event.getPointerCount(); i++) {
            Touch touch = new Touch();
            touch.setNowX(event.getX(i));
            touch.setNowY(event.getY(i));
            touch.setNowPressure(currentPressure());
            
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP) {
                touch.setType(TouchType.Ended);
            } else if (action == MotionEvent.ACTION_POINTER_UP) {
                if (i != event.getActionIndex()) {
                    continue;
                }
                touch.setType(TouchType.Ended);
            } else if (action == MotionEvent.ACTION_DOWN) {
                touch.setType(TouchType.Began);
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                if (i != event.getActionIndex()) {
                    continue;
                }
                touch.setType(TouchType.Began);
            } else if (action == MotionEvent.ACTION_MOVE) {
                touch.setType(TouchType.Moved);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                touch.setType(TouchType.Cancelled);
            } else {
                continue;
            }
            
            touch.setTime(event.getEventTime());
            touches.add(new PointerTouch(event.getPointerId(i), touch));
        }
        return touches;
    }

    /**
     * Keeps only touches of the given pointer and chains each one from lastStylusTouch, so its
     * previous values come from the prior sample even across calls. Altitude and azimuth are fixed
     * at 90 and 0. No match yields an empty array.
     */
    private PendingTouches buildStylusTouches(ArrayList<PointerTouch> pointerTouches, int pointerId) {
        ArrayList<StylusTouch> stylusTouches = new ArrayList<>(pointerTouches.size());
        for (int i = 0; i < pointerTouches.size(); i++) {
            Touch touch = pointerTouches.get(i).touch;
            if (pointerTouches.get(i).pointerId == pointerId) {
                StylusTouch stylusTouch = new StylusTouch(lastStylusTouch);
                stylusTouch.copyNowToPrevious();
                stylusTouch.setTime(touch.getTime());
                stylusTouch.setNowX(touch.getNowX());
                stylusTouch.setNowY(touch.getNowY());
                stylusTouch.setType(touch.getType());
                stylusTouch.setNowPressure(touch.getNowPressure());
                stylusTouch.setNowAltitude(90.0f);
                stylusTouch.setNowAzimuth(0.0f);
                
                // lastStylusTouch is advanced per touch so the next call continues the same
                // stroke.
                lastStylusTouch.copyNowToPrevious();
                lastStylusTouch.set(stylusTouch);
                stylusTouches.add(stylusTouch);
            }
        }
        
        StylusTouch[] touchArray = new StylusTouch[stylusTouches.size()];
        for (int i = 0; i < touchArray.length; i++) {
            touchArray[i] = stylusTouches.get(i);
        }
        
        return new PendingTouches(touchArray, pointerId);
    }

    /**
     * Ignores its arguments and hands the stored batch out once, clearing it so the same touches
     * are never delivered twice.
     */
    private StylusTouch[] takePendingTouches(Touch touch, MotionEvent event, int pointerId) {
        if (pendingResult == null) {
            return null;
        }
        StylusTouch[] result = pendingResult.touches;
        pendingResult = null;
        return result;
    }

    /**
     * Reads the id at index pointerId of the event and hands the batch out only when it equals the
     * stored pointer id; on a mismatch pendingResult stays for a later call.
     */
    private StylusTouch[] takePendingTouchesForPointer(Touch touch, MotionEvent event, int pointerId) {
        if (pendingResult == null) {
            return null;
        }
        if (event.getPointerId(pointerId) != pendingResult.pointerId) {
            return null;
        }
        StylusTouch[] result = pendingResult.touches;
        pendingResult = null;
        return result;
    }

    /**
     * Either the controller's system pressure or the normalized amplitude last stored by
     * updatePressure.
     */
    private float currentPressure() {
        if (useSystemPressure) {
            return (float) sonarPenController.getSystemPressure();
        }
        return normalizePressure(currentAmplitude);
    }

    public void setPenSwitchOn(boolean on) {
        // Repeated values are ignored; in mode 2 the switch is only recorded, otherwise mode 1
        // (on) or 0 (off) is queued for the next ACTION_DOWN.
        if (penSwitchOn == on) {
            return;
        }
        penSwitchOn = on;

        if (translationMode == 2) {
            return;
        } else if (on) {
            pendingMode = 1;
        } else {
            pendingMode = 0;
        }
    }

    public void resetAmplitudes() {
        maximumAmplitude = 1.0f;
        minimumAmplitude = 0.0f;
        pressureSmoothing = 0.1f;
    }

    @Override
    public void onChanged(int state) {
        EventLogger.logEvent(state != Integer.MIN_VALUE, "the value of STATUS_NONE is inappropriate.");
        DebugLog.logDebug("SonarPenDriver", "[SonarPenDriver.onSonarPenStatusChange] state = " + state);
        
        boolean wasActive = sonarPenActive;
        
        // States 2, 3 and 8 mark the pen active, 3 also setting buttonPressed for the single-tap
        // case in processEvent; every other state, including unknown ones, marks it inactive.
        switch (state) {
            case 1:
                sonarPenActive = false;
                break;
            case 2:
                sonarPenActive = true;
                break;
            case 8:
                sonarPenActive = true;
                break;
            case 3:
                buttonPressed = true;
                sonarPenActive = true;
                break;
            case 5:
            case 6:
            case 7:
            case 0:
            case 4:
            case -1:
            case -2:
            case -3:
                sonarPenActive = false;
                break;
            default:
                EventLogger.logEvent(false, "Unknown State :" + state);
                sonarPenActive = false;
        }
        
        // A controller not in its connected state overrides any state and keeps the pen inactive.
        if (sonarPenController.getConnectionState() != sonarPenController.connectedState) {
            sonarPenActive = false;
        }
        
        // State 1 shows the wait indicator and starts a 10000 ms fallback that hides it.
        // java.util.Timer runs that task on its own background thread, which passes the hide to
        // the UI thread unless a newer initialization has begun. While initializing, an
        // active pen or state 4, -1, -2 or 5 ends it early.
        if (!initializing) {
            if (state == 1) {
                beginInitializing();
                // Each timer captures its own generation, so a timer left over from an earlier
                // state 1 cannot end a later initialization.
                final int generation = ++initializingGeneration;
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == initializingGeneration) {
                                    endInitializing();
                                }
                            }
                        });
                    }
                }, 10000L);
            }
        } else if (sonarPenActive || state == 4 || state == -1 || state == -2 || state == 5) {
            endInitializing();
        }
        
        // Only changes of sonarPenActive notify the listener; becoming active first resets
        // tracking so the new pen starts from mode 0.
        if (!wasActive && sonarPenActive) {
            resetState();
            if (listener != null) {
                listener.onSonarPenAttached();
            }
        } else if (wasActive && !sonarPenActive) {
            if (listener != null) {
                listener.onSonarPenDetached();
            }
        }
    }

    /**
     * Forces mode 0 immediately and queues mode 1 or 0 from the pen switch, so pointer translation
     * resumes only at the next ACTION_DOWN. The calibrator is left untouched.
     */
    private void resetState() {
        primaryPointerId = -0x80000001L;
        secondaryPointerId = -0x80000001L;
        pendingTouches.clear();
        pendingResult = null;
        translationMode = 0;
        
        if (penSwitchOn) {
            pendingMode = 1;
        } else {
            pendingMode = 0;
        }
        
        lastStylusTouch = new StylusTouch();
    }

    /**
     * ACTION_UP and ACTION_CANCEL release every pointer; ACTION_POINTER_UP releases only the
     * pointer that was lifted.
     */
    private boolean isPointerReleased(int pointerId, MotionEvent event) {
        int action = event.getActionMasked();
        boolean released = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
        released |= (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointerId);
        return released;
    }

    private void endInitializing() {
        // The flag guard makes repeated calls hide the indicator at most once; beginInitializing
        // below uses the same guard to show it at most once.
        if (initializing) {
            initializing = false;
            if (listener != null) {
                listener.hideWaitIndicator();
            } else {
                EventLogger.logEvent(false, "isInitializing is true though listener is null");
            }
        }
    }

    private void beginInitializing() {
        if (!initializing) {
            initializing = true;
            if (listener != null) {
                listener.showWaitIndicator();
            } else {
                EventLogger.logEvent(false, "isInitializing is true though listener is null");
            }
        }
    }

    @Override
    public void onReset() {
        DebugLog.logDebug("SonarPenDriver", "onSonarPenButtonPressed called.");
    }

    public boolean isReady() {
        // Only meaningful in mode 2 with a calibrator; otherwise the call is logged and reports
        // not ready.
        if (translator == null || translationMode != 2) {
            EventLogger.logEvent(false, "invalid state");
            return false;
        }
        return translator.isCalibrationValid();
    }

    public StylusTouch[] translate(Touch touch, MotionEvent event, int pointerId) {
        // A null return in mode 0 means the caller keeps its own touch, now carrying the pen
        // pressure; modes 1 and 2 return the batch processEvent stored, or null if there is none.
        if (translationMode == 0) {
            touch.setNowPressure(currentPressure());
            return null;
        } else if (translationMode == 1) {
            return takePendingTouchesForPointer(touch, event, pointerId);
        } else if (translationMode == 2) {
            return takePendingTouches(touch, event, pointerId);
        }
        
        EventLogger.logEvent(false, "invalid translation mode: " + translationMode);
        return null;
    }

    public SonarPenCalibrator.CalibrationResult getSonarPenInfo() {
        // isReady already rejects a null translator, so the second check only logs an inconsistent
        // state.
        if (!isReady()) {
            return null;
        }
        if (translator == null) {
            EventLogger.logEvent(false, "invalid state");
            return null;
        }
        return translator.getResult();
    }

    /**
     * Tells the caller whether to use translate's stylus touches: true in modes 1 and 2, false in
     * mode 0 or an unknown mode.
     */
    public boolean needsTranslation(Touch touch, MotionEvent event, int pointerId) {
        if (translationMode == 0) {
            return false;
        } else if (translationMode == 1) {
            return true;
        } else if (translationMode == 2) {
            return true;
        }
        
        EventLogger.logEvent(false, "invalid translation mode: " + translationMode);
        return false;
    }

    public void processEvent(MotionEvent event) {
        // buttonPressed and multiTouch describe the current gesture: both reset at ACTION_DOWN,
        // and multiTouch stays set once any event had two or more pointers.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            buttonPressed = false;
            multiTouch = false;
        }
        
        if (event.getPointerCount() >= 2) {
            multiTouch = true;
        }
        
        // The mode change runs first so a new mode already governs this ACTION_DOWN, and the
        // controller sees the event before the amplitude is read.
        handleModeTransition(event);
        sonarPenController.handleTouchEvent(event);
        updatePressure();
        
        if (translationMode == 0) {
            return;
        } else if (translationMode == 1) {
            int action = event.getActionMasked();
            // Touches are buffered until the controller identifies the pen pointer; then every
            // buffered touch of that pointer, including earlier events, is flushed at once.
            // pendingResult is overwritten on each event, so a batch not taken by translate before
            // the next event is lost.
            pendingTouches.addAll(buildTouches(event));
            
            if (secondaryPointerId == -0x80000001L) {
                if (sonarPenController.hasPenPointer()) {
                    secondaryPointerId = sonarPenController.getPenPointerId();
                    pendingResult = buildStylusTouches(pendingTouches, (int) secondaryPointerId);
                    pendingTouches.clear();
                }
            } else {
                pendingResult = buildStylusTouches(pendingTouches, (int) secondaryPointerId);
                pendingTouches.clear();
            }
            
            // A gesture that ends without an identified pen still becomes a stylus stroke when a
            // button state arrived and only one pointer was ever down, using the lifted pointer's
            // buffered touches.
            if (action == MotionEvent.ACTION_UP && secondaryPointerId == -0x80000001L) {
                if (buttonPressed && !multiTouch) {
                    pendingResult = buildStylusTouches(pendingTouches, event.getPointerId(event.getActionIndex()));
                    pendingTouches.clear();
                }
            }
            
            if (secondaryPointerId != -0x80000001L && isPointerReleased((int) secondaryPointerId, event)) {
                secondaryPointerId = -0x80000001L;
            }
            
            if (primaryPointerId != -0x80000001L && isPointerReleased((int) primaryPointerId, event)) {
                primaryPointerId = -0x80000001L;
            }
            
            // The buffer is emptied when a gesture ends so touches never leak into the next
            // gesture.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pendingTouches.clear();
            }
        } else if (translationMode == 2) {
            if (translator == null) {
                EventLogger.logEvent(false, "invalid state.");
                return;
            }
            
            // The calibrator yields at most one stylus touch per event; the pointer id 0 stored
            // with it is never checked by takePendingTouches.
            StylusTouch touch = translator.processEvent(event);
            if (touch != null) {
                StylusTouch[] touches = new StylusTouch[1];
                touches[0] = touch;
                pendingResult = new PendingTouches(touches, 0);
            } else {
                pendingResult = null;
            }
        }
    }

    public void onPause() {
        if (translator != null) {
            // Discards the calibrator's most recent sample, if a calibrator exists; onStop below
            // does the same.
            translator.undoLastSample();
        }
    }

    public void onStop() {
        if (translator != null) {
            translator.undoLastSample();
        }
    }

    public void setPressureSmoothing(float smoothing) {
        pressureSmoothing = smoothing;
    }

    public void setUseSystemPressure(boolean useSystem) {
        useSystemPressure = useSystem;
    }

    public void setMaximumAmplitude(float max) {
        maximumAmplitude = max;
    }

    public void setMinimumAmplitude(float min) {
        minimumAmplitude = min;
    }

    public void startDriver() {
        // Posted to the UI thread so the controller starts there whatever thread calls
        // startDriver; stopDriver does the same for stopping.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sonarPenController.start();
            }
        });
    }

    public void setPendingModeFull() {
        pendingMode = 2;
    }

    public void stopDriver() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sonarPenController.stop();
            }
        });
    }

    public void updatePressure() {
        // Stores the raw amplitude; normalization happens later, when currentPressure reads it.
        currentAmplitude = sonarPenController.getAmplitude();
    }

    public void applyPendingMode() {
        // Queues mode 1 or 0 from the pen switch, which also leaves mode 2 at the next
        // ACTION_DOWN.
        if (penSwitchOn) {
            pendingMode = 1;
        } else {
            pendingMode = 0;
        }
    }

    public boolean isAvailable() {
        return sonarPenController.isAvailable();
    }

    public boolean isSonarPenDisabled() {
        return false;
    }

    public boolean onKeyEvent(KeyEvent event) {
        // Returns whatever the controller reports for the key event.
        return sonarPenController.handleKeyEvent(event);
    }
}
