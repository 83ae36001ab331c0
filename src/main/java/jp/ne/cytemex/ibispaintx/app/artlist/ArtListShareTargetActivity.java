/*
 * Activity with no UI that checks its launch intent and at once returns a result to whoever
 * started it. It requires an artwork name extra; it copies an optional action onto the reply and
 * tags the reply with its own class name. Any missing input cancels instead.
 */
package jp.ne.cytemex.ibispaintx.app.artlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.diagnostics.DebugLog;

public class ArtListShareTargetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // With no intent there is nothing to echo back, so the caller gets RESULT_CANCELED and no
        // data.
        if (intent == null) {
            DebugLog.logWarning(ArtListShareTargetActivity.class.getSimpleName(), "onCreate: There is no launch intent.");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        final String artName = intent.getStringExtra("ART_LIST_SHARE_TARGET_NAME");
        // An empty name is rejected the same as a missing one.
        if (artName == null || artName.length() <= 0) {
            DebugLog.logWarning(ArtListShareTargetActivity.class.getSimpleName(), "onCreate: Artwork name was not designated.");
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        final Intent resultIntent = new Intent();

        final String action = intent.getStringExtra("ART_LIST_SHARE_TARGET_ACTION");
        // The action is optional; without one the reply intent has no action set.
        if (action != null && action.length() > 0) {
            resultIntent.setAction(action);
        }

        // Lets the receiver identify which target class produced the result.
        resultIntent.putExtra("ART_LIST_SHARE_TARGET_CLASS_NAME", ArtListShareTargetActivity.class.getName());
        resultIntent.putExtra("ART_LIST_SHARE_TARGET_NAME", artName);
        // The result must be set before finish, because a result set after finish is not
        // delivered.
        setResult(Activity.RESULT_OK, resultIntent);

        finish();
    }
}
