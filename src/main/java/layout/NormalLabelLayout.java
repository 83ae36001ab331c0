/*
 * Lays out label text one source line per drawn line, with no wrapping or shrinking. Every line
 * shares the given paint and one fixed line height, and is stacked below the previous one with
 * lineSpacing between them. The widest line becomes contentWidth and the total stacked height
 * becomes contentHeight, which the base class uses to size the bitmap.
 */
package layout;

import android.graphics.Paint;
import android.text.TextPaint;

import app.diagnostics.DebugLog;

import java.util.ArrayList;
import java.util.List;

import jp.ne.cytemex.ibispaintx.app.util.StringUtil;

/**
 * Class for layout processing of a text label (Normal).
 */
public class NormalLabelLayout extends LabelLayout {
    /**
     * Constructor.
     */
    public NormalLabelLayout() {
        super("NormalLabelLayout", TYPE_NORMAL);
    }

    @Override
    protected List<LabelLayout.Line> createDrawInformationList(TextPaint paint) {
        // A null list makes createBitmap log an error and return no bitmap.
        if (paint == null) {
            DebugLog.logWarning(tag, "createDrawInformationList: Parameter is invalid.");
            return null;
        }

        // Split into lines.
        String[] lines = StringUtil.splitLine(text);
        int lineCount = lines.length;

        // Measure line height.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = -metrics.ascent + metrics.descent;

        // Create line information list.
        List<LabelLayout.Line> linesList = new ArrayList<>(lineCount);

        // Lay out each line.
        float latestY = 0.0f;
        float maxContentWidth = 0.0f;
        for (String line : lines) {
            LabelLayout.Line lineInfo = new LabelLayout.Line();
            lineInfo.paint = paint;
            lineInfo.text = line;

            // Spacing goes only between lines. For example, two lines of height 20 with spacing 4
            // give contentHeight 44.
            if (linesList.size() > 0) {
                latestY += lineSpacing;
            }

            // top holds the baseline, not the glyph top. Ascent is negative, so subtracting it
            // puts the glyph top at latestY.
            lineInfo.top = latestY + (-metrics.ascent);
            lineInfo.width = paint.measureText(lineInfo.text);
            maxContentWidth = Math.max(maxContentWidth, lineInfo.width);

            lineInfo.height = lineHeight;

            linesList.add(lineInfo);

            latestY += lineHeight;
        }

        // Update contentWidth and contentHeight.
        contentWidth = maxContentWidth;
        contentHeight = latestY;

        return linesList;
    }
}
