/*
 * Shows an image that the user can pinch to zoom and drag while zoomed, without losing single taps
 * or the parent's swipes. Every touch goes to a scale detector and a tap detector. The first zoom
 * step copies the fitted matrix and switches the view from FIT_CENTER to MATRIX. After that, the
 * shared zoom and matrix fields drive both zooming and panning. Back at the original size, the
 * view returns to FIT_CENTER and the listener is told.
 */
package com.brivelin.ui.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch (up to the max zoom set by the caller) and pans while
 * zoomed. A single tap still reaches the click listener. The listener hears when the image
 * leaves and comes back to its original size.
 */
public class TouchImageView extends ImageView {

	/** Told when the image is zoomed in and when it is back to its original size */
	public interface TouchEventListener {
		void onZoom();

		void onZoomToOriginal();
	}

	private static final float MIN_ZOOM = 1f;

	private final Matrix matrix = new Matrix();
	/**
	 * Position of the previous touch event, so each ACTION_MOVE pans by the distance moved since
	 * the last event.
	 */
	private final PointF last = new PointF();
	private float maxZoom = 3f;
	/**
	 * Current scale relative to the fitted image. Exactly MIN_ZOOM means the view is in FIT_CENTER
	 * and matrix is not in use.
	 */
	private float zoom = MIN_ZOOM;
	private TouchEventListener touchEventListener;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector tapDetector;

	public TouchImageView(Context context) {
		super(context);
		setup(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	private void setup(Context context) {
		// Clickable so that the performClick from a confirmed single tap reaches the click
		// listener.
		setClickable(true);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	public void setTouchEventListener(TouchEventListener listener) {
		this.touchEventListener = listener;
	}

	/** Back to the original size, the image fitted in the view */
	public void resetZoom() {
		// Does nothing when already at the original size, so the listener hears onZoomToOriginal
		// only once per zoom-in.
		if (zoom != MIN_ZOOM) {
			zoom = MIN_ZOOM;
			setScaleType(ScaleType.FIT_CENTER);
			if (touchEventListener != null) {
				touchEventListener.onZoomToOriginal();
			}
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new image always starts at its original size, and a zoomed-in listener is told of the
		// return.
		resetZoom();
	}

	/** Scales around the focus point, kept between the original size and the max zoom */
	void zoomBy(float factor, float focusX, float focusY) {
		Drawable d = getDrawable();
		// With no image there is nothing to scale.
		if (d == null) {
			return;
		}
		// Example with maxZoom 3: from zoom 1.5, a factor of 3 gives 4.5, which is clamped to 3. A
		// factor of 0.5 gives 0.75, which is clamped to 1.
		float newZoom = Math.max(MIN_ZOOM, Math.min(maxZoom, zoom * factor));
		// The clamp makes newZoom exactly MIN_ZOOM at the floor, so the float equality holds.
		// Zooming out past the original size goes back to FIT_CENTER instead of scaling.
		if (newZoom == MIN_ZOOM) {
			resetZoom();
			return;
		}
		if (zoom == MIN_ZOOM) {
			// start from the fitted image the view shows
			matrix.set(getImageMatrix());
			// Copying the matrix before switching to MATRIX keeps the fitted position. The switch
			// makes the view draw with the matrix set below.
			setScaleType(ScaleType.MATRIX);
			if (touchEventListener != null) {
				touchEventListener.onZoom();
			}
		}
		// Scaling by the ratio of new to old zoom keeps the matrix at zoom times the fitted scale.
		// Going from 1.5 to 3, for example, scales the matrix by 2.
		matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
		zoom = newZoom;
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event. The scale detector drives zoomBy through onScale, and
		// the tap detector turns a single tap into performClick.
		scaleDetector.onTouchEvent(event);
		tapDetector.onTouchEvent(event);
		// while zoomed the pager leaves the drag to the image, until the image's edge is reached
		boolean keepDrag = zoom > MIN_ZOOM || event.getPointerCount() > 1;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				last.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// Panning is skipped during a pinch, so the fingers' motion in a pinch does not
				// also move the image.
				if (zoom > MIN_ZOOM && !scaleDetector.isInProgress()) {
					float dx = event.getX() - last.x;
					// Mapping the drawable's bounds through matrix gives where the image lies on
					// screen right now.
					RectF shown = new RectF(getDrawable().getBounds());
					matrix.mapRect(shown);
					// the drag moves the image no further than its edge
					dx = dx > 0 ? Math.max(0, Math.min(dx, -shown.left)) : Math.min(0, Math.max(dx, getWidth() - shown.right));
					float dy = event.getY() - last.y;
					dy = dy > 0 ? Math.max(0, Math.min(dy, -shown.top)) : Math.min(0, Math.max(dy, getHeight() - shown.bottom));
					// Only horizontal movement decides here. Once dx is clamped to 0 at a left or
					// right edge, the parent may take over the drag.
					keepDrag = dx != 0 || event.getPointerCount() > 1;
					matrix.postTranslate(dx, dy);
					setImageMatrix(matrix);
				}
				// Updated even when no pan happens, so the first pan after a pinch does not jump.
				last.set(event.getX(), event.getY());
				break;
		}
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(keepDrag);
		}
		// Always consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}
}
