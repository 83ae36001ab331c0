// Stands in for the SonarPen SDK's controller (an audio-jack stylus; a device). No audio: the pen is
// connected while a wired headset is plugged in, its amplitude is the pressure of the hardest touch.
package callback;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class SonarPenController {

    /** The state that getConnectionState() reports while the pen is connected. */
    public final int connectedState = 2;

    private final Activity activity;
    private Callback callback;
    private volatile int state = Integer.MIN_VALUE;
    private volatile float amplitude = 0.0f;
    private float systemPressure = 0.0f;
    private int penPointerId = -1;

    public SonarPenController(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Reports 2 (connected) when a wired headset is plugged in and 0 (unplugged) otherwise. */
    public void start() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        changeState(audioManager.isWiredHeadsetOn() ? connectedState : 0);
    }

    public void stop() {
        penPointerId = -1;
        amplitude = 0.0f;
        changeState(0);
    }

    private void changeState(int newState) {
        state = newState;
        if (callback != null) {
            callback.onChanged(newState);
        }
    }

    public int getConnectionState() {
        return state;
    }

    public boolean isAvailable() {
        return state == connectedState;
    }

    /** The pen is the pointer pressing hardest; the gesture's end releases it. */
    public void handleTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        systemPressure = event.getPressure(event.getActionIndex());
        if (!isAvailable() || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            penPointerId = -1;
            amplitude = 0.0f;
            return;
        }
        int hardest = 0;
        for (int i = 1; i < event.getPointerCount(); i++) {
            if (event.getPressure(i) > event.getPressure(hardest)) {
                hardest = i;
            }
        }
        penPointerId = event.getPointerId(hardest);
        amplitude = event.getPressure(hardest);
    }

    public float getAmplitude() {
        return amplitude;
    }

    public float getSystemPressure() {
        return systemPressure;
    }

    public boolean hasPenPointer() {
        return penPointerId >= 0;
    }

    public int getPenPointerId() {
        return penPointerId;
    }

    /** The pen's button arrives as the headset hook key while the pen is connected. */
    public boolean handleKeyEvent(KeyEvent event) {
        if (!isAvailable() || event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && callback != null) {
            callback.onReset();
        }
        return true;
    }
}
