package layout;

import android.graphics.Paint;
import android.text.TextPaint;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.ne.cytemex.ibispaintx.app.util.StringUtil;

/**
 * Class for layout processing of a label which should be adjusted by the line break algorithm.
 */
public class LineBreakLabelLayout extends LabelLayout {

    /** Line information. */
    private class LineBreakLine extends LabelLayout.Line {
        /**
         * Constructor.
         *
         * @param line          Text.
         * @param originalPaint Original TextPaint object.
         */
        public LineBreakLine(String line, TextPaint originalPaint) {
            super();
            text = line;
            // Copied so that shrinkToWidth changes only this line's font size, not the shared
            // paint.
            paint = new TextPaint(originalPaint);
        }

        /**
         * Measure width and height.
         */
        private void measure() {
            width = paint.measureText(text);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // Height is ascent plus descent, without font leading.
            height = -metrics.ascent + metrics.descent;
        }

        /**
         * Shrink font size so that the width of the text will be less than or equal to the max width.
         *
         * @param maxWidth Max width.
         */
        public void shrinkToWidth(float maxWidth) {
            // Steps down by 1 from the current size. It stops at the first size that fits, or once
            // the size is no longer above 2, even if the text is still too wide. A fractional
            // start such as 2.5 can end at 1.5.
            float minFontSize = 2.0f;

            float fontSize = paint.getTextSize();
            while (fontSize > minFontSize) {
                paint.setTextSize(fontSize);
                float textWidth = paint.measureText(text);
                if (textWidth <= maxWidth) {
                    break;
                }
                fontSize -= 1.0f;
            }
            paint.setTextSize(fontSize);
        }
    }

    /** Line break iterator for the current locale. */
    private BreakIterator lineBreaker;


    /**
     * Constructor.
     */
    public LineBreakLabelLayout() {
        super("LineBreakLabelLayout", TYPE_LINEBREAK);
        lineBreaker = BreakIterator.getLineInstance(Locale.getDefault());
    }

    /**
     * Wrap text so that the width of each line will be less than or equal to the max width.
     *
     * @param paint Original TextPaint object.
     * @param text  Original text.
     * @param limit Max width.
     * @return List of each wrapped line.
     */
    private List<String> wrapText(TextPaint paint, String text, float limit) {
        List<String> wrappedLines = new ArrayList<>();
        List<String> candidates = findBreaks(text);

        StringBuilder currentText = new StringBuilder();
        float currentWidth = 0.0f;
        // Greedy fill: a piece that overflows starts a new line. A single piece wider than the
        // limit sits alone on its line, to be shrunk later.
        for (int i = 0; i < candidates.size(); i++) {
            float wordWidth = paint.measureText(candidates.get(i));
            currentWidth += wordWidth;
            if (limit < currentWidth) {
                if (currentText.length() != 0) {
                    wrappedLines.add(currentText.toString());
                }
                currentText = new StringBuilder();
                currentText.append(candidates.get(i));
                currentWidth = wordWidth;
            } else {
                currentText.append(candidates.get(i));
            }
        }
        // Empty text gives no break pieces and so no lines.
        if (1 <= candidates.size()) {
            wrappedLines.add(currentText.toString());
        }

        return wrappedLines;
    }

    /**
     * Find possible line breaks by the line break algorithm.
     *
     * @param text Original text.
     * @return All possible breaks.
     */
    private List<String> findBreaks(String text) {
        List<String> breaks = new ArrayList<>();

        // The pieces concatenate back to the full text; trailing spaces stay on the piece before
        // them.
        lineBreaker.setText(text);
        int start = lineBreaker.first();
        while (true) {
            int end = lineBreaker.next();
            if (end == BreakIterator.DONE) {
                break;
            }
            breaks.add(text.substring(start, end));
            start = end;
        }

        return breaks;
    }

    @Override
    protected List<LabelLayout.Line> createDrawInformationList(TextPaint paint) {
        // Split into lines.
        String[] lines = StringUtil.splitLine(text);

        // Create line information list.
        List<LabelLayout.Line> linesList = new ArrayList<>(lines.length);

        // Measure the height of an empty line.
        LineBreakLine emptyLine = new LineBreakLine("", paint);
        emptyLine.measure();

        // Lay out each line.
        float latestY = 0.0f;
        float maxContentWidth = 0.0f;
        boolean stop = false;
        for (String line : lines) {
            if (stop) {
                break;
            }

            // An empty line adds height, plus line spacing when it is not first, but no Line
            // entry. This height check applies to every vertical adjustment.
            if (line.length() == 0) {
                if (linesList.size() != 0) {
                    // Check if the line break will exceed the max height.
                    if (latestY + lineSpacing > maxHeight) {
                        break;
                    }
                    latestY += lineSpacing;
                }
                latestY += emptyLine.height;
                continue;
            }

            List<String> wrappedLines = wrapText(paint, line, maxWidth);
            for (int i = 0; i < wrappedLines.size(); i++) {
                LineBreakLine lineInfo = new LineBreakLine(wrappedLines.get(i), paint);
                lineInfo.shrinkToWidth(maxWidth);

                // Check if the line break will exceed the max height (only for vertical adjustment 0).
                if (linesList.size() != 0) {
                    if (verticalAdjustment == 0) {
                        if (latestY + lineSpacing > maxHeight) {
                            stop = true;
                            break;
                        }
                    }
                    latestY += lineSpacing;
                }

                // The baseline uses the ascent of the possibly shrunk paint for this line.
                lineInfo.top = latestY + (-lineInfo.paint.getFontMetrics().ascent);
                lineInfo.measure();

                if (linesList.size() == 0) {
                    if (verticalAdjustment == 0) {
                        if (maxHeight < lineInfo.height) {
                            stop = true;
                            break;
                        }
                    }
                } else {
                    if (verticalAdjustment == 0) {
                        if (maxHeight < latestY + lineInfo.height) {
                            stop = true;
                            break;
                        }
                    }
                }

                // Content width is the widest line after shrinking.
                maxContentWidth = Math.max(maxContentWidth, lineInfo.width);

                latestY += lineInfo.height;

                linesList.add(lineInfo);
            }
        }

        // Update contentWidth and contentHeight.
        contentWidth = maxContentWidth;
        contentHeight = latestY;

        return linesList;
    }
}
