/*
 * Lets the user create a travel or edit an existing one, chosen by the "edit_travel" intent extra.
 * onCreate loads the user and, in edit mode, the travel to edit, then wires the views and prefills
 * the form. A photo from the gallery or the camera reaches mTravel through onActivityResult and is
 * drawn by showImage. The two date fields fill the fromDate and toDate calendars through picker
 * dialogs. The OK button validates the form, copies it into mTravel and runs SaveNewTravel off the
 * main thread, which creates or edits the travel through ParseConnManager and finishes with
 * RESULT_OK on success.
 */
package com.selralia.woootrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.bases.utils.FileUtils;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.fragments.DatePickerFragment;
import com.selralia.woootrip.models.Travel;
import com.selralia.woootrip.models.User;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NewTravelActivity extends WoootelBaseActionBarActivity {

	/** if true, activity is destined to edit a travel */
	private boolean isEditTravel;
	/**
	 * Travel being built. In edit mode it is replaced by the "travel_to_edit" Parcelable, and
	 * saveTravelData fills it from the form before the save task reads it.
	 */
	private Travel mTravel;
	/**
	 * Owner passed to createTravel; taken from saved state under "profileuser", else loaded from
	 * the stored "user" object.
	 */
	private User mUser;

	private EditText mEtLocation;
	private EditText mEtFromDate;
	private EditText mEtToDate;
	private Button mBtOk;
	private ImageView mIvPhotoTrip;
	private ImageButton mIvPhotoTripEdit;
	/**
	 * Screen width in pixels; photos are sized to mWidth by mWidth / 2, so 1080 gives a 1080x540
	 * box.
	 */
	private int mWidth;

	private static final String DATE_FORMAT = "dd/MM/yyyy";

	private DialogFragment dialogPicker = new DatePickerFragment();

	/**
	 * Both start at the current moment; the pickers set only year, month and day, so the time of
	 * day stays as it was.
	 */
	private Calendar fromDate = new GregorianCalendar();
	private Calendar toDate = new GregorianCalendar();
	/**
	 * Target file for a camera capture, set before the camera starts and read back in
	 * onActivityResult.
	 */
	private File photoFile;
	/**
	 * Shown while saving and dismissed in SaveNewTravel.onPostExecute.
	 */
	private ProgressDialog pDialog;
	private ParseConnManager pConnManager;
	private boolean mDateSelected = false;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = false;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Reports the screen view to Analytics before the activity is set up.
		Tracker t = ((MainApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.NewTravelActivity));
		t.send(new HitBuilders.AppViewBuilder().build());
		// The action bar and its title are configured before super.onCreate runs.
		initActionBar(false, true, true, false);
		setActionBarResources(R.drawable.bkg_actionbar, 0,
				R.drawable.bt_navbar_close);
		mTravel = new Travel();

		isEditTravel = getIntent().getBooleanExtra("edit_travel", false);
		if (isEditTravel) {
			setActivityTitle(getResources().getString(R.string.edit_travel_title));
		} else {
			setActivityTitle(getResources().getString(R.string.new_travel_title));
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_travel);

		// A saved state bundle wins over the stored user; a failed load finishes the activity.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("profileuser")) {
			mUser = (User) savedInstanceState.get("profileuser");
		} else {
			try {
				mUser = (User) User.load(this, "user");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				finish();
			} catch (IOException e) {
				e.printStackTrace();
				finish();
			}
		}

		if (mUser == null) {
			finish();
		}
		/** If edit, retrieving travel to edit */
		if (isEditTravel) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Replaces the empty Travel made above with the one being edited.
				this.mTravel = extras.getParcelable("travel_to_edit");
			}
		}

		getViews();
		initListeners();

		// The width must be known before showData, because showImage sizes the photo from it.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		mWidth = outMetrics.widthPixels;
		pConnManager = new ParseConnManager();
		if (isEditTravel) {
			showData();
		}
	}

	private void getViews() {
		mIvPhotoTrip = (ImageView) findViewById(R.id.new_travel_iv);
		mIvPhotoTripEdit = (ImageButton) findViewById(R.id.new_travel_ib_photo);
		mEtLocation = (EditText) findViewById(R.id.new_travel_tv_location);
		mEtFromDate = (EditText) findViewById(R.id.new_travel_et_from_date);
		mEtToDate = (EditText) findViewById(R.id.new_travel_et_to_date);
		mBtOk = (Button) findViewById(R.id.new_travel_bt_create);

	}

	/**
	 * Wires the photo chooser, both date fields and the save button; it must run after getViews so
	 * every view field is set.
	 */
	private void initListeners() {
		mIvPhotoTripEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						NewTravelActivity.this);

				alert.setTitle(NewTravelActivity.this.getResources().getString(
						R.string.change_photo));
				alert.setMessage(NewTravelActivity.this.getResources()
						.getString(R.string.change_foto_message));

				alert.setNeutralButton(
						NewTravelActivity.this.getResources().getString(
								R.string.change_foto_gallery),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogBox,
									int id) {
								// Below API 19 a plain GET_CONTENT picker is used, from 19 the
								// document picker; each has its own request code because their
								// Uris are resolved differently in onActivityResult.
								if (Build.VERSION.SDK_INT < 19) {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
									startActivityForResult(intent, Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY);
								} else {
									Intent intent = new Intent(
											Intent.ACTION_OPEN_DOCUMENT);
									intent.addCategory(Intent.CATEGORY_OPENABLE);
									intent.setType("image/*");
									startActivityForResult(intent, Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_KITKAT);
								}
							}
						});

				alert.setPositiveButton(
						NewTravelActivity.this.getResources().getString(
								R.string.change_foto_camera),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent takePictureIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// Proceeds only if some installed app can handle the capture
								// intent.
								if (takePictureIntent
										.resolveActivity(getPackageManager()) != null) {
									// Create the File where the photo should
									// go
									photoFile = null;

									// An IOException leaves photoFile null, which the check below
									// uses to skip launching the camera.
									try {
										photoFile = FileUtils
												.createPublicImageFile(
														"profile",
														FileUtils.FILETYPE.JPG);

									} catch (IOException ex) {
										ex.printStackTrace();
									}
									// Continue only if the File was
									// successfully
									// created
									if (photoFile != null) {
										// The camera writes the full image into photoFile through
										// EXTRA_OUTPUT, so onActivityResult reads the file rather
										// than the returned intent.
										takePictureIntent.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(photoFile));
										startActivityForResult(
												takePictureIntent, Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA);
									}
								}
							}
						});

				alert.create().show();
			}
		});

		mEtFromDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a new dialog; the date is taken only when Save is pressed, so
				// closing it any other way leaves fromDate unchanged.
				final Dialog dialog = new Dialog(NewTravelActivity.this);
				dialog.setContentView(R.layout.dialog_date_picker);
				dialog.setTitle(getResources().getString(R.string.new_travel_from_date));
				dialog.show();
				final DatePicker dp = (DatePicker) dialog.findViewById(R.id.date_picker);
				Button saveButton = (Button) dialog.findViewById(R.id.dialog_save);
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// DatePicker and Calendar both count months from zero, so values pass
						// straight through: 5 March 2015 sets (2015, 2, 5).
						fromDate.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
						// Formats in the calendar's own zone so the shown day matches the stored
						// one.
						showDate(mEtFromDate, fromDate.getTime(), fromDate.getTimeZone());
						dialog.dismiss();
					}
				});

			}
		});

		mEtToDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(NewTravelActivity.this);
				dialog.setContentView(R.layout.dialog_date_picker);
				dialog.setTitle(getResources().getString(R.string.new_travel_to_date));
				dialog.show();
				final DatePicker dp = (DatePicker) dialog.findViewById(R.id.date_picker);
				Button saveButton = (Button) dialog.findViewById(R.id.dialog_save);
				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Same flow as the from date, writing toDate instead.
						toDate.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
						showDate(mEtToDate, toDate.getTime(), toDate.getTimeZone());
						dialog.dismiss();
					}
				});
			}
		});

		mBtOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validation comes first, then the order check: from 10/06/2015 and to 05/06/2015
				// shows error_travel_dates and nothing is saved.
				if (checkTravelData()) {
					if (fromDate.getTime().after(toDate.getTime())) {
						Toast.makeText(
								NewTravelActivity.this,
								NewTravelActivity.this.getResources()
										.getString(R.string.error_travel_dates),
								Toast.LENGTH_SHORT).show();
					} else {
						// A new progress dialog is created only if none is showing.
						if (pDialog == null || !pDialog.isShowing()) {
							pDialog = ProgressDialog
									.show(NewTravelActivity.this,
											"",
											NewTravelActivity.this
													.getResources()
													.getString(
															R.string.saving));
						}
						// The form must be copied into mTravel before the task starts, because
						// doInBackground reads mTravel.
						saveTravelData();
						new SaveNewTravel().execute();
					}
				} else {
					Toast.makeText(
							NewTravelActivity.this,
							NewTravelActivity.this
									.getResources()
									.getString(
											R.string.error_empty_fields),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Prefills the form from the edited travel; the calendars are set too, so an untouched date is
	 * still compared and saved.
	 */
	private void showData() {
		showImage();
		fromDate.setTime(mTravel.calIn);
		toDate.setTime(mTravel.calOut);
		showDate(mEtFromDate, mTravel.calIn, null);
		showDate(mEtToDate, mTravel.calOut, null);
		if (mTravel.travelName != null) {
			mEtLocation.setText(mTravel.getTravelName());
		}
	}

	/**
	 * Formats the date as dd/MM/yyyy, so 5 March 2015 becomes 05/03/2015. A null zone keeps the
	 * formatter's default zone, and a null view or date leaves the field untouched.
	 */
	private void showDate(EditText text, Date date, TimeZone timeZone) {
		if (text != null && date != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
			if (timeZone != null) {
				dateFormat.setTimeZone(timeZone);
			}
			String dateToShow = dateFormat.format(Long
					.valueOf(date.getTime()));
			text.setText(dateToShow);
		}
	}

	/**
	 * A local image path takes priority over a remote URL; with neither, the view is left as it
	 * is.
	 */
	private void showImage() {
		if (mTravel.getImagePath() != null) {
			// A width of 0 means the view has not been laid out yet, so decoding is deferred to a
			// pre-draw callback.
			if (mIvPhotoTrip.getWidth() == 0) {
				ViewTreeObserver viewTree = mIvPhotoTrip
						.getViewTreeObserver();
				viewTree.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {

						// The target box is the screen width by half of it, such as 1080x540, and
						// the view takes the decoded bitmap's actual size.
						int finalHeight = mWidth / 2;
						int finalWidth = mWidth;

						Bitmap processedBitmap = FileUtils
								.getBitmapFromImageFilePath(finalWidth,
										finalHeight, mTravel.getImagePath());
						if (processedBitmap != null) {
							mIvPhotoTrip
									.setLayoutParams(new RelativeLayout.LayoutParams(
											processedBitmap.getWidth(),
											processedBitmap.getHeight()));
							mIvPhotoTrip.setImageBitmap(processedBitmap);
						}
						return true;
					}
				});
			} else {
				Bitmap processedBitmap = FileUtils
						.getBitmapFromImageFilePath(mWidth, mWidth / 2,
								mTravel.getImagePath());
				if (processedBitmap != null) {
					// Here the view is sized to the target box, not to the bitmap.
					mIvPhotoTrip
							.setLayoutParams(new RelativeLayout.LayoutParams(
									mWidth, mWidth / 2));
					mIvPhotoTrip.setImageBitmap(processedBitmap);
				}
			}
		} else if (mTravel.getImageUrl() != null
				&& mTravel.getImageUrl().length() > 0) {
				// Remote images are scaled and center-cropped by Picasso into the same half-width
				// box.
				Picasso.with(this).load(mTravel.getImageUrl()).resize(mWidth, mWidth/2).centerCrop().into(mIvPhotoTrip);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each source stores the image its own way: the camera through the created file, the
		// gallery through a content Uri, and the KitKat document Uri through its own resolver.
		// showImage then redraws whatever mTravel holds, even after a cancelled pick.
		if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA
				&& resultCode == Activity.RESULT_OK) {
			mTravel.setImageWithFile(photoFile);
		} else if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY
				&& resultCode == Activity.RESULT_OK) {
			mTravel.setImagePathWithUri(NewTravelActivity.this, data.getData());
		} else if (requestCode == Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_KITKAT
				&& resultCode == Activity.RESULT_OK) {
			mTravel.setImagePathWithKitkatDoc(NewTravelActivity.this, data.getData());
		}
		showImage();
	}

	/**
	 * In edit mode this returns true without checking anything. Otherwise both date texts and the
	 * location must be non-empty; the calendars are assigned at declaration.
	 */
	private boolean checkTravelData() {
		boolean allOk = true;
		if (!isEditTravel) {
			allOk = false;
			if (fromDate != null
					&& !mEtFromDate.getText().toString().equals("")) {
				if (toDate != null
						&& !mEtToDate.getText().toString().equals("")) {
					if (!mEtLocation.getText().toString().equals("")) {
						allOk = true;
					}
				}
			}
		}
		return allOk;
	}

	/**
	 * An empty location leaves travelName unchanged.
	 */
	private void saveTravelData() {
		if (fromDate != null) {
			mTravel.calIn = fromDate.getTime();
		}
		if (toDate != null) {
			mTravel.calOut = toDate.getTime();
		}
		if (!mEtLocation.getText().toString().equals("")) {
			mTravel.travelName = mEtLocation.getText().toString();
		}
	}

	/**
	 * Saves the travel off the main thread; a result counts as success only when it equals
	 * Boolean.TRUE.
	 */
	private class SaveNewTravel extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			if (isEditTravel) {
				return pConnManager.editTravel(mTravel);
			} else {
				return pConnManager.createTravel(mTravel, mUser);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			// A failed save keeps the form open so it can be sent again.
			if (!Boolean.TRUE.equals(result)) {
				Toast.makeText(NewTravelActivity.this, NewTravelActivity.this.getResources().getString(
						R.string.server_error), Toast.LENGTH_SHORT).show();
				return;
			}
			if (isEditTravel) {
				Toast.makeText(
						NewTravelActivity.this,
						NewTravelActivity.this.getResources().getString(
								R.string.travel_edited), Toast.LENGTH_SHORT)
						.show();
				Intent resultIntent = new Intent();
				Bundle bundle = new Bundle();
				// The edited travel goes back to the caller under the same "travel_to_edit" key it
				// came in with.
				bundle.putParcelable("travel_to_edit", mTravel);
				resultIntent.putExtras(bundle);
				NewTravelActivity.this.setResult(Activity.RESULT_OK,
						resultIntent);
			} else {
				Toast.makeText(
						NewTravelActivity.this,
						NewTravelActivity.this.getResources().getString(
								R.string.new_travel_created),
						Toast.LENGTH_SHORT).show();
				// A created travel returns only RESULT_OK, with no data.
				NewTravelActivity.this.setResult(Activity.RESULT_OK);
			}
			NewTravelActivity.this.finish();
		}

	}

}
