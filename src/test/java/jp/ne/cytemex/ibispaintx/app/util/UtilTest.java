/*
 * Exercises the static helpers in StringUtil, ResourceUtil, SystemUtil and DeviceUtil under
 * Robolectric. The string cases check HTML and URI escaping, and cutting text to a UTF-8 byte
 * budget without splitting a surrogate pair. The resource cases read a bundled PNG both as bytes
 * and as pixels. The device case starts the main activity, compares window and screen sizes with
 * what the framework reports, then changes the cut-out insets and puts them back.
 */
package jp.ne.cytemex.ibispaintx.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.ne.cytemex.ibispaintx.app.glwtk.IbisPaintActivity;

/** The helpers the engine calls for texts, resources and device facts. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * One emoji outside the BMP: two chars in Java, four bytes in UTF-8.
     */
    private static final String PAIR = "\uD83D\uDE00";

    @Test
    public void encodersAndByteLengthShortening() {
        // Spaces become &nbsp; and the apostrophe becomes a numeric reference.
        assertEquals("&lt;a&nbsp;&amp;&nbsp;&quot;b&#39;&gt;", StringUtil.encodeHtml("<a & \"b'>"));
        // Only # and % are escaped here; the slash stays.
        assertEquals("a%23b%25c/d", StringUtil.encodeContentUri("a#b%c/d"));
        // Form-style encoding: a space becomes +, the slash is escaped, and ü becomes its two
        // UTF-8 bytes C3 BC.
        assertEquals("a+b%2F%C3%BC", StringUtil.encodeUrl("a b/\u00fc"));
        // Each of these kana is 3 UTF-8 bytes, so 7 bytes hold two (6) but not three (9).
        assertEquals("\u3042\u3044", StringUtil.getByteLengthRestrictedString("\u3042\u3044\u3046", 7, "UTF-8"));
        // 10 bytes exceed 8, so five letters plus the 3-byte "..." fill exactly 8.
        assertEquals("abcde...", StringUtil.getByteLengthShortenString("abcdefghij", 8, "UTF-8"));
        // "x" + pair + "yz" fits 7 bytes; taking 3 chars back for "..." would cut the pair in two.
        assertEquals("x...", StringUtil.getByteLengthShortenString("x" + PAIR + "yzw", 7, "UTF-8"));
        // "a" plus the pair is 5 bytes; with 4 allowed, the whole pair is dropped rather than half
        // of it.
        assertEquals("a", StringUtil.getByteLengthRestrictedString("a" + PAIR, 4, "UTF-8"));
    }

    @Test
    public void namedResourcesGiveBytesAndPixels() {
        byte[] png = ResourceUtil.getResourceBinary("one_dot.png");
        // A PNG starts with byte 0x89 followed by "PNG", so byte 1 is 'P'.
        assertEquals('P', png[1]);
        int[] pixels = ResourceUtil.getResourceImagePixels("one_dot.png");
        // The pixel array leads with width and height, then holds one int per pixel.
        assertEquals(2 + pixels[0] * pixels[1], pixels.length);
        assertArrayEquals(pixels, ResourceUtil.getImagePixelsFromBinary(png));
        // An empty raw resource is empty data, not a failure.
        assertArrayEquals(new byte[0], ResourceUtil.getResourceBinary("brush_color_leaf1.dat"));
        assertNull(ResourceUtil.getResourceBinary("no_such.png"));
        assertNull(ResourceUtil.getResourceImagePixels("no_such.png"));
        assertNull(ResourceUtil.getImagePixelsFromBinary(new byte[] { 1, 2, 3 }));
    }

    @Test
    public void deviceFactsAndWindowSizeOfTheMainActivity() {
        // setup() takes the activity through create, start and resume, so its window has been laid
        // out.
        Activity activity = Robolectric.buildActivity(IbisPaintActivity.class).setup().get();
        assertEquals(activity.getWindow().getDecorView().getWidth(), SystemUtil.getWindowWidth());
        assertEquals(activity.getWindow().getDecorView().getHeight(), SystemUtil.getWindowHeight());
        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(display);
        Point subtraction = DeviceUtil.getScreenSizeSubtractionSize();
        assertEquals(display.x - subtraction.x, DeviceUtil.getScreenWidth(0));
        assertEquals(display.y - subtraction.y, DeviceUtil.getScreenHeight(0));
        assertEquals(activity.getResources().getDisplayMetrics().density, DeviceUtil.getScreenScale(0), 0f);
        assertEquals("en-rUS", DeviceUtil.getCurrentLocale());
        assertFalse(DeviceUtil.isTablet());

        // The cut-out insets come as top, left, right, bottom and add to the screen size.
        Rect saved = DeviceUtil.getCutOutAreaInset();
        try {
            // Top 10, left 1, right 2, bottom 5: the width grows by 1 + 2 = 3 and the height by 10
            // + 5 = 15.
            DeviceUtil.setCutOutAreaInset(10, 1, 2, 5);
            assertEquals(display.x - subtraction.x + 3, DeviceUtil.getScreenWidth(0));
            assertEquals(display.y - subtraction.y + 15, DeviceUtil.getScreenHeight(0));
            assertTrue(DeviceUtil.hasScreenTopNotch(0));
            assertFalse(DeviceUtil.hasScreenTopNotch(1));
        } finally {
            // Putting the saved insets back keeps later tests from seeing the changed screen size.
            DeviceUtil.setCutOutAreaInset(saved.top, saved.left, saved.right, saved.bottom);
        }
    }
}
