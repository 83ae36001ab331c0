/*
 * Derives an amplitude calibration for a pen: a Timer reads the controller's amplitude about every
 * 16 ms into a running list, and processEvent, fed MotionEvents, cuts that list into recordings at
 * each touch-down and touch-up. Recordings ending at a touch-down were taken with no touch
 * (primary); those ending at a touch-up were taken during a touch (non-primary). getResult takes
 * the primary average as the minimum, the highest non-primary amplitude as the maximum, and the
 * smallest non-primary amplitude reaching 1.5 times the minimum as the first amplitude. The timer
 * thread and the event thread share the running list under lock, and stopTimer ends sampling for
 * good.
 */
package jp.ne.cytemex.ibispaintx.app.digitalstylus;

import android.view.MotionEvent;

import app.diagnostics.DebugLog;
import app.diagnostics.EventLogger;

import callback.SonarPenController;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.ne.cytemex.ibispaintx.app.glwtk.StylusTouch;
import jp.ne.cytemex.ibispaintx.app.glwtk.TouchType;

public class SonarPenCalibrator {

    private static final int sampleIntervalMs = 16;   // around 60 Hz

    /**
     * Holds the three values getResult computes; all stay 0 until filled.
     */
    class CalibrationResult {
        public float minAmplitude = 0.0f;
        public float maxAmplitude = 0.0f;
        public float firstAmplitude = 0.0f;

        CalibrationResult() {

        }
    }

    /**
     * One recording of amplitudes between two cuts; isPrimary is true for recordings taken with no
     * touch down. At the 16 ms period, the skipped leading samples cover roughly the first 96 ms.
     */
    class CalibrationSample {

        // the first samples of each recording are skipped
        private static final int kIgnoredSamples = 6;
        private ArrayList<Float> amplitudes;
        private boolean isPrimary;

        CalibrationSample(ArrayList<Float> amplitudes, boolean isPrimary) {
            this.amplitudes = amplitudes;
            this.isPrimary = isPrimary;
        }

        /**
         * Starts from 0, so the result is never below 0 even if every counted amplitude is
         * negative.
         */
        public float getMaxAmplitude() {
            if (!hasData()) {
                return 0.0f;
            }
            float maxAmp = 0.0f;
            for (int i = kIgnoredSamples; i < amplitudes.size(); ++i) {
                maxAmp = Math.max(maxAmp, amplitudes.get(i));
            }
            return maxAmp;
        }

        /**
         * Scans every amplitude, including the leading ones the other methods skip, and returns x
         * itself when none reaches it: for [0.1, 0.4, 0.35], x = 0.3 gives 0.35 while x = 0.5
         * gives 0.5.
         */
        float findMinAmplitudeAtLeast(float x) {
            float minAmp = Float.MAX_VALUE;
            for (Float amp:amplitudes) {
                if (amp.floatValue() >= x) {
                    minAmp = Math.min(minAmp, amp.floatValue());
                }
            }
            if (minAmp == Float.MAX_VALUE) {
                return x;
            }
            return minAmp;
        }

        float getAmplitudeSum() {
            if (!hasData()) {
                return 0.0f;
            }
            float sum = 0.0f;
            for (int i = kIgnoredSamples; i < amplitudes.size(); ++i) {
                sum += amplitudes.get(i);
            }
            return sum;
        }

        /**
         * Clamped at 0, so a recording of 4 amplitudes counts 0 samples and hasData is false.
         */
        int getSampleCount() {
            return Math.max(0, amplitudes.size() - kIgnoredSamples);
        }

        public boolean hasData() {
            return getSampleCount() > 0;
        }
    }

    private ArrayList<CalibrationSample> samples = new ArrayList<CalibrationSample>();
    private ArrayList<Float> amplitudes = new ArrayList<Float>();
    private final Object lock = new Object();
    private boolean cancelled = false;
    private int stage = 0;  // 0 => waiting for a touch, 1 => in the touch, 2 => ignoring events until the touch ends.
    private StylusTouch lastTouch = new StylusTouch();
    private SonarPenController source;
    private Timer timer;

