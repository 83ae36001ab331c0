/*
 * Turns font names and settings into Android typefaces, paints, metrics and rendered text pixels.
 * A font name is a family key such as SANS-SERIF, optionally followed by _BOLD and _ITALIC.
 * getTypeface parses these names by asking FontManager first and the built-in family map second.
 * getPaint, getFontMetrics, getTextDrawSize and createTextShapeBitmap all build on that lookup.
 * The list and display-name methods produce and localize the same naming scheme, so a name from
 * getFontList resolves through the built-in map unless FontManager knows it. The bitmap methods
 * return flat int arrays whose leading entries carry the sizes.
 */
package jp.ne.cytemex.ibispaintx.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import app.diagnostics.DebugLog;

import layout.LabelLayout;
import layout.TextLayout;
import layout.VerticalTextLayout;
import layout.HorizontalTextLayout;

import java.util.HashMap;
import java.util.Map;

import jp.ne.cytemex.ibispaintx.app.IbisPaintApplication;
import jp.ne.cytemex.ibispaintx.app.jni.FontManager;
import jp.ne.cytemex.ibispaintx.app.jni.StringResource;

/**
 * フォント関連のユーティリティクラス
 */
public final class FontUtil
{
    /**
     * フォントとTypefaceのマップ
     */
    private static final Map<String, Typeface> typefaceMap = new HashMap<String, Typeface>();


    /*
     * 静的イニシャライザ
     */
    static {
        // Keys are the family part of a font name. getTypeface and getFontList(String) only accept
        // families found here, and getFontFamilyList returns the same four keys.
        typefaceMap.put("DEFAULT", Typeface.DEFAULT);
        typefaceMap.put("MONOSPACE", Typeface.MONOSPACE);
        typefaceMap.put("SANS-SERIF", Typeface.SANS_SERIF);
        typefaceMap.put("SERIF", Typeface.SERIF);
    }

    /**
     * フォント名の内部名から、フォントファミリ名を取得する
     */
    private static String getFamilyName(String fontName)
    {
        // Everything before the first underscore is the family, so "SANS-SERIF_BOLD_ITALIC" gives
        // "SANS-SERIF". A name with no underscore is returned whole.
        String family = fontName;
        int index = fontName.indexOf("_");
        if (index != -1) {
            // "_" 以降は style 情報なので除去する
            family = fontName.substring(0, index);
        }
        return family;
    }

    /**
     * テキストのビットマップを作成して返す
     */
    public static int[] createTextBitmap(int adjustment, String text, String fontFamily, float fontSize, int fontStyle,
                                         int alignment, int verticalAlignment, int maxTextureSize, float maxWidth,
                                         float maxHeight, float spacing)
    {
        // Every setting is forwarded to the layout created for the given adjustment value. The
        // result is whatever its toPixels produces; this method adds no sizing or error handling
        // of its own.
        LabelLayout layout = LabelLayout.create(adjustment);
        layout.setText(text);
        layout.setFontFamily(fontFamily);
        layout.setFontSize(fontSize);
        layout.setFontStyle(fontStyle);
        layout.setHorizontalAdjustment(alignment);
        layout.setVerticalAdjustment(verticalAlignment);
        layout.setMaxBitmapSize(maxTextureSize);
        layout.setMaxWidth(maxWidth);
        layout.setMaxHeight(maxHeight);
        layout.setLineSpacing(spacing);
        return layout.toPixels();
    }

