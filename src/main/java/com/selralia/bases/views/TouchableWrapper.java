/*
 * dispatchTouchEvent sees every touch before the children do, so the listener hears of it even
 * when the map consumes the event.
 */
package com.selralia.bases.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame around a view (the map) that tells its listener when a finger goes down on it and when
 * the last one is lifted, then lets the touch through unchanged.
 */
public class TouchableWrapper extends FrameLayout {

	public interface TouchableWrapperListener {
		void isTouched(boolean touch);
	}

	private TouchableWrapperListener listener;

	public TouchableWrapper(Context context) {
		super(context);
	}

	public void setTouchableWrapperListener(TouchableWrapperListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (listener != null) {
			// Extra fingers (pointer down and up) fall to default, so a two-finger gesture reports
			// true once and false when the last finger lifts.
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					listener.isTouched(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					listener.isTouched(false);
					break;
				default:
					break;
			}
		}
		// Passing the event on unchanged keeps the map's own gestures working.
		return super.dispatchTouchEvent(event);
	}
}
