/*
 * Drives the chat through its screens under Robolectric against a live Parse backend, whose base
 * URL comes from the woootrip.backend property. The user on this device is signed in as the login
 * does, while partners, conversations and messages are made through REST calls as another device
 * would make them. The pushes the server records are read back and handed to the app as
 * broadcasts. Screens the app starts are taken from the application's started queue and run, or
 * are delivered as new intents to a screen already open, with onTop setting which screen the
 * device reports as showing. Local state is checked through the Tolku database helper.
 */
package com.selralia.woootrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.selralia.tolkulibrary.Tolku;
import com.selralia.tolkulibrary.commons.DatabaseHelperUtil;
import com.selralia.tolkulibrary.database.DatabaseHelper;
import com.selralia.tolkulibrary.database.model.Conversation;
import com.selralia.tolkulibrary.database.model.Message;
import com.selralia.tolkulibrary.database.model.TolkuUser;
import com.selralia.tolkulibrary.database.model.TolkuUserConversation;
import com.selralia.woootrip.models.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/**
 * Chat jobs through the app's screens: the signed-in user on this device, partners who use the
 * app on other devices (their Tolku user and installation made over REST), all on the backend.
 */
public class ChatJobsTest extends AppTest {

	/**
	 * Base URL for every REST call; null if the property is not set.
	 */
	private static final String BASE = System.getProperty("woootrip.backend");
	/**
	 * The nanosecond clock in base 36, appended to the local message ids the test makes so that
	 * one run's ids differ from another's.
	 */
	private final String run = Long.toString(System.nanoTime(), 36);
	private final Application app = RuntimeEnvironment.getApplication();

	// ---- the jobs

	@Test
	public void listShowsEmptyStateThenEachPartnerAsTheirMessagesArrive() throws Exception {
		// The list is opened from the chat menu item of the main screen.
		String me = signIn(wooguest("Ann"));
		String bob = elsewhere(wooguest("Bob"))[0], cid = elsewhere(wooguest("Cid"))[0];
		Activity wall = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(wall).clickMenuItem(R.id.action_chat);
		ActivityController<ChatLstActivity> list = started();
		// With no conversations, the list container is hidden and the empty text shows.
		assertEquals(View.INVISIBLE, list.get().findViewById(R.id.chat_list_container).getVisibility());
		assertTrue(Screens.visibleTexts(list.get()).contains(app.getString(R.string.chat_list_empty)));

		// With the list reported on top, the receiver starts the list again, and reopen hands that
		// intent to the open list.
		onTop(ChatLstActivity.class);
		// A message is posted from the partner's side, the server's push to this user is awaited,
		// and that push is broadcast here.
		deliver(pushOf(me, say(bob, conversation(bob, me), "Hi Ann")));
		reopen(list);
		// The row shows the unread count in brackets before the last message, here one message.
		Screens.await("Bob's row", () -> Screens.visibleTexts(list.get()).contains("(1) Hi Ann"));
		assertTrue(Screens.visibleTexts(list.get()).containsAll(Arrays.asList("Bob Tester", "Spain")));
		assertEquals(View.VISIBLE, list.get().findViewById(R.id.chat_list_container).getVisibility());

		// a second partner writes while Bob is already known to the list
		deliver(pushOf(me, say(cid, conversation(cid, me), "Hola")));
		reopen(list);
		Screens.await("both rows", () -> Screens.visibleTexts(list.get()).containsAll(
				Arrays.asList("Bob Tester", "(1) Hi Ann", "Cid Tester", "Spain", "(1) Hola")));
		// Once both rows show, the latest dialog must be closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void sendFromProfileStoresTheMessageAndPushesOnlyToThePartner() throws Exception {
		User bob = wooguest("Bob");
		String me = signIn(wooguest("Ann"));
		String[] bobDevice = elsewhere(bob);
		String cid = elsewhere(wooguest("Cid"))[0];
		// Profiles of other travellers carry preview true, as assertProfileOf also expects.
		Intent profile = new Intent(app, PassportProfileActivity.class)
				.putExtra("profileuser", (Parcelable) bob).putExtra("preview", true);
		Activity screen = Robolectric.buildActivity(PassportProfileActivity.class, profile).setup().get();
		shadowOf(screen).clickMenuItem(R.id.action_chat_to);
		ChatActivity chat = this.<ChatActivity>started().get();
		Screens.await("partner header", () -> Screens.visibleTexts(chat).contains("Bob Tester"));

		EditText text = (EditText) chat.findViewById(R.id.chat_et_message);
		text.setText("Hello Bob");
		chat.findViewById(R.id.chat_bt_send).performClick();
		// Sending clears the input at once.
		assertEquals("", text.getText().toString());
		Screens.await("sent message", () -> Screens.visibleTexts(chat).contains("Hello Bob"));

		// The server row is found by its sender, the Tolku id of this device's user.
		ParseObject sent = new ParseQuery<ParseObject>("Message").whereEqualTo("sender", me).getFirst();
		assertEquals(chat.getIntent().getStringExtra("idConversation"), sent.getString("conversation"));
		// The text is stored Base64-encoded on the server, and the local copy decodes back to the
		// typed text.
		assertEquals(base64("Hello Bob"), sent.getString("message"));
		assertEquals("Hello Bob", db().getMessage(sent.getObjectId()).getMessageDecodedBase64());
		// The push must target the installation that elsewhere registered for the partner and
		// carry the conversation id.
		JSONObject push = pushRecord(bobDevice[0], sent.getObjectId());
		assertEquals(bobDevice[1], push.getString("installationId"));
		assertEquals(sent.getString("conversation"), push.getJSONObject("data").getString("conversation"));
		// Neither the sender nor the third user gets a push.
		assertEquals(0, pushes(me).length());
		assertEquals(0, pushes(cid).length());
	}

