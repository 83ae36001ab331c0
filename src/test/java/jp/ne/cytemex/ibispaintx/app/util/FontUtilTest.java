package jp.ne.cytemex.ibispaintx.app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import jp.ne.cytemex.ibispaintx.app.jni.FontManager;

/** Text bitmaps, metrics and fonts as the engine asks for them; text is drawn for real (graphics mode NATIVE). */
@RunWith(RobolectricTestRunner.class)
public class FontUtilTest {

    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;
    private static final int[] EMPTY = {0, 0, 0, 0};

    // A centred 40 px label in the default family.
    private static int[] label(int adjustment, String text, int style, float maxWidth) {
        return FontUtil.createTextBitmap(adjustment, text, "DEFAULT", 40f, style, 1, 1, 1024, maxWidth, 1000f, 0f);
    }

    // Red 40 px text with a blue border of the given width, on the given background.
    private static int[] shape(String text, boolean vertical, float border, int background, float padding, int maxSize) {
        return FontUtil.createTextShapeBitmap(0, text, "DEFAULT", 0, vertical, true, 0, 0, 40f, RED, BLUE, border,
                background, padding, padding, 0, 0f, 0f, 0f, 0f, 0f, maxSize, 1000f);
    }

    // Pixels of the given colour after the 4-int header (width, height, image width, image height), or any visible when 0.
    private static int count(int[] bitmap, int colour) {
        assertEquals(Arrays.toString(Arrays.copyOf(bitmap, 4)), bitmap[2] * bitmap[3] + 4, bitmap.length);
        int n = 0;
        for (int i = 4; i < bitmap.length; i++) {
            n += (colour == 0 ? bitmap[i] >>> 24 != 0 : bitmap[i] == colour) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void labelBitmap() {
        int[] one = label(0, "Label", Typeface.NORMAL, 1000f);
        assertArrayEquals(new int[] {one[2], one[3]}, new int[] {one[0], one[1]});
        assertTrue(one[2] > 0 && count(one, 0) > 0);
        int[] two = label(0, "Label\nLabel", Typeface.NORMAL, 1000f);
        assertEquals(one[0], two[0]);
        assertEquals(2 * one[1], two[1], 1);
        // the style reaches the paint: bold strokes cover more pixels
        assertTrue(count(label(0, "Label", Typeface.BOLD, 1000f), 0) > count(one, 0));
        assertArrayEquals(EMPTY, label(0, "", Typeface.NORMAL, 1000f));
        assertArrayEquals(EMPTY, label(2, "", Typeface.NORMAL, 1000f));
    }

    @Test
    public void labelModesKeepToTheMaximumWidth() {
        String text = "The quick brown fox jumps";
        int[] normal = label(0, text, Typeface.NORMAL, 150f);
        assertTrue(normal[0] > 150 && normal[2] == 150);
        // truncation (3 at the start, 5 at the end): one line with an ellipsis
        int[] start = label(3, text, Typeface.NORMAL, 150f);
        int[] end = label(5, text, Typeface.NORMAL, 150f);
        assertTrue(start[0] <= 150 && end[0] <= 150 && end[1] == normal[1]);
        assertNotEquals(Arrays.toString(start), Arrays.toString(end));
        // line break: wrapped lines; a word too wide on its own is drawn smaller
        int[] wrapped = label(2, text, Typeface.NORMAL, 150f);
        assertTrue(wrapped[0] <= 150 && wrapped[1] >= 3 * normal[1]);
        int[] shrunk = label(2, "Supercalifragilistic", Typeface.NORMAL, 150f);
        assertTrue(count(shrunk, 0) > 0 && shrunk[0] <= 150 && shrunk[1] < normal[1]);
    }

    @Test
    public void textShapeBitmap() {
        int[] horizontal = shape("Text", false, 4f, 0, 5f, 1024);
        assertTrue(horizontal[2] > horizontal[3]);
        assertTrue(count(horizontal, RED) > 0 && count(horizontal, BLUE) > 0);
        int[] vertical = shape("縦書きの文字", true, 4f, 0, 5f, 1024);
        assertTrue(vertical[3] > 3 * vertical[2]);
        assertTrue(count(vertical, RED) > 0 && count(vertical, BLUE) > 0);
    }

    @Test
    public void textShapeRules() {
        assertArrayEquals(EMPTY, shape("", true, 0f, 0, 0f, 1024));
        // the background covers the bitmap; a side past maxSize is cut there, the header keeps its size
        int[] clamped = shape("Clamped text that runs on and on", false, 0f, 0xFF00FF00, 10f, 100);
        assertTrue(clamped[3] == 100 && clamped[1] > 100);
        assertEquals(clamped[2] * clamped[3], count(clamped, 0));
        assertTrue(count(clamped, RED) > 0);
        // in vertical text up to two digits stand upright in one cell; longer runs turn with the line
        int[] oneDigit = shape("あ1", true, 0f, 0, 0f, 1024);
        assertEquals(oneDigit[1], shape("あ12", true, 0f, 0, 0f, 1024)[1]);
        assertTrue(shape("あ123", true, 0f, 0, 0f, 1024)[1] > oneDigit[1]);
    }

    @Test
    public void metricsAndCatalogue() {
        float[] metrics = FontUtil.getFontMetrics("DEFAULT", 40f);
        assertTrue(metrics[0] > 0 && metrics[1] > 0 && 0 < metrics[4] && metrics[4] < metrics[5]);
        assertEquals(metrics[0] + metrics[1] + metrics[2], metrics[3], 0.001f);
        int[] one = FontUtil.getTextDrawSize("ab", "DEFAULT", 40f, 4f);
        int[] two = FontUtil.getTextDrawSize("ab\nabcd", "DEFAULT", 40f, 4f);
        assertEquals((int) Math.ceil(metrics[0] + metrics[1]), one[1]);
        assertEquals((int) Math.ceil(2 * (metrics[0] + metrics[1]) + 4), two[1]);
        assertTrue(two[0] > one[0]);

        assertArrayEquals(new String[] {"DEFAULT", "MONOSPACE", "SANS-SERIF", "SERIF"}, FontUtil.getFontFamilyList());
        assertArrayEquals(new String[] {"SERIF", "SERIF_BOLD", "SERIF_ITALIC", "SERIF_BOLD_ITALIC"}, FontUtil.getFontList("SERIF"));
        assertEquals(0, FontUtil.getFontList("Unknown").length);
        String[] fonts = FontUtil.getFontList();
        assertEquals(16, fonts.length);
        for (int i = 0; i < fonts.length; i++) {
            assertEquals(fonts[i], i % 4, FontUtil.getTypeface(fonts[i]).getStyle());
        }
        assertEquals("SANS-SERIF-BOLD-ITALIC", FontUtil.getFontFullName("SANS-SERIF_BOLD_ITALIC"));
        // the engine stand-in answers resource keys, so the display name is the style key chosen
        assertEquals("Font_Style_Bold_Italic", FontUtil.getFontDisplayName("SERIF_ITALIC_BOLD"));
        assertEquals("Font_Style_Normal", FontUtil.getFontDisplayName("MONOSPACE"));
    }

    @Test
    public void fontRegistry() throws Exception {
        String path = new File(FontUtilTest.class.getResource("AndroidClock.ttf").toURI()).getPath();
        assertNull(FontUtil.getTypeface("Clock"));
        try {
            FontManager.addToFileMap("Clock", path);
            Typeface clock = FontUtil.getTypeface("Clock");
            assertNotNull(clock);
            assertSame(clock, FontUtil.getTypeface("Clock"));
            assertNotEquals(FontUtil.getTextDrawSize("12:00", "DEFAULT", 40f, 0f)[0], FontUtil.getTextDrawSize("12:00", "Clock", 40f, 0f)[0]);
            FontManager.registerPrimeFontToFontManager("Prime", path);
            assertNotNull(FontUtil.getTypeface("Prime"));
            FontManager.unregisterPrimeFontFromFontManager("Prime");
            assertNull(FontUtil.getTypeface("Prime"));
        } finally {
            FontManager.clearFileMap();
            FontManager.unregisterAllPrimeFontsFromFontManager();
        }
        assertNull(FontUtil.getTypeface("Clock"));
    }
}
