/*
 * Button that turns on subpixel text rendering and applies a custom font named in its XML
 * attributes. setFont is shared with the other PF text widgets, so they all resolve the font the
 * same way.
 */
package com.brivelin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.brivelin.lib.R;
import com.brivelin.utils.Fonts;

public class PFButton extends Button {

	public PFButton(Context context) {
		super(context);
		setup(context, null, 0);
	}

	public PFButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs, 0);
	}

	public PFButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs, defStyle);
	}

	private void setup(Context context, AttributeSet attrs, int defStyle) {
		this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

		setFont(this, context, attrs, defStyle);
	}

	/** Sets the font of a PF widget (this button, PFTextView, PFEditText) from its attributes. */
	static void setFont(TextView view, Context context, AttributeSet attrs, int defStyle) {
		// Without attributes, as in the one-argument constructor, the view keeps its default
		// typeface.
		if (attrs != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PFTextView,
                    defStyle, 0);
            try {
            	// First attribute of the PFTextView styleable holds the font file name
            	final String ttfName = a.getString(0);
            	// No font is loaded in the layout editor, and a missing font attribute leaves the
            	// typeface unchanged.
            	if (ttfName != null && !view.isInEditMode()) {
            		Typeface font = Fonts.getInstance(context).getFont(ttfName);
            		view.setTypeface(font);
            	}
            } finally {
                // The TypedArray is recycled even if loading the font throws.
                a.recycle();
            }
		}
	}
	
    @Override
    public void setTypeface(Typeface tf) {
    	super.setTypeface(tf);
    }

}