	@Test
	public void messageToTheOpenConversationShowsThere() throws Exception {
		User bob = wooguest("Bob");
		String me = signIn(wooguest("Ann"));
		String bobId = elsewhere(bob)[0];
		ActivityController<ChatActivity> chat = chatFromMapList(bob);
		String conversation = chat.get().getIntent().getStringExtra("idConversation");
		// With the conversation reported on top, the message goes into it and its unread count
		// stays 0.
		onTop(ChatActivity.class);
		deliver(pushOf(me, say(bobId, conversation, "Hi from Bob")));
		reopen(chat);
		assertTrue(Screens.visibleTexts(chat.get()).contains("Hi from Bob"));
		assertEquals(0, (int) db().getConversation(conversation).getCountMessageUnread());
	}

	@Test
	public void notificationOfANewConversationOpensIt() throws Exception {
		String me = signIn(wooguest("Ann"));
		String bob = elsewhere(wooguest("Bob"))[0];
		String conversation = conversation(me, bob);
		// No screen is set on top here, and the push shows as a notification.
		deliver(pushOf(me, say(bob, conversation, "Are you there?")));

		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Screens.await("notification", () -> notifications.size() == 1);
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("Bob Tester", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Are you there?", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// Until the conversation is opened, it counts one unread message.
		assertEquals(1, (int) db().getConversation(conversation).getCountMessageUnread());

		// The intent the notification's PendingIntent holds, run through MainActivity as a tap
		// would run it.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildActivity(MainActivity.class, tap).setup();
		// The tap starts the list first and then the conversation, in that order.
		assertTrue(started().get() instanceof ChatLstActivity);
		ChatActivity chat = this.<ChatActivity>started().get();
		Screens.await("the conversation", () -> Screens.visibleTexts(chat).containsAll(Arrays.asList("Bob Tester", "Are you there?")));
		// Opening the conversation marks it read and removes the notification.
		assertEquals(0, (int) db().getConversation(conversation).getCountMessageUnread());
		assertEquals(0, notifications.size());
	}

	@Test
	public void rowOpensConversationAndPartnerProfileAndDeletesOnTheDeviceOnly() throws Exception {
		User bob = wooguest("Bob");
		String me = signIn(wooguest("Ann"));
		String bobId = elsewhere(bob)[0];
		String conversation = conversation(bobId, me);
		String ciao = say(bobId, conversation, "Ciao");
		deliver(pushOf(me, ciao));
		// The list is built only after the message is in the local database, so the row is there
		// on the first load.
		Screens.await("message stored", () -> db().getMessage(ciao) != null);

		ChatLstActivity list = Robolectric.buildActivity(ChatLstActivity.class).setup().get();
		Screens.await("Bob's row", () -> Screens.visibleTexts(list).contains("Bob Tester"));
		ListView rows = (ListView) list.findViewById(R.id.chat_list);
		// A long press on the first row opens a dialog: its neutral button opens the partner's
		// profile, and its positive button deletes the row.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertProfileOf(bob, nextIntent());

		// A plain tap opens the conversation, and its profile button opens the same profile.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		ChatActivity chat = this.<ChatActivity>started().get();
		Screens.await("the conversation", () -> Screens.visibleTexts(chat).contains("Ciao"));
		chat.findViewById(R.id.chat_bt_profile).performClick();
		assertProfileOf(bob, nextIntent());

		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.await("row removed", () -> !Screens.visibleTexts(list).contains("Bob Tester"));
		// The delete is local only: the conversation is gone from the device while the server's
		// Conversation row keeps the same id.
		assertNull(db().getConversation(conversation));
		assertEquals(conversation, new ParseQuery<ParseObject>("Conversation").get(conversation).getObjectId());
	}

	@Test
	public void blockAndUnblockThePartnerFromTheConversation() throws Exception {
		User ann = wooguest("Ann"), bob = wooguest("Bob");
		signIn(ann);
		elsewhere(bob);
		ActivityController<ChatActivity> screen = chatFromMapList(bob);
		ChatActivity chat = screen.get();

		shadowOf(chat).clickMenuItem(R.id.action_block);
		Screens.await("blocked", () -> app.getString(R.string.chat_user_blocked_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, chat.findViewById(R.id.chat_bt_send).getVisibility());
		assertFalse(chat.findViewById(R.id.chat_et_message).isEnabled());
		// The server keeps blocks in the usersBlocked relation of this user's Wooguest row, which
		// must hold exactly the partner.
		assertEquals(Collections.singletonList(bob.parseId), blockedBy(ann));
		Activity blocked = Robolectric.buildActivity(BlockedListActivity.class).setup().get();
		Screens.await("blocked list", () -> Screens.visibleTexts(blocked).containsAll(Arrays.asList("Bob Tester", "Spain")));

		// turned on its side, the conversation shows Bob again, still blocked
		chat = screen.recreate().get();
		assertTrue(Screens.visibleTexts(chat).contains("Bob Tester"));
		assertEquals(View.GONE, chat.findViewById(R.id.chat_bt_send).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(chat).clickMenuItem(R.id.action_unblock);
		Screens.await("unblocked", () -> app.getString(R.string.chat_user_unblocked_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_bt_send).getVisibility());
		// Unblocking empties the relation on the server.
		assertTrue(blockedBy(ann).isEmpty());
	}

	// ---- the rules they rest on

	@Test
	public void conversationShowsNewestPageOldestFirstLoadsOlderAndResetsUnread() throws Exception {
		User bob = wooguest("Bob");
		String me = signIn(wooguest("Ann"));
		String bobId = elsewhere(bob)[0];
		String conversation = conversation(bobId, me);
		// stored as the receiver stores them: 45 messages, not in time order, 3 unread
		db().insertUser(new TolkuUser(null, bobId, bob.id, "Bob Tester"));
		Conversation stored = new Conversation();
		stored.setObjectId(conversation);
		stored.setIsGroup(false);
		// Three unread before the screen opens; opening it must reset the count to 0.
		stored.setCountMessageUnread(3);
		db().insertConversation(stored);
		// Both users are linked to the conversation, as the receiver links them.
		for (String member : new String[] {me, bobId}) {
			TolkuUserConversation row = new TolkuUserConversation();
			row.setIdConversation(conversation);
			row.setIdTolkuUser(member);
			db().insertTolkuUserConversation(row);
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int n = 0; n < 45; n++) order.add(n);
		// The messages are inserted in shuffled order, so the screen must order them by time, not
		// by insertion.
		Collections.shuffle(order);
		// Starts an hour ago, one minute per message: message 44 is at start plus 44 minutes, 16
		// minutes before now.
		long start = System.currentTimeMillis() - 3600000L;
		for (int n : order) {
			// Even n comes from the partner and odd n from this user; the ids end with run.
			Message m = new Message(null, "m" + n + run, null, n % 2 == 0 ? bobId : me, conversation, start + n * 60000L);
			m.setMessageEncodedBase64("message " + n);
			db().insertMessage(m);
		}

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putExtra("chat_with", (Parcelable) bob).putExtra("idConversation", conversation)).setup().get();
		assertEquals(0, (int) db().getConversation(conversation).getCountMessageUnread());
		ListView lv = (ListView) chat.findViewById(R.id.chat_lv_container);
		// The newest page holds 20 messages, 25 to 44, oldest first.
		assertEquals(range(25, 45), texts(lv));
		// Bob's messages on the left, mine on the right
		assertEquals(View.GONE, rowOf(lv, 0).findViewById(R.id.item_chat_received_container).getVisibility());
		assertEquals(View.GONE, rowOf(lv, 1).findViewById(R.id.item_chat_container).getVisibility());

		// Position 0 of the list's own adapter is the header that loads older messages.
		View header = lv.getAdapter().getView(0, null, lv);
		// Each click loads up to 20 older messages: first messages 5 to 24, then the last 5 reach
		// message 0 and the header hides.
		header.performClick();
		assertEquals(range(5, 45), texts(lv));
		assertEquals(View.VISIBLE, header.getVisibility());
		header.performClick();
		assertEquals(range(0, 45), texts(lv));
		assertEquals(View.GONE, header.getVisibility());
	}

	// ---- setup shared by the tests

	private static DatabaseHelper db() {
		// The chat library's shared database helper, holding this device's users, conversations
		// and messages.
		return DatabaseHelperUtil.getDatabaseHelper();
	}

	/** A traveller of the app, as the app reads it. */
	private User wooguest(String name) throws Exception {
		// Made on the backend with the Madrid location and read back as the app's User.
		return User.createUserFromParse(Passports.guest(name, null, Passports.madrid()));
	}

	/** Opens the conversation with a traveller from the chat button of the map's list. */
	private ActivityController<ChatActivity> chatFromMapList(User partner) throws Exception {
		// A one-row map result for the partner, passed to the woopie list with the class name as
		// the extra's key.
		AroundMapActivity.AroundWoopie woopie = new AroundMapActivity.AroundWoopie();
		woopie.woooid = partner.id;
		woopie.userParseId = partner.parseId;
		woopie.userName = partner.name;
		woopie.userLastName = partner.lastname;
		AroundMapActivity.AroundWoopie.Data around = new AroundMapActivity.AroundWoopie.Data();
		around.add(woopie);
		Activity woopies = Robolectric.buildActivity(WoopieListActivity.class, new Intent(app, WoopieListActivity.class)
				.putExtra(AroundMapActivity.AroundWoopie.class.getName(), around)).setup().get();
		((ListView) woopies.findViewById(R.id.woopie_list)).getChildAt(0).findViewById(R.id.woopie_btn_chat).performClick();
		// The chat button of the first row starts the conversation screen, which is then run.
		ActivityController<ChatActivity> chat = started();
		// The header shows the partner's name followed by Tester.
		Screens.await("partner header", () -> Screens.visibleTexts(chat.get()).contains(partner.name + " Tester"));
		return chat;
	}

	/** Signs u in on this device as the app's login does; returns its Tolku id. */
	private String signIn(User u) throws Exception {
		// The Wooguest row is loaded by parseId and signed in as the login screen would sign it
		// in.
		Passports.signIn(ParseQuery.getQuery("Wooguest").get(u.parseId));
		// The Tolku id the sign-in stored in the default preferences; null if none was stored.
		return PreferenceManager.getDefaultSharedPreferences(app).getString("tolkuIdUserLogged", null);
	}

	/** Registers u with the chat on another device: {Tolku id, installation id}. */
	private String[] elsewhere(User u) throws Exception {
		// The cloud function returns the new Tolku user's id under result.objectId.
		String tolkuId = rest("POST", "/1/functions/createTolkuUser",
				new JSONObject().put("userId", u.id).put("username", u.name + " " + u.lastname))
				.getJSONObject("result").getString("objectId");
		String installation = UUID.randomUUID().toString();
		// The installation is tied to that Tolku id by objectIdUser, so the server's pushes to
		// that user target it.
		rest("POST", "/1/installations", new JSONObject().put("deviceType", "android")
				.put("installationId", installation).put("objectIdUser", tolkuId));
		return new String[] {tolkuId, installation};
	}

	/** The single conversation of two Tolku users on the server, as the chat library makes it. */
	private static String conversation(String... tolkuIds) throws Exception {
		// isGroup false marks a conversation of just the two users.
		return rest("POST", "/1/functions/createConversation", new JSONObject()
				.put("participants", new JSONArray(Arrays.asList(tolkuIds))).put("isGroup", false))
				.getJSONObject("result").getString("objectId");
	}

	/** A message sent from another device (as TolkuMessage.sendMessage posts it); its id. */
	private static String say(String sender, String conversation, String text) throws Exception {
		// Written straight into the Message class, Base64-encoded, which is enough for the server
		// to push it to the other participants.
		return rest("POST", "/1/classes/Message", new JSONObject().put("message", base64(text))
				.put("conversation", conversation).put("sender", sender)).getString("objectId");
	}

	private static String base64(String text) throws Exception {
		// Standard Base64 of the UTF-8 bytes, the form the app decodes.
		return Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
	}

	private static JSONObject rest(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
		c.setRequestProperty("X-Parse-REST-API-Key", "YOUR_PARSE_REST_API_KEY");
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		}
		// Status 400 or above counts as failure, and the body then comes from the error stream.
		boolean ok = c.getResponseCode() < 400;
		InputStream in = ok ? c.getInputStream() : c.getErrorStream();
		// The \A delimiter makes the scanner return the whole body as one token.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		// A failed call fails the test with the method, the path and the server's reply.
		if (!ok) throw new AssertionError(method + " " + path + ": " + text);
		// A bare JSON array is wrapped as an object under results, so callers always get an
		// object.
		return new JSONObject(text.startsWith("[") ? "{\"results\":" + text + "}" : text);
	}

	/** Pushes the push adapter stand-in recorded for a Tolku user's installations. */
	private static JSONArray pushes(String tolkuId) throws Exception {
		// The records for one Tolku user; the array reply ends up under results.
		return rest("GET", "/test/pushes?objectIdUser=" + tolkuId, null).getJSONArray("results");
	}

	/** The recorded push of a message to a Tolku user, once the server has sent it. */
	private static JSONObject pushRecord(String tolkuId, String messageId) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable.
		final JSONObject[] found = new JSONObject[1];
		Screens.await("push of " + messageId, () -> {
			JSONArray all = pushes(tolkuId);
			for (int i = 0; i < all.length(); i++)
				if (messageId.equals(all.getJSONObject(i).getJSONObject("data").optString("objectId"))) found[0] = all.getJSONObject(i);
			return found[0] != null;
		});
		return found[0];
	}

