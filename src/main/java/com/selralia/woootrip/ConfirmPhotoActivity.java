/*
 * Shows a picked photo full screen and reports the user's choice to the calling activity as its
 * result: RESULT_OK for done, RESULT_CANCELED for cancel and 1 for back. The file path arrives in
 * the "confirmPhoto" extra, and the bitmap is decoded synchronously in onCreate, so the progress
 * dialog shown around it opens and closes within that one call.
 */
package com.selralia.woootrip;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selralia.bases.utils.FileUtils;

public class ConfirmPhotoActivity extends Activity{

	private String mPhotoToShow;
	private ImageView mImageView;
	private ImageButton mIbCancel;
	private ImageButton mIbDone;
	private ImageButton mIbBack;
	private Dialog pDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_selected);
		if(pDialog == null || !pDialog.isShowing())
			pDialog = ProgressDialog.show(ConfirmPhotoActivity.this, "", "");
		mPhotoToShow = getIntent().getExtras().getString("confirmPhoto");
		mImageView = (ImageView) findViewById(R.id.iv_photo);
		mIbCancel = (ImageButton) findViewById(R.id.ib_cancel);
		mIbDone = (ImageButton) findViewById(R.id.ib_done);
		mIbBack = (ImageButton) findViewById(R.id.ib_back);
		
		//get local image from file, subsampled as the wall's upload is
		 Bitmap myBitmap = FileUtils.getBitmapFromImageFilePath(1000, 1000, mPhotoToShow);
		mImageView.setImageBitmap(myBitmap);
		
		mIbCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel the activity
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		mIbDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//confirm the photo
				setResult(RESULT_OK);
				finish();
			}
		});
		
		mIbBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 1 equals Activity.RESULT_FIRST_USER, which lets the caller tell back apart from
				// done (-1) and cancel (0).
				setResult(1);
				finish();
			}
		});
		
		if(pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
	}
	

}
