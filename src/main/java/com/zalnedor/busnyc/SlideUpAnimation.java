/*
 * Grows or shrinks a view's height while the animation runs by setting its layout height on each
 * frame and asking for a new layout, so the parent measures it again.
 */
package com.zalnedor.busnyc;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the layout height of a view from one height to another.
 */
public class SlideUpAnimation extends Animation {
	private final View mView;
	private final int mFromHeight;
	private final int mToHeight;

	public SlideUpAnimation(View view, int fromHeight, int toHeight) {
		mView = view;
		mFromHeight = fromHeight;
		mToHeight = toHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The height moves linearly: going from 100 to 300 at interpolatedTime 0.25 gives 100 +
		// 200 × 0.25 = 150.
		mView.getLayoutParams().height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
