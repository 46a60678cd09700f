/*
 * Base fragment that keeps the attached Activity in mActivity for subclasses and manages a single
 * loading ProgressDialog.
 */
package com.selralia.woootrip.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import com.selralia.woootrip.R;

public class FragmentBase extends Fragment {

	protected Activity mActivity;
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		mActivity = activity;
		
	}
	
	/**
	 * Nos muestra el progresDialog
	 */
	protected void showProgressDialog() {
		// Dismisses any current dialog first, so repeated calls replace it rather than stacking
		// dialogs.
		hideProgressDialog();
		mProgressDialog = ProgressDialog.show(mActivity, "", getString(R.string.loading));
	}

	/**
	 * Nos oculta el progresDialog
	 */
	protected void hideProgressDialog() {
		if(mProgressDialog != null){
			try{
			if(mProgressDialog.isShowing())
			 mProgressDialog.dismiss();
			mProgressDialog = null;
			}catch(Exception e){}
		}
	}
	
}
