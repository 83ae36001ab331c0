/*
 * Extends a touch with stylus altitude, azimuth and eraser state, keeping current and previous
 * values the same way the base keeps position and pressure. The event-based set copies the base
 * touch without its pressure. It then derives pressure, altitude and azimuth from one MotionEvent
 * pointer and falls back to defaults for any feature that is turned off. copyNowToPrevious moves
 * the current altitude and azimuth into the previous slots together with the base values.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

import android.view.MotionEvent;

import app.diagnostics.DebugLog;

import java.util.Locale;

public class StylusTouch extends Touch {
	// デフォルト値
	public static final float DEFAULT_ALTITUDE = 90;
	public static final float DEFAULT_AZIMUTH = 0;
	
	private float previousAltitude;
	private float nowAltitude;
	private float previousAzimuth;
	private float nowAzimuth;
	private boolean eraser;

	/**
	 * タッチ変数を初期化する。
	 */
	public void initialize() {
		this.previousAltitude = DEFAULT_ALTITUDE;
		this.nowAltitude = DEFAULT_ALTITUDE;
		this.previousAzimuth = DEFAULT_AZIMUTH;
		this.nowAzimuth = DEFAULT_AZIMUTH;
		this.eraser = false;
	}
	
	/**
	 * 指定データの値に書き換える。
	 * @param touch 同一クラスの別インスタンス。
	 */
	public void set(StylusTouch touch) {
		// A null source leaves this object unchanged.
		if (touch == null) {
			return ;
		}
		
		super.set(touch);
		this.setNowAltitude(touch.getNowAltitude());
		this.setPreviousAltitude(touch.getPreviousAltitude());
		this.setNowAzimuth(touch.getNowAzimuth());
		this.setPreviousAzimuth(touch.getPreviousAzimuth());
		this.setIsEraser(touch.isEraser());
	}
	
	@Override
	public String toString() {
		return String.format(Locale.ENGLISH,
				"StylusTouch[%s, nowAltitude=%.3f, nowAzimuth=%.3f, prevAltitude=%.3f, prevAzimuth=%.3f, isEraser=%b]",
				super.toString(), this.nowAltitude, this.nowAzimuth, this.previousAltitude, this.previousAzimuth, this.eraser);
	}
	
	/**
	 * 指定データの値に書き換える。
	 * @param touch コピー元のタッチ情報。
	 * @param event タッチイベントの引数。
	 * @param toolIndex ポインタのインデックス。
	 * @param usePressure 筆圧を使用するか。
	 * @param minPressure 筆圧の最小値。
	 * @param maxPressure 筆圧の最大値。
	 * @param useAltitude 高度角を使用するか。
	 * @param useAzimuth 方位角を使用するか。
	 */
	public void set(Touch touch, MotionEvent event, int toolIndex, boolean usePressure,
			float minPressure, float maxPressure, boolean useAltitude, boolean useAzimuth) {
		// With copyPressure false, previous pressure keeps this object's value, while current
		// pressure is recomputed below.
		super.copyFrom(touch, false);
		
		if (usePressure) {
			// Maps raw pressure linearly onto 0..1 and clamps it. For example, min 0.2, max 0.6
			// and raw 0.5 give (0.5 - 0.2) / 0.4 = 0.75.
			this.setNowPressure(Math.max(0.0f, Math.min(
					(event.getPressure(toolIndex) - minPressure) / (maxPressure - minPressure), 1.0f)));
		} else {
			this.setNowPressure(1.0f);
		}
		
		// 高度角
		if (useAltitude) {
			// The tilt in radians is converted to degrees, clamped to 0..90 and subtracted from
			// 90. A 30-degree tilt gives altitude 60, and anything past 90 gives 0.
			double rawAltitude = Math.toDegrees(event.getAxisValue(MotionEvent.AXIS_TILT, toolIndex));
			// 0 ~ 90.0 の値は 90 ~ 0.0 になる。
			float altitude = (float)(DEFAULT_ALTITUDE - Math.max(0, Math.min(rawAltitude, DEFAULT_ALTITUDE)));
			DebugLog.logDebug("StylusTouch", String.format(Locale.ENGLISH,
					"set: Altitude %.6f -> %.3f", event.getAxisValue(MotionEvent.AXIS_TILT, toolIndex), altitude));
			this.setNowAltitude(altitude);
		} else {
			this.setNowAltitude(DEFAULT_ALTITUDE);
		}
		
		// 方位角
		if (useAzimuth) {
			// The orientation in radians becomes degrees clamped to -180..180. Values below -90
			// get 360 added, and then 90 is subtracted. So 0 gives -90, 180 gives 90, and -135
			// becomes 225 and then 135, keeping results from -180 up to but not including 180.
			double rawAzimuth = Math.toDegrees(event.getOrientation(toolIndex));
			double azimuth;
			if (rawAzimuth >= 0.0) {
				// assert: rawAzimuth の範囲は 0.0 -> 90.0 -> 180.0.
				azimuth = Math.min(rawAzimuth, DEFAULT_AZIMUTH + 180.0);
			} else {
				// assert: rawAzimuth の範囲は -0.0 -> -90.0 -> -180.0.
				azimuth = Math.max(DEFAULT_AZIMUTH - 180.0, rawAzimuth);
			}
			
			if (azimuth < DEFAULT_AZIMUTH - 90.0) {
				azimuth += 360.0;
			}
			
			// 90.0 を引く。
			azimuth -= DEFAULT_AZIMUTH + 90.0;
			
			DebugLog.logDebug("StylusTouch", String.format(Locale.ENGLISH,
					"set: Azimuth %.6f -> %.3f", event.getOrientation(toolIndex), azimuth));
			this.setNowAzimuth((float)azimuth);
		} else {
			this.setNowAzimuth(DEFAULT_AZIMUTH);
		}
		
		// Eraser state comes only from the pointer's tool type, whatever the use flags are.
		this.setIsEraser(event.getToolType(toolIndex) == MotionEvent.TOOL_TYPE_ERASER);
	}
	
	/**
	 * コンストラクタ。
	 */
	public StylusTouch() {
		super();
		// Both previous and current stylus values start at the defaults; the base fields come from
		// Touch().
		this.initialize();
	}
	
	/**
	 * コンストラクタ。
	 * @param touch コピー元のデータ。
	 */
	public StylusTouch(Touch touch) {
		super(touch);
		// Copies the base fields from the plain touch but resets the stylus fields to the
		// defaults.
		this.initialize();
	}
	
	/**
	 * コンストラクタ。
	 * @param touch コピー元のデータ。
	 */
	public StylusTouch(StylusTouch touch) {
		// Goes through set, so a null source leaves the stylus fields at Java zero values rather
		// than the defaults.
		super();
		this.set(touch);
	}

	public float getNowAltitude() {
		return nowAltitude;
	}

	public float getNowAzimuth() {
		return nowAzimuth;
	}

	public float getPreviousAltitude() {
		return previousAltitude;
	}

	public float getPreviousAzimuth() {
		return previousAzimuth;
	}

	public boolean isEraser() {
		return eraser;
	}

	public void setIsEraser(boolean eraser) {
		this.eraser = eraser;
	}

	public void setNowAltitude(float nowAltitude) {
		this.nowAltitude = nowAltitude;
	}

	public void setNowAzimuth(float nowAzimuth) {
		this.nowAzimuth = nowAzimuth;
	}

	public void setPreviousAltitude(float previousAltitude) {
		this.previousAltitude = previousAltitude;
	}

	public void setPreviousAzimuth(float previousAzimuth) {
		this.previousAzimuth = previousAzimuth;
	}

	@Override
	public void copyNowToPrevious() {
		// Adds altitude and azimuth to the base shift; eraser has no previous value.
		super.copyNowToPrevious();
		this.previousAltitude = this.nowAltitude;
		this.previousAzimuth = this.nowAzimuth;
	}

}
