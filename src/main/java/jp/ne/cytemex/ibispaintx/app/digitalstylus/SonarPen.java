/*
 * Adapts a SonarPenDriver to the DigitalStylus interface, presenting the pen as a one-button,
 * pressure-capable stylus without position, tilt or eraser data. Touch input flows through
 * isConsumeTouch, createStylusTouch and observeMotionEvent, each forwarded unchanged to the
 * driver, and the calibration methods likewise forward to driver calls. Queries the pen cannot
 * answer log an event and return zero rather than failing.
 */
package jp.ne.cytemex.ibispaintx.app.digitalstylus;

import android.view.MotionEvent;

import app.diagnostics.DebugLog;
import app.diagnostics.EventLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import jp.ne.cytemex.ibispaintx.app.glwtk.StylusTouch;
import jp.ne.cytemex.ibispaintx.app.glwtk.Touch;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;

import app.android.stylus.DigitalStylusType;

public class SonarPen implements DigitalStylus {

    /**
     * Almost every non-constant method dereferences this field, so a SonarPen built with a null
     * driver throws NullPointerException on first use.
     */
    private SonarPenDriver driver = null;

    public SonarPen(SonarPenDriver driver) {
        this.driver = driver;
    }

    /**
     * Returns null while the driver has no result; otherwise the array is [minAmplitude,
     * maxAmplitude, firstAmplitude], the same three-slot layout setCalibrationResult reads.
     */
    public float[] getCalibrationResult() {
        SonarPenCalibrator.CalibrationResult info = this.driver.getSonarPenInfo();
        if (info == null) return null;
        return new float[]{info.minAmplitude, info.maxAmplitude, info.firstAmplitude};
    }

    /**
     * The unsupported getters below all log an event and return zero, so callers that skip the
     * hasAltitude/hasAzimuth checks still get a defined value.
     */
    @Override
    public float getLastAltitude() {
        EventLogger.logEvent(false, "SonarPen does not support getLastAltitude.");
        return 0.0f;
    }

    @Override
    public float getLastAzimuth() {
        EventLogger.logEvent(false, "SonarPen does not support getLastAzimuth.");
        return 0.0f;
    }

    @Override
    public float getLastPointX() {
        EventLogger.logEvent(false, "SonarPen does not support getLastPointX.");
        return 0.0f;
    }

    @Override
    public float getLastPointY() {
        EventLogger.logEvent(false, "SonarPen does not support getLastPointY.");
        return 0.0f;
    }

    @Override
    public int getLastPointerId() {
        EventLogger.logEvent(false, "SonarPen does not support getLastPointerId.");
        return 0;
    }

    @Override
    public float getLastPressure() {
        EventLogger.logEvent(false, "SonarPen does not support getLastPressure.");
        return 0.0f;
    }

    /**
     * These range getters are not part of DigitalStylus and follow the same log-and-return-zero
     * pattern.
     */
    public float getMaximumPointX() {
        EventLogger.logEvent(false, "SonarPen does not support getMaximumPointX.");
        return 0.0f;
    }

    public float getMaximumPointY() {
        EventLogger.logEvent(false, "SonarPen does not support getMaximumPointY.");
        return 0.0f;
    }

    public float getMinimumPointX() {
        EventLogger.logEvent(false, "SonarPen does not support getMinimumPointX.");
        return 0.0f;
    }

    public float getMinimumPointY() {
        EventLogger.logEvent(false, "SonarPen does not support getMinimumPointY.");
        return 0.0f;
    }

    @Override
    public boolean isButtonPressed(int buttonIndex) {
        // Index 0 is the only button, matching getButtonCount; its pressed state is whatever
        // driver.isSonarPenDisabled reports.
        if (buttonIndex == 0) {
            return this.driver.isSonarPenDisabled();
        }
        EventLogger.logEvent(false, "isButtonPressed(buttonIndex) is called with buttonIndex != 0 for SonarPen.");
        return false;
    }

