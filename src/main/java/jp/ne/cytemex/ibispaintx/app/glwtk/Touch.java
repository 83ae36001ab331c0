/*
 * Holds one pointer's state: its id, phase and time, plus current and previous position and
 * pressure. Copies go through copyFrom, whose flag lets a subclass recompute pressure instead of
 * copying it. copyNowToPrevious moves the current sample into the previous slots before the next
 * one is written. toString renders the phase by name for logging.
 */
package jp.ne.cytemex.ibispaintx.app.glwtk;

import java.util.Locale;

public class Touch {
	private int pointerId;
	private TouchType type;
	private float nowX;
	private float nowY;
	private float nowPressure;
	private float previousX;
	private float previousY;
	private float previousPressure;
	private long time;
	
	public final static float DEFAULT_PRESSURE = 1.0f;
	
	/**
	 * 指定データの値に書き換える。
	 * @param touch 同一クラスの別インスタンス。
	 * @param copyPressure pressure も copy するか。
	 */
	protected void copyFrom(Touch touch, boolean copyPressure) {
		// With copyPressure false, every field except the two pressures is copied. Previous values
		// are copied as they stand, not shifted.
		this.setPointerId(touch.getPointerId());
		this.setType(touch.getType());
		this.setTime(touch.getTime());
		this.setPreviousX(touch.getPreviousX());
		this.setPreviousY(touch.getPreviousY());
		if (copyPressure) {
			this.setPreviousPressure(touch.getPreviousPressure());
		}
		this.setNowX(touch.getNowX());
		this.setNowY(touch.getNowY());
		if (copyPressure) {
			this.setNowPressure(touch.getNowPressure());
		}
	}
	
	/**
	 * 指定データの値に書き換える。
	 * @param touch 同一クラスの別インスタンス。
	 */
	public void set(Touch touch) {
		this.copyFrom(touch, true);
	}

	/**
	 * この情報をコンソールなどに出力する。
	 */
	@Override
	public String toString() {
		String type;
		// Stayed and Unknown both map to "Unknown"; a null type would make this switch throw
		// NullPointerException.
		switch (this.type) {
		case None:
			type = "None";
			break;
		case Began:
			type = "Began";
			break;
		case Moved:
			type = "Moved";
			break;
		case Ended:
			type = "Ended";
			break;
		case Cancelled:
			type = "Cancelled";
			break;
		default:
			type = "Unknown";
			break;
		}
		return String.format(Locale.ENGLISH, "Touch[id: %d, type: %s, nowX: %.3f, nowY: %.3f, nowPressure: %.3f, prevX: %.3f, prevY: %.3f, prevPressure: %.3f, time: %d]",
				this.pointerId, type, this.nowX, this.nowY, this.nowPressure,
				this.previousX, this.previousY, this.previousPressure,
				this.time);
	}
	
	public float getNowPressure() {
		return this.nowPressure;
	}

	public float getNowX() {
		return this.nowX;
	}

	public float getNowY() {
		return this.nowY;
	}

	public int getPointerId() {
		return this.pointerId;
	}
	
	/**
	 * 直前の筆圧を取得します。
	 * @return 直前の筆圧。
	 */
	public float getPreviousPressure() {
		return this.previousPressure;
	}
	
	public float getPreviousX() {
		return this.previousX;
	}

	public float getPreviousY() {
		return this.previousY;
	}

	public long getTime() {
		return this.time;
	}
	
	public TouchType getType() {
		return this.type;
	}
	
	/**
	 * コンストラクタ。
	 */
	public Touch() {
		this.pointerId = 0;
		this.type = TouchType.None;
		this.nowX = 0;
		this.nowY = 0;
		// Pressure starts at 1.0, the same value StylusTouch uses when pressure is turned off.
		this.nowPressure = DEFAULT_PRESSURE;
		this.previousX = 0;
		this.previousY = 0;
		this.previousPressure = DEFAULT_PRESSURE;
		this.time = 0;
	}
	
	/**
	 * コンストラクタ。
	 * @param touch コピー元のデータ。
	 */
	public Touch(Touch touch) {
		// Routes through set, so the source must be non-null; this path has no null check.
		this.set(touch);
	}
	
	public void setNowPressure(float pressure) {
		this.nowPressure = pressure;
	}
	
	public void setNowX(float nowX) {
		this.nowX = nowX;
	}
	
	public void setNowY(float nowY) {
		this.nowY = nowY;
	}
	
	public void setPointerId(int pointerId) {
		this.pointerId = pointerId;
	}
	
	public void setPreviousPressure(float pressure) {
		this.previousPressure = pressure;
	}
	
	public void setPreviousX(float previousX) {
		this.previousX = previousX;
	}
	
	public void setPreviousY(float previousY) {
		this.previousY = previousY;
	}
	
	public void setTime(long time) {
		this.time = time;
	}
	
	public void setType(TouchType type) {
		this.type = type;
	}
	
	/**
	 * 現在(Now)の値を直前(Previous)の値にコピーします。
	 */
	public void copyNowToPrevious() {
		// Time, id and type are not shifted; only position and pressure have previous slots.
		this.previousX = this.nowX;
		this.previousY = this.nowY;
		this.previousPressure = this.nowPressure;
	}

}
