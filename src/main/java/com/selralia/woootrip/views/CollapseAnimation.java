package com.selralia.woootrip.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Animation that shrinks the layout height of two views together; once the
 * second view is no taller than the restore height, both views are set to
 * that height and the animation is cancelled.
 */
public class CollapseAnimation extends Animation {

    protected final String TAG = getClass().getSimpleName();

    private View mAnimatedView;
    private View mSecondAnimatedView;

    /**
     * Height both views are set to when the collapse ends.
     */
    private int mRestoreHeightPx;

    /**
     * Starting height, read once from the first view when the animation is built. Both views
     * shrink from it toward zero.
     */
    private int mStartHeight;


    public CollapseAnimation(View viewToAnimate, View secondViewToAnimate, int dur, int restoreHeightPx) {
        // Save restore height
        mRestoreHeightPx = restoreHeightPx;

        // Set duration
        setDuration(dur);
        setInterpolator(new DecelerateInterpolator());

        // Set animatedView
        mAnimatedView = viewToAnimate;
        mSecondAnimatedView = secondViewToAnimate;

        // The first view must already have layout params at construction.
        mStartHeight = mAnimatedView.getLayoutParams().height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        // With a start height of 400 and a restore height of 100, both views are 200 at time 0.5.
        // Once the second view's last frame height is 100 or less, both snap to 100 and the
        // animation cancels. A second view already at or below 100 snaps on the first frame.
        if (mSecondAnimatedView.getLayoutParams().height > mRestoreHeightPx)
        {
            mAnimatedView.getLayoutParams().height = mStartHeight - (int) ((mStartHeight * interpolatedTime));
            mSecondAnimatedView.getLayoutParams().height = mStartHeight - (int) ((mStartHeight * interpolatedTime));
            mAnimatedView.requestLayout();
        } else {
            mAnimatedView.requestLayout();
            mAnimatedView.getLayoutParams().height = mRestoreHeightPx;
            mSecondAnimatedView.requestLayout();
            mSecondAnimatedView.getLayoutParams().height = mRestoreHeightPx;
            cancel();
        }
    }

}
