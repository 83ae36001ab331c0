/*
 * Declares what each stylus implementation provides: its type, name and capability flags, the last
 * sample's position, pressure, angles and button state, hooks that take over touch input from
 * MotionEvents, and a byte serialization of the stylus description.
 */
package jp.ne.cytemex.ibispaintx.app.digitalstylus;

import android.view.MotionEvent;

import jp.ne.cytemex.ibispaintx.app.glwtk.StylusTouch;
import jp.ne.cytemex.ibispaintx.app.glwtk.Touch;

import app.android.stylus.DigitalStylusType;

public abstract interface DigitalStylus
{
    public abstract DigitalStylusType getType();

    public abstract int getButtonCount();
    public abstract boolean isButtonPressed(int buttonIndex);
    public abstract float getLastPointX();
    public abstract float getLastPointY();
    public abstract float getLastPressure();
    public abstract boolean getLastEraserMode();
    public abstract float getLastAzimuth();
    public abstract float getLastAltitude();
    public abstract int getLastPointerId();
    /**
     * These flags tell callers whether the matching getLast values carry data; SonarPen, for one,
     * reports false for azimuth and altitude and returns 0 from those getters.
     */
    public abstract boolean hasAzimuth();
    public abstract boolean hasAltitude();
    public abstract boolean hasPressureSensor();
    public abstract boolean isPenDetected();
    public abstract boolean isTipPressed();
    public abstract String getName();

    /**
     * Both touch hooks take the same touch, event and pointer index; SonarPen forwards them to its
     * driver's needsTranslation and translate respectively.
     */
    public abstract boolean isConsumeTouch(Touch touch, MotionEvent motionEvent, int pointerIndex);
    public abstract StylusTouch[] createStylusTouch(Touch touch, MotionEvent motionEvent, int pointerIndex);

    public abstract void observeMotionEvent(MotionEvent event);

    public abstract byte[] serializeDigitalStylusInformation();
}