	private static JSONObject pushOf(String tolkuId, String messageId) throws Exception {
		// Only the push payload, which is what deliver needs.
		return pushRecord(tolkuId, messageId).getJSONObject("data");
	}

	/** Hands a push to the app as the Parse SDK's ParsePushBroadcastReceiver does. */
	private void deliver(JSONObject data) throws Exception {
		// The broadcast uses the push's own action and stays inside the app's package.
		Intent intent = new Intent(data.getString("action")).setPackage(app.getPackageName());
		// The payload goes as a JSON string under com.parse.Data.
		intent.putExtra("com.parse.Data", data.toString());
		app.sendBroadcast(intent);
	}

	/** The screen the device reports on top (what NotificationReceiver asks for). */
	private void onTop(Class<? extends Activity> screen) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, screen);
		// The running-task list is replaced by this single task.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** The next screen the app starts. */
	private Intent nextIntent() {
		// Waits on the application's queue, where the starts of the receiver and of the screens
		// land, then pops its head.
		Screens.await("next screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** Runs the next screen the app starts, as Android would. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> ActivityController<T> started() throws Exception {
		Intent i = nextIntent();
		// setup runs create, start and resume with the started intent.
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
	}

	/** Delivers the intent the receiver started to the open (singleTop) screen. */
	private void reopen(ActivityController<? extends Activity> screen) {
		Intent i = nextIntent();
		// The intent must be for the open screen's class.
		assertEquals(screen.get().getClass().getName(), i.getComponent().getClassName());
		// Pause, new intent, resume: the order in which a singleTop activity gets a repeated
		// start.
		screen.pause().newIntent(i).resume();
		Screens.await("refresh", () -> true);
	}

	private static void assertProfileOf(User u, Intent i) {
		assertEquals(PassportProfileActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(u.id, ((User) i.getParcelableExtra("profileuser")).id);
		assertTrue(i.getBooleanExtra("preview", false));
	}

	private static List<String> blockedBy(User u) throws Exception {
		List<String> ids = new ArrayList<String>();
		ParseObject me = new ParseQuery<ParseObject>("Wooguest").get(u.parseId);
		// The object ids of every row in this user's usersBlocked relation on the server.
		for (ParseObject po : me.getRelation("usersBlocked").getQuery().find()) ids.add(po.getObjectId());
		return ids;
	}

	private static Adapter messages(ListView lv) {
		// The ListView wraps the message adapter to add its header, so the wrapped adapter holds
		// only messages.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private static List<String> texts(ListView lv) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < messages(lv).getCount(); i++)
			texts.add(((Message) messages(lv).getItem(i)).getMessageDecodedBase64());
		return texts;
	}

	private static View rowOf(ListView lv, int position) {
		// Taken from the wrapped adapter, so position 0 is the first message, not the header.
		return messages(lv).getView(position, null, lv);
	}

	/**
	 * The texts message from up to message to minus 1; range(25, 45) gives 20 texts.
	 */
	private static List<String> range(int from, int to) {
		List<String> texts = new ArrayList<String>();
		for (int n = from; n < to; n++) texts.add("message " + n);
		return texts;
	}
}
