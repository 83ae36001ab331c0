/*
 * Lays out text as vertical columns for drawing on an Android canvas. measureSegments walks the
 * pieces returned by splitWords with one LayoutCursor, and findBreakEnd cuts each piece into runs
 * that are either stacked character by character or kept as one line. createSegment turns each run
 * into a Segment. finishLine closes each full column and records the column's last segment index
 * and size, which the final gravity pass uses. buildLayouts then turns every Segment into
 * DynamicLayouts with an origin, angle and anchor, mirroring x against the viewport width so the
 * first column lands at the right edge. The static drawSettings table feeds both the measuring and
 * the drawing of single characters.
 */
package layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;

import app.diagnostics.CharClassifier;
import app.diagnostics.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields such as textSize, letterSpacing, lineSpacing, maxSize, maxWidth, offsetX, offsetY,
 * gravity, adjustment, enabled and text are used here but not declared here, so they come from
 * TextLayout.
 */
public class VerticalTextLayout extends TextLayout {
  private static final String TAG = "VerticalTextLayout";

  /**
   * Keyed by the whole cluster string built by appendRun, so a character followed by a combining
   * mark or variation selector forms a different key and gets no entry. It is static, so every
   * instance shares it, and the shown code only reads it after the static block fills it.
   */
  private static final Map<String, CharDrawSetting> drawSettings = new HashMap<>();

