/*
 * An ImageView that supports pinch zoom, double-tap zoom and one-finger panning once zoomed. The
 * first touch with a drawable switches the view to matrix scaling and copies the current display,
 * so the image doesn't jump; from then on mMatrix holds the image transform. Each scale or pan
 * step is applied to mMatrix and then corrected by fixTranslation, so a smaller image stays
 * centred and a larger one leaves no empty edge. mZoom tracks the scale relative to that first
 * matrix and is kept between 1 and 3.
 */
package com.priteza.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、双击放大、放大后拖动的ImageView
 */
public class TouchImageView extends ImageView {
	private static final float MAX_ZOOM = 3f;		// 最大放大倍数
	private static final float DOUBLE_TAP_ZOOM = 2f;	// 双击放大倍数
	private static final int ZOOM_STEPS = 8;		// 双击缩放的帧数

	private Matrix mMatrix = new Matrix();
	/**
	 * Relative to the matrix captured by startMatrix, and reset to 1 whenever that capture
	 * happens.
	 */
	private float mZoom = 1f;	// 相对原显示大小的倍数
	/**
	 * Position of the previous event, used to work out the pan step on the next move.
	 */
	private float mLastX, mLastY;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Double tap toggles: any zoom above 1 goes back to 1, otherwise it zooms to 2
				// around the tap point.
				zoomTo(mZoom > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				return true;
			}

			// 单击（非双击）才算点击
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				performClick();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		// Must run before the detectors so that their zoom steps apply to a matrix already in use.
		startMatrix();
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Panning is skipped during a pinch, with more than one finger down, or at base zoom.
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1 && mZoom > 1f) {
				mMatrix.postTranslate(x - mLastX, y - mLastY);
				fixTranslation();
			}
			break;
		}
		// Updated on every event, including down, so the first move pans from the touch point and
		// not from an old one.
		mLastX = x;
		mLastY = y;
		// Consuming every event keeps the rest of the gesture coming here; clicks are raised only
		// through onSingleTapConfirmed.
		return true;
	}

	// 第一次触摸时从当前的显示方式转为矩阵显示
	private void startMatrix() {
		if (getScaleType() == ScaleType.MATRIX) {
			return;
		}
		Drawable d = getDrawable();
		// For FIT_XY the image matrix does not hold the stretch, so the stretch is rebuilt as a
		// rect-to-rect mapping.
		if (getScaleType() == ScaleType.FIT_XY) {
			mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.FILL);
		} else {
			mMatrix.set(getImageMatrix());
		}
		mZoom = 1f;
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(mMatrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// Clamps the new zoom to 1..3 and rescales the factor to match: at zoom 2.5, a factor of
		// 1.5 is cut to 1.2, which reaches 3.
		float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
		factor = zoom / mZoom;
		mZoom = zoom;
		mMatrix.postScale(factor, factor, focusX, focusY);
		fixTranslation();
	}

	// 双击时分几帧缩放到目标倍数
	private void zoomTo(final float target, final float focusX, final float focusY) {
		Compat.postOnAnimation(this, new Runnable() {
			int step = 0;

			@Override
			public void run() {
				step++;
				// Each frame applies the remaining ratio's root over the frames left, so the eight
				// frames multiply to target over the starting zoom; from 1 to 2 the first frame
				// scales by 2^(1/8), about 1.09.
				zoomBy((float) Math.pow(target / mZoom, 1.0 / (ZOOM_STEPS - step + 1)), focusX, focusY);
				if (step < ZOOM_STEPS) {
					Compat.postOnAnimation(TouchImageView.this, this);
				}
			}
		});
	}

	// 图片小于控件时居中，大于控件时不留空边
	private void fixTranslation() {
		RectF rect = getImageRect();
		float dx = fix(rect.left, rect.right, getWidth());
		float dy = fix(rect.top, rect.bottom, getHeight());
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	private float fix(float start, float end, float viewSize) {
		// An axis that fits inside the view is centred: a 300-wide image at left 40 in a 400-wide
		// view moves by (400-300)/2-40 = 10.
		if (end - start <= viewSize) {
			return (viewSize - (end - start)) / 2 - start;
		}
		// An axis larger than the view is pushed back to close any gap at its start or end.
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}

	private RectF getImageRect() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// Maps the drawable's intrinsic bounds through the current matrix to get its rectangle on
		// screen.
		mMatrix.mapRect(rect);
		return rect;
	}

	// 放大后图片还能向该方向拖动时，ViewPager不翻页
	@Override
	public boolean canScrollHorizontally(int direction) {
		// Before the first touch, or at base zoom, the pager is free to turn the page.
		if (getScaleType() != ScaleType.MATRIX || getDrawable() == null || mZoom <= 1f) {
			return false;
		}
		RectF rect = getImageRect();
		if (direction < 0) {
			// The 1-pixel margin absorbs rounding, so an image already at its edge doesn't block
			// page swipes.
			return rect.left < -1;
		}
		return rect.right > getWidth() + 1;
	}
}
