/*
 * Callbacks through which the controller reports selection changes, detection and loss, and
 * connection, pen, button and tip events. A connect sends start-connecting and connect, then pen,
 * tip and button callbacks. A disconnect releases buttons, cancels an active tip, reports the pen
 * lost, then sends disconnect.
 */
package app.android.stylus;

import java.util.EventListener;

import jp.ne.cytemex.ibispaintx.app.digitalstylus.DigitalStylus;
import jp.ne.cytemex.ibispaintx.app.glwtk.StylusTouch;

public interface DigitalStylusListener extends EventListener {
    void onDigitalStylusChangeSelectionType(DigitalStylusType oldType, DigitalStylusType newType);
    void onDigitalStylusDetect(DigitalStylusType type, String name);
    void onDigitalStylusLost(DigitalStylusType type, String name);
    void onDigitalStylusStartConnecting(DigitalStylusType type, String name);
    void onDigitalStylusConnect(DigitalStylus ds);
    void onDigitalStylusDetectPen(DigitalStylus ds);
    void onDigitalStylusPressButton(DigitalStylus ds, int index);
    void onDigitalStylusPressTip(DigitalStylus ds, StylusTouch stylusTouch);
    void onDigitalStylusMove(DigitalStylus ds, StylusTouch stylusTouch);
    void onDigitalStylusStay(DigitalStylus ds, StylusTouch stylusTouch);
    void onDigitalStylusReleaseTip(DigitalStylus ds, StylusTouch stylusTouch);
    void onDigitalStylusCancel(DigitalStylus ds, StylusTouch stylusTouch);
    void onDigitalStylusReleaseButton(DigitalStylus ds, int index);
    void onDigitalStylusLostPen(DigitalStylus ds);
    void onDigitalStylusDisconnect(DigitalStylus ds);
    /**
     * Sent only for the connected Android stylus after its devices change, once buttonStates has
     * been resized.
     */
    void onDigitalStylusChangeInformation(DigitalStylus ds);
    void onShouldShowWaitIndicator();
    void onShouldHideWaitIndicator();
}
