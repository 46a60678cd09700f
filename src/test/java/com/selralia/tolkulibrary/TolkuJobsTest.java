/*
 * End-to-end tests of the chat library against a local Parse backend whose address comes from the
 * woootrip.backend system property. Each test drives the library's public calls with an Answer as
 * every callback and waits for it. It then checks the server through direct master-key REST calls,
 * the device through the DatabaseHelper and preferences, and notifications through Robolectric.
 * Other users and their messages are made straight on the server. Their pushes are read from the
 * backend's test endpoint and broadcast to the app as the Parse receiver would get them. Ids carry
 * random suffixes so tests do not see each other's rows.
 */
package com.selralia.tolkulibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.parse.ParseInstallation;
import com.selralia.tolkulibrary.callbacks.LoginCallback;
import com.selralia.tolkulibrary.callbacks.LogoutCallback;
import com.selralia.tolkulibrary.callbacks.SendMessageCallback;
import com.selralia.tolkulibrary.callbacks.StartSingleConversationCallback;
import com.selralia.tolkulibrary.commons.DatabaseHelperUtil;
import com.selralia.tolkulibrary.database.DatabaseHelper;
import com.selralia.tolkulibrary.database.model.Message;
import com.selralia.tolkulibrary.util.EncryptionManager;
import com.selralia.tolkulibrary.util.ItemChat;
import com.selralia.tolkulibrary.util.sort.ItemChatSort;
import com.selralia.tolkulibrary.util.sort.MessageSort;
import com.selralia.woootrip.AppTest;
import com.selralia.woootrip.Screens;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/** The chat library's jobs through its public calls, as the app makes them, on the local backend. */
public class TolkuJobsTest extends AppTest {

	/**
	 * Must be set for the REST helpers; paths such as /1/classes/Message are appended to it.
	 */
	private static final String BASE = System.getProperty("woootrip.backend");
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Read directly to check what the library stored on the device.
	 */
	private final DatabaseHelper db = DatabaseHelperUtil.getDatabaseHelper();

	/** The one answer a library call gives. */
	private static class Answer implements LoginCallback, LogoutCallback, StartSingleConversationCallback, SendMessageCallback {
		/**
		 * Each field is set by one callback, and result names which one fired, e.g. "sent" with
		 * message, or "error" with code and text.
		 */
		String result, text, conversation;
		int code;
		boolean exists;
		Message message;

		public void loginCorrect() { result = "login"; }
		public void logoutCorrect() { result = "logout"; }
		public void startSingleConversationCorrect(String id, boolean exists) { result = "conversation"; conversation = id; this.exists = exists; }
		public void sendMessageCorrect(Message message) { result = "sent"; this.message = message; }
		public void error(int code, String text) { result = "error"; this.code = code; this.text = text; }

		/**
		 * Waits until any callback has set result. Checks of calls that answer at once, such as
		 * the null-context ones, read the fields without waiting.
		 */
		Answer await() {
			Screens.await("the library's answer", () -> result != null);
			return this;
		}

		void isError(int code, String text) {
			assertEquals("error", result);
			assertEquals(code, this.code);
			assertEquals(text, this.text);
		}
	}

	private static String unique(String prefix) {
		// Adds eight random hex characters after the prefix, so rows from earlier runs hardly ever
		// match.
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/** A Parse REST call (master key, as a test's setup may use); the JSON reply. */
	private static Object rest(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Parse-Application-Id", TolkuConstant.APPLICATION_ID);
		// The master key lets setup read and write any class, whatever rules the app's own calls
		// face.
		c.setRequestProperty("X-Parse-Master-Key", "local-master-key");
		c.setRequestProperty("Content-Type", "application/json");
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		// A non-2xx status makes getInputStream throw and fails the test. The \A delimiter makes
		// next() return the whole body, and JSONTokener gives a JSONObject or a JSONArray, so
		// callers cast to what the endpoint returns.
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONTokener(s.useDelimiter("\\A").next()).nextValue();
		}
	}

