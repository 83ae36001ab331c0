package jp.ne.cytemex.ibispaintx.app.glwtk;

import java.util.HashMap;
import java.util.Map;

/**
 * ネイティブ側の Glape::Touch::Type Enum と対応した Java クラス。
 */
public enum TouchType {
	/**
	 * The numbers must match the native Glape::Touch::Type values, since getValue and get exchange
	 * them.
	 */
	None(0),
	Began(1),
	Moved(2),
	Ended(3),
	Cancelled(4),
	Stayed(5),
	Unknown(6),
	;
	
	private int value;
	
	/**
	 * TouchType 値と TouchType の Map。
	 */
	private static Map<Integer, TouchType> valueMap = new HashMap<Integer, TouchType>();
	static {
		for (TouchType t : TouchType.values()) {
			// Two constants sharing a number would leave only the last one in the map.
			valueMap.put(t.value, t);
		}
	}
	
	/**
	 * コンストラクタ。
	 * @param value TouchType 値。
	 */
	private TouchType(int value) {
		this.value = value;
	}
	
	/**
	 * 指定されたTouchType値に対応する TouchType を取得する。
	 * @param value TouchType 値。
	 * @return TouchType 値に対応する TouchType。存在しない場合は None。
	 */
	static public TouchType get(int value) {
		// Any number not in the map, for example 7, gives None, not Unknown.
		TouchType touchType = valueMap.get(value);
		return (touchType != null) ? touchType : TouchType.None;
	}
	
	/**
	 * TouchType 値を取得する。
	 * @return TouchType 値。
	 */
	public int getValue() {
		return this.value;
	}
}
