package layout;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;

import app.diagnostics.DebugLog;

import java.util.ArrayList;
import java.util.List;

import jp.ne.cytemex.ibispaintx.app.util.ApplicationUtil;
import jp.ne.cytemex.ibispaintx.app.util.StringUtil;

/**
 * Label layout that shortens each source line with an ellipsis to fit the maximum width, instead
 * of wrapping it. Adjustment 3, 4 and 5 put the ellipsis at the start, middle or end.
 */
public class TruncationLabelLayout extends LabelLayout
{
	//========================================
	// Constructor
	//========================================
	public TruncationLabelLayout(int adjustment)
	{
		// Validation only logs, and only in debug builds. Other values are truncated at the end.
		super("TruncationLabelLayout", adjustment);

		// If the adjustment is invalid (3: start, 4: middle, 5: end)
		if (ApplicationUtil.isDebug() == true &&
			(adjustment != 3 &&
				adjustment != 4 &&
				adjustment != 5))
		{
			DebugLog.logWarning(tag, "TruncationLabelLayout: Invalid adjustment: " + adjustment);
		}
	}

	//========================================
	// Protected methods
	//========================================
	@Override
	protected List<Line> createDrawInformationList(TextPaint paint)
	{
		// If the paint is invalid
		if (paint == null)
		{
			DebugLog.logError(tag, "createDrawInformationList: Parameter is invalid.");
			return null;
		}

		String[] texts = StringUtil.splitLine(text);
		int count = texts.length;

		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Ascent is negative, so for ascent -30 and descent 8 a line is 38 high. Leading is not
		// included.
		float defaultHeight = -metrics.ascent + metrics.descent;

		// Lines stop once top passes maxHeight. A line starting at or before it is still added, so
		// with maxHeight 100 and 38-high lines, lines start at 0, 38 and 76, and the last ends at
		// 114.
		float top = 0;
		float height = 0;
		float maxWidth = 0;

		// Create the line list
		List<Line> lines = new ArrayList<Line>(count);

		// Iterate all lines
		for (int i = 0; i < texts.length; i++)
		{
			// If the line is over the estimated height
			if (top > this.maxHeight)
			{
				// Skip the rest lines
				break;
			}

			// Get the text
			String text = texts[i];

			// Create a new line
			Line line = new Line();

			// Specify the paint
			line.paint = paint;

			// Get the truncated text
			line.text = truncateText(text, paint);

			// Measure the line width
			line.width = paint.measureText(line.text);

			// If the line is not the first
			if (lines.size() > 0)
			{
				// If the line is over the estimated height
				if ((top + lineSpacing) > this.maxHeight)
				{
					// Skip other lines
					break;
				}

				// Add line spacing
				top += lineSpacing;
			}

			// Append the metrics.top
			line.top = top + (-metrics.ascent);

			// Measure the maximum line width
			maxWidth = Math.max(maxWidth, line.width);

			// Advance the top
			line.height = defaultHeight;
			// line.top above stores the baseline: the line's top plus the ascent depth.
			top += line.height;
			height = top;

			// Add the line to list
			lines.add(line);
		}

		// Content size is the widest truncated line and the bottom of the last added line. With no
		// lines, both are 0.
		this.contentWidth = maxWidth;
		this.contentHeight = height;

		return lines;
	}

	private String truncateText(String text, TextPaint paint)
	{
		// If a parameter is invalid
		if (text == null || paint == null)
		{
			DebugLog.logError(tag, "getTruncatedString: Parameter(s) is/are invalid.");
			// Null or empty text is returned unchanged.
			return text;
		}

		// If the text is empty
		if (text.length() <= 0)
		{
			return text;
		}

		// Get the truncate where
		TextUtils.TruncateAt where;

		switch (type)
		{
			case 3:
				where = TextUtils.TruncateAt.START;
				break;

			case 4:
				where = TextUtils.TruncateAt.MIDDLE;
				break;

			case 5:
				where = TextUtils.TruncateAt.END;
				break;

			default:
				DebugLog.logError(tag, "getTruncatedString: Invalid adjustment: " + type);
				where = TextUtils.TruncateAt.END;
				break;
		}

		// Get the truncated text
		CharSequence charsequence = TextUtils.ellipsize(text, paint, this.maxWidth, where);
		// ellipsize returns the text unchanged when it fits maxWidth. Otherwise it returns a
		// shortened copy containing the ellipsis.
		String truncated = charsequence.toString();

		return truncated;
	}
}
