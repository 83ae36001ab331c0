package layout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ScaleXSpan;

import app.diagnostics.CharClassifier;
import app.diagnostics.DebugLog;

import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base for text layouts that measure text into segments and draw them. Segments and bounds are a
 * cache: any setter that changes geometry sets both to null, and getSize() or draw() rebuilds them
 * through measureSegments(). Color setters leave the cache alone because colors are read only at
 * draw time.
 */
public abstract class TextLayout
{
	//========================================
	// Sub-class
	//========================================
	protected class Segment
	{
		/**
		 * Text
		 */
		public Spanned text;

		/**
		 * Words
		 */
		public List<String> words;

		/**
		 * Bounds of this segment
		 */
		public RectF bounds;

		/**
		 * Bounds of each word
		 */
		public List<RectF> wordBounds;

		/**
		 * Bounds of intermediate line
		 */
		public RectF lineBounds;

		/**
		 * Flag to indicate characters stacked vertically
		 */
		public boolean vertical;

		/**
		 * Flag to indicate an upright combined run
		 */
		public boolean combined;

		// Constructor
		public Segment()
		{
			// Initialize
			text = null;
			// Words and word bounds stay null until a subclass fills them while measuring.
			words = null;
			bounds = new RectF();
			wordBounds = null;
			lineBounds = new RectF();
			vertical = false;
			combined = false;
		}
	}

	//========================================
	// Members
	//========================================
	/**
	 * Tag used for logging
	 */
	protected String name;

	/**
	 * Text
	 */
	protected String text;

	/**
	 * Text align
	 */
	protected int gravity;

	/**
	 * Adjustment of text
	 */
	protected int adjustment;

	/**
	 * Enabled flag
	 */
	protected boolean enabled;

	/**
	 * Fill color
	 */
	protected int fillColor;

	/**
	 * Background color
	 */
	protected int backgroundColor;

	/**
	 * Stroke color
	 */
	protected int strokeColor;

	/**
	 * Typeface
	 */
	protected Typeface typeface;

	/**
	 * Size of text
	 */
	protected float textSize;

	/**
	 * Stroke width
	 */
	protected float strokeWidth;

	/**
	 * Offset x
	 */
	protected float offsetX;

	/**
	 * Offset y
	 */
	protected float offsetY;

	/**
	 * Maximum line count
	 */
	protected int maxLines;

	/**
	 * Shadow offset x
	 */
	protected float shadowDx;

	/**
	 * Shadow offset y
	 */
	protected float shadowDy;

	/**
	 * Shadow radius
	 */
	protected float shadowRadius;

	/**
	 * Letter spacing
	 */
	protected float letterSpacing;

	/**
	 * Line spacing
	 */
	protected float lineSpacing;

	/**
	 * Maximum width
	 */
	protected int maxWidth;

	/**
	 * Maximum size
	 */
	protected int maxSize;

	//--------------------
	// Reflection
	//--------------------
	/**
	 * android.graphics.Paint.setLetterSpacing
	 */
	protected Method letterSpacingMethod;

	//--------------------
	// Cache
	//--------------------
	/**
	 * Scale
	 */
	protected float scale;

	/**
	 * Segments
	 */
	protected List<Segment> segments;

	/**
	 * Bounds
	 */
	protected RectF bounds;

	//========================================
	// Constructor
	//========================================
	/**
	 * Create a text layout with the specified tag.
	 * @param tag the tag of this text layout.
	 */
	public TextLayout(String tag)
	{
		// Initialize
		this.name = tag;

		adjustment = 1;
		text = null;
		typeface = null;
		textSize = 0;
		gravity = 0;
		enabled = true;
		fillColor = Color.BLACK;
		backgroundColor = Color.TRANSPARENT;
		strokeColor = Color.TRANSPARENT;
		strokeWidth = 0;
		offsetX = 0;
		offsetY = 0;
		maxLines = 0;
		shadowDx = 0;
		shadowDy = 0;
		shadowRadius = 0;
		letterSpacing = 0;
		lineSpacing = 0;
		maxWidth = 0;
		maxSize = 0;

		// Reflection
		try
		{
			// Looked up by reflection so the class still loads where Paint has no
			// setLetterSpacing. When the lookup fails this stays null, and createSpannable()
			// inserts scaled spacer characters instead.
			letterSpacingMethod = Paint.class.getMethod("setLetterSpacing", float.class);
		}
		catch (NoSuchMethodException e)
		{
			// Failed to get the method
			DebugLog.logWarning(name, "TextLayout(): Failed to get method: Paint.setLetterSpacing().");
			letterSpacingMethod = null;
		}

		// Cache
		scale = 1;
		// Null segments and bounds mean "not measured yet". Both are rebuilt lazily.
		segments = null;
		bounds = null;
	}