	private static JSONArray find(String className, JSONObject where) throws Exception {
		// The where clause is URL-encoded JSON, e.g. {"userId":"ana1a2b3c4d"}, and results holds
		// the matching rows.
		return ((JSONObject) rest("GET", "/1/classes/" + className + "?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null))
				.getJSONArray("results");
	}

	/** What another device's app does: a cloud function of the chat, its objectId. */
	private static String function(String name, JSONObject params) throws Exception {
		// Reads result.objectId, so the function must answer with the created object.
		return ((JSONObject) rest("POST", "/1/functions/" + name, params.toString())).getJSONObject("result").getString("objectId");
	}

	/** Another user, registered with the chat from his own device. */
	private static String otherUser(String idUserApp, String username) throws Exception {
		return function("createTolkuUser", new JSONObject().put("userId", idUserApp).put("username", username));
	}

	/** That user sends a message; the data of the push the server sent to this device for it. */
	private static String messageFrom(String sender, String conversation, String text, String to) throws Exception {
		// The text is stored Base64-encoded, the form the chat library keeps message texts in.
		String id = ((JSONObject) rest("POST", "/1/classes/Message", new JSONObject().put("sender", sender)
				.put("conversation", conversation).put("message", EncryptionManager.encodeBase64(text)).toString())).getString("objectId");
		// Polls up to 200 times at 50 ms, about ten seconds, for a push to the given user whose
		// data carries this message's objectId. It returns that data as the server sent it.
		for (int i = 0; i < 200; i++) {
			JSONArray pushes = (JSONArray) rest("GET", "/test/pushes?objectIdUser=" + to, null);
			for (int p = 0; p < pushes.length(); p++) {
				JSONObject data = pushes.getJSONObject(p).getJSONObject("data");
				if (id.equals(data.optString("objectId"))) return data.toString();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no push for message " + id);
	}

	/** The push reaches the device: GCM hands it to the Parse SDK's receiver, as on a phone. */
	private void deliver(String pushData) {
		// The intent is limited to the app's package and carries the data under com.parse.Data,
		// the extra the Parse push receiver reads.
		context.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(context.getPackageName())
				.putExtra("com.parse.Data", pushData));
	}

	private String register(String idUserApp, String username) {
		Answer answer = new Answer();
		Tolku.registerNewUser(context, idUserApp, username, answer);
		assertEquals("login", answer.await().result);
		// The logged-in chat user's objectId from preferences; the first test checks it against
		// the server row.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("tolkuIdUserLogged", null);
	}

	private Answer start(String idUserApp) {
		Answer answer = new Answer();
		TolkuConversation.startSingleConversation(context, idUserApp, answer);
		return answer.await();
	}

	private Answer send(String text, String conversation) {
		Answer answer = new Answer();
		TolkuMessage.sendMessage(context, text, conversation, answer);
		return answer.await();
	}

	private String installationLink() throws Exception {
		// Looks up this device's installation by its installationId, and exactly one row must
		// exist. Its objectIdUser is the linked chat user, or null once unlinked.
		JSONObject where = new JSONObject().put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
		JSONArray rows = ((JSONObject) rest("GET", "/1/installations?where=" + URLEncoder.encode(where.toString(), "UTF-8"), null))
				.getJSONArray("results");
		assertEquals(1, rows.length());
		return rows.getJSONObject(0).optString("objectIdUser", null);
	}

	private List<Notification> notifications() {
		// All notifications posted so far, as Robolectric's shadow records them.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void registeringLinksThisDeviceAndFindsAUserAlreadyThere() throws Exception {
		String app = unique("ana");
		String id = register(app, "Ana Lopez");

		JSONArray rows = find("TolkuUser", new JSONObject().put("userId", app));
		assertEquals(1, rows.length());
		assertEquals(id, rows.getJSONObject(0).getString("objectId"));
		assertEquals("Ana Lopez", rows.getJSONObject(0).getString("username"));
		assertEquals(id, installationLink());
		assertEquals(id, db.getObjectIdOfTolkuUser(app));

		// Signing in again finds the same chat user instead of making a second one
		assertEquals(id, register(app, "Ana L."));
		// Counted on both sides: one row on the server and one user in the local table.
		assertEquals(1, find("TolkuUser", new JSONObject().put("userId", app)).length());
		assertEquals(1, db.getAllUsers().size());
	}

	@Test
	public void unregisteringUnlinksThisDeviceAndClearsTheChat() throws Exception {
		String app = unique("ana");
		register(app, "Ana Lopez");

		Answer answer = new Answer();
		Tolku.unregisterUser(context, answer);
		// Checked without await, so unregistering must answer before it returns.
		assertEquals("logout", answer.result);
		assertNull(installationLink());
		assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("tolkuIdUserLogged", null));
		assertTrue(db.getAllUsers().isEmpty());
		// After unregistering, getChats answers null, as it does when no user is registered.
		assertNull(TolkuConversation.getChats(context));
	}

	@Test
	public void startingAChatMakesTheConversationOnServerAndDeviceOnce() throws Exception {
		String me = register(unique("ana"), "Ana Lopez");
		String otherApp = unique("bea");
		String other = otherUser(otherApp, "Bea Ruiz");

		Answer answer = start(otherApp);
		assertEquals("conversation", answer.result);
		// exists is false because the conversation was just made on the server.
		assertFalse(answer.exists);
		String id = answer.conversation;

		JSONObject conversation = (JSONObject) rest("GET", "/1/classes/Conversation/" + id, null);
		assertFalse(conversation.getBoolean("isGroup"));
		JSONArray members = find("TolkuUserConversation", new JSONObject().put("conversation", id));
		List<String> memberIds = new ArrayList<String>();
		// Each link row names one member, and a single chat has exactly two: this user and the
		// other.
		for (int i = 0; i < members.length(); i++) memberIds.add(members.getJSONObject(i).getString("tolkuUser"));
		assertEquals(2, memberIds.size());
		assertTrue(memberIds.contains(me) && memberIds.contains(other));

		// The chat list shows it with the other user
		ArrayList<ItemChat> chats = TolkuConversation.getChats(context);
		assertEquals(1, chats.size());
		assertEquals(id, chats.get(0).getConversation().getObjectId());
		// A chat's participants leave out this device's user, so the first one is the other user.
		assertEquals("Bea Ruiz", chats.get(0).getParticipants().get(0).getUsername());

		// Asked again, the device answers with the same conversation, known already
		answer = start(otherApp);
		assertTrue(answer.exists);
		assertEquals(id, answer.conversation);
	}

	@Test
	public void sentMessagesAreOnServerAndShownNewestFirst() throws Exception {
		String app = unique("ana");
		String me = register(app, "Ana Lopez");
		String otherApp = unique("bea");
		otherUser(otherApp, "Bea Ruiz");
		String conversation = start(otherApp).conversation;

		// A non-ASCII text checks that the Base64 round trip keeps UTF-8 characters.
		Answer first = send("¡Hola, Bea!", conversation);
		assertEquals("sent", first.result);
		assertEquals("¡Hola, Bea!", first.message.getMessageDecodedBase64());
		// The local message records the sender by the app's user id, while the server row below
		// holds the chat user's objectId.
		assertEquals(app, first.message.getIdTolkuUserSender());
		JSONObject row = (JSONObject) rest("GET", "/1/classes/Message/" + first.message.getObjectId(), null);
		assertEquals(EncryptionManager.encodeBase64("¡Hola, Bea!"), row.getString("message"));
		assertEquals(conversation, row.getString("conversation"));
		assertEquals(me, row.getString("sender"));

		Answer second = send("Are you in Lisbon?", conversation);
		ArrayList<Message> shown = TolkuMessage.getMessagesFromConversation(conversation, 20);
		assertEquals(2, shown.size());
		// Newest first: the second message heads the list and the first follows.
		assertEquals(second.message.getObjectId(), shown.get(0).getObjectId());
		assertEquals("¡Hola, Bea!", shown.get(1).getMessageDecodedBase64());
		assertEquals(app, shown.get(1).getIdTolkuUserSender());
		// The limit caps the count: with a limit of 1 only one message comes back.
		assertEquals(1, TolkuMessage.getMessagesFromConversation(conversation, 1).size());
		// The conversation's last message id follows the latest send.
		assertEquals(second.message.getObjectId(), TolkuConversation.getConversation(conversation).getIdLastMessage());
	}

	@Test
	public void aMessageFromSomeoneNewIsFetchedStoredAndNotified() throws Exception {
		String me = register(unique("ana"), "Ana Lopez");
		String other = otherUser(unique("bea"), "Bea Ruiz");
		// Bea starts the chat from her phone: the other user first, as startSingleConversation sends it
		String conversation = function("createConversation", new JSONObject().put("isGroup", false)
				.put("participants", new JSONArray().put(me).put(other)));

		// This device knows neither the conversation nor the other user yet. Handling the push
		// must fetch both before the notification can name the sender and the chat list can show
		// them.
		deliver(messageFrom(other, conversation, "Hi Ana!", me));
		Screens.await("the notification", () -> !notifications().isEmpty());

		Notification shown = notifications().get(0);
		// The title is the sender's chat username and the text is the decoded message.
		assertEquals("Bea Ruiz", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hi Ana!", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		ArrayList<Message> messages = TolkuMessage.getMessagesFromConversation(conversation, 20);
		assertEquals(1, messages.size());
		assertEquals("Hi Ana!", messages.get(0).getMessageDecodedBase64());
		assertEquals(messages.get(0).getObjectId(), TolkuConversation.getConversation(conversation).getIdLastMessage());
		assertEquals("Bea Ruiz", TolkuConversation.getChats(context).get(0).getParticipants().get(0).getUsername());
	}

	@Test
	public void aMessageInAKnownConversationIsStoredAndCountedUnread() throws Exception {
		String me = register(unique("ana"), "Ana Lopez");
		String otherApp = unique("bea");
		String other = otherUser(otherApp, "Bea Ruiz");
		String conversation = start(otherApp).conversation;

		deliver(messageFrom(other, conversation, "See you at 8", me));
		Screens.await("the notification", () -> !notifications().isEmpty());

		assertEquals("See you at 8", TolkuMessage.getMessagesFromConversation(conversation, 20).get(0).getMessageDecodedBase64());
		// One received, unread message gives an unread count of 1; the getter returns an Integer,
		// hence valueOf.
		assertEquals(Integer.valueOf(1), TolkuConversation.getConversation(conversation).getCountMessageUnread());
	}

	@Test
	public void messagesAndChatsOfTheSameTimeKeepTheirOrder() {
		// Both messages have the same timestamp, 5. Collections.sort is stable, so the input order
		// stays only if the comparator treats equal times as equal.
		Message first = new Message(null, "a", null, "s", "c", 5L), second = new Message(null, "b", null, "s", "c", 5L);
		List<Message> messages = new ArrayList<Message>(Arrays.asList(first, second));
		Collections.sort(messages, new MessageSort());
		assertEquals(Arrays.asList(first, second), messages);

		// two chats without a last message yet
		List<ItemChat> chats = Arrays.asList(new ItemChat(), new ItemChat());
		// Sorted on a copy so the original order remains to compare against.
		List<ItemChat> sorted = new ArrayList<ItemChat>(chats);
		Collections.sort(sorted, new ItemChatSort());
		assertEquals(chats, sorted);
	}

	@Test
	public void withoutContextEachCallAnswersItsOwnCode() {
		// Each call is checked right after it returns, so null-context answers come synchronously,
		// each with its own code: -4, -2, -3.
		Answer answer = new Answer();
		Tolku.registerNewUser(null, "id", "Ana", answer);
		answer.isError(-4, "context is null");
		Tolku.unregisterUser(null, answer = new Answer());
		answer.isError(-2, "context is null");
		TolkuConversation.startSingleConversation(null, "id", answer = new Answer());
		answer.isError(-3, "context is null");
		TolkuMessage.sendMessage(null, "Hi", "conversation", answer = new Answer());
		// sendMessage with a null context gives no answer at all, so result stays null.
		assertNull(answer.result);
	}

	@Test
	public void emptyIdsNamesAndTextsAreRefused() {
		// A registered user lets the conversation and message calls get past the -1 not-registered
		// check to their input checks.
		register(unique("ana"), "Ana Lopez");
		Answer answer = new Answer();
		Tolku.registerNewUser(context, "", "Ana", answer);
		answer.isError(-2, "No user id was given.");
		Tolku.registerNewUser(context, "id", "", answer = new Answer());
		answer.isError(-3, "No user name was given.");
		TolkuConversation.startSingleConversation(context, "", answer = new Answer());
		answer.isError(-2, "No user id was given.");
		TolkuMessage.sendMessage(context, "", "conversation", answer = new Answer());
		answer.isError(-2, "The message is empty.");
		TolkuMessage.sendMessage(context, "Hi", null, answer = new Answer());
		// A null conversation counts as missing, like the empty text above.
		answer.isError(-3, "No conversation was given.");
	}

	@Test
	public void withNoRegisteredUserTheChatRefuses() {
		// With no registered user, every call answers -1 with the same text, and getChats gives
		// null.
		Answer answer = new Answer();
		Tolku.unregisterUser(context, answer);
		answer.isError(-1, "The user is not registered in the chat.");
		TolkuConversation.startSingleConversation(context, "id", answer = new Answer());
		answer.isError(-1, "The user is not registered in the chat.");
		TolkuMessage.sendMessage(context, "Hi", "conversation", answer = new Answer());
		answer.isError(-1, "The user is not registered in the chat.");
		assertNull(TolkuConversation.getChats(context));
	}

	@Test
	public void withoutConnectivityNoMessageIsSent() {
		register(unique("ana"), "Ana Lopez");
		// A null active network makes CheckConnectivity report false, and sendMessage answers -4.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Answer answer = new Answer();
		TolkuMessage.sendMessage(context, "Hi", "conversation", answer);
		answer.isError(-4, "No internet connection.");
	}

	@Test
	public void aUserTheChatServerDoesNotKnowIsReported() {
		register(unique("ana"), "Ana Lopez");
		// An app user id that has no TolkuUser on the server makes starting a chat fail with -1.
		start(unique("nobody")).isError(-1, "Some chat users could not be loaded.");
	}
}
