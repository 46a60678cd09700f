/*
 * Shows one photo full screen: Picasso loads the address from the "photoFullScreen" extra into the
 * image view, and a tap on the image closes the activity.
 */
package com.selralia.woootrip;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class FullScreenPhotoActivity extends Activity {

	private Dialog pDialog;
	private ImageView mImageView;
	private String mPhotoToShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_full_screen);

		if (pDialog == null || !pDialog.isShowing()) {
			pDialog = ProgressDialog.show(FullScreenPhotoActivity.this, "", "");

		}

		Bundle bundle = getIntent().getExtras();
		// The launching Intent must carry extras, since the bundle is used without a null check.
		mPhotoToShow = bundle.getString("photoFullScreen");

		mImageView = (ImageView) findViewById(R.id.iv_message);

		Picasso.with(this).load(mPhotoToShow).into(mImageView);

		mImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

}
