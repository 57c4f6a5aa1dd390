package com.brivelin.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that takes its font from the first attribute of the PFTextView styleable, as
 * PFButton does.
 */
public class PFTextView extends TextView {

	public PFTextView(Context context) {
		super(context);
	}

	public PFTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		PFButton.setFont(this, context, attrs, 0);
	}

	public PFTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		PFButton.setFont(this, context, attrs, defStyle);
	}
}
