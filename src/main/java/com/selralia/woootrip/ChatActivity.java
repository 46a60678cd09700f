/*
 * Shows one chat conversation with another user: it resolves the chat partner and whether they are
 * blocked, lists stored messages, sends new ones, and lets the user block or unblock the partner.
 * onCreate takes the conversation and partner from saved state or intent extras. The partner comes
 * straight from a parcelable, by id through ParseConnManager, or through a Parse lookup of the
 * conversation's participants, and userFound and isBlocked then fill the header and lock or unlock
 * the input through refreshViewBlocked. Messages come from TolkuMessage in pages of
 * countLastMessages and are reversed before display, and the adapter places each one on the sent
 * or received side by comparing its sender with the partner. animateLast is shared by onResume,
 * sendMessage and the adapter so the next drawing of the last row plays a spring animation once,
 * and pDialog is shown before backend calls and dismissed by the callbacks that answer them.
 */
package com.selralia.woootrip;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.bases.adapters.ObjectListAdapter;
import com.selralia.bases.utils.FileUtils;
import com.selralia.tolkulibrary.TolkuMessage;
import com.selralia.tolkulibrary.callbacks.SendMessageCallback;
import com.selralia.tolkulibrary.commons.DatabaseHelperUtil;
import com.selralia.tolkulibrary.database.model.Message;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.views.ProcessBitmapForPicasso;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ChatActivity extends WoootelBaseActionBarActivity implements ParseConnManager.ParseBlockCallbacks,ParseConnManager.ParseUserCallbacks {
    private static final String TAG = "ChatActivity";
    /**
     * Page size for message queries: updateMessageLst and the header click ask for
     * page*countLastMessages messages, so page 3 loads up to 60, while refreshList always reloads
     * at most 20.
     */
    private static final int countLastMessages = 20;
    private ListView lvChatContainer;
    private ParseConnManager parseConnManager;
    private EditText etMessage;
    private Button btnSend;
    private Button btWatchProfile;
    /**
     * Conversation id, taken from saved state or intent extras; every message query, the unread
     * reset and the notification cancel in onCreate use it.
     */
    private String idConversation;
    private String newMessage;
    /**
     * Chat partner, null until resolved; the adapter compares each message's sender id with
     * chatWith.id to choose the sent or received bubble.
     */
    private User chatWith;
    /**
     * Rows shown by the adapter; refreshList and the header click refill this same list with clear
     * and addAll and then notify the adapter built on it.
     */
    private ArrayList<Message> listMessages;
    private ViewGroup containerMessages;
    /**
     * Current user, read from local storage in onCreate; it stays null if that read throws.
     */
    private User user;
    private ImageView ivChatProfile;
    private TextView tvChatLocation;
    private TextView tvChatName;
    private ProgressDialog pDialog;
    /**
     * Block state between the current user and the partner; it chooses the options menu and is
     * kept across recreation by onSaveInstanceState.
     */
    private boolean isBlocked = false;
    private ObjectListAdapter<Message> adapter;
    /**
     * Number of pages loaded so far; starts at 1 and each tap on the header row adds one.
     */
    private int page=1;
    /**
     * Row above the messages that loads an older page when tapped; it is added only when the first
     * load filled a whole page.
     */
    private View header;
    /**
     * One-shot flag: the adapter animates the last row when this is set and clears it right away,
     * so only one drawing animates.
     */
    private boolean animateLast=false;



    /**
     * Starts the Flurry session, which onStop ends, so each visible period of the screen is one
     * session.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    /**
     * Picks the menu holding the block or the unblock action; refreshViewBlocked invalidates the
     * menu so this runs again after every block change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isBlocked) {
            getMenuInflater().inflate(R.menu.chat_activity_actions, menu);
        } else {
            getMenuInflater().inflate(R.menu.chat_activity_actions_blocked, menu);
        }
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Block and unblock both show a progress dialog and leave it to the ParseBlockCallbacks to
        // dismiss; for these items and for home the method returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_block:
                // The manager is normally created in onCreate; one created here has only the block
                // callbacks registered.
                if (parseConnManager == null) {
                    parseConnManager = new ParseConnManager().setParseBlockCallbacks(this);
                }
                pDialog = ProgressDialog.show(this, "", "");
                parseConnManager.blockUser(user, chatWith);
                break;
            case R.id.action_unblock:
                if (parseConnManager == null) {
                    parseConnManager = new ParseConnManager().setParseBlockCallbacks(this);
                }
                pDialog = ProgressDialog.show(this, "", "");
                parseConnManager.unblockUser(user, chatWith);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Stores the new intent so that onResume, which reads getIntent, sees the extras of the latest
     * notification and not the ones the activity was started with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Intent i = getIntent();
        Bundle b = i.getExtras();
        // Reloads only when the intent came from a notification ("from_notif") for this same
        // conversation; other intents leave the list as it is.
        if (b != null) {
            if (b.containsKey("from_notif") && b.getString("idConversation").equals(idConversation)) {
                // Set before refreshList so the reloaded last row, the newest message, plays the
                // arrival animation.
                animateLast=true;
                newMessage = b.getString("message");
                refreshList();
            }
        }
    }

    /**
     * Replaces the list with the latest countLastMessages messages whatever page was reached, so
     * after loading page 3 a refresh shows at most 20 again; when listMessages is still null only
     * the adapter step runs.
     */
    private void refreshList() {
        if(listMessages!=null){
            listMessages.clear();
            listMessages.addAll(TolkuMessage.getMessagesFromConversation(idConversation, countLastMessages));
            Collections.reverse(listMessages);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }else{
            createAdapter();
        }
    }


    /**
     * Saves the conversation, the partner and the block state so that a recreated activity can
     * show the chat without asking Parse again (see the restored branch in onCreate).
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("idConversation", idConversation);
        outState.putParcelable("chat_with", chatWith);
        outState.putBoolean("isBlocked", isBlocked);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Enviamos a analytics nuestra actividad
        Tracker t = ((MainApplication) getApplication()).getTracker();
        t.setScreenName(getString(R.string.ChatActivity));
        t.send(new HitBuilders.AppViewBuilder().build());

        try {
            // Reads the stored current user; on either exception the stack trace is printed and
            // user stays null.
            user = (User) User.load(ChatActivity.this, "user");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Si tenemos estado guardado vuelvo a recuperar los valores
        if (savedInstanceState != null) {
            // Restored before the intent extras are read: a restored partner makes the block
            // below skip the Parse lookups, leave idLastConversation unchanged and show him.
            idConversation = savedInstanceState.containsKey("idConversation") ? savedInstanceState.getString("idConversation") : idConversation;
            chatWith = savedInstanceState.containsKey("chat_with") ? (User) savedInstanceState.getParcelable("chat_with") : chatWith;
            // getBoolean gives false when the key is missing, so state saved without it restores
            // as not blocked.
            isBlocked = savedInstanceState.getBoolean("isBlocked");
        }

        initActionBar(false, true, true, false);
        setActionBarResources(R.drawable.bkg_actionbar, 0, R.drawable.bt_navbar_back);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        lvChatContainer = (ListView) findViewById(R.id.chat_lv_container);
        etMessage = (EditText) findViewById(R.id.chat_et_message);
        btnSend = (Button) findViewById(R.id.chat_bt_send);
        btWatchProfile = (Button) findViewById(R.id.chat_bt_profile);
        ivChatProfile = (ImageView) findViewById(R.id.iv_profile);
        tvChatName = (TextView) findViewById(R.id.chat_tv_name);
        tvChatLocation = (TextView) findViewById(R.id.chat_tv_location);


        // Empty text is ignored; otherwise the text is handed to sendMessage, and the input is
        // cleared and the keyboard hidden at once, before the send result arrives.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!etMessage.getText().toString().isEmpty()) {
                    sendMessage(etMessage.getText().toString(), idConversation);
                    etMessage.getText().clear();
                    // Hide de SoftKeyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
                }
            }
        });


        // Creamos el objeto que nos permite conectar con el backend de Parse.
        parseConnManager = new ParseConnManager().setParseBlockCallbacks(this).setParseUserListener(this);

        //Mostramos el dialogo de progreso.
        pDialog = ProgressDialog.show(this, "", "");

        // Without extras nothing here resolves the partner; the message list is still loaded below
        // from idConversation.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // The extras are read only when saved state did not supply both the conversation and
            // the partner.
            if (idConversation == null || chatWith == null) {
                idConversation = b.getString("idConversation");
                // Three ways to resolve the partner: a parcelable User is shown at once and then
                // checked for blocking; a partner id goes through getUserWithWooid and userFound;
                // with neither, the conversation is looked up in Parse.
                if (b.containsKey("chat_with") || b.containsKey("chat_with_id")) {
                    if (b.containsKey("chat_with")) {
                        chatWith = (User) b.getParcelable("chat_with");
                        showData();
                        // Obtenemos desde Parse si este usuario ha sido bloqueado
                        parseConnManager.isUserBlocked(user, chatWith);
                    } else {
                        parseConnManager.getUserWithWooid(b.getString("chat_with_id"));
                    }
                } else {
                    // Obtenemos el idTolkuUser que no es el mio
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Conversation");
                    // Loads the conversation's participant list, maps each participant to an app
                    // user id through the local database, and takes the first one that differs
                    // from the current user's id (ignoring case); that participant's TolkuUser row
                    // gives the userId passed to getUserWithWooid.
                    query.getInBackground(idConversation, new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            if (e == null) {
                                List<String> participants = parseObject.getList("participants");
                                for (String participant : participants) {
                                    String idWoootripParticipant = DatabaseHelperUtil.getDatabaseHelper().getIdUserAppOfTolkuUser(participant);
                                    if (!idWoootripParticipant.equalsIgnoreCase(user.id)) {
                                        ParseQuery<ParseObject> query = ParseQuery.getQuery("TolkuUser");
                                        query.getInBackground(participant, new GetCallback<ParseObject>() {
                                            @Override
                                            public void done(ParseObject parseObject, ParseException e) {
                                                if (e == null) {
                                                    parseConnManager.getUserWithWooid(parseObject.getString("userId"));
                                                } else {
                                                    if (pDialog != null && pDialog.isShowing()) {
                                                        pDialog.dismiss();
                                                    }
                                                    Toast.makeText(ChatActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                        // Stops after the first other participant, so only one
                                        // TolkuUser lookup is started.
                                        break;
                                    }
                                }
                            } else {
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                }
                                Toast.makeText(ChatActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                }
                //Guardamos esta conversacion como la ultima abierta
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // Remembers the conversation opened from the extras; not rewritten when state with
                // the partner is restored.
                sp.edit().putString("idLastConversation", idConversation).commit();
            } else {
                // Restored path: no backend call is made, so the partner and block state are
                // applied here and the dialog is dismissed directly.
                showData();
                refreshViewBlocked(isBlocked);
                pDialog.dismiss();
            }
        }
        // Refrescamos la lista de mensajes
        updateMessageLst();

        //Marcamos los mensajes como leidos
        DatabaseHelperUtil.getDatabaseHelper().resetUnreadMessages(idConversation);

        //Eliminamos las notificaciones de esta conversacion
        long id = DatabaseHelperUtil.getDatabaseHelper().getConversation(idConversation).getId();
        // Cancels the notification whose id is this conversation's local database id cast to int.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel((int) id);
    }


    /**
     * Fills the header from chatWith: the alias only when showAlias is set and the alias is not
     * empty, otherwise name and last name; for example showAlias true with an empty alias still
     * shows "name lastname". The location line reads "from City, Country", or just the city
     * without a country, and is left unchanged when there is no city.
     */
    private void showData() {
        if (chatWith != null) {
            if (chatWith.showAlias && chatWith.alias != null && chatWith.alias.length() > 0) {
                tvChatName.setText(chatWith.alias);
            } else {
                tvChatName.setText(chatWith.name + " " + chatWith.lastname);
            }
            String loc = null;
            if (chatWith.city != null) {

                loc = chatWith.city.name;
                if (chatWith.city.country != null) {
                    loc += ", " + chatWith.city.country.name;
                }
                tvChatLocation.setText(getResources().getString(R.string.from) + " " + loc);
            }
            showProfileImage();

            // Opens the partner's profile in preview mode, marked as coming from the chat.
            btWatchProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ChatActivity.this, PassportProfileActivity.class);
                    i.putExtra("from_chat", true);
                    i.putExtra("profileuser", (Parcelable) chatWith);
                    i.putExtra("preview", true);
                    startActivity(i);
                }
            });


        }
    }


    /**
     * Compares day of month, month and year in the default calendar, so the same day one year
     * earlier gives false and any time earlier today gives true.
     */
    private boolean isToday(Calendar date) {
        Calendar today = Calendar.getInstance();
        return (today.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)
                && today.get(Calendar.MONTH) == date.get(Calendar.MONTH)
                && today.get(Calendar.YEAR) == date.get(Calendar.YEAR));
    }

    /**
     * Loads page*countLastMessages messages and reverses them; a null result becomes an empty
     * list. The header is added only when the result fills the page: with page 1, 20 messages add
     * it and 19 do not, and it is added before setAdapter.
     */
    private void updateMessageLst() {
        listMessages = TolkuMessage.getMessagesFromConversation(idConversation, page*countLastMessages);
        if (listMessages == null) {
            listMessages = new ArrayList<Message>();
        } else {
            Collections.reverse(listMessages);
        }
        createAdapter();
        if (listMessages.size() >= page*countLastMessages) {
            header = getLayoutInflater().inflate(R.layout.item_chat_header, null);
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Loads one more page by fetching the whole larger range again, not only the
                    // older part, and refilling the shared list.
                    page++;
                    listMessages.clear();
                    listMessages.addAll(TolkuMessage.getMessagesFromConversation(idConversation, page*countLastMessages));
                    Collections.reverse(listMessages);
                    adapter.notifyDataSetChanged();
                    // Hides the header once a page comes back short; for example, page 2 asks for
                    // 40, and any result under 40 hides it.
                    if(listMessages.size() < page*countLastMessages){
                        header.setVisibility(View.GONE);
                    }
                    // Scrolls to the top after a 500 ms delay, once the list has handled the
                    // changed data.
                    lvChatContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lvChatContainer.setSelection(0);
                        }
                    }, 500);


                }
            });
            lvChatContainer.addHeaderView(header);
        }
        lvChatContainer.setAdapter(adapter);

    }

    /**
     * Builds the adapter only once; later calls only notify it, since it already holds
     * listMessages.
     */
    private void createAdapter() {
        if (adapter == null) {
            adapter = new ObjectListAdapter<Message>(ChatActivity.this, R.layout.item_message_chat, listMessages) {
                @Override
                protected void processView(View view, Message item, final int position) {
                    super.processView(view, item, position);
                    TextView textView_me = (TextView) view.findViewById(R.id.item_chat_tv_message);
                    TextView textView_him = (TextView) view.findViewById(R.id.item_chat_tv_message_received);
                    // A message counts as sent by the current user when its sender id differs from
                    // the partner's id, ignoring case; a null partner or a null sender puts it on
                    // the received side.
                    if (chatWith != null && item.getIdTolkuUserSender() != null && !item.getIdTolkuUserSender().equalsIgnoreCase(chatWith.id)) {
                        textView_me.setText(item.getMessageDecodedBase64());
                        /**
                         * Mostramos el timestamp
                         */
                        TextView textViewMeDate = (TextView) view.findViewById(R.id.item_chat_tv_message_date);
                        // Each row layout holds both bubbles, and the bubble of the other side is
                        // hidden.
                        view.findViewById(R.id.item_chat_received_container).setVisibility(View.GONE);
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(item.getTimestamp());
                        textViewMeDate.setVisibility(View.VISIBLE);
                        // Messages from today show "HH:mm" only; older ones add the weekday, month
                        // and day in the pattern "EEE,MMM dd, HH:mm", with names from the default
                        // locale.
                        if (isToday(cal)) {
                            textViewMeDate.setText(new SimpleDateFormat("HH:mm").format(cal.getTime()));

                        } else {
                            textViewMeDate.setText(new SimpleDateFormat("EEE,MMM dd, HH:mm").format(cal.getTime()));
                        }


                    } else {
                        textView_him.setText(item.getMessageDecodedBase64());
                        /**
                         * Mostramos el timestamp
                         */
                        TextView textViewHimDate = (TextView) view.findViewById(R.id.item_chat_tv_message_received_date);
                        view.findViewById(R.id.item_chat_container).setVisibility(View.GONE);
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(item.getTimestamp());
                        textViewHimDate.setVisibility(View.VISIBLE);
                        if (isToday(cal)) {
                            textViewHimDate.setText(new SimpleDateFormat("HH:mm").format(cal.getTime()));
                            textViewHimDate.setVisibility(View.VISIBLE);
                        } else {
                            textViewHimDate.setText(new SimpleDateFormat("EEE,MMM dd, HH:mm").format(cal.getTime()));
                        }
                    }
                    // Animates only the last position, and clears the flag before animating so a
                    // later redraw of that row does not animate again.
                    if(animateLast && position==listMessages.size()-1){
                        animateLast=false;
                        animate(view);
                    }
                }
            };
        } else {
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * Muestra la imagen de perfil del usuario con el que se chatea
     */
    private void showProfileImage() {
        if (chatWith != null) {

            if (chatWith.getUserImagePath() != null && chatWith.getUserImagePath().length() > 0) {
                // A width of 0 means the view is not laid out yet, so decoding waits for a
                // pre-draw pass when the measured size is known and the bitmap can be decoded at
                // that size.
                if (ivChatProfile.getWidth() == 0) {
                    ViewTreeObserver viewTree = ivChatProfile.getViewTreeObserver();
                    viewTree.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            int finalHeight = ivChatProfile.getMeasuredHeight();
                            int finalWidth = ivChatProfile.getMeasuredWidth();
                            Bitmap processedBitmap = processBitmap(FileUtils.getBitmapFromImageFilePath(finalWidth, finalHeight, chatWith.getUserImagePath()));
                            ivChatProfile.setImageBitmap(processedBitmap);
                            return true;
                        }
                    });
                } else {
                    Bitmap processedBitmap = processBitmap(FileUtils.getBitmapFromImageFilePath(ivChatProfile.getWidth(), ivChatProfile.getHeight(), chatWith.getUserImagePath()));
                    ivChatProfile.setImageBitmap(processedBitmap);
                }
            } else if (chatWith.getUserImageUrl() != null && chatWith.getUserImageUrl().length() > 0) {
                // Remote image: Picasso downloads it, applies ProcessBitmapForPicasso and sets the
                // result on ivChatProfile.
                Picasso.with(this).load(chatWith.getUserImageUrl()).transform(new ProcessBitmapForPicasso()).into(ivChatProfile);
            }


            // Colours the strip view with the drawable of the partner's plan type; without a plan
            // type the strip is left as it is.
            if (chatWith.planType != null) {
                View v = findViewById(R.id.v_plantypecolor);
                v.setBackgroundResource(chatWith.planType.colorDrawable);
            }
        }
    }



    /**
     * Enviamos un mensaje a la conversacion
     *
     * @param message        : Mensaje que queremos enviar
     * @param idConversation : Identificador de la conversacion
     */
    private void sendMessage(final String message, final String idConversation) {
        TolkuMessage.sendMessage(ChatActivity.this, message,
                idConversation, new SendMessageCallback() {
                    @Override
                    public void sendMessageCorrect(Message message) {
                        listMessages.add(message);
                        animateLast=true;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void error(int error, String errorMsg) {
                        if (error == -1) {
                            Toast.makeText(ChatActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        } else if (error == -2) {
                            Toast.makeText(ChatActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        } else if (error == -3) {
                            Toast.makeText(ChatActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        } else if (error == -4) {
                            Toast.makeText(ChatActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        } else if (error == -5) {
                            Toast.makeText(ChatActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    @Override
    public void userBlockedSuccessfully() {
        // Answer to blockUser: dismisses the dialog, records the block, locks the input and sends
        // an analytics event.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        Toast.makeText(this, getResources().getString(R.string.chat_user_blocked_ok), Toast.LENGTH_SHORT).show();
        isBlocked = true;
        refreshViewBlocked(true);
        ((MainApplication) getApplication()).sendEvent(R.string.event_category_block, R.string.event_action_block_block, 0);
    }


    @Override
    public void userBlockedFailed() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        Toast.makeText(this, getResources().getString(R.string.chat_user_blocked_ko), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void isBlocked(boolean isBlocked, User blockedBy, User blocked) {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        this.isBlocked = isBlocked;
        refreshViewBlocked(isBlocked);
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu show block or unblock to match. When
     * blocked, the send button is hidden and the disabled input shows a notice; unblocking empties
     * the input, so any text in it is lost.
     */
    public void refreshViewBlocked(boolean isBlocked) {
        supportInvalidateOptionsMenu();
        if (isBlocked) {
            btnSend.setVisibility(View.GONE);
            etMessage.setText(getResources().getString(R.string.chat_user_blocked));
            etMessage.setEnabled(false);
        } else {
            btnSend.setVisibility(View.VISIBLE);
            etMessage.setText("");
            etMessage.setEnabled(true);
        }
    }

    @Override
    public void userUnblockedSuccessfully() {
        // Answer to unblockUser: dismisses the dialog, clears the flag, unlocks the input and
        // sends an analytics event.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        isBlocked = false;
        Toast.makeText(this, getResources().getString(R.string.chat_user_unblocked_ok), Toast.LENGTH_SHORT).show();
        refreshViewBlocked(isBlocked);
        ((MainApplication) getApplication()).sendEvent(R.string.event_category_block, R.string.event_action_block_unblock, 0);
    }

    @Override
    public void userUnblockedFailed() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        Toast.makeText(this, getResources().getString(R.string.chat_user_unblocked_ko), Toast.LENGTH_SHORT).show();
    }

    /**
     * This and the following empty methods belong to ParseUserCallbacks; the screen only uses
     * userFound.
     */
    @Override
    public void userSavedSuccessfully() {
    }

    @Override
    public void userSavedFailed() {
    }

    @Override
    public void userLstReceived(List<User> userLst) {
    }

    @Override
    public void userCreatedSuccessfully(User user) {
    }

    @Override
    public void errorCreatingUser(int userNotSaved) {
    }

    /**
     * A null user ends the activity; otherwise the partner is shown and its block state requested,
     * and that answer later dismisses the dialog.
     */
    @Override
    public void userFound(User user) {
        if (user == null) {
            this.finish();
        } else {
            this.chatWith = user;
            showData();
            // Obtenemos desde Parse si este usuario ha sido bloqueado
            parseConnManager.isUserBlocked(this.user, chatWith);
        }
    }

    @Override
    public void userFindError(int error) {

    }

    @Override
    public void blockedListReceived(List<User> blockedLst) {

    }

    /**
     * Two rebound springs with tension 120 and friction 15 move toward 1 and drive the row's
     * vertical scale and vertical offset at the same time.
     */
    public void animate(final View v) {
        // Animacion de escala
        SpringSystem springSystem = SpringSystem.create();
        Spring springScale = springSystem.createSpring();
        springScale.getSpringConfig().tension=120;
        springScale.getSpringConfig().friction = 15;
        springScale.addListener(new SimpleSpringListener() {
            @Override
            @SuppressLint("NewApi")
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                // Maps the spring value to a scale: 0 gives 0.75, 0.5 gives 0.875 and 1 gives 1.0;
                // values within 0.99 to 1.01, such as an overshoot of 1.04 giving 1.01, are set to
                // exactly 1.0.
                float scale = 0.75f + (0.25f * value);
                if((scale>=0.99f && scale<=1.0f) || scale>=1.0f && scale<=1.01f){
                    scale=1.0f;
                }
                // Above Honeycomb the property is set directly; otherwise a zero-length animator
                // applies the same value.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    v.setScaleY(scale);
                } else {
                    AnimatorSet set = new AnimatorSet();
                    set.playTogether(ObjectAnimator.ofFloat(v, "scaleY", 1, scale));
                    set.setDuration(0).start();
                }
            }
        });
        springScale.setEndValue(1);

        SpringSystem springSystem2 = SpringSystem.create();
        Spring springTranslate = springSystem2.createSpring();
        springTranslate.getSpringConfig().tension=120;
        springTranslate.getSpringConfig().friction = 15;
        springTranslate.addListener(new SimpleSpringListener() {
            @Override
            @SuppressLint("NewApi")
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                // Spring values within 0.96 to 1.04 are set to 1, so the offset settles at exactly
                // 0 instead of wobbling around it.
                if((value>=0.96f && value<=1.0f) || value>=1.0f && value<=1.04f){
                    value=1.0f;
                }
                // Offset in pixels: value 0 puts the row 50 below its place, 0.5 gives 25 and 1
                // gives 0.
                float translation = 50-(50*value);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                    v.setTranslationY(translation);
                } else {
                    ObjectAnimator.ofFloat(v, "translationY", 1, translation).setDuration(0).start();
                }


            }
        });
        springTranslate.setEndValue(1);


    }


}
