package callback;

/**
 * Listener interface.
 */
public interface Callback {

    /**
     * Called when the pen's state is changed.
     *
     * @param state The new state.
     */
    void onChanged(int state);

    /**
     * Called when a reset is completed.
     */
    void onReset();
}
