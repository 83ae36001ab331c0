package jp.ne.cytemex.ibispaintx.app.util.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started only to bring the application's task to the front: it finishes at once and leaves the
 * screen that was on top of the task showing.
 */
public class ForegroundTargetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
