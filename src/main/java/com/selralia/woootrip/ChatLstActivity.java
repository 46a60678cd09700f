/*
 * Lists the logged-in user's chat conversations, each labeled with the other participant's
 * profile, and lets the user open a conversation, view that participant's profile or delete the
 * conversation. Every resume reloads the chats from the local conversation store. It then asks
 * Parse for each other-participant user not yet cached in userMap, counting replies in
 * countUsersDownload while a progress dialog shows. When that count reaches zero, or when nothing
 * needed fetching, refreshView drops chats whose user is still unknown and shows or hides the
 * list. The adapter built by initLst reads chatLst and userMap directly, so both must be updated
 * before notifyDataSetChanged.
 */
package com.selralia.woootrip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selralia.bases.adapters.ObjectListAdapter;
import com.selralia.tolkulibrary.TolkuConversation;
import com.selralia.tolkulibrary.commons.DatabaseHelperUtil;
import com.selralia.tolkulibrary.database.model.TolkuUser;
import com.selralia.tolkulibrary.util.ItemChat;
import com.selralia.woootrip.conn.parse.ParseConnManager;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.views.ProcessBitmapForPicasso;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatLstActivity extends WoootelBaseActionBarActivity implements ParseConnManager.ParseUserCallbacks{

	private static final String TAG = "ChatActivity";
	private static final int countLastMessages = 20;
	private ListView list;
	private View listContainer;
	/**
	 * Backing list handed to the adapter; it is cleared and refilled in place rather than
	 * replaced, so the adapter keeps seeing the same instance.
	 */
	private List<ItemChat> chatLst = new ArrayList<ItemChat>();
	private ObjectListAdapter<ItemChat> adapter;
	/**
	 * Logged-in user read from storage in onCreate; its id is what getTheReceptorFromChat skips to
	 * find the other participant.
	 */
	private User user;
	
	/**
	 * Downloaded profiles keyed by user id; rows, clicks, the long-press dialog and checkChatLst
	 * all look up the other participant here.
	 */
	private HashMap<String, User> userMap = new HashMap<String, User>();
	private int countUsersDownload = 0;
	private ProgressDialog pDialog;
	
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHome = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			default:
				isHome = super.onOptionsItemSelected(item);
		}
		return isHome;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the newest intent so later getIntent calls see it; onCreate, which reads the
		// conversation id, does not run again for it.
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(chatLst == null){
			chatLst = new ArrayList<ItemChat>();
			initLst();
		}
		
		// Rebuilt from the conversation store on every resume, so the list follows the stored
		// state.
		chatLst.clear();
		if(TolkuConversation.getChats(this) != null)
			chatLst.addAll(TolkuConversation.getChats(this));
			
		// When no download started the view is refreshed now; otherwise userFound or userFindError
		// call refreshView after the last reply.
		if(!createUserMap())
			refreshView();
	}

	/**
	 * Ends a loading round: closes the progress dialog, prunes chats without a loaded user, then
	 * shows the list or hides its container when no chat is left.
	 */
	private void refreshView(){
		if(pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
			
		
		checkChatLst();
		
		if(chatLst.size() > 0){
			if(adapter == null){
				initLst();
			}
			listContainer.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}else{
			listContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Reports a screen view to Google Analytics before the screen is built.
		Tracker t = ((MainApplication) getApplication()).getTracker();
		t.setScreenName(getString(R.string.ChatLstActivity));
		t.send(new HitBuilders.AppViewBuilder().build());
		
		try {
			// Reads the logged-in user stored under the key "user"; on a class or I/O failure the
			// trace is printed and user keeps its previous value.
			user = (User) User.load(this, "user");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		initActionBar(false, true, true, false);
		setActionBarResources(R.drawable.bkg_actionbar, 0, R.drawable.bt_navbar_back);
		setActivityTitle(getResources().getString(R.string.wooochat));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_list);

		//Load the view elements
		list = (ListView)findViewById(R.id.chat_list);
		listContainer = findViewById(R.id.chat_list_container);
		
		//Init list and populate
		initLst();
		
		// A chat notification hands over its conversation: open it
		if(savedInstanceState == null && getIntent().getStringExtra("idConversation") != null){
			// Runs only on first creation; a re-created activity has saved state, so the
			// notification's conversation is not reopened after, for example, a rotation.
			Intent i = new Intent(this, ChatActivity.class);
			i.putExtra("idConversation", getIntent().getStringExtra("idConversation"));
			startActivity(i);
		}
	}
	
	// Requests the users not loaded yet; returns true if any download was started
	private boolean createUserMap(){
		if(userMap == null)
			userMap = new HashMap<String, User>();
		
		// Requests start only when the map holds fewer users than there are chats; with as many
		// entries as chats, no request is made.
		if(userMap.size() < chatLst.size()){
			// The counter starts at the chat count. It drops here for each chat without a
			// receptor or with a cached one, and once in userFound or userFindError for each
			// request.
			countUsersDownload = chatLst.size();
			// E.g. 3 chats, one with a cached user and two without: the loop leaves the counter at
			// 2 and starts 2 requests, and the second reply brings it to 0 and calls refreshView.
			boolean someDownloaded = false;
			for(ItemChat chat : chatLst){
				String idUser = getTheReceptorFromChat(chat);
				if(idUser != null){
					if(!userMap.containsKey(idUser)){
						// One progress dialog covers all requests and is only created when none is
						// showing.
						if(pDialog == null || !pDialog.isShowing())
							pDialog = ProgressDialog.show(ChatLstActivity.this, "", "");
						
						ParseConnManager pConnManager = new ParseConnManager();
						pConnManager.setParseUserListener(ChatLstActivity.this);
						pConnManager.getUserWithWooid(idUser);
						someDownloaded = true;
					}else{
						countUsersDownload--;
					}
				}else{
					countUsersDownload--;
				}
			}
			
			return someDownloaded;
		}
		return false;
	}
	
	private void initLst(){
		

		// A row is filled only when the other participant's user is in userMap; otherwise it keeps
		// what the base adapter's processView set.
		adapter = new ObjectListAdapter<ItemChat>(ChatLstActivity.this, R.layout.item_chat, chatLst){
			
			@Override
			protected void processView(View view, ItemChat item, int position) {
				super.processView(view, item, position);
				
				String idUser = getTheReceptorFromChat(item);
				User user = userMap.get(idUser);
				if(user != null){
					TextView tv = (TextView)view.findViewById(R.id.chat_tv_name);
					// The alias is used only when the user chose to show it and it is non-empty;
					// otherwise first and last name are joined with a space.
					if(user.showAlias && user.alias != null && user.alias.length() > 0)
						tv.setText(user.alias);
					else
						tv.setText(user.name+" "+user.lastname);
					
					tv = (TextView)view.findViewById(R.id.chat_tv_location);
					if(user.city != null && user.city.country != null)
						tv.setText(user.city.country.name);
					
					tv = (TextView)view.findViewById(R.id.chat_tv_lastmessage);
					// A reused row may have hidden it for a chat without a message
					tv.setVisibility(View.VISIBLE);
					
					int unreadNum = item.getConversation().getCountMessageUnread();
					// Unread chats get a count prefix: 2 unread messages with last text "hi" show
					// "(2) hi" in light blue with the unread icon.
					if(unreadNum > 0){
						tv.setText("("+unreadNum+") "+item.getLastMessage().getMessageDecodedBase64());
						tv.setTextColor(getResources().getColor(R.color.light_blue));
						tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_message_unreaded, 0, 0, 0);
					}else{
						String text = "";
						if(item.getLastMessage() != null)
							text = item.getLastMessage().getMessageDecodedBase64();
						// A missing or empty last message hides the line rather than showing blank
						// text.
						if(text.length() > 0){
							tv.setText(text);
							tv.setTextColor(getResources().getColor(R.color.grey3));
							tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_message_readed, 0, 0, 0);
						}else{
							tv.setVisibility(View.INVISIBLE);
						}
					}
					
					final ImageView iv = (ImageView) view.findViewById(R.id.iv_profile);
					// A local image path is preferred over the remote URL; with neither, the image
					// view is left as it was.
					if (user.getUserImagePath() != null && user.getUserImagePath().length() > 0) {
						Picasso.with(ChatLstActivity.this)
								.load(user.getUserImagePath())
								.transform(new ProcessBitmapForPicasso())
								.into(iv);
					} else if (user.getUserImageUrl() != null	&& user.getUserImageUrl().length() > 0) {
						Picasso.with(ChatLstActivity.this)
								.load(user.getUserImageUrl())
								.transform(new ProcessBitmapForPicasso())
								.into(iv);
					}
					
					//Set the plan type color
					if (user.planType != null)
						view.findViewById(R.id.v_plantypecolor).setBackgroundResource(user.planType.colorDrawable);
				}
			}
			
		};
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent i = new Intent(ChatLstActivity.this, ChatActivity.class);
				String idUser = getTheReceptorFromChat(chatLst.get(position));
				User user = userMap.get(idUser);
				
				i.putExtra("chat_with", (Parcelable)user);
				i.putExtra("idConversation", chatLst.get(position).getConversation().getObjectId());
				startActivity(i);
			}
			
		});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Copied into a final local so the dialog listeners, which run later, can use it.
				final int chatPosition = position;
				AlertDialog.Builder alert = new AlertDialog.Builder(ChatLstActivity.this);
				alert.setNeutralButton(getResources().getString(R.string.profile), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String idUser = getTheReceptorFromChat(chatLst.get(chatPosition));
						// The profile opens only when the chat has another participant, whose
						// cached user is passed in preview mode.
						if(idUser != null){
							Intent i = new Intent(ChatLstActivity.this, PassportProfileActivity.class);
							i.putExtra("from_chat", true);
							i.putExtra("profileuser", (Parcelable)userMap.get(idUser));
							i.putExtra("preview", true);
							startActivity(i);
						}
					}
				});
				alert.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
						// The user id and the database row are taken from chatLst before the item
						// is removed, since afterwards the same position would point at another
						// chat.
						userMap.remove(getTheReceptorFromChat(chatLst.get(chatPosition)));
						DatabaseHelperUtil.getDatabaseHelper().deleteConversation(chatLst.get(chatPosition));
						chatLst.remove(chatPosition);
						adapter.notifyDataSetChanged();
					}
				});
				alert.create().show();
				
				
				return true;
			}
		});
		// When no reply is pending, a progress dialog left from an earlier round is closed.
		if(countUsersDownload <= 0 && pDialog != null){
			pDialog.dismiss();
		}
	}
	
	/**
	 * Orders chats newest last message first by comparing the timestamps in reverse; a pair where
	 * either chat lacks a last message compares as equal. Timestamps are parsed with Long.valueOf,
	 * so a non-numeric one throws NumberFormatException.
	 */
	public class DateComparator implements Comparator<ItemChat> {

		public int compare(ItemChat obj1, ItemChat obj2) {
			if(obj1.getLastMessage() != null && obj2.getLastMessage() != null)
				return new Date(Long.valueOf(obj2.getLastMessage().getTimestamp()))
				.compareTo(new Date(Long.valueOf(obj1.getLastMessage().getTimestamp())));
			else
				return 0;
		}
	}

	@Override
	public void userSavedSuccessfully() {
		
	}

	@Override
	public void userSavedFailed() {
		
	}

	@Override
	public void userFound(User user) {
		// Every reply, found or not, lowers the counter, so a failed lookup does not leave the
		// list waiting.
		countUsersDownload--;
		if(userMap != null && user != null)
			userMap.put(user.id, user);
		
		if(countUsersDownload <= 0){
			refreshView();
		}
	}

	@Override
	public void userFindError(int result) {
		// A failed lookup adds no map entry, so checkChatLst later drops that chat.
		countUsersDownload--;
		if(countUsersDownload <= 0){
			refreshView();
		}
	}

	@Override
	public void userCreatedSuccessfully(User user) {
		
	}

	@Override
	public void errorCreatingUser(int result) {
		
	}

	@Override
	public void userLstReceived(List<User> userLst) {
		
	}
	
	// Drops the chats whose receptor user could not be loaded
	private void checkChatLst(){
		// Pruning is skipped when the map holds at least as many users as there are chats.
		if(userMap.size() < chatLst.size()){
			// Collected first and removed after the loop, because removing from chatLst while
			// iterating it throws ConcurrentModificationException.
			List<ItemChat> toRemoveLst = new ArrayList<ItemChat>();
			for(ItemChat chat : chatLst){
				String idUser = getTheReceptorFromChat(chat);
				if(idUser == null || !userMap.containsKey(idUser))
					toRemoveLst.add(chat);
			}
			for(ItemChat removeChat : toRemoveLst){
				chatLst.remove(removeChat);
			}
			return;
		}
	}
	
	/**
	 * Returns the id of the first participant whose app id differs, ignoring case, from the
	 * logged-in user's id, e.g. participants me and ab give ab; null when there are no
	 * participants or all of them match.
	 */
	private String getTheReceptorFromChat(ItemChat chat){
		if(chat.getParticipants() != null && chat.getParticipants().size() > 0){
			for(TolkuUser tuser : chat.getParticipants()){
				if(!tuser.getIdUserApp().equalsIgnoreCase(user.id))
					return tuser.getIdUserApp();
			}
		}
		return null;
	}
}