	//========================================
	// Setter/Getter
	//========================================
	public void setText(String text)
	{
		// If the text has not been changed
		if ((this.text == null && text == null) ||
			(this.text != null && text != null && this.text.equals(text)))
		{
			// Null and null count as unchanged, so the cache survives re-setting the same text.
			return;
		}

		// Change the text
		this.text = text;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setGravity(int gravity)
	{
		// If the gravity has not been changed
		if (this.gravity == gravity)
		{
			return;
		}

		// Change the gravity
		this.gravity = gravity;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setTypeface(Typeface typeface)
	{
		// If the typeface has not been changed
		if (this.typeface == typeface)
		{
			return;
		}

		// Change the typeface
		this.typeface = typeface;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setTextSize(float size)
	{
		// If the text size has not been changed
		if (textSize == size)
		{
			return;
		}

		// Change the text size
		textSize = size;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setOffsetX(float offsetX)
	{
		// If the horizontal offset has not been changed
		if (this.offsetX == offsetX)
		{
			return;
		}

		// Change the offset
		this.offsetX = offsetX;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setOffsetY(float offsetY)
	{
		// If the vertical offset has not been changed
		if (this.offsetY == offsetY)
		{
			return;
		}

		// Change the offset
		this.offsetY = offsetY;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setEnabled(boolean enabled)
	{
		// If the enabled flag has not been changed
		if (this.enabled == enabled)
		{
			return;
		}

		// Change the enabled flag
		this.enabled = enabled;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setMaxLines(int count)
	{
		// If the line count has not been changed
		if (maxLines == count)
		{
			return;
		}

		// Change the line count
		maxLines = count;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setShadowDx(float dx)
	{
		// If the X shadow offset has not been changed
		if (shadowDx == dx)
		{
			return;
		}

		// Change the shadow X offset
		shadowDx = dx;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setShadowDy(float dy)
	{
		// If the Y shadow offset has not been changed
		if (shadowDy == dy)
		{
			return;
		}

		// Change the shadow Y offset
		shadowDy = dy;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setShadowRadius(float radius)
	{
		// If the shadow radius has not been changed
		if (shadowRadius == radius)
		{
			return;
		}

		// Change the shadow radius
		shadowRadius = radius;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setLetterSpacing(float spacing)
	{
		// If the letter spacing has not been changed
		if (letterSpacing == spacing)
		{
			return;
		}

		// Set the letter spacing
		letterSpacing = spacing;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setLineSpacing(float spacing)
	{
		// If the line spacing has not been changed
		if (lineSpacing == spacing)
		{
			return;
		}

		// Change the line spacing
		lineSpacing = spacing;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setMaxWidth(int maxWidth)
	{
		// If the maximum width has not been changed
		if (this.maxWidth == maxWidth)
		{
			return;
		}

		// Set the maximum width
		this.maxWidth = maxWidth;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public void setMaxSize(int maxSize)
	{
		// If the maximum size has not been changed
		if (this.maxSize == maxSize)
		{
			return;
		}

		// Set the maximum size
		this.maxSize = maxSize;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	/**
	 * Colors only affect painting, so changing one keeps the measured cache.
	 */
	public void setBackgroundColor(int color)
	{
		backgroundColor = color;
	}

	public void setFillColor(int color)
	{
		fillColor = color;
	}

	public void setStrokeColor(int color)
	{
		strokeColor = color;
	}

	public void setStrokeWidth(float width)
	{
		// If the stroke width has not been changed
		if (strokeWidth == width)
		{
			return;
		}

		// Set the stroke width
		strokeWidth = width;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	/**
	 * Unlike the other setters, this always discards the cache, even when the value is unchanged.
	 */
	public void setAdjustment(int adjustment)
	{
		// Change the adjustment
		this.adjustment = adjustment;

		// Discard the cache
		segments = null;
		bounds = null;
	}

	public boolean hasBackground()
	{
		// The alpha is the top byte, for example 0x80FF0000 gives 0x80 (128). The mask undoes the
		// sign extension of the shift for negative colors.
		int a = (backgroundColor >> 24) & 0xFF;

		return (a > 0);
	}

	public boolean hasStroke()
	{
		// Only the width decides; a stroke with a transparent color still counts as present.
		return (strokeWidth > 0);
	}

	public boolean hasFill()
	{
		int a = (fillColor >> 24) & 0xFF;

		return (a > 0);
	}

	//========================================
	// Public methods
	//========================================
	/**
	 * Get the size of this layout.
	 * @return the size of this layout.
	 */
	public PointF getSize()
	{
		// If the bounds has not been cached
		if (bounds == null)
		{
			// Reuse the segment list if it exists
			if (segments != null)
			{
				// measureSegments() appends to the list it is given, so stale segments must be
				// cleared first.
				segments.clear();
			}
			else
			{
				segments = new ArrayList<Segment>();
			}

			// Create the segments
			bounds = measureSegments(segments);
		}

		// Only width and height are reported; the origin of the bounds is dropped. A new PointF is
		// returned on each call.
		return new PointF(bounds.width(), bounds.height());
	}

	/**
	 * Create the spannable object from the specified text.
	 * @param text the text.
	 * @return the spannable object.
	 */
	protected Spanned createSpannable(String text)
	{
		// If the text is invalid
		if (text == null || text.length() <= 0)
		{
			// Empty text
			return new SpannableString("");
		}

		// If letter spacing method is available
		if (letterSpacingMethod != null)
		{
			// Use the letter spacing method of Paint
			return new SpannableString(text);
		}

		// If letter spacing is not specified
		if (letterSpacing == 0)
		{
			// Do not create spannable via spannable builder
			return new SpannableString(text);
		}

		// Get the count of characters
		int length = text.length();

		// Create spannable builder
		SpannableStringBuilder spannable = new SpannableStringBuilder();

		// Iterate the text
		for (int i = 0; i < length; i++)
		{
			// Get the character at the index
			char prev = text.charAt(i);
			// Each UTF-16 unit is appended, then one spacer may follow it. No spacer is added
			// after the last unit, next to a line break or zero-width joiner, inside a surrogate
			// pair, around combining marks, or before code points that CharClassifier excludes. A
			// low surrogate here has type SURROGATE, so a spacer can follow a complete pair.
			int prevCodePoint = (int)prev & 0xFFFF;

			// Append the character
			spannable.append(prev);

			// If this character is the last one
			if ((i + 1) >= length)
			{
				// Nothing to do
				break;
			}

			// Get the next character
			char next = text.charAt(i + 1);
			// Replaced by the full code point when next starts a surrogate pair, so it is
			// classified as one character.
			int nextCodePoint = (int)next & 0xFFFF;

			// If a character is newline character
			if (prev == '\r' || prev == '\n' || next == '\r' || next == '\n')
			{
				// Nothing to do
				continue;
			}
			else if (prev == '\u200D' || next == '\u200D')
			{
				// Nothing to do
				continue;
			}

			// Get the next-next character
			char nextNext;
			// At the end of the text, '\0' makes the pair test below false.
			if ((i + 2) < length)
			{
				nextNext = text.charAt(i + 2);
			}
			else
			{
				nextNext = '\0';
			}

			// If a part of widely character
			if (Character.isSurrogatePair(prev, next))
			{
				// Nothing to do
				continue;
			}
			else if (Character.isSurrogatePair(next, nextNext))
			{
				// Join the surrogate pair
				nextCodePoint = Character.toCodePoint(next, nextNext);
			}

			// Get the type of character
			int prevCharacterType = Character.getType(prevCodePoint);
			int nextCharacterType = Character.getType(nextCodePoint);

			// Do not insert spacing around combining marks
			if (prevCharacterType == Character.COMBINING_SPACING_MARK ||
				prevCharacterType == Character.NON_SPACING_MARK ||
				prevCharacterType == Character.ENCLOSING_MARK ||
				nextCharacterType == Character.COMBINING_SPACING_MARK ||
				nextCharacterType == Character.NON_SPACING_MARK ||
				nextCharacterType == Character.ENCLOSING_MARK)
			{
				// Nothing to do
				continue;
			}
			else if (CharClassifier.isNoSpacingCodePoint(nextCodePoint) || CharClassifier.isJoiningCodePoint(nextCodePoint))
			{
				// Nothing to do
				continue;
			}

			// Append the space span
			appendSpaceSpan(spannable);
		}

		// Holds the original characters with at most one spacer in each gap.
		return spannable;
	}

	/**
	 * Create a new text paint.
	 * @return the created text paint.
	 */
	protected TextPaint createPaint()
	{
		// Create a new text paint
		TextPaint paint = new TextPaint();

		// Linear and subpixel text keep measured widths proportional to the text size.
		paint.setTypeface(typeface);
		paint.setTextSize(textSize);
		paint.setHinting(Paint.HINTING_ON);
		paint.setAntiAlias(true);
		paint.setLinearText(true);
		paint.setSubpixelText(true);

		// If the letter spacing method is available
		if (letterSpacingMethod != null)
		{
			// The value is passed as is, so it is taken in ems by Paint. If the call fails, the
			// paint is still returned, without spacing.
			try
			{
				// Specify the letter spacing via reflection
				letterSpacingMethod.invoke(paint, letterSpacing);
			}
			catch (Exception e)
			{
				// Failed to specify the letter spacing
				DebugLog.logErrorThrowable(
					name,
					"createTextShapeBitmap: Failed to invoke the method: Paint.setLetterSpacing()",
					e);
			}
		}

		return paint;
	}

	/**
	 * Draw this layout to the specified canvas.
	 * @param canvas the canvas to draw.
	 */
	public void draw(Canvas canvas)
	{
		// If the canvas is invalid
		if (canvas == null)
		{
			return;
		}

		// Save the canvas
		canvas.save();

		// Draw the background
		drawBackground(canvas);

		// If the segments have not been cached
		if (segments == null)
		{
			// Create the segments
			segments = new ArrayList<Segment>();
			// Unlike getSize(), this builds a new list only when none exists.
			bounds = measureSegments(segments);
		}

		// Get the count of segments
		int count = segments.size();

		// Restore here keeps the save() above balanced on the early return.
		if (count <= 0)
		{
			// This text has no segment
			canvas.restore();

			return;
		}

		// Create the dynamic layout list
		List<DynamicLayout> layouts = new ArrayList<DynamicLayout>(count);
		// These four lists are parallel: index i describes segment i. drawLayouts() refuses to
		// draw if their sizes differ.
		List<PointF> positions = new ArrayList<PointF>(count);
		List<Float> rotations = new ArrayList<Float>(count);
		// The stroke pass is drawn before the fill pass, so the fill covers the inner half of the
		// stroke. Both reuse one paint, and each apply method resets the style it needs.
		List<PointF> centers = new ArrayList<PointF>(count);

		// Create a new text paint
		TextPaint paint = createPaint();

		// Create the dynamic layout list
		buildLayouts(segments, layouts, positions, rotations, centers, canvas, paint);

		// Translate the canvas
		canvas.translate(offsetX, offsetY);

		// If this text label has stroke
		if (hasStroke())
		{
			// Apply the stroke style
			applyStroke(paint);

			// Draw the text of stroke
			drawLayouts(layouts, positions, rotations, centers, canvas, paint);
		}

		// If this text label has fill
		if (hasFill())
		{
			// Apply the fill style
			applyFill(paint);

			// Draw the filled text
			drawLayouts(layouts, positions, rotations, centers, canvas, paint);
		}

		// Restore the canvas
		canvas.restore();
	}

	//========================================
	// Protected methods
	//========================================
	/**
	 * Split the specified text into words.
	 * @param text the text.
	 * @return the words of the specified text.
	 */
	protected List<String> splitWords(String text)
	{
		// If the text is invalid
		if (text == null || text.length() <= 0)
		{
			// Null or empty text yields an empty list.
			return new ArrayList<String>();
		}

		// Get the count of characters
		int length = text.length();

		// Create the word list
		List<String> words = new ArrayList<String>(length);

		// Create the word break iterator
		BreakIterator iterator = BreakIterator.getLineInstance(Locale.getDefault());

		// Specify the text
		iterator.setText(text);

		// Get the starting position
		int start = iterator.first();

		// Iterate the text
		while (true)
		{
			// Get the ending position
			int end = iterator.next();

			// The line instance splits at break opportunities, so trailing spaces stay with their
			// word and joining the words rebuilds the text. For example, "ab cd" gives "ab " and
			// "cd".
			if (end == BreakIterator.DONE)
			{
				// Break the loop
				break;
			}

			// Get the word substring
			String word = text.substring(start, end);

			// Add the word to list
			words.add(word);

			// Next character
			start = end;
		}

		return words;
	}

	/**
	 * Union two rectangles.
	 * @param r0 a rectangle to union.
	 * @param r1 another rectangle.
	 */
	protected void unionRect(RectF r0, RectF r1)
	{
		// If a parameter is invalid
		if (r0 == null || r1 == null)
		{
			return;
		}

		// If both rectangles have sizes
		if (r1.width() > 0 && r1.height() > 0 && r0.width() > 0 && r0.height() > 0)
		{
			// Union the rectangles
			r0.union(r1);
		}
		else
		{
			// Union the points of the rectangle
			r0.union(r1.left, r1.top);
			// RectF.union(RectF) ignores an empty rectangle, so a degenerate one is merged by its
			// corners. For example, r0 (0,0,0,0) with r1 (10,10,20,30) becomes (0,0,20,30),
			// keeping the origin.
			r0.union(r1.right, r1.bottom);
		}
	}

	/**
	 * Append space span to the specified spannable builder object.
	 * @param builder spannable builder object.
	 */
	protected void appendSpaceSpan(SpannableStringBuilder builder)
	{
		// If a parameter is invalid
		if (builder == null)
		{
			return;
		}

		// A no-break space keeps line breaking from splitting at the inserted gap.
		builder.append('\u00a0');
		// The scale makes the spacer width letterSpacing em. For example, textSize 40 with a space
		// width of 10 gives scale 4. Spacing 0.1 then gives factor 0.4, a 4 px gap (0.1 em).
		// updateScale() must run before this, or the scale stays 1.
		builder.setSpan(new ScaleXSpan((letterSpacing * scale)), builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Apply the stroke style to the specified text paint.
	 * @param paint the text paint.
	 */
	protected void applyStroke(TextPaint paint)
	{
		// If the text paint is invalid
		if (paint == null)
		{
			return;
		}

		// Get the color parameters
		int a = (strokeColor >> 24) & 0xFF;
		// Channels are split from ARGB: bits 24-31 alpha, 16-23 red, 8-15 green, 0-7 blue.
		int r = (strokeColor >> 16) & 0xFF;
		int g = (strokeColor >> 8) & 0xFF;
		int b = (strokeColor >> 0) & 0xFF;

		// Do not draw shadow
		paint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);

		// Set the style of paint
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Round joins and caps avoid spikes at sharp glyph corners.
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// The stroke is centered on the outline, so half of this width lies outside the glyph.
		paint.setStrokeWidth(strokeWidth);
		paint.setARGB(a, r, g, b);
	}

	/**
	 * Apply the fill style to the specified text paint.
	 * @param paint the text paint.
	 */
	protected void applyFill(TextPaint paint)
	{
		// If the text paint is invalid
		if (paint == null)
		{
			return;
		}

		// Get the color parameters
		int a = (fillColor >> 24) & 0xFF;
		int r = (fillColor >> 16) & 0xFF;
		int g = (fillColor >> 8) & 0xFF;
		int b = (fillColor >> 0) & 0xFF;

		// The paint may still carry FILL_AND_STROKE from the stroke pass, so the style must be
		// reset here.
		paint.setARGB(a, r, g, b);
		paint.setStyle(Paint.Style.FILL);
		paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, fillColor);
	}

	protected void drawBackground(Canvas canvas)
	{
		// If the canvas is invalid
		if (canvas == null)
		{
			return;
		}

		// If this text layout has the background
		if (hasBackground() == true)
		{
			// Get the color parameters
			int a = (backgroundColor >> 24) & 0xFF;
			// drawARGB covers the whole clip, independent of the text offset applied later.
			int r = (backgroundColor >> 16) & 0xFF;
			int g = (backgroundColor >> 8) & 0xFF;
			int b = (backgroundColor >> 0) & 0xFF;

			// Fill by the background color
			canvas.drawARGB(a, r, g, b);
		}
		else
		{
			// Clear by the transparent color
			canvas.drawARGB(0, 0, 0, 0);
		}
	}

	protected void updateScale(TextPaint paint)
	{
		// If the paint is invalid
		if (paint == null)
		{
			// Initialize the scale
			scale = 1;

			return;
		}

		// Calculate the scale
		float width = paint.measureText("\u00A0", 0, 1);
		// For example, textSize 40 with a space measuring 10 gives scale 4. A null paint resets
		// the scale to 1.
		scale = textSize / width;
	}

	protected void drawLayouts(List<DynamicLayout> layouts, List<PointF> positions, List<Float> rotations, List<PointF> centers, Canvas canvas, TextPaint paint)
	{
		// If parameter(s) is/are invalid
		if (layouts == null || positions == null || rotations == null || centers == null || canvas == null || paint == null)
		{
			DebugLog.logError(name, "drawDynamicLayouts: Parameter(s) is/are invalid.");
			return;
		}

		// If the count of parameter list is different
		if (layouts.size() != positions.size() || layouts.size() != rotations.size() || layouts.size() != centers.size())
		{
			// The lists must be parallel, since each index pairs a layout with its position and
			// rotation.
			DebugLog.logError(name, "drawDynamicLayouts: The count of parameter list is different.");
			return;
		}

		// Get the count of the drawing list
		int count = layouts.size();

		if (count == 0)
		{
			return;
		}

		// Iterate the list
		for (int i = 0; i < count; i++)
		{
			// Save the canvas
			canvas.save();

			// Get the parameters
			DynamicLayout layout = layouts.get(i);
			PointF point = positions.get(i);
			Float degree = rotations.get(i);
			// The rotation is applied before the translate, so the center is in canvas coordinates
			// (after the offset translate), not layout-local ones.
			PointF center = centers.get(i);

			// If the rotation exists
			if (degree != 0)
			{
				// Rotate the canvas
				canvas.rotate(degree, center.x, center.y);
			}

			// Translate the canvas
			canvas.translate(point.x, point.y);

			// Draw the layout
			layout.draw(canvas);

			// Restore the canvas
			canvas.restore();
		}
	}

	//========================================
	// Protected abstracts
	//========================================
	/**
	 * Create a segment list (Abstract).
	 * @param list the list to store the segments.
	 * @return the bounds of total segments.
	 */
	protected abstract RectF measureSegments(List<Segment> list);

	/**
	 * Create layout list.
	 * @param segments      segments
	 * @param layouts       a layout that representing each segment
	 * @param points        a point on the canvas for drawing each segment
	 * @param rotations     a rotation for drawing each segment
	 * @param centers       a center of rotation for drawing each segment
	 * @param canvas        a canvas for drawing
	 * @param paint         a text paint for drawing text
	 */
	protected abstract void buildLayouts(List<Segment> segments, List<DynamicLayout> layouts, List<PointF> points, List<Float> rotations, List<PointF> centers, Canvas canvas, TextPaint paint);
}
