// Stand-in for the reward-ad SDK's reward modes. The engine sees a mode as its ordinal.
package reward;

public enum RewardMode {
	DEFAULT,
	TIMED;

	/** Null for a value no mode has. */
	public static RewardMode fromValue(int value) {
		return (value >= 0 && value < values().length) ? values()[value] : null;
	}
}
