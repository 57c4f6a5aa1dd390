package com.brivelin.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.brivelin.lib.R;
import com.brivelin.utils.Fonts;

/**
 * EditText that takes its font from the first attribute of the PFTextView styleable, as
 * PFButton does.
 */
public class PFEditText extends EditText {

	public PFEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs, 0);
	}

	public PFEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs, defStyle);
	}

	private void setup(Context context, AttributeSet attrs, int defStyle) {
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PFTextView, defStyle, 0);
		try {
			final String ttfName = a.getString(0);
			if (ttfName != null && !this.isInEditMode()) {
				Typeface font = Fonts.getInstance(context).getFont(ttfName);
				this.setTypeface(font);
			}
		} finally {
			a.recycle();
		}
	}
}
