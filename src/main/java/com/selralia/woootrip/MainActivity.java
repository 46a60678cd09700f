package com.selralia.woootrip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.selralia.bases.google.LocationHelper;
import com.selralia.bases.utils.FileUtils;
import com.selralia.bases.utils.GetAddressTask;
import com.selralia.bases.utils.ImageUtils;
import com.selralia.tolkulibrary.TolkuConversation;
import com.selralia.tolkulibrary.callbacks.StartSingleConversationCallback;
import com.selralia.tolkulibrary.util.ItemChat;
import com.selralia.woootrip.adapters.PlacesAutoCompleteAdapter;
import com.selralia.woootrip.adapters.WoooWallAdapter;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.conn.places.GooglePlacesDownloader;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.Country;
import com.selralia.woootrip.models.PlanType;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.models.WallMessage;
import com.selralia.woootrip.models.Woopie;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The activity is its own listener for LocationHelper and for the user, wall and woopie callbacks
 * of ParseConnManager. It is also the WallInterface that WoooWallAdapter calls with a list
 * position for profile, chat, image, share and delete taps, and each of those positions indexes
 * into messageLst.
 */
public class MainActivity extends WoootelBaseActionBarActivity implements
        LocationHelper.LocationHelperListener, ParseConnManager.ParseUserCallbacks,
        ParseConnManager.ParseWallCallbacks, ParseConnManager.ParseWoopiesCallbacks, WoooWallAdapter.WallInterface {

    /**
     * Request code for the system location settings screen. A RESULT_OK for it in onActivityResult
     * restarts locationHelper.
     */
    final static private int REQUEST_ENABLE_GPS = 185;

    // Constants
    private static final String TAG = "WooWallActivity";

    // State
    private WallMessage.Data messageData = new WallMessage.Data();
    /**
     * The list the adapter shows: messageData after filtering, sorted newest first. Index 0 is the
     * anchor for fetching newer messages, and the last index is the anchor for fetching older
     * ones.
     */
    private List<WallMessage> messageLst = new ArrayList<WallMessage>();
    /**
     * Set by the scroll listener when it asks for an older page, so that further scroll events do
     * not send duplicate requests before the result arrives.
     */
    private boolean loadingOld = false;
    /**
     * Becomes true once an older page comes back short, and then stops scroll paging. Every path
     * that restarts the wall from the newest message resets it to false.
     */
    private boolean loadedAll = false;
    /**
     * Set when a GPS fix arrives. The next city resolution consumes it and, besides currentCity,
     * also fills locatedCity.
     */
    private boolean isLocatedCity = false;

    // Service
    private LocationHelper locationHelper;
    /**
     * One manager for all server calls. Its results arrive on this activity through the three
     * listeners set in onCreate.
     */
    private ParseConnManager pConnManager;

    // UI
    private View wallContainer;
    private View wallHeader;
    private EditText etMessage;
    private Button btnSend;
    private ListView lvMessages;
    private WoooWallAdapter adapter;
    private ImageButton btnRefresh;
    private ImageButton btnLocation;
    private AutoCompleteTextView etCity;
    private Button btnLogin;
    private ImageButton btnSendPhoto;
    /**
     * Badge text in the chat action view. It exists only when the menu was inflated with unread
     * messages.
     */
    private TextView btChatUnreadMessages;
    private View wallNoConnectionContainer;
    private Button btnRetry;
    private GoogleMap map;
    /**
     * Progress dialog shared by every request path. Each path shows it only when none is already
     * showing, and success, failure and onStop dismiss it.
     */
    private ProgressDialog pDialog;
    private Button btnRemoveFilterPlantype;
    private Button btnRemoveFilterCity;
    private ImageButton btnFilter;
    private ImageButton btnWoopin;
    private Button btnMap;
    private View sendMessageContainer;
    /**
     * Unread count of the first chat found with unread messages, not a total across chats.
     */
    private int unreadMessagesCounter;
    private TextView tvNoMessages;
    private ImageView ivNoMessages;
    /**
     * List item width passed to the adapter: the screen width minus one seventh, in integer
     * pixels. For example, 1080 gives 1080 - 154 = 926.
     */
    private int mWidth;
    private View wallErrorLocationContainer;
    private View wallMapContainer;
    private Button btnNoLocation;

    // Data
    private int mHeight;
    /**
     * Bitmap last downloaded by DownloadPhoto for a Facebook photo share.
     */
    private Bitmap mShareImge;
    /**
     * List position of the chat just requested, read back when the conversation callback fires.
     */
    private int mPosition;
    /**
     * List position confirmed for deletion, used once the server reports success.
     */
    private int mMessageToDelete;

    // Filters
    private Country filterCountrySelected;
    /**
     * Plan-type filter, or null. Messages match it by description text.
     */
    private PlanType filterPlanTypeSelected;

    // Camera
    private File photoFile;
    /**
     * Path of the photo waiting to be posted. btnSend sends it along with any text; a successful
     * publish or a cancelled confirmation clears it.
     */
    private String photoPath;

    /**
     * Facebook SDK lifecycle helper created with no session callback.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * City whose wall is shown. It stays null until a resolution succeeds, and posting, woop-in
     * and refresh all need it.
     */
    private City currentCity;
    /**
     * Coordinates that centre the header map. They come from a GPS fix, or from a search result
     * when that search asks to update the location.
     */
    private Location currentLocation;
    /**
     * City resolved from the device's own position. It goes with each publish and message query,
     * separately from the searched currentCity.
     */
    private City locatedCity;
    /**
     * Logged-in user read from disk under "user". Null means not logged in, which hides the send
     * bar and sends profile and chat taps to LoginActivity.
     */
    private User user;

    /**
     * Invalidating the options menu makes onCreateOptionsMenu run again, so the unread-chat badge
     * is recomputed.
     */
    public void updateActionBar() {
        supportInvalidateOptionsMenu();

	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("filterCitySelected", filterCountrySelected);
        outState.putParcelable("filterPlanTypeSelected", filterPlanTypeSelected);
        outState.putParcelable("currentCity", currentCity);
        outState.putBoolean("loadedAll", loadedAll);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean showUnreadMessages = false;

        // Check if there is any chat with unread messages to show the chat icon
        List<ItemChat> chatLst = TolkuConversation.getChats(this);

        if (chatLst != null) {
            for (ItemChat chat : chatLst) {
                if (chat.getConversation() != null && chat.getConversation().getCountMessageUnread() > 0) {
                    unreadMessagesCounter = chat.getConversation().getCountMessageUnread();
                    showUnreadMessages = true;
                    break;
                }
            }
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        if (showUnreadMessages) {
            getMenuInflater().inflate(R.menu.main_activity_actions_chat_unread, menu);
            final MenuItem chatItem = menu.findItem(R.id.action_chat);
            MenuItemCompat.setActionView(chatItem,R.layout.item_actionbar_chat);
            View notifCount = MenuItemCompat.getActionView(chatItem);
            btChatUnreadMessages = (TextView) notifCount.findViewById(R.id.notif_count);
            btChatUnreadMessages.setText(String.valueOf(unreadMessagesCounter));

            btChatUnreadMessages.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (user != null) {
                        Intent i = new Intent(MainActivity.this, ChatLstActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(MainActivity.this, LoginActivity.class);
                        i.putExtra("typewelcome", Constants.INTENT.EXTRA_WELCOME_CHAT);
                        startActivity(i);
                        overridePendingTransition(R.anim.popup_in, 0);
                    }
                }
            });
        } else {
            getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean res = false;
        switch (item.getItemId()) {

            case R.id.action_profile:
                if (user != null) {
                    Intent i = new Intent(MainActivity.this, PassportProfileActivity.class);
                    startActivityForResult(i, Constants.INTENT.REQUEST_PROFILE);
                } else {
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    i.putExtra("typewelcome", Constants.INTENT.EXTRA_WELCOME_PROFILE);
                    startActivity(i);
                    overridePendingTransition(R.anim.popup_in, 0);
                }
                break;

            case R.id.action_chat:
                if (user != null) {
                    Intent i = new Intent(MainActivity.this, ChatLstActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    i.putExtra("typewelcome", Constants.INTENT.EXTRA_WELCOME_CHAT);
                    startActivity(i);
                    overridePendingTransition(R.anim.popup_in, 0);
                }
                break;

            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);

        // Connect to Application
        MainApplication app = (MainApplication) getApplication();
        Tracker t = app.getTracker();
        t.setScreenName(getString(R.string.MainActivity));
        t.send(new HitBuilders.AppViewBuilder().build());

        initActionBar(false, false, false, false);
        setActionBarResources(R.drawable.bkg_actionbar, 0,
                R.drawable.img_navbar_logo);
        setActivityTitle(getResources().getString(R.string.filter_title));

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            currentCity = savedInstanceState.getParcelable("currentCity");
            loadedAll = savedInstanceState.getBoolean("loadedAll");
            filterPlanTypeSelected = savedInstanceState.getParcelable("filterPlanTypeSelected");
            filterCountrySelected = savedInstanceState.getParcelable("filterCitySelected");
        }

        // The helper reports to this activity as its listener; the position and address callbacks
        // below drive city resolution.
        locationHelper = new LocationHelper(this, true, -1.0F);
        pConnManager = new ParseConnManager().//
                setParseUserListener(this).//
                setParseWallListener(this).//
                setParseWoopiesCallbacks(this);

        setContentView(R.layout.activity_main);

        //Initialize data
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Display.getSize needs API 13 or later, so older devices read the width through the older
        // getWidth call. Both branches use the same six-sevenths formula.
        if (Build.VERSION.SDK_INT > 12) {
            Point size = new Point();
            display.getSize(size);
            mWidth = size.x - ((size.x / 7));
        } else {
            mWidth = display.getWidth() - ((display.getWidth() / 7));
        }

        // Initial layout values
        wallHeader = getLayoutInflater().inflate(R.layout.layout_header_wall, null);
        wallNoConnectionContainer = findViewById(R.id.wall_error_container);
        wallContainer = findViewById(R.id.wall_container);
        wallErrorLocationContainer = wallHeader.findViewById(R.id.main_header_map_error_container);
        wallMapContainer = wallHeader.findViewById(R.id.main_header_map_container);
        btnNoLocation = (Button) wallHeader.findViewById(R.id.main_header_map_error_btn);
        btnRefresh = (ImageButton) wallHeader.findViewById(R.id.main_header_btn_refresh);
        btnLocation = (ImageButton) findViewById(R.id.main_btn_location);
        btnRetry = (Button) findViewById(R.id.main_btn_retry_connect);
        etMessage = (EditText) findViewById(R.id.main_et_message);
        btnSend = (Button) findViewById(R.id.main_bt_send);
        btnSendPhoto = (ImageButton) findViewById(R.id.main_bt_send_photo);
        btnLogin = (Button) findViewById(R.id.main_btn_login);
        tvNoMessages = (TextView) wallHeader.findViewById(R.id.main_header_tv_nomessages);
        ivNoMessages = (ImageView) findViewById(R.id.main_iv_nomessages);
        sendMessageContainer = findViewById(R.id.main_ll_send);
        btnWoopin = (ImageButton) wallHeader.findViewById(R.id.main_header_btn_woopin);
        btnMap = (Button) wallHeader.findViewById(R.id.main_header_btn_explore);
        btnFilter = (ImageButton) wallHeader.findViewById(R.id.main_header_btn_filter);

        etCity = (AutoCompleteTextView) findViewById(R.id.main_autocomp_city);
        etCity.setAdapter(new PlacesAutoCompleteAdapter(MainActivity.this, R.layout.item_filter,
                Constants.GOOGLE_PLACES.PLACES_URL + Constants.GOOGLE_PLACES.TYPE_AUTOCOMPLETE));
        // Picking a suggestion starts a text search. keepLooking is set true first, and a search
        // longer than three characters then clears it, so a late GPS address in addressReceived
        // does not replace the chosen city. btnWoopin stays disabled until isWoopie or
        // locationReceived enables it again.
        etCity.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String str = String.valueOf(parent.getItemAtPosition(position));

                // Physical control
                keepLooking = true;

                // Look for city with text
                if (pDialog == null || !pDialog.isShowing()) {
                    pDialog = ProgressDialog.show(MainActivity.this, "", "");
                }

                lookForCityWallWithTextSearch(str, true);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

                MainApplication app = (MainApplication) getApplication();
                app.sendEvent(R.string.event_category_wall, R.string.event_action_wall_text, 0);

                btnWoopin.setEnabled(false);

            }
        });

        // Shows the photo button only while the message field is empty, and hides it as soon as
        // any text is typed.
        etMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 0) {
                    btnSendPhoto.setVisibility(View.VISIBLE);
                } else {
                    btnSendPhoto.setVisibility(View.GONE);
                }
            }
        });

        etCity.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Physical control
                    keepLooking = true;

                    // Look for city with text
                    if (pDialog == null || !pDialog.isShowing()) {
                        pDialog = ProgressDialog.show(MainActivity.this, "", "");
                    }
                    lookForCityWallWithTextSearch(etCity.getText().toString(), true);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

                    MainApplication app = (MainApplication) getApplication();
                    app.sendEvent(R.string.event_category_wall, R.string.event_action_wall_text, 0);

                    btnWoopin.setEnabled(false);
                    res = true;
                }

                return res;
            }
        });

        btnRemoveFilterCity = (Button) wallHeader.findViewById(R.id.btnRemoveFilterCity_header);
        // Removing a filter clears the accumulated messages and the end-of-data flag before a
        // fresh download. Without the reset, stale pages and a stale loadedAll would survive under
        // the wider filter.
        btnRemoveFilterCity.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                filterCountrySelected = null;
                updateFiltersView();
                messageData.clear();
                loadedAll = false;
                downloadWall(false);
            }
        });
        btnRemoveFilterPlantype = (Button) wallHeader.findViewById(R.id.btnRemoveFilterPlantype_header);
        btnRemoveFilterPlantype.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                filterPlanTypeSelected = null;
                updateFiltersView();
                messageData.clear();
                loadedAll = false;
                downloadWall(false);

            }
        });

        // Current filters go to FilterActivity as "city" and "plantype"; the REQUEST_SELECT_FILTER
        // case of onActivityResult reads them back.
        btnFilter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, FilterActivity.class);
                if (filterCountrySelected != null) {
                    i.putExtra("city", (Parcelable) filterCountrySelected);
                }
                if (filterPlanTypeSelected != null) {
                    i.putExtra("plantype", (Parcelable) filterPlanTypeSelected);
                }
                startActivityForResult(i, Constants.INTENT.REQUEST_SELECT_FILTER);
            }
        });

        btnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String messageText = "";
                boolean hasMessage = false;
                if (etMessage.getText() != null) {
                    messageText = etMessage.getText().toString();
                    hasMessage = messageText.length() > 0;
                }
                if (hasMessage || photoPath != null) {
                    if (user != null && currentCity != null) {
                        if (pDialog == null || !pDialog.isShowing()) {
                            pDialog = ProgressDialog.show(MainActivity.this, "", "");
                        }
                        pConnManager.publishWallMessage(messageText, photoPath, user, currentCity, locatedCity);
                    }
                }

                // Hide Keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
            }
        });

        btnSendPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Create and open dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

                // set title
                alertDialogBuilder.setTitle(getResources().getString(R.string.woowall_upload_photo_title));

                // set dialog message
                alertDialogBuilder
                        .setMessage(getResources().getString(
                                R.string.woowall_upload_photo)) //
                        .setNeutralButton(
                                getResources().getString(
                                        R.string.change_foto_gallery),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        if (Build.VERSION.SDK_INT < VERSION_CODES.KITKAT) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_GET_CONTENT);
                                            intent.setType("image/*");
                                            startActivityForResult(intent, Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY);
                                        } else {
                                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                                            intent.setType("image/*");
                                            startActivityForResult(intent, Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_KITKAT);
                                        }
                                    }

                                })
                        .setPositiveButton(getResources().getString(R.string.change_foto_camera),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        // The camera runs only if some activity resolves the
                                        // capture intent and the output file could be created. If
                                        // createPublicImageFile throws, photoFile stays null and
                                        // nothing launches. The image is written to EXTRA_OUTPUT,
                                        // so the result reads photoFile, not the returned intent.
                                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // Ensure that there's a camera activity to handle the intent
                                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                            // Create the File where the photo should go
                                            photoFile = null;
                                            try {
                                                photoFile = FileUtils.createPublicImageFile("profile", FileUtils.FILETYPE.PNG);
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            }
                                            // Continue only if the File was successfully created
                                            if (photoFile != null) {
                                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                                startActivityForResult(takePictureIntent, Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA);
                                            }
                                        }

                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();

            }
        });

        // Initial listeners
        btnRefresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                downloadNewMessages();
                adapter.updateData(messageLst, currentCity);
            }
        });

        btnLocation.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (locationHelper != null) {
                    // Physical control
                    keepLooking = true;
                    etCity.setText("");
                    locationHelper.onStart();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);

                    MainApplication app = (MainApplication) getApplication();
                    app.sendEvent(R.string.event_category_wall, R.string.event_action_wall_gps, 0);
                }

                Toast.makeText(MainActivity.this, getResources().getString(R.string.location), Toast.LENGTH_LONG).show();
            }
        });
        btnWoopin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (btnWoopin.getTag() == null) {
                    Intent i = new Intent(MainActivity.this, WoopinMapActivity.class);
                    i.putExtra("currentCity", (Parcelable) currentCity);
                    i.putExtra("currentLoc", currentLocation);
                    startActivityForResult(i, Constants.INTENT.REQUEST_WOOPIN);
                } else {
                    Intent i = new Intent(MainActivity.this, WoopoutActivity.class);
                    i.putExtra(Woopie.class.getName(), (String) btnWoopin.getTag());
                    i.putExtra(City.class.getName(), currentCity.name);
                    startActivityForResult(i, Constants.INTENT.REQUEST_WOOPIN);
                }
            }
        });

        btnMap.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, AroundMapActivity.class);
                i.putExtra("currentCity", (Parcelable) currentCity);
                i.putExtra("currentLoc", currentLocation);
                startActivity(i);
            }
        });

        btnRetry.setOnClickListener(new OnClickListener() {

            // Does nothing without a network. With a network but location disabled, the activity
            // restarts itself. Otherwise it shows progress and restarts location, building a new
            // helper if none exists.
            @Override
            public void onClick(View v) {
                if (checkNetwork()) {
                    if (!locationHelper.isEnabled(MainActivity.this)) {
                        Intent i = new Intent(MainActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        if (pDialog == null || !pDialog.isShowing()) {
                            pDialog = ProgressDialog.show(MainActivity.this, "", "");
                        }
                        if (locationHelper == null) {
                            locationHelper = new LocationHelper(MainActivity.this, true, -1.0F);
                        }
                        locationHelper.onStart();
                    }

                }

            }
        });
        lvMessages = (ListView) findViewById(R.id.main_rlist_messages);

        // Check if there is an user
        try {
            // A failed load leaves user null, which the views treat as logged out.
            user = (User) User.load(this, "user");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // refreshView needs the user just loaded, and initLst needs lvMessages and wallHeader
        // already found.
        refreshView();

        // Init list
        initLst();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Launch chat from notification
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // Opened from a notification that carries a conversation id: the chat list starts on top
        // with that id and a marker extra.
        if (extras != null && extras.containsKey("idConversation")) {
            Intent chatListIntent = new Intent(this, ChatLstActivity.class);
            chatListIntent.putExtra("from_notif", "from_notif");
            chatListIntent.putExtra("idConversation", extras.getString("idConversation"));
            startActivity(chatListIntent);
        }

        // btnWoopin stays hidden and disabled until locationReceived or isWoopie shows its state.
        btnWoopin.setVisibility(View.INVISIBLE);
        btnWoopin.setEnabled(false);

        // Shows remove-filter buttons for any filters restored from saved state.
        updateFiltersView();
    }

    /**
     * Shows the network error panel and disables the city controls so that no search starts while
     * offline.
     */
    private void setWallNoNetwork() {
        wallNoConnectionContainer.setVisibility(View.VISIBLE);
        wallContainer.setVisibility(View.INVISIBLE);

        etCity.setEnabled(false);
        btnLocation.setEnabled(false);

    }

    /**
     * Shows the location error panel in the header and disables refresh and filter. With
     * gpsEnabled the panel button retries locating; without it, the button opens location settings
     * under REQUEST_ENABLE_GPS. The button's listener is replaced on each call.
     */
    private void setWallNoLocation(boolean gpsEnabled) {
        wallNoConnectionContainer.setVisibility(View.INVISIBLE);
        etCity.setEnabled(true);
        btnLocation.setEnabled(true);
        wallMapContainer.setVisibility(View.INVISIBLE);
        wallErrorLocationContainer.setVisibility(View.VISIBLE);
        btnRefresh.setEnabled(false);
        btnFilter.setEnabled(false);
        findViewById(R.id.main_iv_nomessages).setVisibility(View.INVISIBLE);

        if (gpsEnabled) {
            btnNoLocation.setText(getResources().getString(R.string.woowall_locate_me));
            btnNoLocation.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (locationHelper != null) {
                        locationHelper.onStart();
                    }
                }
            });
        } else {
            btnNoLocation.setText(getResources().getString(R.string.woowall_enable_location));
            btnNoLocation.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(myIntent, REQUEST_ENABLE_GPS);
                }
            });
        }
    }

    /**
     * Hides both error panels and enables every control disabled by the two error states.
     */
    private void setWallWithNetwork() {
        wallNoConnectionContainer.setVisibility(View.INVISIBLE);
        wallErrorLocationContainer.setVisibility(View.INVISIBLE);
        wallContainer.setVisibility(View.VISIBLE);
        wallMapContainer.setVisibility(View.VISIBLE);

        etCity.setEnabled(true);
        btnLocation.setEnabled(true);
        btnRefresh.setEnabled(true);
        btnFilter.setEnabled(true);
    }

    /**
     * Gets the map from the header fragment and disables gestures and zoom, so the map only shows
     * position. With no currentLocation, the wall switches to the no-location state whose button
     * opens settings.
     */
    private void setMap() {
        // Create the map.
        SupportMapFragment mapContainer = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.main_header_map_view);
        map = mapContainer.getMap();
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(false);
        if (currentLocation != null) {
            CameraUpdate cam = null;
            if (currentLocation != null) {
                cam = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(currentLocation.getLatitude(), currentLocation
                                .getLongitude()), Constants.MAP.DEFAULT_ZOOM);
            }

            if (cam != null) {
                map.moveCamera(cam);
            }
        } else {
            setWallNoLocation(false);
        }
    }

    /**
     * Logged-out users see a login button in place of the send bar. Login returns
     * REQUEST_CODE_REGISTER, which reloads the user.
     */
    private void refreshView() {
        if (user == null) {
            sendMessageContainer.setVisibility(View.INVISIBLE);
            btnLogin.setVisibility(View.VISIBLE);
            btnLogin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MainActivity.this,
                            LoginActivity.class);
                    i.putExtra("typewelcome", Constants.INTENT.EXTRA_WELCOME_WOOGUESTS);
                    startActivityForResult(i, Constants.INTENT.REQUEST_CODE_REGISTER);
                }
            });
        } else {
            btnLogin.setVisibility(View.INVISIBLE);
            sendMessageContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This refresh actionbar from parent class
        supportInvalidateOptionsMenu();

        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("refresh")) {
            // Load from disk
            try {
                user = (User) User.load(this, "user");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        refreshView();
    }

    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(this);

        if (!checkNetwork()) {
            // Network not connected
            setWallNoNetwork();
        } else if (!locationHelper.isEnabled(this) && currentCity == null) {
            // gps not activated
            setWallNoLocation(false);
        } else {
            // Network and location ready
            setWallWithNetwork();

            // Start to locate if no city located for first time
            if (currentCity == null && locationHelper != null) {
                locationHelper.onStart();
                if (pDialog == null || !pDialog.isShowing()) {
                    pDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.location));
                }
            }
        }
    }

    @Override
    public void onStop() {
        if (locationHelper != null) {
            locationHelper.onStop();
        }
        super.onStop();

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        FlurryAgent.onEndSession(this);
    }

    /**
     * The header is added before setAdapter, as ListView requires on older platforms. Paging
     * counts the header in totalItemCount, so 19 messages plus the header reach the 20 threshold.
     * When the last visible item equals that total, one older page is requested unless a request
     * is pending or all pages are loaded.
     */
    private void initLst() {
        // listMessages
        adapter = new WoooWallAdapter(MainActivity.this, messageLst, this, user, currentCity, mWidth);
        lvMessages.addHeaderView(wallHeader);
        lvMessages.setAdapter(adapter);
        lvMessages.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (checkNetwork()) {
                    if (totalItemCount >= 20) {
                        if ((lastInScreen == totalItemCount) && (lastInScreen > 0) && !loadingOld && !loadedAll) {
                            loadingOld = true;
                            downloadWall(true);
                        }
                    }
                }
            }
        });
        updateMsgLst();
    }

    /**
     * The plan-type chip uses the plan type's small icon as its left drawable; each chip shows
     * only while its filter is set.
     */
    private void updateFiltersView() {

        if (filterCountrySelected != null) {
            btnRemoveFilterCity.setVisibility(View.VISIBLE);
        } else {
            btnRemoveFilterCity.setVisibility(View.GONE);
        }

        if (filterPlanTypeSelected != null) {
            btnRemoveFilterPlantype.setVisibility(View.VISIBLE);
            btnRemoveFilterPlantype.setCompoundDrawablesWithIntrinsicBounds(filterPlanTypeSelected.iconSmall, 0, 0, 0);
        } else {
            btnRemoveFilterPlantype.setVisibility(View.GONE);
        }

    }

    /**
     * Shows progress, writes "City, Country" into the search field and queries the server. The
     * country is the display name for the ISO code in the default locale, so "ES" gives "Spain" in
     * English. A fresh load passes a null date. An older load passes the timestamp of the last,
     * oldest message in messageLst, parsed as epoch milliseconds.
     */
    private void downloadWall(boolean older) {
        if (pDialog == null || !pDialog.isShowing()) {
            pDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.loading));
        }
        if (currentCity != null) {

            if (etCity != null) {
                String name = "";
                if (currentCity != null) {
                    name = currentCity.name;
                }
                if (currentCity != null && currentCity.country != null && currentCity.country.id != null) {
                    Locale loc = new Locale("", currentCity.country.id);
                    name = name + ", " + loc.getDisplayCountry();
                }
                etCity.setText(name);
            }

            if (!older) {
                // Messages before the first one
                pConnManager.getMessagesFromCity(currentCity, locatedCity, null, filterCountrySelected, filterPlanTypeSelected);
            } else {
                // Messages after the oldest one
                pConnManager.getMessagesFromCity(currentCity, locatedCity, new Date(Long.valueOf(messageLst.get(messageLst.size() - 1).timestamp)), filterCountrySelected, filterPlanTypeSelected);
            }
        }
    }

    /**
     * Newer messages are fetched relative to messageLst index 0, the newest after sorting. An
     * empty list falls back to a full fresh download, and a missing city shows the location error
     * dialog.
     */
    private void downloadNewMessages() {
        if (currentCity != null) {
            if (pDialog == null || !pDialog.isShowing()) {
                pDialog = ProgressDialog.show(MainActivity.this, "", "");
            }
            if (messageLst != null && messageLst.size() > 0) {
                // Messages before the most recent one. Their short page is no sign that older
                // pages have run out.
                loadingOld = false;
                pConnManager.getNewMessages(messageLst.get(0), currentCity);
            } else {
                downloadWall(false);
            }
        } else {
            // Show the error
            new AlertDialog.Builder(this).//
                    setMessage(getResources().getString(R.string.woowall_error_location)).//
                    setPositiveButton(getResources().getString(R.string.accept),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).//
                    show();
        }
    }

    /**
     * Address of the current location received
     */

    @Override
    public void addressReceived(Address address) {
        if (address != null) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            String locality = null;
            if (address.getLocality() != null) {
                locality = address.getLocality();
            } else {
                locality = address.getSubAdminArea();
            }

            String input = locality + ", " + address.getCountryName();
            if (keepLooking) {
                lookForCityWallWithTextSearch(input, false);
            }
        } else {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // Show the error
            new AlertDialog.Builder(this).//
                    setMessage(getResources().getString(R.string.woowall_error_location)).//
                    setPositiveButton(getResources().getString(R.string.accept),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).//
                    show();
        }

    }

    /**
     * Current location received
     */
    @Override
    public void locationReceived(Location location) {
        if (location != null) {
            currentLocation = location;

            btnWoopin.setEnabled(true);

            if (user != null) {
                btnWoopin.setVisibility(View.VISIBLE);
            }

            isLocatedCity = true;
        } else {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            Toast.makeText(this,
                    getResources().getString(R.string.location_error), Toast.LENGTH_LONG).show();
        }
        setMap();
    }

    @Override
    public void userSavedSuccessfully() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        // Save on disk
        try {
            user.save(this, "user");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void userSavedFailed() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        Toast.makeText(this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void userLstReceived(List<User> userLst) {
    }

    @Override
    public void userCreatedSuccessfully(User user) {
    }

    @Override
    public void errorCreatingUser(int result) {
    }

    @Override
    public void userFound(User user) {
    }

    @Override
    public void userFindError(int error) {
    }

    @Override
    public void wallMessagesReceivedSuccessfully(List<WallMessage> resultLst) {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        // Load data
        for (WallMessage msg : resultLst) {
            messageData.add(msg);
        }

        setSettingsView();

        updateFiltersView();

        updateMsgLst();

        setWallWithNetwork();
        // Get user woopin state
        if (user != null) {
            pConnManager.getWoopieUser(user);
        } else if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        // Set data
        if (messageData.getList().size() > 0) {
            // Messages
            tvNoMessages.setVisibility(View.GONE);
            ivNoMessages.setVisibility(View.GONE);
            // A short page of older messages means the server has nothing older. For example, 12
            // results below the page size of 20 stop further paging; a refresh's few new messages
            // do not. loadingOld is reset on this branch, when the combined list is non-empty, and
            // by a refresh.
            if (loadingOld && 20 > resultLst.size()) {
                // All loaded
                loadedAll = true;
            }
            loadingOld = false;
            wallHeader.findViewById(R.id.woowall_header_tv_nomsgs).setVisibility(View.GONE);
        } else {
            // No data

            setViewNoMsgs();

        }

    }

    /**
     * Set no messages for filters
     */
    private void setViewNoMsgs() {
        if (filterCountrySelected == null && filterPlanTypeSelected == null) {
            btnFilter.setVisibility(View.INVISIBLE);
            btnRefresh.setVisibility(View.INVISIBLE);
            wallHeader.findViewById(R.id.woowall_header_tv_nomsgs).setVisibility(View.VISIBLE);
        }
        ivNoMessages.setVisibility(View.VISIBLE);

    }

    /**
     * Worked case: an empty list with a country filter hides tvNoMessages and makes btnFilter
     * invisible but enabled. The remove-filter chips become visible here, and updateFiltersView,
     * called right after, narrows them to the filters actually set.
     */
    private void setSettingsView() {
        tvNoMessages.setVisibility((messageData.getList().size() == 0 && (filterCountrySelected == null && filterPlanTypeSelected == null)) ? View.VISIBLE
                : View.GONE);
        ivNoMessages.setVisibility((messageData.getList().size() == 0 && (filterCountrySelected == null && filterPlanTypeSelected == null)) ? View.VISIBLE
                : View.GONE);
        btnFilter.setVisibility(messageData.getList().size() == 0 ? View.INVISIBLE
                : View.VISIBLE);
        btnRefresh
                .setVisibility(messageData.getList().size() == 0 ? View.INVISIBLE
                        : View.VISIBLE);
        btnFilter.setEnabled(messageData.getList().size() != 0 || filterCountrySelected != null || filterPlanTypeSelected != null);
        btnRemoveFilterCity.setVisibility((messageData.getList().size() == 0 && (filterCountrySelected == null && filterPlanTypeSelected == null)) ? View.GONE
                : View.VISIBLE);
        btnRemoveFilterPlantype.setVisibility((messageData.getList().size() == 0 && (filterCountrySelected == null && filterPlanTypeSelected == null)) ? View.GONE
                : View.VISIBLE);
    }

    @Override
    public void wallMessagesReceivedFailed() {
        // Hide dialog
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        // Get user woopin state
        if (user != null) {
            pConnManager.getWoopieUser(user);
        } else if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        updateMsgLst();
        setViewNoMsgs();

    }

    @Override
    public void wooMessagePublishedSuccessfully(WallMessage message) {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        // The photo went with this post; later posts carry none.
        photoPath = null;

        filterCountrySelected = null;
        filterPlanTypeSelected = null;
        addMessage(message);
        etMessage.setText("");
        messageLst.clear();
        messageData.clear();
        loadedAll = false;
        downloadWall(false);
    }

    private void addMessage(WallMessage wMessage) {
        messageLst.add(wMessage);
        updateMsgLst();
    }

    @Override
    public void wooMessagePublishedFailed() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.INTENT.REQUEST_CODE_REGISTER:
                    // Load user
                    try {
                        user = (User) User.load(this, "user");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case Constants.INTENT.REQUEST_WOOPIN:
                    // After woop-in or woopout, both btnWoopin's state and the wall are reloaded
                    // from the newest message.
                    if (pDialog == null || !pDialog.isShowing()) {
                        pDialog = ProgressDialog.show(MainActivity.this, "", "");
                    }
                    pConnManager.getWoopieUser(user);
                    messageData.clear();
                    loadedAll = false;
                    downloadWall(false);
                    break;
                case Constants.INTENT.REQUEST_PROFILE:
                    // A "do_logout" extra passes all extras to LoginActivity and finishes this
                    // screen; any other profile result reloads the user from disk.
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("do_logout")) {
                            Intent i = new Intent(MainActivity.this,
                                    LoginActivity.class);
                            i.putExtras(data.getExtras());
                            startActivity(i);
                            finish();
                        } else {
                            try {
                                user = (User) User.load(this, "user");
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case Constants.INTENT.REQUEST_SELECT_FILTER:
                    // Each filter is replaced from the returned extras, and an absent key clears
                    // that filter. For example, a result holding only "plantype" removes any
                    // country filter. Extras of null leave everything unchanged.
                    if (data.getExtras() != null) {
                        messageData.clear();
                        loadedAll = false;
                        if (data.getExtras().containsKey("city")) {
                            filterCountrySelected = (Country) data.getExtras().get("city");
                        } else {
                            filterCountrySelected = null;
                        }
                        if (data.getExtras().containsKey("plantype")) {
                            filterPlanTypeSelected = (PlanType) data.getExtras().get("plantype");
                        } else {
                            filterPlanTypeSelected = null;
                        }
                        downloadWall(false);
                    }
                    break;
                case Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY:
                    // Gallery picks are not posted straight away. The resolved path waits in
                    // photoPath until ConfirmPhotoActivity returns RESULT_OK.
                    photoPath = FileUtils.getRealPathFromURI(MainActivity.this, data.getData());
                    Intent i = new Intent(MainActivity.this, ConfirmPhotoActivity.class);
                    i.putExtra("confirmPhoto", photoPath);
                    startActivityForResult(i, Constants.INTENT.REQUEST_CONFIRM_GALLERY_PHOTO);
                    break;
                case Constants.INTENT.REQUEST_TAKE_PHOTO_CAMERA:
                    // Camera shots skip confirmation and post at once with empty text, provided a
                    // user and a city are known.
                    if (photoFile != null) {
                        photoPath = photoFile.getPath();
                        if (photoPath != null && user != null && currentCity != null) {
                            pConnManager.publishWallMessage("", photoPath, user, currentCity, locatedCity);
                        }
                    } else {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.cammera_error), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.INTENT.REQUEST_CONFIRM_GALLERY_PHOTO:
                    if (resultCode == Activity.RESULT_OK) {
                        if (photoPath != null && user != null && currentCity != null) {
                            pConnManager.publishWallMessage("", photoPath, user, currentCity, locatedCity);
                        }
                    }
                    break;
                case Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_KITKAT:
                    // Kitkat
                    photoPath = ImageUtils.getImagePathWithKitkatDoc(MainActivity.this, data.getData());
                    i = new Intent(MainActivity.this, ConfirmPhotoActivity.class);
                    i.putExtra("confirmPhoto", photoPath);
                    startActivityForResult(i, Constants.INTENT.REQUEST_CONFIRM_GALLERY_PHOTO);
                    break;

                case Constants.INTENT.REQUEST_SHARE_TWITTER: // SHARE IN TWITTER
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    break;
                case Constants.INTENT.REQUEST_SHARE_FACEBOOK: // SHARE IN FACEBOOK
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    break;
                case REQUEST_ENABLE_GPS:
                    // Returning from location settings restarts locating, so the wall can resolve
                    // a city without another tap.
                    if (locationHelper != null) {
                        locationHelper.onStart();
                    }
                    break;

                default:
                    break;
            }
        } else if (resultCode == 1) {
            // Result code 1 from the confirmation screen asks for another picture, so the picker
            // for the running API level opens again.
            if (requestCode == Constants.INTENT.REQUEST_CONFIRM_GALLERY_PHOTO) {
                // need to take again a photo
                if (android.os.Build.VERSION.SDK_INT < VERSION_CODES.KITKAT) {
                    Intent intentBack = new Intent();
                    intentBack.setAction(Intent.ACTION_GET_CONTENT);
                    intentBack.setType("image/*");
                    startActivityForResult(intentBack, Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY);
                } else {
                    Intent intentBack = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intentBack.addCategory(Intent.CATEGORY_OPENABLE);
                    intentBack.setType("image/*");
                    startActivityForResult(intentBack, Constants.INTENT.REQUEST_TAKE_PHOTO_GALLERY_KITKAT);
                }
            }
        } else {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            // A photo cancelled at ConfirmPhotoActivity is not posted with the next text.
            if (requestCode == Constants.INTENT.REQUEST_CONFIRM_GALLERY_PHOTO) {
                photoPath = null;
            }
        }

        refreshView();

    }

    /**
     * Update layout with structure messageLst loaded
     *
     */
    private void updateMsgLst() {
        messageLst.clear();
        if (anyFilterSelected()) {
            for (WallMessage msg : messageData.getList()) {
                if (filterCountrySelected == null && filterPlanTypeSelected != null && msg.planType != null && msg.planType.description.equals(filterPlanTypeSelected.description)) {
                    messageLst.add(msg);
                } else if (filterPlanTypeSelected == null && filterCountrySelected != null && msg.user.city != null && msg.user.city.country.id.equals(filterCountrySelected.id)) {
                    messageLst.add(msg);
                } else if (filterCountrySelected != null && filterPlanTypeSelected != null) {
                    if (msg.planType != null && msg.user.city != null && msg.planType.description.equals(filterPlanTypeSelected.description)
                            && msg.user.city.country.id.equals(filterCountrySelected.id)) {
                        messageLst.add(msg);
                    }
                }
            }
        } else {
            messageLst.addAll(messageData.getList());
        }

        // Sort List By Timestamp
        DateComparator dateComparator = new DateComparator();
        Collections.sort(messageLst, dateComparator);

        if (adapter != null) {
            adapter.updateData(messageLst, currentCity);
        } else {
            initLst();
        }

    }

    private boolean anyFilterSelected() {
        return filterCountrySelected != null || filterPlanTypeSelected != null;
    }

    /**
     * True while a GPS address may still choose the city. A text search longer than three
     * characters clears it; the location button and the search controls set it again.
     */
    boolean keepLooking = true;

    /**
     * Resolves a place name in two steps. A background task gets a place id, then Geocoder with an
     * English locale looks up the name on the main thread. A missing id shows a server error; a
     * geocode with no country code, no locality and no sub-admin area, no match or an IOException
     * falls back to GetAddressTask. The place id becomes the City id. updateLocation is true only
     * for typed searches, so the map recentres on the searched place.
     */
    private void lookForCityWallWithTextSearch(String inputPlace, boolean updateLocation) {
        // Three characters or fewer leave keepLooking as it was. For example, "Rome" clears it
        // while "Ury" does not.
        if (inputPlace != null && inputPlace.length() > 3) {
            keepLooking = false;
        }
        final String inputPlaceF = inputPlace;
        final boolean updateLocationF = updateLocation;
        final Geocoder coder = new Geocoder(this, new Locale("en"));
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                GooglePlacesDownloader down = new GooglePlacesDownloader();
                return down.getPlaceId(MainActivity.this, inputPlaceF);
            }

            @Override
            protected void onPostExecute(final String placeID) {
                if (placeID != null && placeID.length() > 0) {
                    List<Address> address = null;
                    try {
                        address = coder.getFromLocationName(inputPlaceF, 1);

                        if (address != null && address.size() > 0) {
                            Address location = address.get(0);
                            if (location.getCountryCode() == null || (location.getLocality() == null && location.getSubAdminArea() == null)) {
                                getAddressIfServiceNotAvailable(inputPlaceF, placeID, updateLocationF);
                            } else {
                                if (updateLocationF) {
                                    currentLocation = new Location("");
                                    currentLocation.setLatitude(location.getLatitude());
                                    currentLocation.setLongitude(location.getLongitude());
                                }
                                String locality = null;
                                if (location.getLocality() != null) {
                                    locality = location.getLocality();
                                } else {
                                    locality = location.getSubAdminArea();
                                }
                                currentCity = new City(placeID, locality);
                                currentCity.country = new Country(location.getCountryCode(),
                                        location.getCountryName());
                                // Only the first resolution after a GPS fix also sets locatedCity;
                                // text searches leave it as it was.
                                if (isLocatedCity) {
                                    isLocatedCity = false;
                                    locatedCity = new City(placeID, locality);
                                    locatedCity.country = new Country(
                                            location.getCountryCode(),
                                            location.getCountryName());
                                }
                                // Clearing messages and the end flag before downloadWall makes the
                                // new city start from its newest page.
                                setMap();
                                messageData.clear();
                                loadedAll = false;
                                downloadWall(false);
                            }
                        } else {
                            getAddressIfServiceNotAvailable(inputPlaceF, placeID, updateLocationF);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        getAddressIfServiceNotAvailable(inputPlaceF, placeID, updateLocationF);
                    }

                } else {
                    if (pDialog != null && pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    Toast.makeText(MainActivity.this,
                            getResources().getString(R.string.server_error), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }.execute();
    }

    /**
     * Fallback lookup through GetAddressTask, given the same input text. A non-null address fills
     * currentCity, locatedCity and currentLocation under the same rules as the Geocoder path. A
     * null result keeps the previous city but still reloads its wall. The dialog is dismissed
     * first, and downloadWall shows a fresh one.
     */
    private void getAddressIfServiceNotAvailable(final String inputPlaceF, final String placeID, final boolean updateLocationF) {
        GetAddressTask task = new GetAddressTask(MainActivity.this) {

            @Override
            protected void onPostExecute(Address result) {
                super.onPostExecute(result);
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }

                if (result != null) {


                    String locality = null;
                    if (result.getLocality() != null) {
                        locality = result.getLocality();
                    } else {
                        locality = result.getSubAdminArea();
                    }
                    currentCity = new City(placeID, locality);
                    currentCity.country = new Country(result.getCountryCode(), result.getCountryName());
                    if (isLocatedCity) {
                        isLocatedCity = false;
                        locatedCity = new City(placeID, locality);
                        locatedCity.country = new Country(result.getCountryCode(), result.getCountryName());
                    }
                    if (updateLocationF) {
                        currentLocation = new Location("");
                        currentLocation.setLatitude(result.getLatitude());
                        currentLocation.setLongitude(result.getLongitude());
                    }
                    setMap();
                }
                messageData.clear();
                loadedAll = false;
                downloadWall(false);
            }
        };
        task.execute(inputPlaceF);
    }

    @Override
    public void woopiesCountReceived(int count, boolean now, String placeId) {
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
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        btnWoopin.setVisibility(View.VISIBLE);
        btnWoopin.setEnabled(true);
        if (woopieId == null) {
            btnWoopin.setImageResource(R.drawable.bt_states_woopin);
            btnWoopin.setTag(null);
        } else {
            btnWoopin.setImageResource(R.drawable.bt_states_woopout);
            btnWoopin.setTag(woopieId);
        }
    }

    // implementation of Wall Communicator interface

    @Override
    public boolean isWoopin(WallMessage msg) {

        return msg.message != null && msg.message.contains("#*#WOOPIN#*#");
    }

    @Override
    public void woopCoordsReceived(double lat, double lng) {
    }

    @Override
    public void woopReceived(String woopName) {
    }

    @Override
    public void onClickShowProfile(int position) {
        if (user != null) {
            if (user.id.equals(messageLst.get(position).user.id)) {
                Intent i = new Intent(MainActivity.this, PassportProfileActivity.class);
                startActivityForResult(i, Constants.INTENT.REQUEST_PROFILE);
            } else {
                // A preview profile of user
                Intent i = new Intent(MainActivity.this, PassportProfileActivity.class);
                i.putExtra("from_chat", false);
                i.putExtra("profileuser", (Parcelable) messageLst.get(position).user);
                i.putExtra("preview", true);
                startActivity(i);
            }
        } else {
            // Launch login
            Intent i = new Intent(MainActivity.this, LoginActivity.class);
            i.putExtra("typewelcome", Constants.INTENT.EXTRA_WELCOME_PROFILE);
            startActivity(i);
            overridePendingTransition(R.anim.popup_in, 0);
        }
    }

    @Override
    public void onClickInitChat(final int position) {
        mPosition = position;
        if (pDialog == null || !pDialog.isShowing()) {
            pDialog = ProgressDialog.show(MainActivity.this, "", "");
        }
        TolkuConversation.startSingleConversation(this,
                messageLst.get(position).user.id,
                new StartSingleConversationCallback() {

                    @Override
                    public void startSingleConversationCorrect(
                            String idConversation, boolean exist) {

                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }

                        Intent i = new Intent(MainActivity.this,
                                ChatActivity.class);
                        i.putExtra("chat_with", (Parcelable) messageLst.get(mPosition).user);
                        i.putExtra("idConversation", idConversation);
                        startActivity(i);

                    }

                    @Override
                    public void error(int error, String errorStr) {

                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                        }
                        Toast.makeText(MainActivity.this, errorStr,
                                Toast.LENGTH_LONG).show();

                    }
                });

    }

    @Override
    public void onClickFullScreenImage(int position) {
        // Opens the message's image URL full screen with window animation disabled.
        Intent i = new Intent(MainActivity.this, FullScreenPhotoActivity.class);
        i.putExtra("photoFullScreen",
                messageLst.get(position).imageMessage);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    /**
     * Share in social network
     *
     * @param position, the position of the wall
     * @param shareIn,  the client to share, FB (1) or TW(2)
     */
    @Override
    public void onClickShare(final int position, final int shareIn) {

        if (messageLst.get(position).message != null
                && messageLst.get(position).message.length() > 0) {

            // FB
            if (shareIn == 1) {
                FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(
                        this).setName(getTextToShare(position))
                        .setLink("www.woootrip.com")
                        .setApplicationName(
                                getResources().getString(R.string.app_name))
                        .setRequestCode(Constants.INTENT.REQUEST_SHARE_FACEBOOK);

                if (builder.canPresent()) {
                    FacebookDialog shareDialog = builder.build();
                    shareDialog.present();
                } else {
                    pDialog.dismiss();
                    Toast.makeText(
                            MainActivity.this,
                            getResources().getString(
                                    R.string.fb_share_error), Toast.LENGTH_SHORT).show();
                }
            } else if (shareIn == 2) {
                // TW
                Intent shareIntent = findTwitterClient();

                if (shareIntent != null) {

                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            getResources().getString(R.string.app_name));
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            getTextToShare(position));
                    startActivityForResult(
                            Intent.createChooser(shareIntent, "Share"), Constants.INTENT.REQUEST_SHARE_TWITTER);
                } else {
                    Toast.makeText(
                            MainActivity.this,
                            getResources().getString(
                                    R.string.tw_share_error), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (messageLst.get(position).imageMessage != null
                && messageLst.get(position).imageMessage.length() > 0) {
            // FB or TW intent
            if (shareIn == 1) {
                sharePhoto(messageLst.get(position).imageMessage);

            } else if (shareIn == 2) {

                // TWITTER
                Intent shareIntent = findTwitterClient();
                if (shareIntent != null) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            getResources().getString(R.string.app_name));
                    shareIntent.setType("image/*");
                    final Intent shareIntentF = shareIntent;
                    final String imageUrl = messageLst.get(position).imageMessage;
                    // Downloading the image needs a background thread. The chooser starts in
                    // onPostExecute, on the main thread, once the URI from FileUtils is ready.
                    new AsyncTask<Void, Void, Uri>() {

                        @Override
                        protected Uri doInBackground(Void... params) {
                            URL url;
                            Bitmap bmp = null;
                            try {
                                // The bitmap is fetched in the background. If the download fails,
                                // bmp stays null before the stream URI is built.
                                url = new URL(imageUrl);
                                bmp = BitmapFactory
                                        .decodeStream(url.openStream());
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return FileUtils.getImageUriFromBitmap(MainActivity.this, bmp);
                        }

                        @Override
                        protected void onPostExecute(Uri uri) {
                            shareIntentF.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivityForResult(
                                    Intent.createChooser(shareIntentF, "Share"), Constants.INTENT.REQUEST_SHARE_TWITTER);
                        }
                    }.execute();
                } else {

                    Toast.makeText(
                            MainActivity.this,
                            getResources().getString(
                                    R.string.tw_share_error), Toast.LENGTH_SHORT).show();
                }

            }
        }

    }

    /**
     * Check if user has twitter installed
     *
     * @return an intent for the first installed Twitter client, or null if none
     */
    public Intent findTwitterClient() {

        final String[] twitterApps = { "com.twitter.android", // official
                "com.twidroid", // twidroid
                "com.handmark.tweetcaster", // Tweecaster
                "com.thedeck.android" }; // TweetDeck

        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent,
                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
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

    /**
     * Manage photo to share in FB
     *
     * @param url the address of the photo to share
     */
    private void sharePhoto(String url) {
        Picasso.with(MainActivity.this).load(url).into(target);
    }

    /**
     * On load, the bitmap (the parameter, which has the same name as the field but is not the
     * field) goes into a Facebook photo share dialog. If no dialog can be presented, an error
     * toast shows. Failed loads do nothing.
     */
    private Target target = new Target() {

        @Override
        public void onPrepareLoad(Drawable arg0) {
        }

        @Override
        public void onBitmapLoaded(Bitmap mShareImge, LoadedFrom arg1) {
            if (mShareImge != null) {
                ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
                photos.add(mShareImge);
                FacebookDialog.PhotoShareDialogBuilder builder = new FacebookDialog.PhotoShareDialogBuilder(
                        MainActivity.this);
                builder.addPhotos(photos).setApplicationName(
                        getResources().getString(R.string.app_name));
                builder.setRequestCode(Constants.INTENT.REQUEST_SHARE_FACEBOOK);
                if (builder.canPresent()) {
                    FacebookDialog shareDialog = builder.build();
                    shareDialog.present();
                } else {
                    pDialog.dismiss();
                    Toast.makeText(
                            MainActivity.this,
                            getResources().getString(
                                    R.string.fb_share_error), Toast.LENGTH_SHORT)
                            .show();
                }
            }

        }

        @Override
        public void onBitmapFailed(Drawable arg0) {
        }
    };

    @Override
    public void onDestroy() {
        Picasso.with(MainActivity.this).cancelRequest(target);
        super.onDestroy();
    }

    /**
     * Get the text of share filled according with type of message
     *
     * @param position, the position of message in the wall
     * @return return the text to share
     */
    private String getTextToShare(final int position) {

        String currentMessageFormatted = "";

        if (isWoopin(messageLst.get(position))) {

            final String currentMessage = messageLst.get(position).message;
            currentMessageFormatted = getResources().getString(R.string.woopin_wall_msg_subs) + " "
                    + currentMessage.substring("#*#WOOPIN#*#".length()) + " "
                    + getResources().getString(R.string.share_wall_title);

        } else if (isYup(messageLst.get(position))) {

            final String currentMessage = messageLst.get(position).message;
            // Yup messages carry a prefix followed by fields separated by the literal "%*%".
            // Field 0 is shown, and field 1 must be an integer count. Fewer than two fields or a
            // non-numeric count throws.
            final String currentMessageWithoutPattern = currentMessage.substring("#*#YUUP#*#".length());
            String sharedMessage = getResources().getString(R.string.yup_wall_msg_number_sub) + "";

            // split takes a regular expression, and the asterisks in the separator would act as
            // operators, so Pattern.quote makes it a literal. For example, "Cafe%*%3" splits into
            // "Cafe" and "3".
            String[] splitMessage = currentMessageWithoutPattern.split(Pattern.quote("%*%"));

            int numberYups = Integer.parseInt(splitMessage[1]);
            String endMessage;

            // The count chooses singular or plural wording: 1 uses yup_wall, while 0 or 2 use
            // yups_wall.
            if (numberYups == 1) {
                endMessage = " " + numberYups
                        + " " + getResources().getString(R.string.yup_wall)
                        + " " + getResources().getString(R.string.share_wall_title);
            } else {
                endMessage = " " + numberYups
                        + " " + getResources().getString(R.string.yups_wall)
                        + " " + getResources().getString(R.string.share_wall_title);
            }

            currentMessageFormatted = getResources().getString(R.string.yup_wall_msg_subs) + " "
                    + splitMessage[0] + ". " + getResources().getString(R.string.yup_wall_msg_number_sub)
                    + endMessage;
        } else if (isNewUser(messageLst.get(position))) {
            currentMessageFormatted = getResources().getString(R.string.new_user_wall_message) + " "
                    + getResources().getString(R.string.new_user_end_wall_message);
        } else {
            currentMessageFormatted = getResources().getString(R.string.share_wall_message)
                    + " " + messageLst.get(position).message;
        }


        return currentMessageFormatted;
    }

    /**
     * Remove message from wall
     *
     * @param position of message in the wall
     */
    @Override
    public void onClickDelete(final int position) {

        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setMessage(getResources().getString(R.string.alert_delete_wall_message));

        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                mMessageToDelete = position;
                pConnManager.deletePost(messageLst.get(position).id);
            }
        });

        alert.create().show();
    }

    /**
     * Message deleted on server correctly, remove it in adapter and update all infomation
     */
    @Override
    public void wallMessageDeletedSuccessfully() {
        messageLst.remove(mMessageToDelete);
        messageData.clear();
        loadedAll = false;
        downloadWall(false);
        adapter.updateData(messageLst, currentCity);
    }

    /**
     * Error deleting message, alert user
     */
    @Override
    public void wallMessageDeletedError() {

        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        Toast.makeText(MainActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Sorts wall messages from the newest to the oldest
     */
    public class DateComparator implements Comparator<WallMessage> {

        @Override
        public int compare(WallMessage o1, WallMessage o2) {
            // Timestamps are decimal strings of epoch milliseconds, compared in reverse. With o1
            // at "1000" and o2 at "2000", the result is positive, so o1 sorts after o2. A
            // non-numeric timestamp throws NumberFormatException.
            return new Date(Long.valueOf(o2.timestamp))
                    .compareTo(new Date(Long.valueOf(o1.timestamp)));
        }
    }

    /**
     * Downloads a photo and shares it on Facebook
     *
     */
    class DownloadPhoto extends AsyncTask<String, Void, Bitmap> {

        /**
         * Declared but never assigned; IOExceptions are only printed.
         */
        private Exception exception;

        @Override
        protected Bitmap doInBackground(String... urls) {

            Bitmap photo = null;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                photo = BitmapFactory.decodeStream(input);

            } catch (IOException e) {

                e.printStackTrace();

            }

            return photo;
        }

        @Override
        protected void onPostExecute(Bitmap photo) {

            mShareImge = photo;
            ArrayList<Bitmap> photos = new ArrayList<Bitmap>();

            if (mShareImge != null) {
                photos.add(mShareImge);
                FacebookDialog.PhotoShareDialogBuilder builder = new FacebookDialog.PhotoShareDialogBuilder(
                        MainActivity.this);
                builder.addPhotos(photos).setApplicationName(
                        getResources().getString(R.string.app_name));
                builder.setRequestCode(Constants.INTENT.REQUEST_SHARE_FACEBOOK);
                if (builder.canPresent()) {
                    FacebookDialog shareDialog = builder.build();
                    shareDialog.present();
                } else {

                    Toast.makeText(
                            MainActivity.this,
                            getResources().getString(
                                    R.string.fb_share_error), Toast.LENGTH_SHORT)
                            .show();
                }
            }

        }
    }

}