    SonarPenCalibrator(SonarPenController source) {
        this.source = source;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sampleAmplitude();
            }
        }, 0, sampleIntervalMs);    // not precise
    }

    // smallest amplitude at least the given value among the non-primary samples
    private float findMinAmplitudeAtLeast(float value) {
        float minAmp = Float.MAX_VALUE;
        for (CalibrationSample sample:samples) {
            if (sample.isPrimary || !sample.hasData()) {
                continue;
            }
            minAmp = Math.min(minAmp, sample.findMinAmplitudeAtLeast(value));
        }
        if (minAmp == Float.MAX_VALUE) {
            EventLogger.logEvent(false, "Unexpected state (calculated min of empty set).");
            return value;
        }
        return minAmp;
    }

    // maximum amplitude among the non-primary samples
    private float getMaxAmplitude() {
        float maxAmp = 0.0f;
        for (CalibrationSample sample:samples) {
            if (sample.isPrimary || !sample.hasData()) {
                continue;
            }
            maxAmp = Math.max(maxAmp, sample.getMaxAmplitude());
        }
        return maxAmp;
    }

    // average amplitude over the primary samples
    private float getAverageAmplitude() {
        // Averages over individual amplitudes, not per recording: 10 samples summing 2.0 plus 30
        // summing 9.0 give 11.0 / 40 = 0.275. Without primary data this would be 0/0, which is
        // NaN.
        float ampSum = 0.0f;
        int sampleCount = 0;
        for (CalibrationSample sample:samples) {
            if (!sample.isPrimary || !sample.hasData()) {
                continue;
            }
            ampSum += sample.getAmplitudeSum();
            sampleCount += sample.getSampleCount();
        }
        // hasBothSampleKinds() ensures sampleCount is non-zero.
        return ampSum / sampleCount;
    }

    /**
     * Starts from a copy of lastTouch, so fields not set here carry over; pressure is fixed at 1.0
     * and coordinates come from pointer 0 only.
     */
    private StylusTouch createTouch(MotionEvent event, TouchType type) {
        StylusTouch touch = new StylusTouch(lastTouch);
        touch.copyNowToPrevious();
        touch.setTime(event.getEventTime());
        touch.setNowX(event.getX(0));
        touch.setNowY(event.getY(0));
        touch.setNowPressure(1.0f);
        touch.setType(type);

        // lastTouch is updated so the next created touch continues from this one.
        lastTouch.copyNowToPrevious();
        lastTouch.set(touch);

        return touch;
    }

    private boolean hasBothSampleKinds() {
        int numPrimary = 0;
        int numSecondary = 0;
        for (CalibrationSample sample:samples) {
            if (!sample.hasData()) {
                continue;
            }
            if (sample.isPrimary) {
                ++numPrimary;
            }
            else {
                ++numSecondary;
            }
            if (numPrimary >= 1 && numSecondary >= 1) {
                return true;
            }
        }
        return false;
    }

    // called at regular intervals.
    private void sampleAmplitude() {
        // Runs on the Timer thread; the lock keeps finishSample from swapping the list mid-add.
        synchronized (lock) {
            amplitudes.add(source.getAmplitude());
        }
    }

    // called when a touch begins or ends.
    private void finishSample() {
        synchronized (lock) {
            if (cancelled) {
                // drop this sample.
                cancelled = false;
            } else {
                if (stage == 0) {    // recorded while no touch was down.
                    samples.add(new CalibrationSample(amplitudes, true));
                } else if (stage == 1) {
                    samples.add(new CalibrationSample(amplitudes, false));
                } else {
                    EventLogger.logEvent(false, "wrong stage: " + stage);
                }
            }
            // A fresh list is started even when the recording was dropped; the old list now
            // belongs to the new CalibrationSample, if one was made.
            amplitudes = new ArrayList<Float>();
        }
    }

    /**
     * Example: a baseline average of 0.2 gives a threshold of 0.3; touch amplitudes 0.25, 0.5, 0.9
     * give first 0.5 and max 0.9, so 0.2 < 0.5 < 0.9 holds. If the touch amplitudes peak at 0.28,
     * first falls back to 0.3, and 0.3 < 0.28 fails.
     */
    public boolean isCalibrationValid() {
        if (!hasBothSampleKinds()) {
            return false;
        }
        float minAmp = getAverageAmplitude();
        float maxAmp = getMaxAmplitude();
        float firstAmp = findMinAmplitudeAtLeast(minAmp * 1.5f);
        return minAmp < firstAmp && firstAmp < maxAmp;
    }

    public CalibrationResult getResult() {
        // Every call recomputes the three values, once inside isCalibrationValid and again below.
        if (!isCalibrationValid()) {
            return null;
        }
        CalibrationResult result = new CalibrationResult();
        result.minAmplitude = getAverageAmplitude();
        result.maxAmplitude = getMaxAmplitude();
        result.firstAmplitude = findMinAmplitudeAtLeast(result.minAmplitude * 1.5f);

        DebugLog.logDebug("SonarPenCalibrator", "getResult() minAmp = " + result.minAmplitude + ", maxAmp = " + result.maxAmplitude + ", firstAMp = " + result.firstAmplitude);
        return result;
    }

    /**
     * Returns the touch to report for this event, or null when the event is ignored.
     */
    public StylusTouch processEvent(MotionEvent ev) {
        if (this.stage == 0) {
            // waiting for the primary touch
            if (ev.getPointerCount() >= 2) {
                this.stage = 2; // ignore
                return null;
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // This cut closes the idle recording taken before the touch, which becomes a
                // primary sample while stage is still 0.
                finishSample();
                this.stage = 1;
                return createTouch(ev, TouchType.Began);
            } else {
                // treat this as irrelevant, e.g. hover.
                this.stage = 2;
                return null;
            }
        } else if (this.stage == 1) {
            // in the primary touch
            if (ev.getPointerCount() >= 2) {
                // The touch recording is dropped at the next cut rather than stored.
                this.cancelled = true;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    this.stage = 0;
                }
                else {
                    this.stage = 2;
                }
                return createTouch(ev, TouchType.Cancelled);
            }
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                // The cut happens while stage is still 1, so the touch recording is stored as
                // non-primary.
                finishSample();
                this.stage = 0;
                return createTouch(ev, TouchType.Ended);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // No cut is made here, so amplitudes keep accumulating until the next touch-down,
                // where the whole recording is dropped.
                this.cancelled = true;
                this.stage = 0;
                return createTouch(ev, TouchType.Cancelled);
            } else {
                this.stage = 1;
                return createTouch(ev, TouchType.Moved);
            }
        } else if (this.stage == 2) {
            // Marks the recording spanning the ignored gesture so the next touch-down drops it.
            this.cancelled = true;
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                this.stage = 0;
            }
            return null;
        } else {
            EventLogger.logEvent(false, "unknown stage.");
            return null;
        }
    }

    /**
     * Removes the newest stored sample and also marks the current recording to be dropped at the
     * next cut.
     */
    public void undoLastSample() {
        cancelled = true;
        if (samples.size() > 0) {
            samples.remove(samples.size() - 1);
        }
    }

    /**
     * A cancelled java.util.Timer cannot be rescheduled, and this is the only timer the class
     * creates, so the calibrator takes no further amplitude readings.
     */
    public void stopTimer() {
        timer.cancel();
    }
}
