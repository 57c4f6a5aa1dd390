package com.brivelin.ui.board.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Photo cell of a board grid. A square cell is as high as it is wide.
 */
public class BoardGridViewCell extends FrameLayout {

	private boolean mSquare;

	public BoardGridViewCell(Context context) {
		super(context);
	}

	public BoardGridViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BoardGridViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSquare(boolean square) {
		if (mSquare != square) {
			mSquare = square;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mSquare) {
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
