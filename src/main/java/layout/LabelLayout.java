package layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;

import app.diagnostics.DebugLog;

import java.util.List;

import jp.ne.cytemex.ibispaintx.app.util.FontUtil;

/**
 * Class for layout processing of label.
 */
public abstract class LabelLayout {
    /** Tag for logging. */
    protected String tag;
    protected String fontFamily;

    /** Line information. */
    protected class Line {
        /**
         * top is the baseline y within the content area. width and height are measured from the
         * text.
         */
        public TextPaint paint;
        public String text;
        public float top;
        public float width;
        public float height;

        public Line() {
            paint = null;
            text = null;
            top = 0.0F;
            width = 0.0F;
            height = 0.0F;
        }
    }

    /** Label settings. */
    protected String text;
    protected float fontSize;
    protected int fontStyle;
    protected float lineSpacing;
    protected int horizontalAdjustment;
    protected int verticalAdjustment;
    protected float maxWidth;
    protected float maxHeight;
    protected int maxBitmapSize;
    protected int type;

    /** Type (NormalLabelLayout, LineBreakLabelLayout or TruncationLabelLayout). */
    protected static final int TYPE_NORMAL = 0;
    protected static final int TYPE_LINEBREAK = 2;

    /** Information of content area. */
    protected float contentWidth;
    /** Information of content area. */
    protected float contentHeight;

    /**
     * Get the layout processing class for a label whose adjustment is specified.
     *
     * @param adjustment Adjustment.
     * @return Label layout processing class for the adjustment.
     */
    public static LabelLayout create(int adjustment) {
        // 2 selects line breaking, and 3 to 5 select truncation with the value passed on. 0 and 1
        // are normal, and anything else is logged and falls back to normal.
        LabelLayout layout;
        switch (adjustment) {
            case TYPE_LINEBREAK:
                layout = new LineBreakLabelLayout();
                break;
            case 3:
            case 4:
            case 5:
                layout = new TruncationLabelLayout(adjustment);
                break;
            case TYPE_NORMAL:
            case 1:
                layout = new NormalLabelLayout();
                break;
            default:
                DebugLog.logError("LabelLayout", "getLayout: Unknown adjustment: " + adjustment);
                layout = new NormalLabelLayout();
                break;
        }
        return layout;
    }

    /**
     * Constructor.
     *
     * @param tag  Tag for debugging.
     * @param type Type(NormalLabelLayout, LineBreakLabelLayout or TruncationLabelLayout).
     */
    public LabelLayout(String tag, int type) {
        this.tag = tag;
        this.type = type;
        text = null;
        fontFamily = null;
        fontSize = 0.0F;
        fontStyle = Typeface.NORMAL;
        horizontalAdjustment = 0;
        verticalAdjustment = 1;
        maxBitmapSize = 0;
        maxWidth = 0.0F;
        maxHeight = 0.0F;
        lineSpacing = 0.0F;
        contentWidth = 0.0F;
        contentHeight = 0.0F;
    }

    /**
     * Get the image data and its size.
     *
     * @return Array including image data and image's width and height.
     * The length of the array is imageWidth * imageHeight + 4.
     * The first element of the array
     * means the width of the canvas, the second one means the height of the canvas,
     * the third one means the width of the image, the fourth one means the height of the image,
     * the rest are image data.
     * In the case that no bitmap can be created, the image size is 0 and, unless the content size is known,
     * all elements are 0.
     */
    public int[] toPixels() {
        final String methodName = "create";

        // Create bitmap.
        Bitmap bm = createBitmap();
        // No bitmap, but the content size is known. Report the rounded-up content size with a 0 x
        // 0 image, e.g. content 10.2 x 5 gives {11, 5, 0, 0}.
        if (bm == null) {
            if (contentWidth > 0.0F && contentHeight > 0.0F) {
                int width = (int)Math.ceil(contentWidth);
                int height = (int)Math.ceil(contentHeight);
                return new int[]{width, height, 0, 0};
            }

            DebugLog.logError(tag, methodName + ": Failed to create a bitmap.");
            return new int[]{0, 0, 0, 0};
        }

        // Create pixel array.
        int[] result;
        // Four header ints plus one int per pixel, e.g. 100 x 20 needs 2004. On out of memory the
        // bitmap is recycled before returning zeros.
        try {
            result = new int[bm.getWidth() * bm.getHeight() + 4];
        } catch (OutOfMemoryError e) {
            DebugLog.logErrorThrowable(tag, methodName + ": Out of memory error occurred while allocating an array.", e);
            bm.recycle();
            return new int[]{0, 0, 0, 0};
        }
        result[0] = (int)Math.ceil(contentWidth);
        result[1] = (int)Math.ceil(contentHeight);
        result[2] = bm.getWidth();
        result[3] = bm.getHeight();
        // Pixels are written after the four-int header, with the bitmap width as stride.
        bm.getPixels(result, 4, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());

        // Termination
        bm.recycle();
        return result;
    }

