/*
 * Shows a user profile screen: either the signed-in user, loaded from local storage, or another
 * user passed in the launching intent. onCreate builds the pull-to-zoom layout, finds its views,
 * resolves which user to show, then asks ParseConnManager for the user's current woop and starts
 * GetProfilePhotos. Photos arrive through profilePhotosReceived into the shared mPhotoList. When
 * the task finishes, the list is read to fill the header pager and profile fields. The options
 * menu differs by isMyProfile and leads to editing, chat, invites, logout and other screens, with
 * edits reloading the stored user and photos.
 */
package com.selralia.woootrip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ecloud.pulltozoomview.PullToZoomScrollViewEx;
import com.facebook.widget.FacebookDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.bases.utils.BlurTransform;
import com.selralia.bases.utils.FileUtils;
import com.selralia.bases.utils.ImageUtils;
import com.selralia.tolkulibrary.Tolku;
import com.selralia.tolkulibrary.TolkuConversation;
import com.selralia.tolkulibrary.callbacks.LogoutCallback;
import com.selralia.tolkulibrary.callbacks.StartSingleConversationCallback;
import com.selralia.woootrip.adapters.ProfileViewPager;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.fragments.FragmentBase;
import com.selralia.woootrip.fragments.ProfileFollowersFragment;
import com.selralia.woootrip.fragments.ProfileFollowingFragment;
import com.selralia.woootrip.fragments.ProfileNewsFragment;
import com.selralia.woootrip.fragments.ProfilePassaportFragment;
import com.selralia.woootrip.models.ProfilePhoto;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.models.WallMessage;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PassportProfileActivity extends WoootelBaseActionBarActivity implements ParseConnManager.ParseWoopiesCallbacks, ParseConnManager.ParseProfilePhotosCallbacks, ParseConnManager.ParseWallCallbacks {

    private static final String TAG = PassportProfileActivity.class.getSimpleName();

    private ImageView ivProfile;
    private TextView tvNameProfile;
    private TextView tvCurrentLocation;
    private TextView tvStatus;
    private ViewPager vpPhotos;
    private ImageView ivProfileVp;
    private CirclePageIndicator mIndicator;
    private ProfileViewPager mAdapter;
    private LinearLayout llData;
    /**
     * Filled only by profilePhotosReceived, which appends, so it must be emptied before photos are
     * requested again. When non-empty, index 0 is used as the blurred cover page.
     */
    private List<ProfilePhoto> mPhotoList = new ArrayList<ProfilePhoto>();
    private ImageView ivGender;
    private ImageView ivAge;
    private TextView tvAge;
    private LinearLayout llWoopin;
    private ImageView ivWoopin;
    private TextView tvCurrentWoopinTitle;
    private TextView tvCurrentWoopin;
    private Button btnPassport;
    private Button btnNews;
    private Button btnFollowers;
    private Button btnFollowing;
    private PullToZoomScrollViewEx mScrollView;
    private User user;
    private ParseConnManager pConnManager;
    /**
     * Header image size used for every Picasso resize into ivProfileVp; set once in onCreate from
     * the screen width.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Starts true and becomes false only when the launching intent carries a "profileuser" extra;
     * it picks the menu and is passed to the passport fragment.
     */
    private boolean isMyProfile = true;
    /**
     * Shared by chatTo and showLogout; each creates a new dialog only when none is showing, and
     * each callback dismisses it.
     */
    private ProgressDialog pDialog;
    private Bitmap processedBitmap;
    private FacebookDialog.MessageDialogBuilder builder;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the pager's current page under the key "currenItem"; vpPhotos is set by getViews,
        // so this assumes onCreate got that far.
        outState.putInt("currenItem", vpPhotos.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The action bar is configured both before and after the content view is set, with
        // different flags each time.
        initActionBar(false, true, true, false);
        setActionBarResources(R.drawable.bkg_actionbar, 0, R.drawable.bt_navbar_back);
        setActivityTitle(getResources().getString(R.string.profile));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_profile);
        initActionBar(false, false, false, false);
        // Must run before getViews, since most views it looks up live in the header, zoom and
        // content layouts inflated here.
        loadViewForCode();
        getViews();
        // Marks the passport tab as pressed to match the passport fragment opened further down.
        btnPassport.setPressed(true);
        // Loads the stored user first, so a "profileuser" extra, when present, overrides it below.
        loadUserData();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("profileuser")) {
                this.user = (User) bundle.get("profileuser");
                // An intent with extras but no "profileuser" key keeps the stored user and stays
                // in own-profile mode.
                isMyProfile = false;
            }
            if (isMyProfile) {
                Tracker t = ((MainApplication) getApplication()).getTracker();
                t.setScreenName(getString(R.string.preview_my_profile));
                t.send(new HitBuilders.AppViewBuilder().build());
            } else {
                Tracker t = ((MainApplication) getApplication()).getTracker();
                t.setScreenName(getString(R.string.preview_woopie_profile));
                t.send(new HitBuilders.AppViewBuilder().build());
            }
        } else {
            Tracker t = ((MainApplication) getApplication()).getTracker();
            t.setScreenName(getString(R.string.my_profile));
            t.send(new HitBuilders.AppViewBuilder().build());
            isMyProfile = true;
            // Only loads anything if user is still null, since loadUserData skips the load when a
            // user is already set.
            loadUserData();
        }
        if (user == null) {
            // Every later step dereferences user, so a failed load or a missing user ends the
            // activity here.
            finish();
            return;
        }
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        int mScreenWidth = localDisplayMetrics.widthPixels;
        mWidth = mScreenWidth;
        // The header is 16:9 of the screen width; the image target adds 110 px. For a 1080 px
        // screen: 1080 / 16 * 9 = 607.5, truncated to 607 for the header, and 607 + 110 = 717 for
        // mHeight.
        mHeight = (int) (mScreenWidth / 16F * 9F) + 110;
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(mScreenWidth, (int) (mScreenWidth / 16F * 9F));

        mScrollView.setHeaderLayoutParams(headerLayoutParams);
        getDataFromParse();
        // The return values of these newInstance calls are not kept; the passport fragment is
        // fetched back with getInstance before it is opened.
        ProfilePassaportFragment.newInstance(user, isMyProfile, mWidth);
        ProfileNewsFragment.newInstance();
        ProfileFollowersFragment.newInstance();
        ProfileFollowingFragment.newInstance();
        openFragment(ProfilePassaportFragment.getInstance());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The "next features" toast is shown once; after the flag is committed as true, later
        // launches skip it.
        boolean showMessage = sharedPreferences.getBoolean("nextFeatures", false);
        if (!showMessage) {
            Toast.makeText(this, getResources().getString(R.string.next_features), Toast.LENGTH_LONG).show();
            sharedPreferences.edit().putBoolean("nextFeatures", true).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isMyProfile) getMenuInflater().inflate(R.menu.profile, menu);
        else getMenuInflater().inflate(R.menu.profile_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for every id handled here, including home; only unmatched ids return the
        // superclass result.
        boolean ret = false;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_edit:
                editProfile();
                break;
            case R.id.action_users_blocked:
                showBlockedUsers();
                break;
            case R.id.action_invite_friends:
                showInviteFriends();
                break;
            case R.id.action_about:
                showAbout();
                break;
            case R.id.action_help:
                showHelp();
                break;
            case R.id.action_logout:
                showLogout();
                break;
            case R.id.action_chat_to:
                chatTo();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void editProfile() {
        Intent intent = new Intent(PassportProfileActivity.this, ProfileEditActivity.class);
        intent.putExtra("from_profile", true);
        startActivityForResult(intent, Constants.INTENT.REQUEST_PROFILE_EDIT);
    }

    private void chatTo() {
        // Re-reads the previewed user from the extras; without them the field keeps the user
        // resolved in onCreate.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("profileuser")) user = (User) bundle.get("profileuser");
        }
        if (user != null) {
            // Passes empty title and message, so the dialog shows only a spinner while the
            // conversation is created.
            if (pDialog == null || !pDialog.isShowing()) pDialog = ProgressDialog.show(this, "", "");
            TolkuConversation.startSingleConversation(this, user.id, new StartSingleConversationCallback() {
                @Override
                public void startSingleConversationCorrect(String idConversation, boolean exist) {
                    if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
                    Intent i = new Intent(PassportProfileActivity.this, ChatActivity.class);
                    // The cast requires User to implement Parcelable, or this throws
                    // ClassCastException at runtime.
                    i.putExtra("chat_with", (Parcelable) user);
                    i.putExtra("idConversation", idConversation);
                    startActivity(i);
                }

                @Override
                public void error(int error, String errorStr) {
                    if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
                    Toast.makeText(PassportProfileActivity.this, errorStr, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Reached only if no user is available; it sends the visitor to login with the guest
            // welcome type and REQUEST_CODE_REGISTER, which onActivityResult passes to the
            // superclass.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("typewelcome", Constants.INTENT.EXTRA_WELCOME_WOOGUESTS);
            startActivityForResult(intent, Constants.INTENT.REQUEST_CODE_REGISTER);
        }
    }

    private void showBlockedUsers() {
        Intent i = new Intent(this, BlockedListActivity.class);
        startActivity(i);
    }

    private void showHelp() {
        Intent i = new Intent(PassportProfileActivity.this, HelpActivity.class);
        i.putExtra("from_profile", true);
        startActivity(i);
    }

    private void showLogout() {
        if (pDialog == null || !pDialog.isShowing()) pDialog = ProgressDialog.show(this, "", "");
        // Local logout runs only after the Tolku unregister succeeds; on error the stored user and
        // flags stay as they are.
        Tolku.unregisterUser(this, new LogoutCallback() {
            @Override
            public void logoutCorrect() {
                if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
                try {
                    // Removes the stored "user" record that loadUserData and onActivityResult read
                    // back with User.load.
                    if (user.delete(PassportProfileActivity.this, "user"))
                        Log.d(TAG, "logout success!");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                        PassportProfileActivity.this);
                // Each flag is written in its own edit and committed synchronously before the
                // activity finishes.
                sharedPreferences.edit().putBoolean(
                        "loginCompleted",
                        false).commit();
                sharedPreferences.edit().putBoolean(
                        "tolkuUserExist",
                        false).commit();
                Intent i = new Intent();
                // Returns RESULT_OK with "do_logout" so the activity that started this screen can
                // react to the logout.
                i.putExtra("do_logout", true);
                setResult(RESULT_OK, i);
                finish();
            }

            @Override
            public void error(int error, String errorStr) {
                if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();
                Toast.makeText(PassportProfileActivity.this, errorStr, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showAbout() {
        Intent i = new Intent(PassportProfileActivity.this, LegalActivity.class);
        startActivity(i);
    }

    private void showInviteFriends() {
        builder = new FacebookDialog.MessageDialogBuilder(PassportProfileActivity.this)
                .setName(getString(R.string.app_name))
                .setLink("http://www.travelapp.example/")
                .setDescription(getString(R.string.fb_invite,
                        "https://play.google.com/store/apps/details?id=com.selralia.woootrip",
                        "https://itunes.apple.com/es/app/woootrip/idYOUR_APP_STORE_ID?mt=8"));
        // If the Facebook message dialog cannot be presented on this device, only a short error
        // toast is shown.
        if (builder.canPresent()) {
            FacebookDialog dialog = builder.build();
            dialog.present();
        } else {
            Toast.makeText(PassportProfileActivity.this, getResources().getString(R.string.fb_invite_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * References
     */
    private void getViews() {
        mScrollView = (PullToZoomScrollViewEx) findViewById(R.id.profile_sv);
        // Each lookup goes through the root view, because the views sit inside the layouts
        // attached to the scroll view in loadViewForCode.
        vpPhotos = (ViewPager) mScrollView.getRootView().findViewById(R.id.profile_view_pager);
        llData = (LinearLayout) mScrollView.getRootView().findViewById(R.id.profile_ll_data);
        ivProfile = (ImageView) mScrollView.getRootView().findViewById(R.id.profile_iv_image);
        tvNameProfile = (TextView) mScrollView.getRootView().findViewById(R.id.profile_tv_name);
        tvCurrentLocation = (TextView) mScrollView.getRootView().findViewById(R.id.profile_tv_origin);
        mIndicator = (CirclePageIndicator) mScrollView.getRootView().findViewById(R.id.profile_indicator);
        ivProfileVp = (ImageView) mScrollView.getRootView().findViewById(R.id.profile_vp_iv_image);
        tvStatus = (TextView) mScrollView.getRootView().findViewById(R.id.profile_tv_status);
        ivGender = (ImageView) mScrollView.getRootView().findViewById(R.id.profile_iv_sex);
        ivAge = (ImageView) mScrollView.getRootView().findViewById(R.id.profile_iv_badge);
        tvAge = (TextView) mScrollView.getRootView().findViewById(R.id.profile_tv_age);
        llWoopin = (LinearLayout) mScrollView.getRootView().findViewById(R.id.profile_ll_current_woopin);
        ivWoopin = (ImageView) mScrollView.getRootView().findViewById(R.id.profile_iv_wooopin);
        tvCurrentWoopinTitle = (TextView) mScrollView.getRootView().findViewById(R.id.profile_tv_current_woopin_title);
        tvCurrentWoopin = (TextView) mScrollView.getRootView().findViewById(R.id.profile_tv_current_woopin);
        btnPassport = (Button) mScrollView.getRootView().findViewById(R.id.profile_bt_passport);
        btnNews = (Button) mScrollView.getRootView().findViewById(R.id.profile_bt_news);
        btnFollowers = (Button) mScrollView.getRootView().findViewById(R.id.profile_bt_followers);
        btnFollowing = (Button) mScrollView.getRootView().findViewById(R.id.profile_bt_following);
    }

    private void loadUserData() {
        if (user == null) {
            try {
                // A failed load is only printed, which leaves user null; onCreate then finishes
                // the activity.
                user = (User) User.load(this, "user");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void getDataFromParse() {
        // The callbacks must be registered before the requests below; GetProfilePhotos also relies
        // on pConnManager being set here first.
        pConnManager = new ParseConnManager().setParseWoopiesCallbacks(this);
        pConnManager.setProfilePhotosCallbacks(this);
        pConnManager.setParseWallListener(this);
        // The answer comes back through isWoopie, which may chain into woopReceived to fill the
        // current-woop row.
        pConnManager.getWoopieUser(user);
        new GetProfilePhotos().execute();
    }

    private void loadViewForCode() {
        PullToZoomScrollViewEx scrollView = (PullToZoomScrollViewEx) findViewById(R.id.profile_sv);
        // Inflated with no parent; the scroll view receives them as its header, zoomable image and
        // scrolling content.
        View headView = LayoutInflater.from(this).inflate(R.layout.layout_sv_header, null, false);
        View imageView = LayoutInflater.from(this).inflate(R.layout.layout_sv_image, null, false);
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_sv_contain, null, false);
        scrollView.setHeaderView(headView);
        scrollView.setZoomView(imageView);
        scrollView.setScrollContentView(contentView);
    }

    private void showData() {
        if (mPhotoList != null && mPhotoList.size() > 0) {
            mAdapter = new ProfileViewPager(PassportProfileActivity.this, getSupportFragmentManager(), mPhotoList, R.layout.item_vp_help);
            // The offscreen limit equals the page count, so all photo pages stay loaded instead of
            // only the neighbours.
            vpPhotos.setOffscreenPageLimit(mPhotoList.size());
            vpPhotos.setAdapter(mAdapter);
            mIndicator.setViewPager(vpPhotos);
            // The listener is set on the indicator, which was bound to the pager on the line just
            // before.
            mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int page) {
                    // Page 0 is the blurred copy that createBlurImage inserts, so it shows the
                    // profile data over a blurred image. Later pages hide the data and show the
                    // sharp photo.
                    if (page == 0) {
                        llData.setVisibility(View.VISIBLE);
                        Picasso.with(PassportProfileActivity.this).load(mPhotoList.get(page).getImageUrl()).transform(new BlurTransform(PassportProfileActivity.this)).resize(mWidth, mHeight).centerCrop().into(ivProfileVp);
                    } else {
                        llData.setVisibility(View.GONE);
                        // A local image path is preferred over the URL; if both are null, the
                        // header keeps its previous image.
                        if (mPhotoList.get(page).getImagePath() != null) {
                            Picasso.with(PassportProfileActivity.this).load(mPhotoList.get(page).getImagePath()).resize(mWidth, mHeight).centerCrop().into(ivProfileVp);
                        } else if (mPhotoList.get(page).getImageUrl() != null) {
                            Picasso.with(PassportProfileActivity.this).load(mPhotoList.get(page).getImageUrl()).resize(mWidth, mHeight).centerCrop().into(ivProfileVp);
                        }
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
        } else {
            // With no photos, the header shows the placeholder cover at the same mWidth by mHeight
            // size.
            Picasso.with(this).load(R.drawable.img_placeholder_portada).resize(mWidth, mHeight).centerCrop().into(ivProfileVp);
        }

        // The alias is used only when showAlias is set and the alias is non-empty; otherwise the
        // text is the name and last name joined by a space.
        if (user.showAlias && user.alias != null && user.alias.length() > 0)
            tvNameProfile.setText(user.alias);
        else tvNameProfile.setText(user.name + " " + user.lastname);

        // An age of 0 hides the badge and the number; INVISIBLE keeps their space in the layout.
        if (user.age != 0) {
            ivAge.setVisibility(View.VISIBLE);
            tvAge.setVisibility(View.VISIBLE);
            tvAge.setText("" + user.age);
        } else {
            ivAge.setVisibility(View.INVISIBLE);
            tvAge.setVisibility(View.INVISIBLE);
        }
        if (user.gender != 0) {
            ivGender.setVisibility(View.VISIBLE);
            // Gender 1 and 2 choose the icon; any other non-zero value leaves the view visible
            // without setting a new background.
            if (user.gender == 1) ivGender.setBackgroundResource(R.drawable.ic_men);
            else if (user.gender == 2) ivGender.setBackgroundResource(R.drawable.ic_women);
        } else ivGender.setVisibility(View.INVISIBLE);

        // The location is shown only when both the city name and its country name are non-empty.
        if (user.city != null && user.city.name != null && user.city.name.length() > 0 && user.city.country != null && user.city.country.name != null && user.city.country.name.length() > 0) {
            tvCurrentLocation.setVisibility(View.VISIBLE);

            if (user.city != null && user.city.name != null && user.city.name.length() > 0) {
                String place = user.city.name;
                if (user.getCountryName() != null) place += ", " + user.getCountryName();
                tvCurrentLocation.setText(place);
            } else {
                tvCurrentLocation.setVisibility(View.INVISIBLE);
            }
            // This runs after the text set just above, so the label shown is built from city.name
            // and city.country.name.
            tvCurrentLocation.setText(user.city.name + ", " + user.city.country.name);
        } else tvCurrentLocation.setVisibility(View.INVISIBLE);

        if (user.status != null && user.status.length() > 0) {
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setText(user.status);
        } else tvStatus.setVisibility(View.INVISIBLE);

        // A local image path is preferred; it is decoded and cropped to a circle in
        // showProfileImage. Otherwise the remote URL goes through ProcessBitmapForPicasso.
        if (user.getUserImagePath()!=null && user.getUserImagePath().length() > 0) {
            showProfileImage();
        } else if (user.getUserImageUrl() != null && user.getUserImageUrl().length() > 0) {
            Picasso.with(this).load(user.getUserImageUrl()).transform(new ProcessBitmapForPicasso()).into(ivProfile);
        }

        hideProgressDialog();

        // Mostramos el Mensaje que vamos a añadir nuevas features
        boolean showedNextFeatures = PreferenceManager.getDefaultSharedPreferences(this).contains("nextFeatures");
        if (!showedNextFeatures) {
            Toast.makeText(this, getResources().getString(R.string.next_features), Toast.LENGTH_LONG).show();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putBoolean("nextFeatures", true).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful edit, the saved user is re-read and the photo list is rebuilt. Other
        // results for this request are ignored, and other request codes go to the superclass.
        if (requestCode == Constants.INTENT.REQUEST_PROFILE_EDIT) {
            if (resultCode == RESULT_OK) {
                try {
                    user = (User) User.load(this, "user");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Emptied because profilePhotosReceived appends; reusing the old list would keep
                // the earlier photos alongside the new ones.
                mPhotoList = new ArrayList<ProfilePhoto>();
                new GetProfilePhotos().execute();
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    private void createBlurImage() {
        // Requires a non-empty list, which the caller checks.
        ProfilePhoto blurredPhoto = mPhotoList.get(0);
        Picasso.with(this).load(blurredPhoto.getImageUrl()).transform(new BlurTransform(this)).resize(mWidth, mHeight).centerCrop().into(ivProfileVp);
        // The same photo object is inserted again at index 0. For a list [A, B], this gives [A, A,
        // B], where page 0 is shown blurred and page 1 shows A sharp.
        mPhotoList.add(0, blurredPhoto);
    }

    private void showProfileImage(){
        // A width of 0 means the view is not laid out yet. The bitmap is then decoded in a
        // pre-draw callback, once measured sizes are known, so it matches the view's size.
        if (ivProfile.getWidth() == 0) {
            ViewTreeObserver viewTree = ivProfile.getViewTreeObserver();
            ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int finalHeight = ivProfile.getMeasuredHeight();
                    int finalWidth = ivProfile.getMeasuredWidth();
                    processedBitmap = ImageUtils.bitmapToCircle(FileUtils.getBitmapFromImageFilePath(finalWidth, finalHeight, user.getUserImagePath()));
                    ivProfile.setImageBitmap(processedBitmap);
                    // Returning true lets the pending draw go ahead.
                    return true;
                }
            };
            viewTree.addOnPreDrawListener(listener);
        } else {
            processedBitmap = ImageUtils.bitmapToCircle(FileUtils.getBitmapFromImageFilePath(ivProfile.getWidth(), ivProfile.getHeight(), user.getUserImagePath()));
            ivProfile.setImageBitmap(processedBitmap);
        }
    }

    public void clickTabButton(View view) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flurry sessions are paired with the visible lifetime: started in onStart and ended in
        // onStop.
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void openFragment(FragmentBase fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Replaces whatever fragment is in the profile frame; a null fragment is ignored.
            fragmentManager.beginTransaction().replace(R.id.profile_framelayout, fragment).commit();
        }
    }

    /**
     * These callbacks, and the other empty ones below, take no action on this screen.
     */
    @Override
    public void woopiesCountReceived(int count, boolean now, String googlePlaceId) {

    }

    @Override
    public void woopieSubmittedSuccessfully() {

    }

    @Override
    public void woopieSubmittedFailed() {

    }

    @Override
    public void didWoopout(boolean ok) {

    }

    @Override
    public void woopieCalendarOutReceived(Calendar calOut) {

    }

    @Override
    public void isWoopie(String woopieId) {
        // A non-null woopie id leads to a second request for the woop name, which arrives in
        // woopReceived; null hides the current-woop row.
        if (woopieId != null) {
            pConnManager.getWoopNameOfWoopie(woopieId);
        } else {
            llWoopin.setVisibility(View.GONE);
        }
    }

    @Override
    public void woopReceived(String woopName) {
        if (woopName == null) {
            llWoopin.setVisibility(View.GONE);
        } else {
            llWoopin.setVisibility(View.VISIBLE);
            tvCurrentWoopin.setText(woopName);
            // The icon follows the profile user's plan type, with a fallback icon when the user
            // has none.
            if (user.planType != null) {
                ivWoopin.setImageResource(user.planType.iconSmall);
            } else {
                ivWoopin.setImageResource(R.drawable.ic_noplan_small);
            }
        }
    }

    @Override
    public void woopCoordsReceived(double lat, double lng) {

    }

    @Override
    public void profilePhotosReceived(List<ProfilePhoto> photosList) {
        // A null list is ignored; otherwise the photos are appended to mPhotoList for
        // GetProfilePhotos to read when it finishes.
        if (photosList != null) {
            mPhotoList.addAll(photosList);
        }
    }

    @Override
    public void profilePhotosNotFound(int result) {

    }

    @Override
    public void wooMessagePublishedSuccessfully(WallMessage wallMessage) {

    }

    @Override
    public void wooMessagePublishedFailed() {

    }

    @Override
    public void wallMessagesReceivedSuccessfully(List<WallMessage> resultLst) {

    }

    @Override
    public void wallMessagesReceivedFailed() {

    }

    @Override
    public void wallMessageDeletedSuccessfully() {

    }

    @Override
    public void wallMessageDeletedError() {

    }

    @Override
    public void photoDeletedSuccessfully() {

    }

    @Override
    public void photoDeletedFailed() {

    }

    /**
     * Runs the photo request off the UI thread, then builds the header on the UI thread from
     * whatever mPhotoList holds at that point.
     */
    private class GetProfilePhotos extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Guards the request, since onActivityResult can reload user from storage and that
            // load may fail.
            if (user != null) {
                pConnManager.getProfilePhotosList(user.parseId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Blurring happens before showData, so the adapter is built over the list that already
            // holds the blurred copy at index 0.
            if (mPhotoList != null && mPhotoList.size() > 0) {
                // Creamos la imagen que va a ser bonita, la versión blureada
                createBlurImage();
            }
            showData();
        }
    }
}
