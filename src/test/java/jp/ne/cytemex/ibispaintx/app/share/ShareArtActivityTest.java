/*
 * Opens ShareArtActivity with ART_ID and ART_NAME extras and checks its title, the BrowserActivity
 * intent started by the open-website button, and that each exit finishes the activity. Because
 * setup() runs creation, a missing name already ends the activity by the time open returns.
 */
package jp.ne.cytemex.ibispaintx.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.network.BrowserActivity;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareArtActivityTest {
    private static ShareArtActivity open(String artId, String artName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareArtActivity.class)
                .putExtra("ART_ID", artId).putExtra("ART_NAME", artName);
        return Robolectric.buildActivity(ShareArtActivity.class, intent).setup().get();
    }

    @Test
    public void opensThePostedArtworkPageOrCloses() {
        ShareArtActivity share = open("a/1", "Cat");
        assertEquals("\"Cat\" has been posted", ((TextView) share.findViewById(R.id.dialog_share_art_title_text_view)).getText().toString());
        // The click handlers are called directly, so no view is passed.
        share.onClickOpenWebsiteButton(null);
        Intent browser = shadowOf(share).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The art id is URL-encoded inside art.jsp?id=, so a/1 becomes a%2F1.
        assertEquals(ApplicationUtil.getServiceUrl() + "art.jsp?id=a%2F1", browser.getStringExtra("URL"));
        assertTrue(share.isFinishing());

        ShareArtActivity closed = open("a/1", "Cat");
        closed.onClickCloseButton(null);
        assertTrue(closed.isFinishing());

        // Without the artwork there is nothing to share.
        assertTrue(open("a/1", null).isFinishing());
    }
}
