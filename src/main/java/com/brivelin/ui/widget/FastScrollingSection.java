package com.brivelin.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brivelin.ui.FastScrollingSectionSource;

/**
 * Class that holds a string text and a text paint to draw in a canvas above the scrollbar.
 * It holds the method to draw the string content.
 *
 */

public class FastScrollingSection {
	/** Text paint to draw the text */
	private Paint textPaint;
	
	/** Float relative value (0 to 1) where the text rectangle is aligned at Y */
	private float alignValue;
	
	/** Text array of strings to draw, one entry per line. */ 
	private String[] text;
	
	/**
	 * Get the list of strings to draw
	 * @return List of strings.
	 */
	public String[] getText() {
		return text;
	}

	/**
	 * Get the text paint of the object.
	 * @return The text paint.
	 */
	public Paint getTextPaint() {
		return textPaint;
	}

	/**
	 * Leaves the paint null and the alignment at 0; drawText without a paint argument would then
	 * fail until setTextPaint is called.
	 */
	private FastScrollingSection(String text) {
		this(text, null, 0);
	}

	public FastScrollingSection(String text, Paint textPaint, float alignValue) {
		// A text with no newline gives a single-entry array; "a\nb" gives two lines.
		this.text = text.split("\n");
		this.textPaint = textPaint;
		this.alignValue = alignValue;
	}

	public FastScrollingSection(FastScrollingSectionSource sectionModel) {
		this(sectionModel.getUserMessage());
	}
	
    /**
     * Copies only the lines; the paint and alignment of the source are not carried over.
     */
    public FastScrollingSection(FastScrollingSection fsSection) {
    	this.text = fsSection.text;
    }

    public void setTextPaint(Paint textPaint) {
		this.textPaint = textPaint;
	}

	/**
	 * Draws the text lines with the section's own paint.
	 *
	 * @param canvas Canvas in which to draw the text.
	 * @param x X position of the text.
	 * @param y Y position of the first line.
	 */
	public void drawText(Canvas canvas, float x, float y) {
		drawText(canvas, x, y, 1f);
	}

	public void drawText(Canvas canvas, float x, float y, float alphaRate) {
		drawText(canvas, x , y, this.textPaint, alphaRate);
	}

	public void drawText(Canvas canvas, float x, float y, Paint paint) {
		drawText(canvas, x, y, paint, 1f);
	}

	/**
	 * The paint's alpha is restored afterwards, so a shared paint keeps its original alpha. An
	 * alphaRate of 0.5 sets alpha to 127.
	 */
	public void drawText(Canvas canvas, float x, float y, Paint paint, float alphaRate) {
		if (text != null && text.length > 0) {
            int oldAlpha = paint.getAlpha();
            paint.setAlpha((int)(255 * alphaRate));

            Rect bounds = new Rect();
			for (String stringEntry: text) {
				paint.getTextBounds(stringEntry, 0, stringEntry.length(), bounds);
				canvas.drawText(stringEntry, x, y, paint);
				Paint.FontMetrics metrics = paint.getFontMetrics();
				// Each following line starts one full font height lower, measured from top to
				// bottom of the font metrics.
				y += (metrics.bottom - metrics.top);
			}

            paint.setAlpha(oldAlpha);
        }
	}

	public void drawTexts(Canvas canvas, float x, float y, Paint[] paintList) {
		// Nothing is drawn unless there is exactly one paint per line.
		final boolean paintExistsForEveryText = text != null && text.length > 0 && text.length == paintList.length;
		if (paintExistsForEveryText) {
			String stringEntry;
			Rect bounds = new Rect();
			Paint paintEntry;
			Paint.FontMetrics metrics;
			for (int i = 0, size = text.length; i < size; i++) {
				stringEntry = text[i];
				paintEntry = paintList[i];
				paintEntry.getTextBounds(stringEntry, 0, stringEntry.length(), bounds);
				canvas.drawText(stringEntry, x, y, paintEntry);
				metrics = paintEntry.getFontMetrics();
				// Lines here advance by ascent plus leading, which is a tighter step than the one
				// drawText uses.
				y += (-metrics.top + metrics.leading);
			}
		}
	}
}
