// Stand-in for the ad SDK's ad publisher list. With no ad service, the only publisher is None.
package ads;

public enum AdPublisher {
	None;

	/** Null for a value no publisher has. */
	public static AdPublisher fromValue(int value) {
		return (value >= 0 && value < values().length) ? values()[value] : null;
	}
}
