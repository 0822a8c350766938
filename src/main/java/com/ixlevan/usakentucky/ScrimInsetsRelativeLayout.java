/*
 * Relative layout that paints the insetForeground drawable over the edge bands covered by system
 * window insets. fitSystemWindows records the insets and enables drawing, and draw paints the four
 * bands over the laid-out children.
 */
package com.ixlevan.usakentucky;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	public interface InsetsCallback {
	}

	private InsetsCallback insetsCallback;
	private Rect scrimBounds;
	private Drawable scrimDrawable;
	private Rect insets;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.scrimBounds = new Rect();
		this.readAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.scrimBounds = new Rect();
		this.readAttributes(context, attrs, defStyleAttr);
	}

	/**
	 * Reuses the ScrimInsetsFrameLayout styleable; nothing is drawn until insets arrive, even when
	 * a drawable is set.
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (attributesArray == null) {
			return;
		}
		this.scrimDrawable = attributesArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		attributesArray.recycle();
		this.setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = this.getWidth();
		int height = this.getHeight();
		if (this.insets != null && this.scrimDrawable != null) {
			int restoreCount = canvas.save();
			// The canvas follows the scroll offset, so the bands stay on the visible edges instead
			// of moving with the content.
			canvas.translate(this.getScrollX(), this.getScrollY());
			Rect scrimBounds = this.scrimBounds;
			// Example: at 1080 by 2340 with insets top 80, bottom 0, left 0 and right 0, only the
			// top band (0,0,1080,80) has area; the bottom band (0,2340,1080,2340) is empty.
			scrimBounds.set(0, 0, width, this.insets.top);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(canvas);
			scrimBounds = this.scrimBounds;
			scrimBounds.set(0, height - this.insets.bottom, width, height);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(canvas);
			scrimBounds = this.scrimBounds;
			// The left and right bands cover only the height between the top and bottom insets, so
			// the corners are not painted twice.
			scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(canvas);
			scrimBounds = this.scrimBounds;
			scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
			this.scrimDrawable.setBounds(this.scrimBounds);
			this.scrimDrawable.draw(canvas);
			canvas.restoreToCount(restoreCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied into a new Rect, and drawing is enabled only when there is a
		// drawable to paint. The return value of true consumes the insets for this subtree.
		this.insets = new Rect(insets);
		this.setWillNotDraw(this.scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering this view as the drawable's callback lets the drawable request redraws; the
		// registration is removed on detach.
		if (this.scrimDrawable != null) {
			this.scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.scrimDrawable != null) {
			this.scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

}
