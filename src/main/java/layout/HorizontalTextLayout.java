package layout;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;

import app.diagnostics.DebugLog;

import java.util.List;

/**
 * Text layout class for horizontal text.
 */
public class HorizontalTextLayout extends TextLayout {

    /** Spannable text. */
    private Spanned spannedText;


    /**
     * Constructor.
     */
    public HorizontalTextLayout() {
        // Name passed to the base class; spannedText stays null until setText or measureLines
        // builds it.
        super("HorizontalTextLayout");
        spannedText = null;
    }

    /**
     * Measure the bounds of lines.
     *
     * @param segments Produced segments are appended.
     * @return Bounds of the lines.
     */
    private RectF measureLines(List<Segment> segments) {
        // A null list gets an empty rectangle, and so does null or empty text below; no segments
        // are added.
        if (segments == null) {
            return new RectF();
        }
        if (text == null || text.length() <= 0) {
            return new RectF();
        }

        TextPaint paint = createPaint();
        float spacing = letterSpacing * textSize;
        float lineSpan = lineSpacing * textSize;

        if (hasStroke()) {
            applyStroke(paint);
        } else {
            applyFill(paint);
        }
        updateScale(paint);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        float height = -metrics.top + metrics.bottom;

        // Built lazily here when setText never ran, and reused after that.
        if (spannedText == null) {
            spannedText = createSpannable(text);
        }

        // Wrap width is the smaller of maxWidth and maxSize less offsetX on each side, floored at
        // 0 so DynamicLayout never gets a negative width. Example: maxWidth 300, maxSize 200,
        // offsetX 10 gives 180.
        float requestedWidth = Math.min(maxWidth, maxSize) - offsetX * 2;
        requestedWidth = Math.max(0, requestedWidth);

        DynamicLayout layout = new DynamicLayout(spannedText, paint, (int)requestedWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int lineCount = layout.getLineCount();

        float y = 0;
        // Each segment's bounds start half a letter spacing to the left, so lineBounds, inset by
        // spacing / 2 on both sides, begins at 0. Example: spacing 4 and width 50 give bounds
        // -2..48 and lineBounds 0..46.
        float hspacing = -spacing / 2.0f;
        RectF totalBounds = new RectF();
        Layout.Alignment alignLayout = Layout.Alignment.valueOf("ALIGN_LEFT");

        for (int i = 0; i < lineCount; i++) {
            // Only lines starting above maxSize are kept. A line that starts above maxSize is kept
            // whole, even if it runs past it.
            if (y >= maxSize) {
                break;
            }

            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            CharSequence lineText;
            // Trailing CRLF, CR or LF is cut so the terminator is not measured. CRLF is tested
            // first so both characters go.
            if (start < end) {
                int len = end - start;
                if (len >= 2 && spannedText.charAt(end - 1) == '\n' && spannedText.charAt(end - 2) == '\r') {
                    end -= 2;
                } else if (len >= 1 && (spannedText.charAt(end - 1) == '\r' || spannedText.charAt(end - 1) == '\n')) {
                    end -= 1;
                }
                lineText = spannedText.subSequence(start, end);
            } else {
                lineText = "";
            }

            RectF lineBounds = new RectF();

            if (lineText.length() > 0) {

                // Unbounded width keeps the already wrapped line on one line.
                DynamicLayout lineLayout =
                        new DynamicLayout(lineText, paint, Integer.MAX_VALUE, alignLayout, 1.0F, 0.0F, false);
                lineBounds.set(lineLayout.getLineLeft(0), lineLayout.getLineTop(0), lineLayout.getLineRight(0), lineLayout.getLineBottom(0));
            } else {
                // An empty line still gets the full font height, so blank lines move later lines
                // down.
                lineBounds.set(0, 0, spacing, height);
            }

            Segment segment = new Segment();
            segment.text = new SpannableString(lineText);
            segment.bounds.set(hspacing, y, hspacing + lineBounds.width(), y + lineBounds.height());
            segment.lineBounds.set(
                    segment.bounds.left + spacing / 2.0f,
                    segment.bounds.top,
                    segment.bounds.right + spacing / 2.0f - spacing,
                    segment.bounds.bottom);
            segment.vertical = false;
            segment.combined = false;
            segments.add(segment);

            unionRect(totalBounds, segment.lineBounds);

            // Advance by at least the font height plus line spacing, so short lines never overlap.
            y += Math.max(segment.lineBounds.height(), height) + lineSpan;
        }

        return totalBounds;
    }

    /**
     * Set the displayed text.
     *
     * @param text Displayed text.
     */
    @Override
    public void setText(String text) {
        // The same text, including null twice, returns early and keeps the cached spannable.
        if ((this.text == null && text == null) || (this.text != null && text != null && this.text.equals(text))) {
            return;
        }
        super.setText(text);

        spannedText = createSpannable(text);
    }


    /**
     * Measure the bounds of the segments.
     *
     * @param segments Produced segments are appended.
     * @return Bounds of the segments.
     */
    @Override
    protected RectF measureSegments(List<Segment> segments) {
        if (segments == null) {
            return new RectF();
        }

        RectF bounds = measureLines(segments);

        float requestedWidth = Math.min(maxWidth, maxSize) - offsetX * 2;
        requestedWidth = Math.max(0, requestedWidth);

        // When enabled the width shrinks to the content but never exceeds the wrap width.
        // Otherwise it is always the wrap width.
        if (enabled) {
            bounds.right = bounds.left + Math.min(bounds.width(), requestedWidth);
        } else {
            bounds.right = bounds.left + requestedWidth;
        }

        for (Segment segment : segments) {
            float x;
            // 1: centered, 2: right-aligned, otherwise left-aligned.
            if (gravity == 1) {
                // Example: a width of 100 and a line of 60 gives an offset of 20.
                x = (bounds.width() - segment.lineBounds.width()) / 2;
            } else if (gravity == 2) {
                x = bounds.width() - segment.lineBounds.width();
            } else {
                x = 0;
            }
            segment.bounds.offset(x, 0);
            segment.lineBounds.offset(x, 0);
        }

        return bounds;
    }

    /**
     * Build each DynamicLayout object and each DynamicLayout information objects from segments.
     *
     * @param segments              Original segments.
     * @param layouts               Created DynamicLayout objects will be appended to this List object.
     * @param layoutPositions       Positions of the left top corner of each DynamicLayout object will be appended to this List object.
     * @param layoutAngles          Rotation angles, all 0, will be appended to this List object.
     * @param layoutRotationCenters Rotation centers, all (0, 0), will be appended to this List object.
     * @param canvas                Canvas.
     * @param paint                 Paint object for the layouts.
     */
    @Override
    protected void buildLayouts(List<Segment> segments, List<DynamicLayout> layouts, List<PointF> layoutPositions,
                                List<Float> layoutAngles, List<PointF> layoutRotationCenters,
                                Canvas canvas, TextPaint paint) {
        if (segments == null || layouts == null || layoutPositions == null ||
                layoutAngles == null || layoutRotationCenters == null ||
                canvas == null || paint == null) {
            DebugLog.logWarning("HorizontalTextLayout", "createDynamicLayouts: Parameter(s) is/are invalid.");
            return;
        }

        int segmentCount = segments.size();
        if (segmentCount == 0) {
            return;
        }
        // Each segment gets its own layout on an unbounded width. It is placed at the top-left of
        // its bounds with no rotation.
        Layout.Alignment alignLayout = Layout.Alignment.valueOf("ALIGN_LEFT");
        for (int i = 0; i < segmentCount; ++i) {
            Segment segment = segments.get(i);

            // Create DynamicLayout.
            DynamicLayout dl = new DynamicLayout(segment.text, paint, Integer.MAX_VALUE, alignLayout, 1.0F, 0.0F, false);
            layouts.add(dl);

            // Create layout informations.
            layoutPositions.add(new PointF(segment.bounds.left, segment.bounds.top));
            layoutAngles.add(0.0F);
            layoutRotationCenters.add(new PointF());
        }
    }

    /**
     * Set the letter spacing.
     *
     * @param letterSpacing Letter spacing.
     */
    @Override
    public void setLetterSpacing(float letterSpacing) {
        // The same spacing returns early without calling the base setter.
        if (this.letterSpacing == letterSpacing) {
            return;
        }
        super.setLetterSpacing(letterSpacing);
    }
}
