package callback;

/**
 * Listener interface.
 */
public interface Callback {

    /**
     * Called when the value is changed.
     *
     * @param amount Amount.
     */
    void onChanged(int amount);

    /**
     * Called when a reset is completed.
     */
    void onReset();
}