    /**
     * Create a bitmap of the label.
     *
     * @return The generated bitmap, or null when it cannot be created or its size is zero.
     */
    protected Bitmap createBitmap() {
        final String methodName = "createBitmap";

        // Create a drawing information list. Labels are drawn in opaque white, in the family with the style applied.
        TextPaint paint = FontUtil.getPaint(fontFamily, fontSize, 0xFFFFFFFF);
        paint.setTypeface(Typeface.create(paint.getTypeface(), fontStyle));
        List<LabelLayout.Line> linesList = createDrawInformationList(paint);
        if (linesList == null) {
            DebugLog.logError(tag, methodName + ": Failed to create the list of draw information of lines.");
            return null;
        }

        // Calculate the image size.
        float fContentWidthWithInterline = Math.min(maxWidth, (float)Math.ceil(contentWidth));
        int imageWidth = Math.min(maxBitmapSize, (int)fContentWidthWithInterline);
        float fContentHeightWithInterline = Math.min(maxHeight, (float)Math.ceil(contentHeight));
        int imageHeight = Math.min(maxBitmapSize, (int)fContentHeightWithInterline);
        // A zero or negative size returns null, so toPixels reports only the content size.
        if (imageWidth <= 0 || imageHeight <= 0) {
            DebugLog.logWarning(tag, methodName + ": The size of bitmap is zero. imageWidth=" + imageWidth + ", imageHeight=" + imageHeight);
            return null;
        }

        // Create a bitmap.
        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            DebugLog.logErrorThrowable(tag, methodName + ": Out of memory error occurred while creating a bitmap.", e);
            return null;
        }
        if (bitmap == null) {
            DebugLog.logError(tag, methodName + ": Failed to create a bitmap.");
            return null;
        }
        final int bitmapWidth = imageWidth;
        final int bitmapHeight = imageHeight;

        // Configure. Adjustment 1 is centered, 2 is right or bottom.
        Canvas canvas = new Canvas(bitmap);
        // Starts fully transparent so only the glyphs carry color.
        canvas.drawARGB(0, 0, 0, 0);
        float left = 0.0F;
        float top = 0.0F;
        // left and top go negative when the content is larger than the clamped bitmap. The
        // overflow is then cut evenly (centered) or from the start (right or bottom).
        if (horizontalAdjustment == 1) {
            left = (bitmapWidth - contentWidth) / 2.0F;
        } else if (horizontalAdjustment == 2) {
            left = bitmapWidth - contentWidth;
        }
        if (verticalAdjustment == 1) {
            top = (bitmapHeight - contentHeight) / 2.0F;
        } else if (verticalAdjustment == 2) {
            top = bitmapHeight - contentHeight;
        }

        // Draw.
        for (Line drawInfo : linesList) {
            // Baseline plus ascent, which is negative, gives the line's top edge. Lines wholly
            // above or starting below the bitmap are not drawn.
            float latestY = drawInfo.top + top + drawInfo.paint.getFontMetrics().ascent;
            if (latestY + drawInfo.height < 0) {
                continue;
            }
            if (latestY > bitmapHeight) {
                continue;
            }

            float latestX = left;
            if (horizontalAdjustment == 1) {
                // Each line is aligned within the content width, floored to a whole pixel.
                latestX += (float) Math.floor((contentWidth - drawInfo.width) / 2.0F);
            } else if (horizontalAdjustment == 2) {
                latestX += (float) Math.floor(contentWidth - drawInfo.width);
            }

            // drawText takes the baseline, which top already holds.
            canvas.drawText(drawInfo.text, latestX, drawInfo.top + top, drawInfo.paint);
        }

        return bitmap;
    }

    /**
     * Create a list containing Line information.
     *
     * @param paint. TextPaint object.
     * @return List object containing Line information.
     */
    protected abstract List<Line> createDrawInformationList(TextPaint paint);

    /**
     * Set font style.
     *
     * @param style Style.
     */
    public void setFontStyle(int style) {
        fontStyle = style;
    }

    /**
     * Set font size.
     *
     * @param size Size.
     */
    public void setFontSize(float size) {
        fontSize = size;
    }

    /**
     * Set font family.
     *
     * @param fontFamily Font family.
     */
    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    /**
     * Set horizontal adjustment.
     *
     * @param horizontalAdjustment Adjustment.
     */
    public void setHorizontalAdjustment(int horizontalAdjustment) {
        this.horizontalAdjustment = horizontalAdjustment;
    }

    /**
     * Set line spacing.
     *
     * @param lineSpacing Line spacing.
     */
    public void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    /**
     * Set max height.
     *
     * @param maxHeight Max height.
     */
    public void setMaxHeight(float maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Set max bitmap size.
     *
     * @param maxBitmapSize Max bitmap size.
     */
    public void setMaxBitmapSize(int maxBitmapSize) {
        this.maxBitmapSize = maxBitmapSize;
    }

    /**
     * Set max width.
     *
     * @param maxWidth Max width.
     */
    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Set text.
     *
     * @param text Text.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Set vertical adjustment.
     *
     * @param verticalAdjustment Adjustment.
     */
    public void setVerticalAdjustment(int verticalAdjustment) {
        this.verticalAdjustment = verticalAdjustment;
    }
}
