/*
 * onCreateView puts the map view that the parent builds inside a TouchableWrapper and returns the
 * wrapper as the fragment's root; getView then hands out the inner map view. The listener can be
 * set before or after the view exists.
 */
package com.selralia.bases.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A SupportMapFragment whose map view sits in a TouchableWrapper, so a screen learns when the
 * user touches the map (to tell the user's drags from camera moves made by code).
 */
public class MySupportMapFragment extends SupportMapFragment {

	private View originalContentView;
	private TouchableWrapper touchView;
	/**
	 * Kept so a listener set before onCreateView reaches the wrapper when it is made.
	 */
	private TouchableWrapper.TouchableWrapperListener listener;

	/**
	 * Sets the listener of the touches; returns this fragment for chaining (getMap()).
	 */
	public MySupportMapFragment setTouchableWrapperListener(TouchableWrapper.TouchableWrapperListener listener) {
		this.listener = listener;
		// Once onCreateView has run, the wrapper exists and takes the new listener at once.
		if (touchView != null) {
			touchView.setTouchableWrapperListener(listener);
		}
		return this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		originalContentView = super.onCreateView(inflater, container, savedInstanceState);
		touchView = new TouchableWrapper(getActivity());
		touchView.setTouchableWrapperListener(listener);
		// With no map view there is nothing to wrap and the wrapper is returned empty.
		if (originalContentView != null) {
			touchView.addView(originalContentView);
		}
		return touchView;
	}

	/**
	 * The map's own view (not the wrapper), as SupportMapFragment expects.
	 */
	@Override
	public View getView() {
		return originalContentView != null ? originalContentView : super.getView();
	}
}
