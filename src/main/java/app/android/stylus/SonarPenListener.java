/*
 * Callbacks a SonarPen driver uses for wait indicators and attach or detach.
 */
package app.android.stylus;

import java.util.EventListener;

public interface SonarPenListener extends EventListener {
	void showWaitIndicator();
	void hideWaitIndicator();
	void onSonarPenAttached();
	void onSonarPenDetached();
}
