/*
 * Checks how the share-target activity answers the intent that opens it. It always finishes during
 * setup. With a name it returns RESULT_OK carrying the given action, the name and its own class
 * name. With a null name it returns RESULT_CANCELED.
 */
package jp.ne.cytemex.ibispaintx.app.artlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ArtListShareTargetActivityTest {
    /** Starts the share target with the extras IbisPaintActivity puts into the IPV share chooser. */
    private ShadowActivity pick(String name, String action) {
        // The two extras are the activity's only input, and the action is passed exactly as given,
        // so an empty string covers the case with no action.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtListShareTargetActivity.class)
                .putExtra("ART_LIST_SHARE_TARGET_NAME", name).putExtra("ART_LIST_SHARE_TARGET_ACTION", action);
        Activity target = Robolectric.buildActivity(ArtListShareTargetActivity.class, intent).setup().get();
        // Every case finishes at once, so callers read the answer from the shadow's result code
        // and result intent.
        assertTrue(target.isFinishing());
        return shadowOf(target);
    }

    @Test
    public void answersWithTheActionAndNameOrCancels() {
        ShadowActivity picked = pick("Art 1", "jp.example.IMPORT_IPV");
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        assertEquals("jp.example.IMPORT_IPV", picked.getResultIntent().getAction());
        assertEquals("Art 1", picked.getResultIntent().getStringExtra("ART_LIST_SHARE_TARGET_NAME"));
        assertEquals(ArtListShareTargetActivity.class.getName(), picked.getResultIntent().getStringExtra("ART_LIST_SHARE_TARGET_CLASS_NAME"));

        // The engine may give no action: the result then carries none.
        assertNull(pick("Art 1", "").getResultIntent().getAction());

        // A null name alone leads to a cancel, even with a valid action beside it.
        assertEquals(Activity.RESULT_CANCELED, pick(null, "jp.example.IMPORT_IPV").getResultCode());
    }
}