  static {
    // Rotation angle and offsets (in multiples of the text size) of characters drawn one by one
    // in vertical runs.
    drawSettings.put("\u2013", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u2014", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u2015", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u2025", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u2026", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u2329", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u232a", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u3001", new CharDrawSetting(0.0f, 0.6f, -0.6f));
    drawSettings.put("\u3002", new CharDrawSetting(0.0f, 0.6f, -0.6f));
    drawSettings.put("\u3008", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u3009", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u300a", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u300b", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u300c", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u300d", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u300e", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u300f", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u3010", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u3011", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u3014", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u3015", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u3016", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u3017", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u3018", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u3019", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u301a", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u301b", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\u301c", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u301d", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u301e", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u301f", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u3030", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u3041", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u3043", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u3045", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u3047", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u3049", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u3063", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u3083", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u3085", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u3087", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u308e", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u3095", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u3096", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u309b", new CharDrawSetting(0.0f, 0.6f, 0.7f));
    drawSettings.put("\u309c", new CharDrawSetting(0.0f, 0.6f, 0.7f));
    drawSettings.put("\u30a0", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u30a1", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30a3", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30a5", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30a7", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30a9", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30c3", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30e3", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30e5", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30e7", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30ee", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30f5", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30f6", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u30fc", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\u3127", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u31f0", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31f1", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31f2", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31f3", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31f4", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31f5", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31f6", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31f7", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31f8", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31f9", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31fa", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31fb", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31fc", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31fd", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31fe", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u31ff", new CharDrawSetting(0.0f, 0.1f, -0.1f));
    drawSettings.put("\u3300", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3301", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3302", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3303", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3304", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3305", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3306", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3307", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3308", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3309", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u330a", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u330b", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u330c", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u330d", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u330e", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u330f", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3310", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3311", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3312", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3313", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3314", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3315", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3316", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3317", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3318", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3319", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u331a", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u331b", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u331c", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u331d", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u331e", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u331f", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3320", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3321", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3322", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3323", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3324", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3325", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3326", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3327", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3328", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3329", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u332a", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u332b", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u332c", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u332d", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u332e", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u332f", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3330", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3331", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3332", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3333", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3334", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3335", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3336", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3337", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3338", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3339", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u333a", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u333b", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u333c", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u333d", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u333e", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u333f", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3340", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3341", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3342", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3343", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3344", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3345", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3346", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3347", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3348", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3349", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u334a", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u334b", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u334c", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u334d", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u334e", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u334f", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3350", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3351", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3352", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3353", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3354", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3355", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3356", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u3357", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u337b", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u337c", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u337d", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u337e", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\u337f", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\ufe50", new CharDrawSetting(0.0f, 0.3f, -0.6f));
    drawSettings.put("\ufe51", new CharDrawSetting(0.0f, 0.3f, -0.6f));
    drawSettings.put("\ufe52", new CharDrawSetting(0.0f, 0.3f, -0.6f));
    drawSettings.put("\ufe59", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\ufe5a", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\ufe5b", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\ufe5c", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\ufe5d", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\ufe5e", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\uff01", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\uff08", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\uff09", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\uff0c", new CharDrawSetting(0.0f, 0.6f, -0.6f));
    drawSettings.put("\uff0e", new CharDrawSetting(0.0f, 0.6f, -0.6f));
    drawSettings.put("\uff1a", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\uff1b", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\uff1f", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\uff3b", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\uff3d", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\uff3f", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\uff5b", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\uff5c", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\uff5d", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\uff5e", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    drawSettings.put("\uff5f", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\uff60", new CharDrawSetting(90.0f, 0.0f, 0.05f));
    drawSettings.put("\uffe3", new CharDrawSetting(90.0f, 0.0f, 0.0f));
    // Keys built from a surrogate pair match the two-char string that appendCodePoint produces for
    // one supplementary code point.
    drawSettings.put("\ud83c\ude00", new CharDrawSetting(0.0f, 0.0f, 0.0f));
    drawSettings.put("\ud83c\ude01", new CharDrawSetting(0.0f, 0.0f, 0.0f));
  }

  /**
   * Mutable position for one measuring pass, shared by measureSegments, splitAndLayoutText,
   * createSegment, finishLine and findBreakEnd; measureSegments creates a new one on every call.
   */
  private class LayoutCursor {
    /**
     * x of the current column in layout space. finishLine moves it past the closed column plus
     * line spacing, and layout stops once it reaches maxSize.
     */
    public float cursorX = 0.0f;
    /**
     * Distance down the current column where the next segment starts; createSegment advances it
     * and finishLine resets it to zero.
     */
    public float cursorY = 0.0f;
    /**
     * Direction of the run being laid out: true stacks characters one by one, false keeps the run
     * as one line.
     */
    public boolean vertical = false;
    /**
     * Direction that findBreakEnd found after the break it returned; measureSegments copies it
     * into vertical once the current run is handled.
     */
    public boolean nextVertical = false;
    /**
     * Usable column height. A segment whose lineBounds.bottom exceeds it does not fit in the
     * column.
     */
    public float limit = 0.0f;

    public LayoutCursor() {
    }
  }

  /**
   * Per-character rotation in degrees plus offsets in multiples of textSize. measureCharacters
   * uses it for sizing and createVerticalLayouts uses it for drawing.
   */
  private static class CharDrawSetting {
    /**
     * A non-zero angle makes measureCharacters treat the character like a special cluster. Only
     * 90, -90, 270 and -270 swap its width and height during measurement.
     */
    public float angle;
    /**
     * offsetX and offsetY are scaled by textSize when drawn: with textSize 20, an offset of 0.6
     * moves the glyph by 12 pixels and -0.6 moves it by -12.
     */
    public float offsetX;
    public float offsetY;

    public CharDrawSetting(float angle, float offsetX, float offsetY) {
      this.angle = angle;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
    }

    @Override
    public String toString() {
      return "CharacterDrawSetting{" +
          "angle=" + angle +
          ", offsetX=" + offsetX +
          ", offsetY=" + offsetY +
          '}';
    }
  }

  /**
   * Passes TAG to the TextLayout constructor.
   */
  public VerticalTextLayout() {
    super(TAG);
  }

  // Dashes and ellipsis marks that always take the vertical path.
  private boolean isBreakPunctuation(int code, int next) {
    // Compares decimal code points only. next is not read, so the result depends on code alone. A
    // true result makes findBreakEnd treat the character as stacked and makes isCompactText reject
    // the run.
    return code == 8211 || code == 8212 || code == 8213
        || code == 8229 || code == 8230
        || code == 8275 || code == 8943 || code == 8944 || code == 8945;
  }

  // Measures a run laid out as a single horizontal line that is drawn upright inside the column.
  private void measureHorizontalRun(TextPaint paint,
                                    Spanned spanned,
                                    RectF bounds,
                                    RectF lineBounds) {
    // On null or empty input it returns without writing, so bounds and lineBounds keep whatever
    // values they held.
    if (null == paint || null == spanned || spanned.length() <= 0 || null == bounds || null == lineBounds) {
      return;
    }
    DynamicLayout layout = new DynamicLayout(spanned, paint, Integer.MAX_VALUE,
        Layout.Alignment.valueOf("ALIGN_LEFT"), 1.0f, 0.0f, false);
    bounds.left = layout.getLineLeft(0);
    bounds.top = layout.getLineTop(0);
    bounds.right = layout.getLineRight(0);
    bounds.bottom = layout.getLineBottom(0);

    // bounds moves left by half the spacing while lineBounds loses a full spacing from its right
    // edge. With textSize 20 and letterSpacing 0.1, spacing is 2, bounds shifts by -1 and
    // lineBounds.right drops by 2.
    if (letterSpacing != 0.0f) {
      lineBounds.set(bounds);
      float spacing = letterSpacing * textSize;
      bounds.offset(-spacing / 2.0f, 0.0f);
      // Clamps at left so a spacing wider than the run never yields a negative width.
      lineBounds.right = Math.max(lineBounds.left, lineBounds.right - spacing);
    } else {
      lineBounds.set(bounds);
    }
  }

  // Measures a run laid out as a single line that is drawn rotated by 90 degrees,
  // so width and height are swapped.
  private void measureVerticalRun(TextPaint paint,
                                  Spanned spanned,
                                  RectF bounds,
                                  RectF lineBounds) {
    if (null == paint || null == spanned || spanned.length() <= 0 || null == bounds || null == lineBounds) {
      return;
    }
    DynamicLayout layout = new DynamicLayout(spanned, paint, Integer.MAX_VALUE,
        Layout.Alignment.valueOf("ALIGN_LEFT"), 1.0f, 0.0f, false);
    bounds.left = layout.getLineLeft(0);
    bounds.top = layout.getLineTop(0);
    // Width and height swap because the run is drawn turned by 90 degrees: the line height becomes
    // the column width, and the line length becomes the height taken down the column.
    bounds.right = layout.getLineBottom(0);
    bounds.bottom = layout.getLineRight(0);

    if (letterSpacing != 0.0f) {
      lineBounds.set(bounds);
      float spacing = letterSpacing * textSize;
      // The same spacing rule as the upright run, applied along y: bounds rises by half the
      // spacing, and lineBounds.bottom loses a full spacing but never goes above top.
      bounds.offset(0.0f, -spacing / 2.0f);
      lineBounds.bottom = Math.max(lineBounds.top, lineBounds.bottom - spacing);
    } else {
      lineBounds.set(bounds);
    }
  }

  // Measures a run character by character, stacking each character below the previous one.
  private void measureCharacters(TextPaint paint,
                                 CharSequence text,
                                 RectF bounds,
                                 RectF lineBounds,
                                 List<String> words,
                                 List<RectF> wordBounds) {
    if (null == paint
        || null == text || text.length() <= 0
        || null == bounds
        || null == lineBounds) {
      return;
    }

    // The given paint is used as is; nothing in this method changes it.
    TextPaint workPaint = paint;
    int textLength = text.length();
    StringBuilder textBuffer = new StringBuilder();
    SpannableStringBuilder span = new SpannableStringBuilder();

    // Letter spacing in pixels, added below each character; shift moves every cluster by half of
    // it.
    float spaceHeight = letterSpacing * textSize;
    float shift = 0.0f;
    if (spaceHeight != 0.0f) {
      shift = -spaceHeight / 2.0f;
    }

    DynamicLayout layout = new DynamicLayout(span, workPaint, Integer.MAX_VALUE,
        Layout.Alignment.valueOf("ALIGN_LEFT"), 1.0f, 0.0f, false);

    RectF paddedBounds = new RectF();
    // Top of the next cluster, measured from the start of the run and grown after each cluster.
    float offsetY = 0.0f;

    // Height cut from the last plain character, kept so it can be given back before a following
    // special one. It is zero after any special or final character.
    float baseY = 0.0f;
    boolean specialCluster = false;
    // True when the previous cluster was special or had a non-zero draw angle.
    boolean enabledDrawing = false;
    int index = 0;

    while (index < textLength) {
      textBuffer.setLength(0);
      // specialCluster is appendRun's result: true when the cluster holds an emoji, pictograph,
      // dingbat, symbol or enclosed character. Such clusters are spaced like rotated ones.
      specialCluster = appendRun(text.toString(), index, textBuffer);

      if (textBuffer.length() == 0) {
        // No characters were appended, exit while loop.
        break;
      }

      String newText = textBuffer.toString();
      // Index just past this cluster; it both detects the last cluster and advances the loop.
      int cursor = index + textBuffer.length();

      boolean enabledDraw = false;
      // Looked up by the whole cluster string. A miss leaves drawSetting null, and the cluster is
      // then measured as plain unless appendRun reported it special.
      CharDrawSetting drawSetting = drawSettings.get(newText);
      if (null != drawSetting) {
        enabledDraw = (0.0f != drawSetting.angle);
      }

      // Restore the gap trimmed from the previous plain character before a special one.
      if ((enabledDraw || specialCluster) && !enabledDrawing) {
        offsetY += baseY;
      }

      span.clear();
      span.append(newText);

      RectF wordBoundsRect = new RectF();
      wordBoundsRect.left = layout.getLineLeft(0);
      wordBoundsRect.top = layout.getLineTop(0);
      wordBoundsRect.right = layout.getLineRight(0);
      wordBoundsRect.bottom = layout.getLineBottom(0);

      RectF charPaddedRect = new RectF(wordBoundsRect);
      // Example: with a line height of 24 and textSize 20, a plain character that is not the last
      // takes 20 pixels and baseY becomes 4. The last character, and every special or rotated one,
      // keeps the full 24, and baseY goes back to zero.
      if (cursor < textLength && !specialCluster && !enabledDraw) {
        // Plain characters advance by the text size instead of the full line height.
        charPaddedRect.bottom = charPaddedRect.top + textSize;
        baseY = wordBoundsRect.bottom - charPaddedRect.bottom;
      } else {
        baseY = 0.0f;
      }

      if (specialCluster || enabledDraw) {
        enabledDrawing = true;
      } else {
        enabledDrawing = false;
      }

      // shift moves every cluster left by half the letter spacing, and it is zero without
      // spacing.
      wordBoundsRect.offset(shift, offsetY);
      charPaddedRect.offset(shift, offsetY);

      // When a character is going to be rotated, we need to exchange width and height.
      if (null != drawSetting) {
        // Only quarter turns swap the rect sides, so a 180-degree setting keeps its measured size.
        if (drawSetting.angle == 90.0f
            || drawSetting.angle == -90.0f
            || drawSetting.angle == 270.0f
            || drawSetting.angle == -270.0f) {
          float width = wordBoundsRect.width();
          float height = wordBoundsRect.height();
          wordBoundsRect.right = wordBoundsRect.left + height;
          wordBoundsRect.bottom = wordBoundsRect.top + width;

          width = charPaddedRect.width();
          height = charPaddedRect.height();
          charPaddedRect.right = charPaddedRect.left + height;
          charPaddedRect.bottom = charPaddedRect.top + width;

          // For a rotated character, the spacing also lifts both rects by half of it and trims a
          // full spacing from the padded height, matching measureVerticalRun.
          if (spaceHeight != 0.0f) {
            shift = -spaceHeight / 2.0f;
            wordBoundsRect.offset(0.0f, shift);
            charPaddedRect.offset(0.0f, shift);
            charPaddedRect.bottom -= spaceHeight;
          }
        }
      }

      // words and wordBounds stay index-aligned: each cluster adds one entry to each list that is
      // given.
      if (null != words) {
        words.add(newText);
      }
      if (null != wordBounds) {
        wordBounds.add(wordBoundsRect);
      }

      // bounds gathers the full extents of the clusters, while paddedBounds gathers the trimmed
      // advance rects that later become lineBounds.
      unionRect(bounds, wordBoundsRect);
      unionRect(paddedBounds, charPaddedRect);
      // The next cluster starts below this one's padded bottom plus the letter spacing. Example: a
      // padded bottom of 20 and spacing 2 put the next top at 22.
      offsetY = charPaddedRect.bottom + spaceHeight;
      index = cursor;
    } // End of while (index < textLength).

    // Center every character horizontally in the run.
    if (null != wordBounds) {
      // Uses the width of bounds after every cluster was merged: a run 30 wide and a character 20
      // wide shift that character right by 5. This is skipped when wordBounds is null, as in the
      // calls from splitAndLayoutText.
      for (RectF wbr : wordBounds) {
        shift = (bounds.width() - wbr.width()) / 2.0f;
        wbr.offset(shift, 0.0f);
      }
    }

    // With spacing, lineBounds takes back the -spacing/2 shift on the left and ends spacing/2
    // inside the padded right edge. With spacing 2 and paddedBounds running from -1 to 19,
    // lineBounds spans 0 to 18.
    if (spaceHeight != 0.0f) {
      float topLeftX = paddedBounds.left + spaceHeight / 2.0f;
      lineBounds.set(topLeftX,
          paddedBounds.top,
          paddedBounds.right + spaceHeight / 2.0f - spaceHeight,
          paddedBounds.bottom);
    } else {
      lineBounds.set(paddedBounds);
    }
  }

  /**
   * Emits one upright layout, at angle 0, for a segment measured as a combined run. Segments that
   * are vertical, not combined, or have empty text add nothing.
   */
  private void createCombineLayouts(Segment segment, List<DynamicLayout> layouts, List<PointF> origins, List<Float> angles, List<PointF> anchors, Canvas canvas, TextPaint paint) {
    if (null == segment
        || null == layouts
        || null == origins
        || null == angles
        || null == anchors
        || null == canvas
        || null == paint) {
      DebugLog.logWarning(TAG, "createCombineDynamicLayouts: Parameter(s) is/are invalid.");
      return;
    }

    if (!segment.vertical && segment.combined && null != segment.text && segment.text.length() > 0) {
      // This line reads the inherited offsetX field, because the local offsetX declared below is
      // not yet in scope. The viewport is the canvas width less that margin on both sides, never
      // below zero.
      float viewportWidth = Math.max(0.0f, (float) canvas.getWidth() - offsetX * 2.0f);
      CharSequence subTxt = segment.text;

      layouts.add(new DynamicLayout(subTxt, paint, Integer.MAX_VALUE,
          Layout.Alignment.valueOf("ALIGN_LEFT"), 1.0f, 0.0f, false));

      // Mirrors x so that layout space, which runs rightwards, is drawn from the right edge. With
      // viewportWidth 500 and bounds.right 24, the run is drawn from x 476.
      float offsetX = viewportWidth - segment.bounds.right;
      origins.add(new PointF(offsetX, segment.bounds.top));
      angles.add(0.0f);
      // The anchor stays at zero because no rotation is applied.
      anchors.add(new PointF());
    }
  }

  /**
   * Emits one layout, turned by 90 degrees when drawn, for a segment that holds a one-line run.
   * Vertical or combined segments and empty text add nothing.
   */
  private void createHorizontalLayouts(Segment segment, List<DynamicLayout> layouts, List<PointF> origins, List<Float> angles, List<PointF> anchors, Canvas canvas, TextPaint paint) {
    if (null == segment
        || null == layouts
        || null == origins
        || null == angles
        || null == anchors
        || null == canvas
        || null == paint) {
      DebugLog.logWarning(TAG, "createHorizontalDynamicLayouts: Parameter(s) is/are invalid.");
      return;
    }

    if (!segment.vertical && !segment.combined && null != segment.text && segment.text.length() > 0) {
      layouts.add(new DynamicLayout(segment.text, paint, Integer.MAX_VALUE,
          Layout.Alignment.valueOf("ALIGN_LEFT"), 1.0f, 0.0f, false));

      // As in createCombineLayouts, offsetX here is the field; the local declared next shadows it
      // for the rest of the block.
      float viewportWidth = Math.max(0.0f, (float) canvas.getWidth() - offsetX * 2.0f);

      // The run is drawn rotated by 90 degrees about the top-right corner of its bounds.
      float offsetX = viewportWidth - segment.bounds.right;
      // Example: viewportWidth 500 and bounds from (0, 0) to (24, 200) give origin (476, -24),
      // angle 90 and anchor (476, 0), so the origin sits one column width above the anchor.
      origins.add(new PointF(offsetX, segment.bounds.top - segment.bounds.width()));
      angles.add(90.0f);
      anchors.add(new PointF(viewportWidth - segment.bounds.right, segment.bounds.top));
    }
  }

  /**
   * Emits one layout per stacked character of a vertical segment, using the words and wordBounds
   * that measureCharacters filled. Other segments add nothing.
   */
  private void createVerticalLayouts(Segment segment, List<DynamicLayout> layouts, List<PointF> origins, List<Float> angles, List<PointF> anchors, Canvas canvas, TextPaint paint) {
    if (null == segment
        || null == layouts
        || null == origins
        || null == angles
        || null == anchors
        || null == canvas
        || null == paint) {
      DebugLog.logWarning(TAG, "createVerticalDynamicLayouts: Parameter(s) is/are invalid.");
      return;
    }

    if (segment.vertical && !segment.combined && null != segment.words && segment.words.size() > 0
        && null != segment.wordBounds && segment.wordBounds.size() > 0) {
      // Walks only as far as the shorter list, so a character without bounds, or bounds without a
      // character, is dropped.
      int minSize = Math.min(segment.words.size(), segment.wordBounds.size());
      float viewportWidth = Math.max(0.0f, (float) canvas.getWidth() - offsetX * 2.0f);
      Layout.Alignment alignment = Layout.Alignment.valueOf("ALIGN_LEFT");

      for (int i = 0; i < minSize; i++) {
        String newText = segment.words.get(i);
        RectF wordBounds = segment.wordBounds.get(i);

        // Empty text or an empty rect adds no layout, so the output lists may hold fewer entries
        // than segment.words.
        if (null == newText
            || newText.length() <= 0
            || null == wordBounds
            || wordBounds.isEmpty()) {
          continue;
        }

        // One layout per character, rotated about its original corner and shifted by its draw setting.
        float offsetX = 0.0f;
        float offsetY = 0.0f;
        float angle = 0.0f;
        float pivotX = 0.0f;
        float pivotY = 0.0f;
        float drawLeft = wordBounds.left;
        float drawTop = wordBounds.top;

        // Uses the same cluster-string lookup as measureCharacters, so drawing and measuring agree
        // on which characters rotate.
        CharDrawSetting drawSetting = drawSettings.get(newText);
        if (null != drawSetting) {
          if (0.0f != drawSetting.angle) {
            angle = drawSetting.angle;
            // The pivot is the mirrored left edge of the character at its original top; the
            // rotation turns the glyph about that point.
            pivotX = viewportWidth - (wordBounds.width() + drawLeft);
            pivotY = drawTop;

            // Example for 90 degrees: a rect 20 wide with top 100 is drawn from top 80 and turned
            // about y 100. A 180-degree turn moves the origin up and left by the full rect, and a
            // 270-degree turn moves it up by the rect's height.
            if (angle == 90.0f || angle == -270.0f) {
              drawTop -= wordBounds.width();
            } else if (angle == 180.0f || angle == -180.0f) {
              drawLeft -= wordBounds.width();
              drawTop -= wordBounds.height();
            } else if (angle == 270.0f || angle == -90.0f) {
              drawTop -= wordBounds.height();
            }
          }

          // Offsets apply whether or not the setting rotates. With textSize 20, offsets of 0.6 and
          // -0.6 move the origin right by 12 and up by 12.
          offsetX = drawSetting.offsetX * textSize;
          offsetY = textSize * drawSetting.offsetY;
        }

        layouts.add(new DynamicLayout(newText, paint, Integer.MAX_VALUE, alignment, 1.0f, 0.0f, false));
        // The origin x mirrors the rect's right edge against viewportWidth, as in the other create
        // methods.
        origins.add(new PointF(viewportWidth - (drawLeft + wordBounds.width()) + offsetX, drawTop + offsetY));
        angles.add(angle);
        anchors.add(new PointF(pivotX, pivotY));
      }
    }
  }

  // Short runs of fewer than three base characters are drawn horizontally inside the column.
  private boolean isCompactText(String text) {
    boolean isCompact = false;

    if (null != text && text.length() > 0) {
      int cursor = 0;
      int textLength = text.length();
      int cpP1 = 0;
      boolean lastIsDigit = false;
      int countedLength = 0;

      // Walks code points. cpP1 is the following code point, or 0 at the end, and only feeds
      // isBreakPunctuation and getEmojiLength.
      while (cursor < textLength) {
        int cp = text.codePointAt(cursor);
        int cpCharCount = Character.charCount(cp);
        cursor += cpCharCount;

        if (cursor < textLength) {
          cpP1 = text.codePointAt(cursor);
        } else {
          cpP1 = 0;
        }

        // Joiners, marks, selectors and modifiers add to the count only while lastIsDigit is
        // false, which holds until the first counted base character.
        if (CharClassifier.isCombiningMark(cp)
            || CharClassifier.isVariationSelector(cp)
            || CharClassifier.isEmojiModifier(cp)
            || cp == 0x200D) {
          if (!lastIsDigit) {
            countedLength++;
          }
        } else if (CharClassifier.isCjkCharacter(cp)
            || isBreakPunctuation(cp, cpP1)
            || Character.isWhitespace(cp)
            || CharClassifier.isPictograph(cp)
            || CharClassifier.isDingbat(cp)
            || CharClassifier.isSymbol(cp)
            || CharClassifier.isEnclosedCharacter(cp)) {
          // Any CJK character, whitespace, break punctuation, pictograph, dingbat, symbol or
          // enclosed character rejects the whole text at once, as does any emoji below.
          return false;
        } else if (CharClassifier.getEmojiLength(cp, cpP1) > 0) {
          return false;
        } else {
          countedLength++;
          lastIsDigit = true;
        }
      }

      // Example: "12" counts 2 and is compact, while "123" counts 3 and is not. Null or empty text
      // returns false.
      if (countedLength < 3) {
        isCompact = true;
      }
    }

    return isCompact;
  }

  /**
   * Builds one segment at the cursor and moves cursorY past it, so callers that only try a layout
   * must save and restore the cursor. isVertical stacks characters and fills words and
   * wordBounds, isCombined makes an upright single-line run, and neither makes a run rotated as one
   * line.
   */
  private Segment createSegment(TextPaint paint,
                                CharSequence text,
                                LayoutCursor currentCursor,
                                boolean isVertical,
                                boolean isCombined) {
    // Returns null on null paint or text, leaving the cursor unmoved.
    if (null == paint || null == text) {
      return null;
    }

    Segment segment = new Segment();

    if (isVertical) {
      segment.words = new ArrayList<>(text.length());
      segment.wordBounds = new ArrayList<>(text.length());
      measureCharacters(paint, text, segment.bounds, segment.lineBounds, segment.words, segment.wordBounds);
    } else if (isCombined) {
      if (text instanceof Spanned) {
        segment.text = (Spanned) text;
      } else {
        // Text that is not Spanned is cast to String; the callers here pass either a String or a
        // Spanned.
        segment.text = createSpannable((String) text);
      }
      measureHorizontalRun(paint, segment.text, segment.bounds, segment.lineBounds);
    } else {
      if (text instanceof Spanned) {
        segment.text = (Spanned) text;
      } else {
        segment.text = createSpannable((String) text);
      }
      measureVerticalRun(paint, segment.text, segment.bounds, segment.lineBounds);
    }

    // Measuring starts at the origin, so every rect is moved to the cursor afterwards; the
    // wordBounds below get the same move.
    segment.bounds.offset(currentCursor.cursorX, currentCursor.cursorY);
    segment.lineBounds.offset(currentCursor.cursorX, currentCursor.cursorY);

    if (isVertical) {
      for (RectF wbr : segment.wordBounds) {
        wbr.offset(currentCursor.cursorX, currentCursor.cursorY);
      }
    }

    // Example: a lineBounds.bottom of 120, letterSpacing 0.1 and textSize 20 move cursorY to 122,
    // which gives back the spacing the measure methods trimmed.
    currentCursor.cursorY = segment.lineBounds.bottom + letterSpacing * textSize;

    segment.vertical = isVertical;
    segment.combined = isCombined;

    return segment;
  }

  /**
   * Lays out a run too long for an empty column across as many columns as needed, closing each
   * full column with finishLine. It stops early when cursorX reaches maxSize and leaves the rest
   * unplaced.
   */
  private void splitAndLayoutText(TextPaint paint,
                                  String text,
                                  RectF viewportRect,
                                  RectF globalLineBounds,
                                  List<Segment> outSegments,
                                  List<Integer> outSegmentIndices,
                                  List<PointF> outSegmentSizes,
                                  LayoutCursor currentCursor) {
    if (null == paint
        || null == text
        || null == viewportRect
        || null == globalLineBounds
        || null == outSegments
        || null == outSegmentIndices
        || null == outSegmentSizes
        || null == currentCursor) {
      return;
    }

    int textLength = text.length();
    if (textLength <= 0) {
      return;
    }

    // Paint lineSpacing
    float spaceHeight = lineSpacing * textSize;

    // Safely split text in vertical or horizontal layout.
    if (currentCursor.vertical) {
      // Stacked path: grows a prefix cluster by cluster until it no longer fits, places the part
      // that fits, closes the column and repeats on the rest.
      int viewCursor = 0;

      while (viewCursor < textLength) {
        // Finish current context when maxSize exceeded
        if (currentCursor.cursorX >= maxSize) {
          break;
        }

        StringBuilder buffer = new StringBuilder();
        // The first cluster is taken before any fit test, so every pass places at least one
        // cluster and viewCursor always advances.
        appendRun(text, viewCursor, buffer);

        RectF localLineBounds = new RectF();
        RectF charBounds = new RectF();
        measureCharacters(paint, buffer, charBounds, localLineBounds, null, null);
        // splitIndex lags one extension behind buffer, so when the cluster appended last makes the
        // run overflow, it is left for the next column.
        int splitIndex = buffer.length();

        // Example: if the bottoms measure 20, 40, 60 and 80 against a limit of 70, the loop stops
        // at 80 with splitIndex covering three clusters.
        while (((buffer.length() + viewCursor) < textLength) && (localLineBounds.bottom < currentCursor.limit)) {
          splitIndex = buffer.length();
          // Extend the run by the next character.
          appendRun(text, viewCursor + splitIndex, buffer);
          measureCharacters(paint, buffer, charBounds, localLineBounds, null, null);
        }
        // When the loop ended because the text ran out rather than because of an overflow, the
        // whole buffer fits and is placed.
        if (localLineBounds.bottom < currentCursor.limit) {
          splitIndex = buffer.length();
        }

        String subTxt = (splitIndex > 0) ? text.substring(viewCursor, viewCursor + splitIndex) : "";
        Segment seg = createSegment(paint, subTxt, currentCursor, currentCursor.vertical, false);

        outSegments.add(seg);
        unionRect(globalLineBounds, seg.lineBounds);

        // Start a new line when text remains.
        viewCursor += splitIndex;
        // A column is closed only while text remains, so the column that holds the last part stays
        // open for the runs that follow.
        if (viewCursor < textLength) {
          // A fresh buffer is passed because finishLine clears the buffer it gets, and no
          // held-back text exists here.
          finishLine(paint, viewportRect, globalLineBounds, new StringBuilder(), outSegments, outSegmentIndices, outSegmentSizes, currentCursor, spaceHeight);
        }
      } // End of while (viewCursor < textLength).
    } else {
      // One-line path: lets DynamicLayout wrap the text at the column limit and turns each wrapped
      // line into a rotated segment, since the length of a turned run becomes its height down the
      // column.
      Spanned txt = createSpannable(text);
      int viewCursor = 0;

      DynamicLayout layout = new DynamicLayout(txt, paint, (int) currentCursor.limit,
          Layout.Alignment.valueOf("ALIGN_LEFT"), 1.0f, 0.0f, false);
      int lineCount = layout.getLineCount();

      while (viewCursor < lineCount) {
        // Finish current context when maxSize exceeded
        if (currentCursor.cursorX >= maxSize) {
          break;
        }

        // Get current line of characters.
        int lineStart = layout.getLineStart(viewCursor);
        int lineEnd = layout.getLineEnd(viewCursor);

        // An empty line becomes an empty segment instead of going through subSequence.
        Spanned subTxt = (lineStart < lineEnd)
            ? (Spanned) txt.subSequence(lineStart, lineEnd)
            : new SpannedString("");

        Segment seg = createSegment(paint, subTxt, currentCursor, false, false);

        outSegments.add(seg);
        unionRect(globalLineBounds, seg.lineBounds);

        // Start a new line when lines remain.
        viewCursor++;
        if (viewCursor < lineCount) {
          StringBuilder buffer = new StringBuilder();
          finishLine(paint, viewportRect, globalLineBounds, buffer, outSegments, outSegmentIndices, outSegmentSizes, currentCursor, spaceHeight);
        }
      } // End of while (viewCursor < lineCount).
    }
  }

  /**
   * Closes the current column: widens it to at least one line of text, merges it into
   * viewportRect, records the index of its last segment and its size, and moves the cursor to the
   * top of the next column.
   */
  private void finishLine(TextPaint paint,
                          RectF viewportRect,
                          RectF globalLineBounds,
                          StringBuilder buffer,
                          List<Segment> outSegments,
                          List<Integer> outSegmentIndices,
                          List<PointF> outSegmentSizes,
                          LayoutCursor currentCursor,
                          float marginY) {
    if (null == paint
        || null == viewportRect
        || null == globalLineBounds
        || null == buffer
        || null == outSegments
        || null == outSegmentIndices
        || null == outSegmentSizes
        || null == currentCursor) {
      return;
    }

    // Add current line bounds to break record.
    Paint.FontMetrics fm = paint.getFontMetrics();
    // Height from the font's top metric to its bottom metric. It serves as a minimum column width,
    // so a column holding only an empty segment still takes space.
    float textHeight = -fm.top + fm.bottom;

    // Example: a column 0 wide with fm.top -19 and fm.bottom 5 becomes 24 wide.
    globalLineBounds.right = globalLineBounds.left + Math.max(globalLineBounds.width(), textHeight);
    unionRect(viewportRect, globalLineBounds);

    // The segments from the previously recorded index plus one up to this index form the column;
    // measureSegments reads this range in its gravity pass.
    outSegmentIndices.add(outSegments.size() - 1);

    outSegmentSizes.add(new PointF(globalLineBounds.width(), globalLineBounds.height()));

    // Change to new line.
    currentCursor.cursorX = globalLineBounds.right + marginY;
    currentCursor.cursorY = 0.0f;
    // setEmpty zeroes the rect, and then its left and top are moved to the new column's start.
    globalLineBounds.setEmpty();
    globalLineBounds.left = currentCursor.cursorX;
    globalLineBounds.top = currentCursor.cursorY;
    // Clearing the buffer keeps held-back text from being carried into the next column.
    buffer.setLength(0);
  }

  /**
   * Returns the end of the run that keeps the cursor's current direction, starting at
   * segmentCursor, and stores the direction of what follows in nextVertical. Null input returns
   * segmentCursor without touching nextVertical.
   */
  private int findBreakEnd(String segment, int segmentCursor, LayoutCursor currentCursor) {
    if (null == segment || null == currentCursor) {
      return segmentCursor;
    }

    int textLength = segment.length();
    // At or past the end nothing is scanned; nextVertical copies vertical, so no change of
    // direction is signalled.
    if (textLength == 0 || textLength - segmentCursor <= 0) {
      currentCursor.nextVertical = currentCursor.vertical;
      return segmentCursor;
    }

    boolean nextVertical;

    // Each pass classifies one base character, then either stops at a change of direction or skips
    // the marks attached to that character.
    while (segmentCursor < textLength) {
      int code = segment.codePointAt(segmentCursor);
      int step = Character.charCount(code);
      int peek = 0;
      int peekSize = 0;

      if (segmentCursor + step < textLength) {
        peek = segment.codePointAt(segmentCursor + step);
        peekSize = Character.charCount(peek);
      }

      // Determine nextVertical.
      nextVertical = false;
      boolean isEmoji = true;
      // These classes are stacked. isEmoji is cleared for them, so emoji modifiers that follow are
      // not skipped as part of the cluster.
      if (CharClassifier.isCjkCharacter(code)
          || isBreakPunctuation(code, peek)
          || CharClassifier.isPictograph(code)
          || CharClassifier.isDingbat(code)
          || CharClassifier.isSymbol(code)
          || CharClassifier.isEnclosedCharacter(code)) {
        nextVertical = true;
        isEmoji = false;
      } else {
        // A payload of 2 means the base and the peeked code point form one emoji, so both are
        // stepped over together.
        int payLoad = CharClassifier.getEmojiLength(code, peek);
        if (payLoad > 0) {
          if (2 == payLoad) {
            step += peekSize;
          }
          nextVertical = true;
        } else {
          isEmoji = false;
        }
      }

      // Compare with current state.
      if (currentCursor.vertical != nextVertical) {
        // A return equal to the starting segmentCursor means the very first character already
        // differs; measureSegments handles that case by only flipping the direction.
        currentCursor.nextVertical = nextVertical;
        return segmentCursor;
      } else {
        int nextStart = 0;

        // Skips marks and selectors attached to the base. A zero-width joiner is stepped over and
        // ends the skip, so the joined character is classified on the next pass.
        for (nextStart = segmentCursor + step; nextStart < textLength; ) {
          code = segment.codePointAt(nextStart);
          step = Character.charCount(code);

          if (CharClassifier.isCombiningMark(code)
              || CharClassifier.isVariationSelector(code)
              || isEmoji && CharClassifier.isEmojiModifier(code)) {
            nextStart += step;
          } else if (code == 0x200D) {
            // Combination mark of emojis.
            nextStart += step;
            break;
          } else {
            break;
          }
        }

        segmentCursor = nextStart;
      }
    }

    // Current cursor points to the end of segment.
    currentCursor.nextVertical = currentCursor.vertical;
    // No change was found, so the run extends to the end of segment.
    return textLength;
  }

  // Appends the character cluster starting at textCursor and reports whether it holds
  // an emoji or symbol character.
  private boolean appendRun(String text, int textCursor, StringBuilder outBuffer) {
    // On invalid input it appends nothing and returns false; callers detect this by the buffer
    // staying unchanged.
    if (null == text || text.length() <= 0 || text.length() - textCursor <= 0 || null == outBuffer) {
      return false;
    }

    int textLength = text.length();
    boolean found = false;
    int i = textCursor;
    boolean terminated = false;

    // One pass per base character; the outer loop repeats only when the inner loop stopped at a
    // joiner.
    while ((i < textLength) && !terminated) {
      int prev = text.codePointAt(i);
      int cpMN = Character.charCount(prev);
      int next = 0;
      int cpNN = 0;

      if (i + cpMN < textLength) {
        next = text.codePointAt(i + cpMN);
        cpNN = Character.charCount(next);
      }

      // A payload above zero marks the base as an emoji, and a payload of 2 means the next code
      // point belongs to it as well.
      int payLoad = CharClassifier.getEmojiLength(prev, next);

      if (payLoad > 0) {
        found = true;
        if (payLoad == 2) {
          outBuffer.appendCodePoint(prev);
          outBuffer.appendCodePoint(next);
          i += cpMN + cpNN;
        } else {
          outBuffer.appendCodePoint(prev);
          i += cpMN;
        }
      } else if (CharClassifier.isPictograph(prev)
          || CharClassifier.isDingbat(prev)
          || CharClassifier.isSymbol(prev)
          || CharClassifier.isEnclosedCharacter(prev)) {
        found = true;
        outBuffer.appendCodePoint(prev);
        i += cpMN;
      } else {
        outBuffer.appendCodePoint(prev);
        i += cpMN;
      }

      // Appends trailing marks and selectors, and appends emoji modifiers only when the base was
      // an emoji.
      while (!terminated && (i < textLength)) {
        int code = text.codePointAt(i);
        cpMN = Character.charCount(code);

        if (CharClassifier.isCombiningMark(code)
            || CharClassifier.isVariationSelector(code)
            || payLoad > 0 && CharClassifier.isEmojiModifier(code)) {
          outBuffer.appendCodePoint(code);
          i += cpMN;
        } else if (code == 0x200D) {
          // A zero-width joiner keeps the following character in the same cluster.
          outBuffer.appendCodePoint(code);
          i += cpMN;
          // break leaves terminated false, so the outer loop appends the character after the
          // joiner; for A, joiner, B, all three end up in one cluster.
          break;
        } else {
          terminated = true;
        }
      } // End of inner while (i < textLength).
    } // End of outer while (i < textLength).

    // found is true if any base character in the cluster was an emoji, pictograph, dingbat, symbol
    // or enclosed character.
    return found;
  }

  /**
   * Lays the whole text out in columns, fills outSegments, and returns the viewport rect that
   * covers them after gravity has shifted each column's segments.
   */
  @Override
  protected RectF measureSegments(List<Segment> outSegments) {
    if (null == outSegments) {
      return new RectF();
    }

    // Split raw-text into short sentences
    List<String> rawTextList = splitWords(text);
    // Null outSegments or an empty piece list yields an empty rect.
    int rawWordsCount = rawTextList.size();
    int rawWordsCursor = 0;

    if (rawWordsCount <= 0) {
      // Nothing to layout.
      return new RectF();
    } // End of if (rawWordsCount <= 0).

    // One paint measures every segment. Stroke takes priority over fill when hasStroke is true,
    // and updateScale runs after either.
    TextPaint workPaint = createPaint();
    if (hasStroke()) {
      applyStroke(workPaint);
    } else {
      applyFill(workPaint);
    }
    updateScale(workPaint);

    // Its limit, set below, is the smaller of maxWidth and maxSize less offsetY at both ends,
    // never below zero. With maxWidth 300, maxSize 400 and offsetY 10, it is 280.
    LayoutCursor currentCursor = new LayoutCursor();

    // Paint line spacing
    float lineSpaceHeight = lineSpacing * textSize;

    // Collects every column closed by finishLine and becomes the returned rect.
    RectF viewportRect = new RectF();
    // Extent of the column being filled; finishLine closes it and resets it.
    RectF localLineBounds = new RectF();
    // Text of the current direction, held back until the direction changes, the column overflows
    // or a piece ends with a break, so that the run is measured as a whole.
    StringBuilder blockBuffer = new StringBuilder();

    // Parallel lists with one entry per closed column: the index of its last segment and the
    // column size.
    List<Integer> outSegmentIndices = new ArrayList<>(rawWordsCount);
    List<PointF> outSegmentSizes = new ArrayList<>(rawWordsCount);

    // Calculate maximum limit of context bounds.
    currentCursor.limit = Math.max(0.0f, Math.min(maxWidth, maxSize) - offsetY * 2.0f);

    // Process for each line.
    String subTxt;
    int rawTxtLength;
    boolean shortWordFound;
    // Declared outside the loop so the trailing check after it can see whether the final piece
    // ended with a break.
    boolean isBlank = false;

    while (rawWordsCursor < rawWordsCount) {
      // Finish current context when maxSize exceeded
      if (currentCursor.cursorX >= maxSize) {
        break;
      }

      subTxt = rawTextList.get(rawWordsCursor);

      // making line breaks when RN or R or N is found.
      isBlank = false;
      // A piece ending in CRLF, CR or LF loses the break, and its column is closed once the piece
      // is laid out.
      if (subTxt.endsWith("\r\n")) {
        subTxt = subTxt.substring(0, subTxt.length() - 2);
        isBlank = true;
      } else if (subTxt.endsWith("\r") || subTxt.endsWith("\n")) {
        subTxt = subTxt.substring(0, subTxt.length() - 1);
        isBlank = true;
      }

      // Create Segment for blank lines and then start a new line.
      if (subTxt.length() == 0 && isBlank) {
        // A piece that was only a break still produces an empty segment, so the column it closes
        // has an entry in outSegments.
        Segment seg = createSegment(workPaint,
            subTxt, currentCursor,
            currentCursor.vertical, false);

        outSegments.add(seg);
        localLineBounds.union(seg.lineBounds);

        // Make new line when found a word break
        finishLine(workPaint, viewportRect, localLineBounds, blockBuffer,
            outSegments, outSegmentIndices, outSegmentSizes,
            currentCursor, lineSpaceHeight);

        rawWordsCursor++;
        continue;
      }

      rawTxtLength = subTxt.length();
      int rawTxtCursor = 0;

      // Load each content block
      while (rawTxtCursor < rawTxtLength) {
        // If count of lines is out of limit, stop layout.
        if (currentCursor.cursorX >= maxSize) {
          break;
        }

        // Find end of layout'ed text
        int textCursor = findBreakEnd(subTxt, rawTxtCursor, currentCursor);

        String txt;
        // findBreakEnd made no progress because the first character switches direction. If text is
        // held back, txt stays empty so that this text is flushed before the switch.
        if (rawTxtCursor >= textCursor) {
          if (blockBuffer.length() == 0) {
            // Only the direction changed; retry in the new direction.
            currentCursor.vertical = currentCursor.nextVertical;
            // rawTxtCursor stays where it is, so findBreakEnd rescans the same position with the
            // flipped direction and now advances.
            continue;
          }
          txt = "";
        } else {
          txt = subTxt.substring(rawTxtCursor, textCursor);
        }

        // A compact run is taken alone only when nothing is held back, and it is then placed
        // upright as a combined segment.
        shortWordFound = (blockBuffer.length() <= 0 && txt.length() > 0 && isCompactText(txt));

        // The cursor is saved because createSegment moves it; every path that drops or defers the
        // segment restores it.
        float oldCursorX = currentCursor.cursorX;
        float oldCursorY = currentCursor.cursorY;
        String layoutTxt;
        Segment seg;

        if (shortWordFound) {
          layoutTxt = txt;
          seg = createSegment(workPaint, layoutTxt, currentCursor, false, true);
        } else if (txt.length() > 0) {
          layoutTxt = blockBuffer.toString() + txt;
          // Held-back text and the new run are measured together, so the overflow test covers the
          // whole run.
          seg = createSegment(workPaint, layoutTxt, currentCursor, currentCursor.vertical, false);
        } else if (blockBuffer.length() > 0) {
          layoutTxt = blockBuffer.toString();
          seg = createSegment(workPaint, blockBuffer.toString(), currentCursor, currentCursor.vertical, false);
        } else {
          layoutTxt = "";
          seg = null;
        }

        // The test uses >, so a run ending exactly at the limit still fits, and a null segment
        // never counts as an overflow.
        if (null != seg && seg.lineBounds.bottom > currentCursor.limit) {
          // The run overflows the column: close the current line, then retry or split the run.
          boolean retry;
          // Text was held back, so only that text is placed in this column and the column is
          // closed; txt is retried in the next column, with rawTxtCursor left where it was.
          if (blockBuffer.length() > 0) {
            currentCursor.cursorX = oldCursorX;
            currentCursor.cursorY = oldCursorY;
            Segment base = createSegment(workPaint, blockBuffer.toString(), currentCursor, currentCursor.vertical, false);
            seg = base;
            retry = true;
          } else if (!(localLineBounds.width() > 0.0f)) {
            // A compact run that overflows an empty column is kept whole, as the segment built
            // above.
            if (!shortWordFound) {
              currentCursor.cursorX = oldCursorX;
              currentCursor.cursorY = oldCursorY;
              splitAndLayoutText(workPaint, layoutTxt, viewportRect, localLineBounds,
                  outSegments, outSegmentIndices, outSegmentSizes, currentCursor);
              seg = null;
            }
            retry = false;
          } else {
            // The column already has content, so the segment is dropped, the column is closed and
            // the run is retried at the top of the next column.
            currentCursor.cursorX = oldCursorX;
            currentCursor.cursorY = oldCursorY;
            seg = null;
            retry = true;
          }

          if (null != seg) {
            outSegments.add(seg);
            unionRect(localLineBounds, seg.lineBounds);
          }

          // Make new line when found a word break
          finishLine(workPaint, viewportRect, localLineBounds, blockBuffer,
              outSegments, outSegmentIndices, outSegmentSizes,
              currentCursor, lineSpaceHeight);

          if (retry) {
            // Lay out the same text again on the new line.
            continue;
          }
          // After an overflow that is not retried, the direction moves on as in the path where the
          // run fits.
          currentCursor.vertical = currentCursor.nextVertical;
        } else {
          // A compact run is placed at once and leaves blockBuffer untouched.
          if (null != seg && shortWordFound) {
            outSegments.add(seg);
            unionRect(localLineBounds, seg.lineBounds);
          } else if (null != seg) {
            // The segment built above already holds blockBuffer plus txt, so committing it and
            // clearing the buffer places the whole run once.
            if (currentCursor.vertical != currentCursor.nextVertical) {
              // The direction changes next: commit the accumulated run.
              outSegments.add(seg);
              unionRect(localLineBounds, seg.lineBounds);
              blockBuffer.setLength(0);
            } else {
              // The direction goes on: revert the cursor and keep accumulating.
              if (txt.length() > 0) {
                // blockBuffer carries over into later pieces that do not end with a break, so runs
                // from several pieces in one direction join and are measured as one.
                currentCursor.cursorX = oldCursorX;
                currentCursor.cursorY = oldCursorY;
                blockBuffer.append(txt);
              } else {
                currentCursor.cursorX = oldCursorX;
                currentCursor.cursorY = oldCursorY;
              }
            }
          }

          // When line break found, add and reset before new line started.
          if (textCursor >= rawTxtLength && (isBlank || rawWordsCursor == rawWordsCount - 1)) {
            // Make new line of remaining blocks
            if (blockBuffer.length() > 0) {
              // This segment starts where the cursor was restored to, so held-back text lands
              // right after the last committed segment.
              Segment lastSeg = createSegment(workPaint, blockBuffer.toString(),
                  currentCursor, currentCursor.vertical, false);
              outSegments.add(lastSeg);
              unionRect(localLineBounds, lastSeg.lineBounds);
            }

            // The column is closed even when nothing was held back, so every piece ending in a
            // break, and the last piece, ends its column.
            finishLine(workPaint, viewportRect, localLineBounds, blockBuffer,
                outSegments, outSegmentIndices, outSegmentSizes,
                currentCursor, lineSpaceHeight);
          }

          // Switch to next content block
          currentCursor.vertical = currentCursor.nextVertical;
        } // End of processing new line break.

        // Advances past the run just handled; retries skip this line through continue.
        rawTxtCursor = textCursor;
      } // End of handling raw_txt.

      rawWordsCursor++;
    }

    // Close the last line when the text ends with a line break.
    if (adjustment >= 2 && rawWordsCursor == rawWordsCount && isBlank) {
      // Runs only when adjustment is at least 2, and then adds one more, empty column after a
      // trailing break.
      finishLine(workPaint, viewportRect, localLineBounds, blockBuffer,
          outSegments, outSegmentIndices, outSegmentSizes,
          currentCursor, lineSpaceHeight);
    }

    // Calculate total width
    viewportRect.right = viewportRect.left + Math.min(viewportRect.width(), maxSize);

    // Calculate total height
    if (enabled) {
      // With enabled set, the height gathered from the closed columns is capped at the limit;
      // otherwise the height is the full limit.
      viewportRect.bottom = viewportRect.top + Math.min(viewportRect.height(), currentCursor.limit);
    } else {
      viewportRect.bottom = viewportRect.top + currentCursor.limit;
    }

    // Index of the first segment of the column being aligned. Segments past the last recorded
    // index belong to no closed column and are not moved.
    int beginIdx = 0;

    // Align the segments of every line by gravity and center them in the line width.
    for (int i = 0; i < outSegmentIndices.size(); i++) {
      float gravityY;
      // gravity 1 centres a column vertically and 2 puts it at the bottom; any other value keeps
      // 0. With a viewport 280 high and a column 200 high, the shifts are 40 and 80.
      if (gravity == 1) {
        gravityY = (viewportRect.height() - outSegmentSizes.get(i).y) / 2.0f;
      } else if (gravity == 2) {
        gravityY = viewportRect.height() - outSegmentSizes.get(i).y;
      } else {
        gravityY = 0.0f;
      }

      for (; beginIdx <= outSegmentIndices.get(i); beginIdx++) {
        Segment seg = outSegments.get(beginIdx);
        // Each segment is centred across its column width: a column 30 wide and a segment 20 wide
        // give a shift of 5.
        float gravityX = (outSegmentSizes.get(i).x - seg.lineBounds.width()) / 2.0f;

        seg.bounds.offset(gravityX, gravityY);
        // Stacked segments carry per-character rects, which must move with them or the characters
        // would be drawn at the old place.
        if (seg.vertical) {
          for (RectF wbr : seg.wordBounds) {
            wbr.offset(gravityX, gravityY);
          }
        }
        seg.lineBounds.offset(gravityX, gravityY);
      }

      beginIdx = outSegmentIndices.get(i) + 1;
    }

    // Return border that surround all available text layout.
    return viewportRect;
  }

  /**
   * Turns each Segment into drawable entries by appending to layouts, origins, angles and anchors.
   * Each create method adds to all four lists together, so entry i of every list describes one
   * drawn layout.
   */
  @Override
  protected void buildLayouts(List<Segment> segments,
                              List<DynamicLayout> layouts,
                              List<PointF> origins,
                              List<Float> angles,
                              List<PointF> anchors,
                              Canvas canvas,
                              TextPaint workPaint) {
    if (null == segments
        || null == layouts
        || null == origins
        || null == angles
        || null == anchors
        || null == canvas
        || null == workPaint) {
      DebugLog.logWarning(TAG, "createDynamicLayouts: Parameter(s) is/are invalid.");
      return;
    }

    // Prepare list of dynamic layout for generating images of all structured segments.
    int segCount = segments.size();
    if (segCount == 0) {
      return;
    }

    // A stacked segment may add many entries and an empty segment none, so list positions do not
    // match segment positions.
    for (int i = 0; i < segCount; i++) {
      Segment seg = segments.get(i);

      // vertical is checked first, so a segment with both flags is drawn per character.
      if (seg.vertical) {
        createVerticalLayouts(seg, layouts, origins, angles, anchors, canvas, workPaint);
      } else if (seg.combined) {
        createCombineLayouts(seg, layouts, origins, angles, anchors, canvas, workPaint);
      } else {
        createHorizontalLayouts(seg, layouts, origins, angles, anchors, canvas, workPaint);
      }
    }
  }
}
