/*
 * Drives ClipStudioActivity with an intent that holds serialized ArtInformation bytes and an art
 * list mode. With art, it loads an authorization page built from the service URL and the language
 * into its WebView, and cancel finishes it with RESULT_CANCELED and the mode handed back. Without
 * art it finishes inside onCreate. Its WebViewClient keeps the authorization page in the view,
 * sends other http links to an ACTION_VIEW activity, and treats ibispaintclip links as commands:
 * an error code shows an alert, and a trailing closed segment also finishes the activity.
 */
package jp.ne.cytemex.ibispaintx.app.clipstudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.configuration.ArtInformation;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

@RunWith(RobolectricTestRunner.class)
public class ClipStudioActivityTest {

    @Test
    public void loadsAuthorizationPageForTheArtAndFinishesWithoutOne() throws IOException {
        ClipStudioActivity activity = Robolectric.buildActivity(ClipStudioActivity.class, artIntent()).setup().get();
        String url = shadowOf((WebView) activity.findViewById(R.id.clipstudio_webView)).getLastLoadedUrl();
        // The value after tid= is not compared, so only the start and the end of the URL are
        // checked.
        assertTrue(url, url.startsWith(ApplicationUtil.getServiceUrl() + "clip/redirectAuthorization.jsp?tid="));
        assertTrue(url, url.endsWith("&pt=1&at=1&lang=" + ApplicationUtil.getLanguage()));
        activity.onClickCancelButton(null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The mode 0 put into the intent comes back, and the -1 default would show a missing
        // extra.
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("ART_LIST_MODE", -1));

        // Android runs no onStart after a finish() in onCreate, so only create() is driven here.
        Intent noArt = new Intent(RuntimeEnvironment.getApplication(), ClipStudioActivity.class);
        ClipStudioActivity finished = Robolectric.buildActivity(ClipStudioActivity.class, noArt).create().get();
        assertTrue(finished.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finished).getResultCode());
    }

    @Test
    public void pageLinksAreRoutedByScheme() throws IOException {
        ClipStudioActivity activity = Robolectric.buildActivity(ClipStudioActivity.class, artIntent()).setup().get();
        WebView webView = activity.findViewById(R.id.clipstudio_webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false lets the WebView load the page itself, while true means the client
        // handled the link.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://accounts.clip-studio.com/authorization?x=1"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/other"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Code 500 maps to the ClipUpload_Server_Error message, and without the closed segment the
        // activity stays open.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ibispaintclip://error.code/500"));
        assertEquals("ClipUpload_Server_Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        // An unmapped code such as 999 with the closed segment still finishes the activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ibispaintclip://error.code/999/closed"));
        assertTrue(activity.isFinishing());
    }

    private static Intent artIntent() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // A default ArtInformation is written with DataOutputStream, so the extra holds bytes in
        // the form the activity reads back.
        new ArtInformation().serialize(new DataOutputStream(data));
        return new Intent(RuntimeEnvironment.getApplication(), ClipStudioActivity.class)
                .putExtra("ART_LIST_MODE", 0).putExtra("ART_INFO_DATA", data.toByteArray());
    }
}
