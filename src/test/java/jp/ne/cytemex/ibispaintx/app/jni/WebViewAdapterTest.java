/*
 * Drives WebViewAdapter, read by reflection from the GL view, through a web view's life as the
 * engine uses it, and checks WebViewCookieManager on its own. A view asked for off the main thread
 * is made only when the main looper runs. It is wrapped in a container added to the canvas frame
 * and counted by the activity. Loading sends the app's custom header, and destroying removes the
 * wrapper, lowers the count and destroys the WebView. The frame's child count taken first is the
 * baseline.
 */
package jp.ne.cytemex.ibispaintx.app.jni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import jp.ne.cytemex.ibispaint.app.R;
import jp.ne.cytemex.ibispaintx.app.glwtk.GlapeView;
import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;
import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;

@RunWith(RobolectricTestRunner.class)
public class WebViewAdapterTest {

    @Test
    public void engineOpensLoadsAndClosesAWebViewInTheCanvasFrame() throws Exception {
        IbisPaintActivity activity = Robolectric.buildActivity(IbisPaintActivity.class).setup().get();
        Field field = GlapeView.class.getDeclaredField("webViewAdapter");
        field.setAccessible(true);
        WebViewAdapter adapter = (WebViewAdapter) field.get(activity.findViewById(R.id.ibis_paint_gl_view));
        FrameLayout frame = activity.findViewById(R.id.ibis_paint_frame);
        int children = frame.getChildCount();

        // The engine calls from its own thread: the view is made on the UI thread.
        int[] id = new int[1];
        // The id leaves the lambda through the array, and join makes it readable here.
        Thread engine = new Thread(() -> id[0] = adapter.createWebView(10, 20, 200, 100));
        engine.start();
        engine.join();
        // Until the looper runs, the activity counts no web view.
        assertEquals(0, activity.getWebViewCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getWebViewCount());
        assertEquals(children + 1, frame.getChildCount());
        // The wrapper is the child at the baseline index, and its top margin is the 20 from the
        // request.
        ViewGroup wrapper = (ViewGroup) frame.getChildAt(children);
        assertEquals(20, ((FrameLayout.LayoutParams) wrapper.getLayoutParams()).topMargin);

        String url = ApplicationUtil.getServiceUrl() + "page.jsp";
        // Loading from the test thread takes effect at once, and the shadow keeps the last url and
        // the extra headers sent with it.
        adapter.loadUrl(id[0], url);
        WebView webView = (WebView) wrapper.getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The request carries the custom header, with the name and value that ApplicationUtil
        // gives.
        assertEquals(ApplicationUtil.getHttpRequestCustomHeaderValue(),
                shadowOf(webView).getLastAdditionalHttpHeaders().get(ApplicationUtil.getHttpRequestCustomHeaderName()));

        adapter.destroyWebView(id[0]);
        assertEquals(0, activity.getWebViewCount());
        assertEquals(children, frame.getChildCount());
        // After destroy, getUrl for the old id gives null.
        assertNull(adapter.getUrl(id[0]));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void cookiesAreSetAndReadBack() {
        WebViewCookieManager cookies = new WebViewCookieManager();
        cookies.setCookie("http://127.0.0.1/", "session=abc");
        // A cookie set for the root path is returned for a page under it.
        assertTrue(cookies.getCookie("http://127.0.0.1/page").contains("session=abc"));
        // An empty url gives the empty string.
        assertEquals("", cookies.getCookie(""));

        cookies.removeCookiesAll();
        // After all cookies are removed, the lookup gives null rather than an empty string.
        assertNull(cookies.getCookie("http://127.0.0.1/"));
    }
}