    /**
     * テキストシェイプのビットマップを作成して返す
     */
    public static int[] createTextShapeBitmap(
            int alignment, String text, String fontName, int decorationType, boolean isVertical, boolean isAntiAlias,
            int fontFamilyType, int fontStyleType, float fontSize, int fontColor, int fontBorderColor,
            float borderThickness, int backgroundColor, float horizontalPadding, float verticalPadding,
            int maxLineCount, float shadowDx, float shadowDy, float blur, float letterSpacing, float lineSpacing,
            int maxSize, float maxWidth)
    {
        // Padding applies to both sides, so each side's padding counts twice in the bitmap size.
        final float paddingMultiplier = 2.0f;
        // Four zero header entries with no pixels mark a result with nothing drawn, and every
        // early exit returns this.
        final int emptyBitmapData[] = new int[] {0, 0, 0, 0};

        float padding = horizontalPadding * paddingMultiplier;
        // This is the width left for text once horizontal padding is removed, never above maxWidth
        // and never negative. For example, maxWidth 500, maxSize 400 and horizontalPadding 10 give
        // min(500, 380) = 380, and padding larger than maxSize clamps to 0.
        int maxWidthWithoutPadding = (int) Math.max(0, Math.min(maxWidth, maxSize - padding));

        TextLayout layout;
        if (isVertical) {
            layout = new VerticalTextLayout();
        } else {
            layout = new HorizontalTextLayout();
        }

        layout.setGravity(alignment);
        layout.setText(text);

        // A named font wins. The numeric family and style codes are used only when the name
        // resolves to no typeface.
        Typeface typeface = getTypeface(fontName);
        if (typeface == null) {
            typeface = getTypeface(fontFamilyType, fontStyleType);
        }
        layout.setTypeface(typeface);

        layout.setTextSize(fontSize);
        layout.setAdjustment(decorationType);
        layout.setEnabled(isAntiAlias);
        layout.setFillColor(fontColor);
        layout.setBackgroundColor(backgroundColor);
        layout.setStrokeColor(fontBorderColor);
        layout.setStrokeWidth(borderThickness);
        layout.setOffsetX(horizontalPadding);
        layout.setOffsetY(verticalPadding);
        layout.setMaxLines(maxLineCount);
        layout.setShadowDx(shadowDx);
        layout.setShadowDy(shadowDy);
        layout.setShadowRadius(blur);
        layout.setLetterSpacing(letterSpacing);
        layout.setLineSpacing(lineSpacing);
        layout.setMaxWidth(maxWidthWithoutPadding);
        layout.setMaxSize(maxSize);

        // A measured size with zero or negative width or height ends here, before any bitmap is
        // allocated.
        PointF textLayoutSize = layout.getSize();
        if (textLayoutSize.x <= 0.0f || textLayoutSize.y <= 0.0f) {
            return emptyBitmapData;
        }

        // Rounding up first keeps fractional glyph edges inside the bitmap, so 100.3 x 20.2
        // becomes 101 x 21.
        textLayoutSize.set((float) Math.ceil(textLayoutSize.x), (float) Math.ceil(textLayoutSize.y));

        float bitmapWidth = textLayoutSize.x + padding;
        float bitmapHeight = textLayoutSize.y + verticalPadding * paddingMultiplier;
        // The bitmap is clamped to maxSize per side, while ret[0] and ret[1] keep the unclamped
        // size so a caller can tell the text was clipped. For example, text 101 x 21 with
        // horizontal padding 4 and vertical padding 2 gives 109 x 25, and maxSize 64 yields a 64 x
        // 25 bitmap with header 109, 25, 64, 25.
        int bitmapIntWidth = Math.min(maxSize, (int)Math.ceil(bitmapWidth));
        int bitmapIntHeight = Math.min(maxSize, (int)Math.ceil(bitmapHeight));
        if (bitmapIntWidth <= 0 || bitmapIntHeight <= 0) {
            return emptyBitmapData;
        }

        Bitmap bitmap;
        try {
            // Allocation can fail for large sizes. The failure is logged and reported as the empty
            // result instead of propagating.
            bitmap = Bitmap.createBitmap(bitmapIntWidth, bitmapIntHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // VMヒープ不足等で発生
            DebugLog.logErrorThrowable("FontUtil", "createTextShapeBitmap: Out of memory error occurred while creating a bitmap.", e);
            return emptyBitmapData;
        }
        if (bitmap == null) {
            DebugLog.logError("FontUtil", "createTextShapeBitmap: Failed to create a bitmap.");
            return emptyBitmapData;
        }
        layout.draw(new Canvas(bitmap));

        int[] ret;
        try {
            // Four header ints precede width * height ARGB pixels, stored row by row.
            ret = new int[bitmapIntWidth * bitmapIntHeight + 4];
        } catch (OutOfMemoryError e) {
            DebugLog.logErrorThrowable("FontUtil", "createTextShapeBitmap: Out of memory error occurred while allocating an array.", e);

            // The bitmap is released on this path too, since nothing refers to it once the method
            // returns.
            bitmap.recycle();
            return emptyBitmapData;
        }

        ret[0] = (int)Math.ceil(bitmapWidth);
        ret[1] = (int)Math.ceil(bitmapHeight);
        ret[2] = bitmapIntWidth;
        ret[3] = bitmapIntHeight;
        // Pixels start at offset 4 with a stride equal to the clamped width, so row y begins at
        // index 4 + y * ret[2].
        bitmap.getPixels(ret, 4, bitmapIntWidth, 0, 0,
                         bitmapIntWidth, bitmapIntHeight);

        // 不要になったbitmapを破棄する
        bitmap.recycle();

        return ret;
    }

    /**
     * ボタンに使うフォントサイズを返す
     */
    public static float getDefaultButtonFontSize()
    {
        Context context = IbisPaintApplication.getApplication().getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Sizes are in scaled pixels. scaledDensity includes the user's font scale, so 18 at a
        // scaled density of 2.0 gives 36 pixels.
        return 18.0f * metrics.scaledDensity;
    }

    /**
     * 標準フォントサイズを返す
     */
    public static float getDefaultFontSize()
    {
        Context context = IbisPaintApplication.getApplication().getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // This uses the same scaling as the other default sizes, from a base of 14.
        return 14.0f * metrics.scaledDensity;
    }

    /**
     * ラベルに使うフォントサイズを返す
     */
    public static float getDefaultLabelFontSize()
    {
        Context context = IbisPaintApplication.getApplication().getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return 18.0f * metrics.scaledDensity;
    }

    /**
     * 小サイズのフォントサイズを返す
     */
    public static float getDefaultSmallFontSize()
    {
        Context context = IbisPaintApplication.getApplication().getApplicationContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return 10.0f * metrics.scaledDensity;
    }

    /**
     * フォント名から、ロケールに合わせたフォント名を取得する
     */
    public static String getFontDisplayName(String fontName)
    {
        // Null and empty names are returned as given rather than formatted.
        if (fontName == null || fontName.length() == 0) {
            return fontName;
        }

        StringResource resource = StringResource.getInstance();

        // Only the four built-in families get a localized name; any other family text is shown
        // unchanged.
        String family = getFamilyName(fontName);
        if (family.equals("DEFAULT")) {
            family = resource.getText("Font_Family_Default");
        } else if (family.equals("MONOSPACE")) {
            family = resource.getText("Font_Family_Monospace");
        } else if (family.equals("SANS-SERIF")) {
            family = resource.getText("Font_Family_SansSerif");
        } else if (family.equals("SERIF")) {
            family = resource.getText("Font_Family_Serif");
        }

        // Style is detected by substring anywhere in the name, so "SERIF_BOLD_ITALIC" selects the
        // bold-italic pattern.
        boolean bold = fontName.contains("_BOLD");
        boolean italic = fontName.contains("_ITALIC");
        String stylePattern;
        if (bold && italic) {
            stylePattern = resource.getText("Font_Style_Bold_Italic");
        } else if (bold) {
            stylePattern = resource.getText("Font_Style_Bold");
        } else if (italic) {
            stylePattern = resource.getText("Font_Style_Italic");
        } else {
            stylePattern = resource.getText("Font_Style_Normal");
        }

        // The resource patterns use %ls placeholders, which Java's String.format does not
        // understand, so they are rewritten to %s before the family is inserted.
        return String.format(stylePattern.replace("%ls", "%s"), family);
    }

    /**
     * フォントファミリ一覧を取得する
     */
    public static String[] getFontFamilyList()
    {
        // These are the same four keys as typefaceMap, in the order getFontList() expands them.
        return new String[] {"DEFAULT", "MONOSPACE", "SANS-SERIF", "SERIF"};
    }

    /**
     * フォント名の内部名から、フル名で指定されたフォント名を取得する。
     *
     * 例: "SANS-SERIF_BOLD" -> "SANS-SERIF-BOLD"
     */
    public static String getFontFullName(String fontName)
    {
        if (fontName == null || fontName.length() == 0) {
            return fontName;
        }

        // Every underscore becomes a hyphen, so "SERIF_BOLD_ITALIC" becomes "SERIF-BOLD-ITALIC".
        return fontName.replace('_', '-');
    }

    /**
     * フォントリストを取得する
     */
    public static String[] getFontList(String fontFamily)
    {
        // Unknown families give an empty array. Known ones give four names in the order plain,
        // bold, italic, bold-italic.
        if (!typefaceMap.containsKey(fontFamily)) {
            return new String[] {};
        }

        return new String[] {
            new StringBuffer(fontFamily).append("").toString(),
            new StringBuffer(fontFamily).append("_BOLD").toString(),
            new StringBuffer(fontFamily).append("_ITALIC").toString(),
            new StringBuffer(fontFamily).append("_BOLD").append("_ITALIC").toString(),
        };
    }

    /**
     * フォント名とサイズを指定して、フォントメトリクスを取得する
     */
    public static float[] getFontMetrics(String fontName, float fontSize)
    {
        // Black is passed only because getPaint needs a color; the metrics do not depend on it.
        Paint paint = getPaint(fontName, fontSize, 0xFF000000);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Android reports ascent as a negative offset above the baseline, hence the negation here
        // and in ret[0].
        float fontHeight = -metrics.ascent + metrics.descent + metrics.leading;

        Rect bounds = new Rect();
        // The x-height and cap height are the pixel bounds of a lowercase x and a capital A,
        // rounded to whole pixels by Rect.
        paint.getTextBounds("x", 0, 1, bounds);
        float xHeight = bounds.height();
        paint.getTextBounds("A", 0, 1, bounds);
        float capHeight = bounds.height();

        // The order is ascent (as a positive distance), descent, leading, total height, x-height
        // and cap height.
        float[] ret = new float[6];
        ret[0] = -metrics.ascent;
        ret[1] = metrics.descent;
        ret[2] = metrics.leading;
        ret[3] = fontHeight;
        ret[4] = xHeight;
        ret[5] = capHeight;
        return ret;
    }

    /**
     * フォント情報を設定したTextPaintを取得する
     */
    public static TextPaint getPaint(String fontName, float fontSize, int color)
    {
        TextPaint paint = new TextPaint();
        // An unresolved name leaves the paint's default typeface in place.
        Typeface typeface = getTypeface(fontName);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        paint.setTextSize(fontSize);
        // The color is packed ARGB, so 0xFF000000 is opaque black.
        paint.setARGB((color >> 24) & 0xFF, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF);
        paint.setAntiAlias(true);
        paint.setLinearText(true);
        return paint;
    }

    /**
     * 指定したテキストの描画サイズを返す
     */
    public static int[] getTextDrawSize(String text, String fontName, float fontSize, float spacing)
    {
        // Lines are split on CRLF, CR and LF. Trailing empty lines are dropped, so a final newline
        // adds no height.
        String[] lines = StringUtil.splitLine(text);
        TextPaint paint = getPaint(fontName, fontSize, 0xFF000000);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        float maxWidth = 0.0f;
        for (int i = 0; i < lines.length; i++) {
            maxWidth = Math.max(maxWidth, paint.measureText(lines[i]));
        }
        // Each line takes ascent plus descent, without leading, and spacing is added only between
        // lines. Two lines with ascent -20, descent 5 and spacing 4 give 25 * 2 + 4 = 54.
        float textHeight = (-metrics.ascent + metrics.descent) * lines.length + (spacing * (lines.length - 1));
        return new int[] {(int)Math.ceil(maxWidth), (int)Math.ceil(textHeight)};
    }

    /**
     * フォントに対応するTypefaceを返す
     */
    public static Typeface getTypeface(String fontName)
    {
        // Fonts known to FontManager take precedence over the built-in families, even for a
        // built-in name.
        Typeface face = FontManager.getInstance().getTypeFace(fontName);
        if (face != null) {
            return face;
        }

        // A family outside typefaceMap yields null. getPaint then keeps its default typeface, and
        // createTextShapeBitmap falls back to the numeric codes.
        Typeface src = typefaceMap.get(getFamilyName(fontName));
        if (src == null) {
            return null;
        }

        int style = 0;
        if (fontName.contains("_BOLD")) {
            style |= Typeface.BOLD;
        }
        if (fontName.contains("_ITALIC")) {
            style |= Typeface.ITALIC;
        }
        // With no style flags the shared base typeface is returned as is. Otherwise a styled
        // variant is created, so "MONOSPACE_ITALIC" gives MONOSPACE with ITALIC.
        return (style == Typeface.NORMAL) ? src : Typeface.create(src, style);
    }

    /**
     * フォントファミリ番号とスタイル番号に対応するTypefaceを返す
     *
     * スタイル番号: 1 = 太字, 2 = 斜体, 3 = 太字斜体
     */
    public static Typeface getTypeface(int fontFamilyType, int fontStyleType)
    {
        Typeface src;
        // Family codes are 1 for monospace, 2 for sans-serif and 3 for serif. 0 and any other
        // value fall back to the default typeface.
        switch (fontFamilyType) {
        case 1:
            src = Typeface.MONOSPACE;
            break;
        case 2:
            src = Typeface.SANS_SERIF;
            break;
        case 3:
            src = Typeface.SERIF;
            break;
        case 0:
        default:
            src = Typeface.DEFAULT;
            break;
        }

        int style = 0;
        // Style 3 sets both flags, while 0 and unknown codes leave the style normal.
        if (fontStyleType == 1 || fontStyleType == 3) {
            style |= Typeface.BOLD;
        }
        if (fontStyleType == 2 || fontStyleType == 3) {
            style |= Typeface.ITALIC;
        }
        return (style == Typeface.NORMAL) ? src : Typeface.create(src, style);
    }

    /**
     * フォント一覧を取得する
     */
    public static String[] getFontList()
    {
        String[] families = getFontFamilyList();
        // Each family gets four entries laid out as in getFontList(String), so family i occupies
        // indices 4i to 4i+3.
        String[] fonts = new String[families.length * 4];
        for (int i = 0; i < families.length; i++) {
            String family = families[i];
            fonts[i * 4 + 0] = new StringBuffer(family).append("").toString();
            fonts[i * 4 + 1] = new StringBuffer(family).append("_BOLD").toString();
            fonts[i * 4 + 2] = new StringBuffer(family).append("_ITALIC").toString();
            fonts[i * 4 + 3] = new StringBuffer(family).append("_BOLD").append("_ITALIC").toString();
        }
        return fonts;
    }


    /**
     * コンストラクタ
     */
    private FontUtil()
    {
    }
}
