/* Replacement for PullZoomView's PullToZoomScrollViewEx (com.ecloud.pulltozoomview): a ScrollView
   holding a vertical LinearLayout of the header (the zoom view with the header view over it) and the
   content view. Pulling down while at the top makes the header taller, so the zoom view (an image with
   a cropping scale type) grows; letting go gives the header its height back. */
package com.ecloud.pulltozoomview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The attrs are passed only to ScrollView, while the library's view reads its zoom, header and
 * content layouts from XML attributes.
 */
public class PullToZoomScrollViewEx extends ScrollView {

    /** The header grows by this share of the finger's pull. */
    private static final float PULL_RATIO = 0.5F;

    private final LinearLayout rootContainer;
    private final FrameLayout headerContainer;
    private View zoomView;
    private View headerView;
    private View contentView;
    private int headerHeight;
    private float pullStartY = -1;
    private boolean pulled;

    public PullToZoomScrollViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        rootContainer = new LinearLayout(context);
        rootContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer = new FrameLayout(context);
        rootContainer.addView(headerContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(rootContainer, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setHeaderView(View view) {
        if (headerView != null) {
            headerContainer.removeView(headerView);
        }
        headerView = view;
        if (view != null) {
            headerContainer.addView(view);
        }
    }

    public void setZoomView(View view) {
        if (zoomView != null) {
            headerContainer.removeView(zoomView);
        }
        zoomView = view;
        if (view != null) {
            // Under the header view, filling the header.
            headerContainer.addView(view, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setScrollContentView(View view) {
        if (contentView != null) {
            rootContainer.removeView(contentView);
        }
        contentView = view;
        if (view != null) {
            rootContainer.addView(view);
        }
    }

    /** The header's size when not pulled. */
    public void setHeaderLayoutParams(LinearLayout.LayoutParams params) {
        headerContainer.setLayoutParams(params);
        headerHeight = params.height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = getScrollY() == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (getScrollY() != 0) {
                    pullStartY = -1;
                } else if (pullStartY < 0) {
                    pullStartY = event.getY();
                } else if (event.getY() > pullStartY) {
                    pulled = true;
                    setHeaderHeight(baseHeaderHeight() + (int) ((event.getY() - pullStartY) * PULL_RATIO));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pullStartY = -1;
                if (pulled) {
                    pulled = false;
                    // The height is restored at once, while the library animates the header back
                    // to it.
                    setHeaderHeight(baseHeaderHeight());
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private int baseHeaderHeight() {
        if (headerHeight <= 0) {
            headerHeight = headerContainer.getHeight();
        }
        return headerHeight;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
        if (height > 0 && params.height != height) {
            params.height = height;
            headerContainer.setLayoutParams(params);
        }
    }
}