    @Override
    public byte[] serializeDigitalStylusInformation() {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream daos = new DataOutputStream(baos)) {
            // One byte only; the mask keeps the low 8 bits, so a type code of 300 would be written
            // as 44.
            daos.writeByte((byte) (getType().getCode() & 0xff));

            // DataOutputStream.writeByte goes straight to the byte array stream, so the byte is
            // already present when the array is taken inside the try block.
            return baos.toByteArray();
        }
        catch (IOException e) {
            DebugLog.logErrorThrowable("SonarPen", "serializeDigitalStylusInformation: An I/O error occurred.", e);
            // Callers get null instead of an exception when writing fails.
            return null;
        }
    }

    /**
     * Expects exactly three floats; null or wrongly sized input is logged and ignored, leaving the
     * driver's settings unchanged.
     */
    public void setCalibrationResult(float[] value) {
        if (value == null) {
            EventLogger.logEvent(false, "invalid argument: value is null.");
            return;
        }
        if (value.length != 3) {
            EventLogger.logEvent(false, "invalid argument: length of value is not 3.");
            return;
        }
        // Index 0 and 1 set the amplitude range; index 2 is passed to setPressureSmoothing.
        this.driver.setMinimumAmplitude(value[0]);
        this.driver.setMaximumAmplitude(value[1]);
        this.driver.setPressureSmoothing(value[2]);
    }

    public boolean canGetCalibrationResult() {
        return this.driver.isReady();
    }

    @Override
    public StylusTouch[] createStylusTouch(Touch touch, MotionEvent motionEvent, int pointerIndex) {
        // The returned array comes directly from driver.translate, which receives the same
        // arguments that isConsumeTouch passes to driver.needsTranslation.
        return this.driver.translate(touch, motionEvent, pointerIndex);
    }

    /**
     * Applies whatever mode is pending on the driver; startCalibration is the method here that
     * sets a pending mode.
     */
    public void endCalibration() {
        this.driver.applyPendingMode();
    }

    @Override
    public int getButtonCount() {
        return 1;
    }

    @Override
    public boolean getLastEraserMode()  {
        return false;
    }

    /**
     * Pressure is reported on a fixed 0 to 1 scale.
     */
    public float getMaximumPressure() {
        return 1.0f;
    }

    public float getMinimumPressure() {
        return 0.0f;
    }

    @Override
    public String getName() {
        return StringResource.getInstance().getText("Canvas_Configuration_Stylus_Name_SonarPen");
    }

    @Override
    public DigitalStylusType getType() {
        return DigitalStylusType.GreenbulbSonarPenAndroid;
    }

    @Override
    public boolean hasAltitude() {
        return false;
    }

    @Override
    public boolean hasAzimuth() {
        return false;
    }

    @Override
    public boolean hasPressureSensor() {
        return true;
    }

    public boolean isAvailableCalibrateAppCalibration() {
        return this.driver.isAvailable();
    }

    @Override
    public boolean isConsumeTouch(Touch touch, MotionEvent motionEvent, int pointerIndex) {
        return this.driver.needsTranslation(touch, motionEvent, pointerIndex);
    }

    @Override
    public boolean isPenDetected() {
        // Reported unconditionally, independent of any driver state.
        return true;
    }

    @Override
    public boolean isTipPressed() {
        return false;
    }

    @Override
    public void observeMotionEvent(MotionEvent motionEvent) {
        this.driver.processEvent(motionEvent);
    }

    /**
     * The palm rejection state is forwarded to the driver as its pen switch.
     */
    public void onChangePalmRejectionState(boolean newState) {
        this.driver.setPenSwitchOn(newState);
    }

    public void resetCalibrationResult() {
        this.driver.resetAmplitudes();
    }

    /**
     * The flag is passed unchanged to setUseSystemPressure.
     */
    public void setIsUseCalibratedPressure(boolean useSystemPressure) {
        this.driver.setUseSystemPressure(useSystemPressure);
    }

    public void startCalibration() {
        this.driver.setPendingModeFull();
    }

}
