/*
 * Shows one travel passed in through the intent, with its name, date range and cover image, then
 * loads its wall posts and lists them under a strip of the posts' photos. onCreate runs
 * initComponents and then showData, which starts the cover download and asks ParseConnManager for
 * the posts. The manager answers through the wall callbacks, which add posts to messageData and
 * image URLs to urlImages; updateMsgLst then copies and sorts them into messageLst and either
 * refreshes the adapter or builds it in initList. The adapter reports taps back here for
 * full-screen viewing, sharing to Facebook or a Twitter client, and deleting, which the manager
 * confirms through another callback. An OK result from the edit screen clears the loaded state and
 * runs showData again.
 */
package com.selralia.woootrip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.FacebookDialog;
import com.selralia.bases.utils.FileUtils;
import com.selralia.woootrip.adapters.TravelAdapter;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.models.Travel;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.models.WallMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Serves as both the adapter's click listener and the manager's wall listener, so taps and server
 * replies all come back into this one instance and share its fields.
 */
public class TravelActivity extends WoootelBaseActionBarActivity implements
		TravelAdapter.TravelInterface, ParseConnManager.ParseWallCallbacks{
	// Log tag
	private static final String TAG = "TravelActivity";

	private TextView tvEmptyTitleTravel;
	private TextView tvEmptyTravel;
	private ScrollView svEmptyTravel;
	/**
	 * showData reads this without a null check, so an intent without a "travel" parcelable stops
	 * at the first getTravelName call.
	 */
	private Travel travel;
	private Button btnBack;
	private Button btnEdit;
	private User user;
	/**
	 * When false, initComponents hides the edit button and switches the empty-state texts to the
	 * wording for another user's travel.
	 */
	private boolean isMyProfile;
	private LinearLayout mPhoto;
	private RelativeLayout mPhotosHeader;
	private TextView mActivityHeader;
	private List<Bitmap> images = new ArrayList<Bitmap>();
	/**
	 * Photo URLs in arrival order; each thumbnail's view id is its index here, so the list must
	 * stay as it was when the strip was built for clicks to open the right photo.
	 */
	private List<String> urlImages = new ArrayList<String>();
	private TextView cityTravel;
	private TextView dateTravel;
	private ImageView imageTravel;

	/**
	 * The list the adapter shows, rebuilt by updateMsgLst from messageData and sorted newest
	 * first; every position passed in by adapter callbacks indexes into it.
	 */
	private List<WallMessage> messageLst = new ArrayList<WallMessage>();
	/**
	 * Collects the posts received from the manager; updateMsgLst copies its contents into
	 * messageLst.
	 */
	private WallMessage.Data messageData = new WallMessage.Data();

	private ListView lvMessages;
	private TravelAdapter adapter;
	/**
	 * Becomes true once a received post carries an image, and then decides whether the photo
	 * header is shown.
	 */
	private boolean isPhoto = false;
	/**
	 * Screen width minus a seventh of it, handed to the adapter; on a 1080 px wide screen 1080/7
	 * is 154, giving 926.
	 */
	private int mWidth;
	private ParseConnManager pConnManager;
	private LinearLayout mGallery;
	private Bitmap mShareImge;
	/**
	 * The confirmed delete position, kept because wallMessageDeletedSuccessfully receives no
	 * arguments.
	 */
	private int mMessageToDelete;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initActionBar(false, true, true, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel);
		hideActionBar();

		showProgressDialog();
		pConnManager = new ParseConnManager().setParseWallListener(this);
		// Setting size to share FullScreen
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Display.getSize exists from API 13; older versions use getWidth, and both paths compute
		// the same width.
		if(android.os.Build.VERSION.SDK_INT>12)
		{
			Point size = new Point();
			display.getSize(size);
			mWidth= size.x- size.x/7;
		}
		else
		{
		mWidth=display.getWidth()-display.getWidth()/7;
		}
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			travel = (Travel) bundle.getParcelable("travel");
		}
		// Missing the extra counts as true, so callers that omit it get the owner's view with the
		// edit button.
		isMyProfile = getIntent().getBooleanExtra("preview", true);
		try {
			// If loading fails (no one signed in), user stays null and the travel is shown as to a guest.
			user = (User) User.load(this, "user");
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
		// initComponents must run first, since showData uses the views it looks up.
		initComponents();
		showData();
	}

	private void showData() {
		// Name and dates are only written when present; otherwise the layout's own text stays.
		if (travel.getTravelName() != null) {
			cityTravel.setText(travel.getTravelName());
		}
		if (travel.getCalIn() != null && travel.getCalOut() != null) {
			// Both ends are formatted day/month, so a stay from day 5 to day 12 of month 3 shows
			// "05/03 to 12/03", with no year.
			dateTravel.setText(new SimpleDateFormat("dd/MM").format(travel
					.getCalIn()) + " to " + new SimpleDateFormat("dd/MM").format(travel
					.getCalOut()));
		}
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current travel goes to the edit screen; its answer returns to
				// onActivityResult under REQUEST_EDIT_TRAVEL.
				Intent i = new Intent(TravelActivity.this, NewTravelActivity.class);
				i.putExtra("edit_travel",true);
				Bundle bundle = new Bundle();
				bundle.putParcelable("travel_to_edit", travel);
				i.putExtras(bundle);
				startActivityForResult(i, Constants.INTENT.REQUEST_EDIT_TRAVEL);
			}
		});
		
		// Both requests start again on every showData call, including the one after an edit.
		loadImageTravel();
		getMessagesFromTravel();
	}

	private void initComponents() {
		imageTravel = (ImageView) findViewById(R.id.imageTravel);
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnBack = (Button) findViewById(R.id.btnBackProfileTravel);
		cityTravel = (TextView) findViewById(R.id.placeTravel);
		dateTravel = (TextView) findViewById(R.id.dateTravel);
		lvMessages = (ListView) findViewById(R.id.lvWall);

		//Views initializations.
		svEmptyTravel = (ScrollView) findViewById(R.id.sv_travel_empty);

		tvEmptyTitleTravel = (TextView) findViewById(R.id.profile_tv_image_empty);
		tvEmptyTravel = (TextView) findViewById(R.id.profile_tv_empty);

		if (!isMyProfile) {
			btnEdit.setVisibility(View.GONE);
			tvEmptyTitleTravel.setText(getResources().getString(
					R.string.user_without_travel_activity_title));
			tvEmptyTravel.setText(getResources().getString(
					R.string.user_without_travel_activity));
		}
	}

	private void loadImageTravel() {
		// The download runs off the UI thread; if it fails the task gets a null bitmap and sets an
		// empty drawable.
		new DownloadImageTask(imageTravel).execute(travel.getImageUrl());
	}

	private void getImagesTravel() {
		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay()
				.getMetrics(localDisplayMetrics);

		int heightPixels = localDisplayMetrics.heightPixels;
		int mScreenWidth = localDisplayMetrics.widthPixels;
		// This local mWidth hides the field: thumbnails are half the screen wide and that width
		// divided by 1.75 tall, so 1080 px gives 540 by 308.
		int mWidth = mScreenWidth / 2; 
		int mHeight = (int) (mWidth/1.75);
		
		for (int i = 0; i < urlImages.size(); i++) {

			LinearLayout layout = new LinearLayout(getApplicationContext());
			layout.setLayoutParams(new ViewGroup.LayoutParams(mWidth,
					mHeight));
			layout.setGravity(Gravity.CENTER);

			final ImageView imageView = new ImageView(this);
			// The 20 px right padding spaces neighbouring thumbnails apart.
			imageView.setPadding(0, 0, 20, 0);
							
			// Picasso resizes and crops each photo to the cell size so every thumbnail fills the
			// same box.
			Picasso.with(this).load(urlImages.get(i)).resize(mWidth,mHeight).centerCrop().into(imageView);
			
			// The view id is the index of its URL in urlImages
			imageView.setId(i);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {					

					Intent i = new Intent(TravelActivity.this,
							FullScreenPhotoActivity.class);
					// The tapped view's id is its index into urlImages, giving back the URL it was
					// built from.
					i.putExtra("photoFullScreen", urlImages.get(v.getId()));
					i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);

				}
			});

			layout.addView(imageView);
			mPhoto.addView(layout);
		}

	}

	private void getMessagesFromTravel() {
		// Results come back through wallMessagesReceivedSuccessfully or
		// wallMessagesReceivedFailed; both hide the progress dialog from onCreate.
		pConnManager.getTravelMessages(travel.getMessagesId(), user != null ? user.city : null);
	}

	/**
	 * Runs only from updateMsgLst when no adapter exists. With no posts urlImages is empty, so
	 * getImagesTravel never touches mPhoto, which is inflated only when posts arrive.
	 */
	private void initList() {
		adapter = new TravelAdapter(this, messageLst, this, user, user != null ? user.city : null, mWidth);
		lvMessages.setAdapter(adapter);
		getImagesTravel();
	}


	@Override
	public void onClickShowProfile(int pos) {

	}

	@Override
	public void onClickInitChat(int pos) {

	}

	@Override
	public void onClickFullScreenImage(int pos) {
		// pos comes from the adapter and indexes messageLst, the same list it displays.
		Intent i = new Intent(TravelActivity.this,
				FullScreenPhotoActivity.class);
		i.putExtra("photoFullScreen",
				messageLst.get(pos).imageMessage);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivity(i);

	}

	@Override
	public void onClickShare(int pos, int shareIn) {
		// A message with both text and an image is shared as text; the image is used only when the
		// text is null or empty, and a message with neither is not shared.
		if ((messageLst.get(pos).message != null)
				&& (messageLst.get(pos).message.length() > 0)) {
			if (shareIn == 1) {	//	FACEBOOK					
				FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(this)
				.setName(getTextToShare(pos))
				.setLink("www.sharing.example")
				.setApplicationName(getResources().getString(R.string.app_name))
				.setRequestCode(Constants.INTENT.REQUEST_SHARE_FACEBOOK);

				// When the Facebook dialog cannot be shown, the progress dialog is hidden and a
				// short error toast appears instead.
				if (builder.canPresent()) {		
					FacebookDialog dialog = builder.build();
					dialog.present();
				}
				else{
					hideProgressDialog();
					Toast.makeText(TravelActivity.this, getResources().getString(R.string.fb_share_error), Toast.LENGTH_SHORT).show();
				}
			} else if (shareIn == 2) {	//	TWITTER
				Intent shareIntent = findTwitterClient();
				if(shareIntent!=null){
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
					shareIntent.putExtra(Intent.EXTRA_TEXT, getTextToShare(pos));
					startActivityForResult(Intent.createChooser(shareIntent, "Share"), Constants.INTENT.REQUEST_SHARE_TWITTER);
				}
				else{
					Toast.makeText(this, getResources().getString(R.string.tw_share_error), Toast.LENGTH_SHORT).show();
				}
			}

		}
		else if(messageLst.get(pos).imageMessage != null && messageLst.get(pos).imageMessage.length() > 0)
		{	
			if (shareIn == 1) {  //	FACEBOOK					
				// sharePhoto only starts the load; the dialog opens later in the target's
				// onBitmapLoaded.
				sharePhoto(messageLst.get(pos).imageMessage);
			} else if (shareIn == 2) {	//	TWITTER	
				// Declared final so the background task below can add the image stream to it once
				// the download ends.
				final Intent shareIntent = findTwitterClient();
				if(shareIntent!=null){
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
					shareIntent.setType("image/*");
					// The image is downloaded in the background; the chooser opens back on the UI thread.
					new AsyncTask<String, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(String... urls) {
							Bitmap bitmap = null;
							try {
								bitmap = BitmapFactory.decodeStream(new URL(urls[0]).openStream());
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							return bitmap;
						}

						@Override
						protected void onPostExecute(Bitmap bitmap) {
							// Runs on the UI thread after doInBackground, turning the downloaded
							// bitmap into a URI through FileUtils before the chooser opens.
							shareIntent.putExtra(Intent.EXTRA_STREAM, FileUtils.getImageUriFromBitmap(TravelActivity.this, bitmap));
							startActivityForResult(Intent.createChooser(shareIntent, "Share"), Constants.INTENT.REQUEST_SHARE_TWITTER);
						}
					}.execute(messageLst.get(pos).imageMessage);
				}
				else{
					Toast.makeText(this, getResources().getString(R.string.tw_share_error), Toast.LENGTH_SHORT).show();
				}
			}
		}


	}

	// Returns a text/plain intent bound to the first installed Twitter client, or null if none is found.
	public Intent findTwitterClient() {
		// The outer loop walks the listed package prefixes in order, so the earliest listed app
		// wins even when another listed app resolves first; matching uses startsWith, so any
		// package beginning with a listed name counts.
		final String mimeType = "text/plain";
		final String[] twitterApps = {"com.twitter.android","com.twidroid","com.handmark.tweetcaster","com.thedeck.android"};
		Intent tweetIntent = new Intent(Intent.ACTION_SEND);
		tweetIntent.setType(mimeType);
		final PackageManager packageManager = getPackageManager();
		final List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (int i = 0; i < twitterApps.length; i++) {
			for (ResolveInfo resolveInfo : list) {
				String p = resolveInfo.activityInfo.packageName;
				if (p != null && p.startsWith(twitterApps[i])) {
					tweetIntent.setPackage(p);	
					return tweetIntent;
				}
			}
		}
		return null;									
	}

	private void sharePhoto(String mUrlImage)
	{		
		   Picasso.with(this).load(mUrlImage).into(target);
	}

	/**
	 * Held in a field so the same instance that sharePhoto loads into can be cancelled in
	 * onDestroy.
	 */
	private Target target = new Target() {
		@Override
		public void onPrepareLoad(Drawable arg0) {
		}

		@Override
		public void onBitmapFailed(Drawable arg0) {
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
			// A failed load goes to onBitmapFailed, which does nothing, so no dialog or message
			// appears then.
			if(bitmap!=null)
			{
				ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
				photos.add(bitmap);		
				FacebookDialog.PhotoShareDialogBuilder builder = new FacebookDialog.PhotoShareDialogBuilder(TravelActivity.this)
				.addPhotos(photos)
				.setApplicationName(getResources().getString(R.string.app_name))
				.setRequestCode(Constants.INTENT.REQUEST_SHARE_FACEBOOK);

				if (builder.canPresent()) {
					FacebookDialog dialog = builder.build();
					dialog.present();
				}
				else{
					hideProgressDialog();
					Toast.makeText(TravelActivity.this, getResources().getString(R.string.fb_share_error), Toast.LENGTH_SHORT).show();
				}		
			}
		}
	};

	@Override
	public void onDestroy(){
		// Cancels a pending photo load so onBitmapLoaded cannot open a share dialog after the
		// activity is gone.
		Picasso.with(this).cancelRequest(target);
		super.onDestroy();
	}
	/**
	 * isWoopin, isYup and isNewUser are tried in that order, and anything else is shared as the
	 * plain message after a fixed prefix. In the marker branches the marker's length is cut from
	 * the front of the message before formatting.
	 */
	private String getTextToShare(int position){

		String currentMessageFormatted = "";
		if(isWoopin(messageLst.get(position))){
			String currentMessage = messageLst
					.get(position).message;
			currentMessage = currentMessage
					.substring("#*#WOOPIN#*#".length());
			currentMessageFormatted += getResources()
					.getString(R.string.woopin_wall_msg_subs) + " ";
			currentMessageFormatted += currentMessage + " ";
			currentMessageFormatted += getResources().getString(
					R.string.share_wall_title);

		}
		else if(isYup(messageLst.get(position))){
			String currentMessage = messageLst
					.get(position).message;

			currentMessage = currentMessage
					.substring("#*#YUUP#*#".length());
			String numberYuups = "";
			numberYuups += getResources().getString(
					R.string.yup_wall_msg_number_sub);

			// split takes a regular expression and '*' is special there, so the separator is
			// quoted. For "#*#YUUP#*#Beach%*%3" the text after the marker is "Beach%*%3", giving
			// "Beach" and 3, which takes the plural wording.
			String[] splits = currentMessage.split(Pattern.quote("%*%"));
			// splits[0] is shown as the text and splits[1] must parse as an integer; a missing or
			// non-numeric second part throws.
			int number = Integer.parseInt(splits[1]);
			String numberYuupsEnd = "";
			// Only exactly 1 takes the singular string; 0 and every other count use the plural.
			if(number == 1){ //Uses singular:
				numberYuupsEnd = " "+number+ " "+getResources().getString(
						R.string.yup_wall)+ " "
						+ getResources().getString(
								R.string.share_wall_title);
			}
			else{ //Uses plural:
				numberYuupsEnd = " "+number+ " "+getResources().getString(
						R.string.yups_wall)+ " "
						+ getResources().getString(
								R.string.share_wall_title);
			}						
			currentMessageFormatted += getResources()
					.getString(R.string.yup_wall_msg_subs) + " ";
			currentMessageFormatted += splits[0] + ". ";
			currentMessageFormatted += numberYuups
					+ numberYuupsEnd;
		}
		else if(isNewUser(messageLst.get(position))){
			// The new-user share is built only from resource strings and uses none of the post's
			// own text.
			currentMessageFormatted += getResources()
					.getString(R.string.new_user_wall_message) + " ";
			currentMessageFormatted += getResources().getString(
					R.string.new_user_end_wall_message);
		}
		else{
			currentMessageFormatted += getResources()
					.getString(R.string.share_wall_message) + " ";
			currentMessageFormatted += messageLst.get(position).message;
		}
		return currentMessageFormatted;
	}

	@Override
	public void wooMessagePublishedSuccessfully(WallMessage pMessage) {		
	}

	@Override
	public void wooMessagePublishedFailed() {		
	}

	@Override
	public void wallMessagesReceivedSuccessfully(List<WallMessage> pResultLst) {
		if ((pResultLst != null) && (pResultLst.size() > 0)) {
			svEmptyTravel.setVisibility(View.GONE); //Hide empty view

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the list layout params a ListView header needs are set
			// by hand below.
			mGallery = (LinearLayout) inflater.inflate(R.layout.gallery_photo_travel, null, false);

			mPhotosHeader = (RelativeLayout) mGallery.findViewById(R.id.header_list_photos);
			mActivityHeader = (TextView) mGallery.findViewById(R.id.header_list_activity);

			mPhoto = (LinearLayout) mGallery.findViewById(R.id.galleryTravel);

			// Add Header to the list
			AbsListView.LayoutParams headerViewParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT,
					AbsListView.LayoutParams.WRAP_CONTENT);  
			mGallery.setLayoutParams(headerViewParams);

			for(WallMessage msg : pResultLst){
				messageData.add(msg);
				if(msg.imageMessage != null && msg.imageMessage.length() > 0){
					urlImages.add(msg.imageMessage);
					isPhoto = true;
				}

			}
			if(isPhoto == true){

				mPhotosHeader.setVisibility(View.VISIBLE);

			}else{
				mPhotosHeader.setVisibility(View.GONE);
			}
			// The header is added before initList sets the adapter; ListView before API 19 rejects
			// addHeaderView once an adapter is set.
			lvMessages.addHeaderView(mGallery);
		}else{
			svEmptyTravel.setVisibility(View.VISIBLE); //Show empty view
		}
		updateMsgLst();
	}

	@Override
	public void wallMessagesReceivedFailed() {
		// Unlike the success path this skips updateMsgLst, so posts already shown stay in the
		// list.
		svEmptyTravel.setVisibility(View.VISIBLE); //Show empty view
		hideProgressDialog();
	}

	@Override
	public void onClickDelete(final int position) {
		// Cancel closes the dialog and does nothing else; only OK sends the delete request.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getResources().getString(R.string.alert_delete_travel_message));
		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});  

		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The position is stored before the request because the success callback reports
				// nothing about which post went.
				mMessageToDelete = position;
				pConnManager.deleteTravelPostFromProfile(travel.id, messageLst.get(position).id);
			}
		});					
		alert.create().show();
	}

	@Override
	public void wallMessageDeletedSuccessfully() {
		// Drops the stored position from the shown list and refreshes the adapter; RESULT_OK tells
		// the caller the travel's posts changed.
		messageLst.remove(mMessageToDelete);
		messageData.clear();		
		setResult(RESULT_OK);
		adapter.notifyDataSetChanged();		
		hideProgressDialog();
	}

	@Override
	public void wallMessageDeletedError() {
		hideProgressDialog();
		Toast.makeText(this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
	}  

	/**
	 * Always ends by hiding the progress dialog, whether the adapter was refreshed or built new.
	 */
	private void updateMsgLst() {
		//Updating the messages list:
		messageLst.clear();
		messageLst.addAll(messageData.getList());

		Collections.sort(messageLst, new DateComparator());

		// The adapter is null on the first load and after an edit reload, and only that path also
		// builds the photo strip through initList.
		if(adapter != null){
			adapter.updateData(messageLst, user != null ? user.city : null);
		}else{
			initList();
		}

		hideProgressDialog();

	}

	// Sorts messages newest first
	public class DateComparator implements Comparator<WallMessage> 
	{
		@Override
		public int compare(WallMessage message1, WallMessage message2)
		{
			// Arguments are compared in reverse, so posts with timestamps 2000 and 1000 put the
			// 2000 post first.
			return new Date(Long.valueOf(message2.timestamp)).compareTo(new Date(Long.valueOf(message1.timestamp)));
		}
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * The view whose background receives the downloaded cover bitmap.
		 */
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try {
				InputStream in = new java.net.URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return mIcon11;
		}

		@Override
		@TargetApi(16)
		protected void onPostExecute(Bitmap result) {
			BitmapDrawable ob = new BitmapDrawable(getResources(), result);
			// setBackground exists from API 16; the check uses > 16, so API 16 itself also takes
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT > 16) {
				bmImage.setBackground(ob);
			} else {
				bmImage.setBackgroundDrawable(ob);
			}
		}
	}

	/**Downloads a photo and shares it through the Facebook photo share dialog.**/
	class DownloadPhoto extends AsyncTask<String, Void, Bitmap> {
		private Exception exception;

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			try {
				URL url = new URL(urls[0]);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();		

				bitmap = BitmapFactory.decodeStream(input);

			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap photo) {
			// Keeps the downloaded bitmap in the activity field; a null result opens no dialog and
			// shows no message.
			mShareImge = photo;
			ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
			if(mShareImge !=null)
			{
				photos.add(mShareImge);		
				FacebookDialog.PhotoShareDialogBuilder builder = new FacebookDialog.PhotoShareDialogBuilder(TravelActivity.this)
				.addPhotos(photos)
				.setApplicationName(getResources().getString(R.string.app_name))
				.setRequestCode(Constants.INTENT.REQUEST_SHARE_FACEBOOK);

				if (builder.canPresent()) { 
					FacebookDialog dialog = builder.build();
					dialog.present();
				}
				else{
					Toast.makeText(TravelActivity.this, getResources().getString(R.string.fb_share_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only edit results are handled here; share request codes fall through untouched.
		if (requestCode == Constants.INTENT.REQUEST_EDIT_TRAVEL) {
			if (resultCode == RESULT_OK) {
				// Passes RESULT_OK on so the screen that opened this one also learns of the edit.
				setResult(RESULT_OK);
				if (data != null) {
					Bundle bundle = data.getExtras();
					travel = (Travel) bundle.getParcelable("travel_to_edit");
					
				}
				// The posts, the photo strip and the list header are built again from the reload.
				messageData.clear();
				urlImages.clear();
				// The old header is removed so the reload does not stack a second one, and nulling
				// the adapter sends updateMsgLst through initList, which rebuilds the photo strip.
				lvMessages.removeHeaderView(mGallery);
				lvMessages.setAdapter(null);
				adapter = null;
				showData();
			}
		}
	}
}
