/*
 * Wraps every Parse backend call the app makes: user rows (Wooguest and TolkuUser), wall messages
 * (Woomessage), blocks, profile photos, travels, countries and cities, Woopie stays at Woop
 * places, and Yuup counts. A caller sets one listener per area through the chained setters and
 * then calls a method; results come back only through that listener, except for the few methods
 * that return a boolean or a ParseObject. Work runs in three ways: Parse InBackground calls,
 * AsyncTasks whose onPostExecute fires the listener on the UI thread, and plain blocking find or
 * save calls on the caller's thread. Most user-bound operations first resolve the user's Wooguest
 * row through getParseUserWithIdAndEmail. Cities and countries are matched by their "wooid" and
 * are created on the fly when missing.
 */
package com.selralia.woootrip.conn.parse;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.SaveCallback;
import com.selralia.bases.utils.FileUtils;
import com.selralia.woootrip.Constants;
import com.selralia.woootrip.conn.parse.models.Places;
import com.selralia.woootrip.models.City;
import com.selralia.woootrip.models.Country;
import com.selralia.woootrip.models.PlanType;
import com.selralia.woootrip.models.ProfilePhoto;
import com.selralia.woootrip.models.Travel;
import com.selralia.woootrip.models.User;
import com.selralia.woootrip.models.WallMessage;
import com.selralia.woootrip.models.Woopie;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class ParseConnManager {

	private static final String TAG = ParseConnManager.class.getName();
	
	/**
	 * One listener per area. Each is called without a null check when a result arrives, so the
	 * matching setter must run before any method that reports to it.
	 */
	private ParseUserCallbacks parseUserCallbacks;
	private ParseWallCallbacks parseWallCallbacks;
	public ParseExistTolkuUserCallbacks parseExistTolkuUserCallbacks;
	public ParseBlockCallbacks parseBlockCallbacks;
	public ParseCityCallbacks parseCityCallbacks;
	public ParseTravelCallbacks parseTravelCallbacks;
	public ParseProfilePhotosCallbacks parseProfilePhotosCallbacks;
	public ParseWoopiesCallbacks parseWoopiesCallbacks;
	public ParseYuupiesCallbacks parseYuupiesCallbacks;
	
	/**
	 * Row cap passed to setLimit on most queries, and rows beyond it are ignored. For example, a
	 * country with 1,200 cities has only 1,000 of them considered by applyFilters.
	 */
	private static final int LIMIT = 1000;
	
	/**
	 * Reports for user lookups and saves. The int codes are chosen per method; for example, the
	 * login and load lookups send -1 for no match and 0 for a failed query.
	 */
	public interface ParseUserCallbacks {
		void userCreatedSuccessfully(User user);
		void errorCreatingUser(int errorCode);
		void userFound(User user);
		void userFindError(int errorCode);
		void userSavedSuccessfully();
		void userSavedFailed();
		void userLstReceived(List<User> userLst);
	}
	
	public interface ParseWallCallbacks {
		void wallMessagesReceivedSuccessfully(List<WallMessage> wallMessages);
		void wallMessagesReceivedFailed();
		void wooMessagePublishedSuccessfully(WallMessage wMessage);
		void wooMessagePublishedFailed();
		void wallMessageDeletedSuccessfully();
		void wallMessageDeletedError();
	}
	
	/**
	 * Outcome of existTolkuUserWithId: a row was found, no row exists, or any other Parse error
	 * occurred.
	 */
	public interface ParseExistTolkuUserCallbacks {
		void tolkuUserExist();
		void tolkuUserNotFound();
		void tolkuUserError();
	}
	
	/**
	 * isBlocked passes both User arguments back as given, and false stands both for "not blocked"
	 * and for any failure.
	 */
	public interface ParseBlockCallbacks {
		void blockedListReceived(List<User> usersLst);
		void userBlockedSuccessfully();
		void userBlockedFailed();
		void userUnblockedSuccessfully();
		void userUnblockedFailed();
		void isBlocked(boolean blocked, User blockedBy, User blockedUser);
	}
	
	public interface ParseCityCallbacks {
		void countryLstReceivedSuccessfully(List<Country> countryLst);
		void countryLstReceivedFailed();
	}
	
	/**
	 * getTravelList sends travelNotFound(1) for an empty page and travelNotFound(0) for a failed
	 * query.
	 */
	public interface ParseTravelCallbacks {
		void travelReceived(List<Travel> mTravelLst);
		void travelNotFound(int errorCode);
	}
	
	/**
	 * In the methods here, profilePhotosNotFound always receives 0, whether the result was empty
	 * or the query failed.
	 */
	public interface ParseProfilePhotosCallbacks {
		void profilePhotosReceived(List<ProfilePhoto> photosLst);
		void profilePhotosNotFound(int errorCode);
		void photoDeletedSuccessfully();
		void photoDeletedFailed();
	}
	
	/**
	 * woopiesCountReceived carries -1 as the count when counting fails. woopReceived(null) also
	 * reports the failures of getCoordsOfWoopie.
	 */
	public interface ParseWoopiesCallbacks {
		void woopiesCountReceived(int count, boolean now, String placeId);
		void woopCoordsReceived(double lat, double lon);
		void woopReceived(String name);
		void woopieSubmittedSuccessfully();
		void woopieSubmittedFailed();
		void isWoopie(String woopieId);
		void didWoopout(boolean success);
		void woopieCalendarOutReceived(Calendar cal);
	}
	
	/**
	 * yuupsReceived reports the stored count, or 0 for none, and yuupieMade reports whether an
	 * increment was saved; both hand back the Place that was asked about.
	 */
	public interface ParseYuupiesCallbacks {
		void yuupsReceived(Places.Place place, int yuups);
		void yuupieMade(Places.Place place, boolean success);
	}
	
	/**
	 * Each setter returns this, so several listeners can be set in one chained expression.
	 */
	public ParseConnManager setParseUserListener(ParseUserCallbacks parseUser) {
		parseUserCallbacks = parseUser;
		return this;
	}
	
	public ParseConnManager setParseWallListener(ParseWallCallbacks parseWall) {
		parseWallCallbacks = parseWall;
		return this;
	}
	
	public ParseConnManager setParseTolkuUserListener(ParseExistTolkuUserCallbacks parseTolkuUser) {
		parseExistTolkuUserCallbacks = parseTolkuUser;
		return this;
	}
	
	public ParseConnManager setParseBlockCallbacks(ParseBlockCallbacks parseBlock) {
		parseBlockCallbacks = parseBlock;
		return this;
	}
	
	public ParseConnManager setParseCityCallbacks(ParseCityCallbacks parseCity) {
		parseCityCallbacks = parseCity;
		return this;
	}
	
	public ParseConnManager setParseTravelCallbacks(ParseTravelCallbacks parseTravel) {
		parseTravelCallbacks = parseTravel;
		return this;
	}
	
	public ParseConnManager setProfilePhotosCallbacks(ParseProfilePhotosCallbacks parseProfilePhotos) {
		parseProfilePhotosCallbacks = parseProfilePhotos;
		return this;
	}
	
	public ParseConnManager setParseWoopiesCallbacks(ParseWoopiesCallbacks parseWoopies) {
		parseWoopiesCallbacks = parseWoopies;
		return this;
	}
	
	public ParseConnManager setParseYuupiesCallbacks(ParseYuupiesCallbacks parseYuupies) {
		parseYuupiesCallbacks = parseYuupies;
		return this;
	}

	/**
	 * Blocking check used by saveUserInParse. With a parseId it fetches that row directly, and a
	 * missing or failed fetch surfaces as the declared ParseException. Without one it falls back
	 * to the id-or-email match, whose failure surfaces as IllegalStateException.
	 */
	public boolean existsUserInParse(User user) throws ParseException {
		boolean exists = true;
		
		if(user.parseId != null && user.parseId.length() > 0) {
			ParseQuery<ParseObject> queryUserId = ParseQuery.getQuery("Wooguest");
			ParseObject po;
			// ParseQuery.get throws rather than returning null when no row has the id, so callers
			// must handle ParseException for the "absent" case too.
			po = queryUserId.get(user.parseId);
			if(po == null) {
				exists = false;
			}
		} else{
			ParseObject po = getParseUserWithIdAndEmail(user);
			if(po == null) {
				exists = false;
			}
		}
		
		return exists;
	}
	
	/**
	 * Asynchronous lookup by the "woooid" field. Both "no row" and a failed query arrive as
	 * userFound(null), so the listener cannot tell them apart.
	 */
	public void getUserWithWooid(String woooid) {

		ParseQuery<ParseObject> queryUserId = ParseQuery.getQuery("Wooguest");
		queryUserId.whereEqualTo("woooid", woooid);
		queryUserId.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> poLst, ParseException e) {
				// When several rows share the woooid, only the first one returned is used.
				if(e == null && poLst.size() > 0) {
					User user = User.createUserFromParse(poLst.get(0));
					parseUserCallbacks.userFound(user);
				} else{
					parseUserCallbacks.userFound(null);
				}
			}
		});
	}
	
	/** Throws IllegalStateException when the lookup fails, so a failure is not taken for "no such user". */
	public ParseObject getParseUserWithIdAndEmail(User user) {
		
		ParseObject po = null;
		
		// Two single-field queries are combined with ParseQuery.or, so a row matches if either its
		// woooid equals user.id or its email equals user.email. The first match wins, and null
		// means no row matched.
		ParseQuery<ParseObject> queryUserId = ParseQuery.getQuery("Wooguest");
		queryUserId.whereEqualTo("woooid", user.id);
		
		ParseQuery<ParseObject> queryUserEmail = ParseQuery.getQuery("Wooguest");
		queryUserEmail.whereEqualTo("email", user.email);
		List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
		queries.add(queryUserId);
		queries.add(queryUserEmail);
		
		ParseQuery<ParseObject> queryUser = ParseQuery.or(queries);
		
		try {
			// find blocks the calling thread. Callers in this class either run it inside
			// doInBackground or wait for it on their own thread.
			List<ParseObject> poLst = queryUser.find();
			if(poLst != null && poLst.size() > 0)
				po = poLst.get(0);
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
		
		return po;
	}
	
	/**
	 * Fetches every Wooguest row with this email and tries the password against each stored hash
	 * in turn, so the first row that matches wins. The code is -1 when no row matched (including
	 * no rows at all) and 0 when the query failed.
	 */
	public void getParseUserWithEmailAndPassword(String email, final String password) {
		
		ParseQuery<ParseObject> queryUser = ParseQuery.getQuery("Wooguest");
		queryUser.whereEqualTo("email", email);
		queryUser.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> poLst, ParseException e) {
				if(e == null && poLst != null) { 
					for(ParseObject po : poLst) {
						if(checkPassword(password, po.getString("password"))) {
							User user = User.createUserFromParse(po);
							// The user keeps the password typed, as registering leaves it, not its hash
							user.password = password;
							parseUserCallbacks.userFound(user);
							return;
						}
					}
					parseUserCallbacks.userFindError(-1);
				} else{
					parseUserCallbacks.userFindError(0);
				}
			}
		});
	}
	
	/** The password as stored: a random salt and its PBKDF2 hash, "salt:hash" in Base64. */
	public static String hashPassword(String password) {
		// A fresh 16-byte salt per call means hashing the same password twice gives different
		// strings. Stored values can therefore only be compared through checkPassword.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		// 16 salt bytes encode to 24 Base64 characters and the 32-byte hash to 44, so the stored
		// value is 69 characters including the colon. NO_WRAP keeps line breaks out of both parts.
		return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(pbkdf2(password, salt), Base64.NO_WRAP);
	}
	
	/** Whether the password matches one stored by hashPassword. */
	public static boolean checkPassword(String password, String stored) {
		// Base64 output never contains a colon, so a value made by hashPassword splits into
		// exactly two parts. A null value or any other shape yields false without hashing.
		String[] parts = stored != null ? stored.split(":") : new String[0];
		// The salt decoded from the first part is fed back into pbkdf2, and the resulting bytes
		// are compared with the decoded second part.
		return parts.length == 2 && MessageDigest.isEqual(Base64.decode(parts[1], Base64.NO_WRAP),
				pbkdf2(password, Base64.decode(parts[0], Base64.NO_WRAP)));
	}
	
	private static byte[] pbkdf2(String password, byte[] salt) {
		try {
			// 10000 is the iteration count and 256 the key length in bits, giving 32 bytes.
			// hashPassword and checkPassword share this method, so changing either value stops
			// every stored password from matching.
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
		} catch (GeneralSecurityException e) {
			// A missing algorithm becomes an unchecked exception, so callers need no checked
			// handling.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Creates the Wooguest row for a new email sign-up unless a row already matches by id or
	 * email. The task returns 1 when the row is created and 0 when the lookup, save or
	 * installation link fails. It returns -1 when the user already exists, after copying that
	 * row's objectId into user.parseId. Only 1 reaches userCreatedSuccessfully; 0 and -1 go to
	 * errorCreatingUser as the code.
	 */
	public void registerUser(final User user) {
		
		AsyncTask<Void, Void, Integer> saveUserTask = new AsyncTask<Void, Void, Integer>() {
			
			@Override
			protected Integer doInBackground(Void... params) {
				int result = 1;
				
				ParseObject existingUser;
				try {
					existingUser = getParseUserWithIdAndEmail(user);
				} catch (IllegalStateException e) {
					return 0;
				}
				if(existingUser == null) {
					ParseObject pUser = new ParseObject("Wooguest");
					// The email is stored as the woooid, which is why publishWallMessage also
					// matches woooid against user.email.
					pUser.put("woooid", user.email);
					pUser.put("name", user.name);
					pUser.put("lastname", user.lastname);
					// A Facebook or Google+ user has no password
					if(user.password != null)
						pUser.put("password", hashPassword(user.password));
					pUser.put("email", user.email);
					pUser.put("registerType", Constants.REGISTER_TYPE.EMAIL);
					
					try {
						// The row is saved first so that its objectId exists to copy into
						// user.parseId. The current installation is then pointed at it, tying this
						// device to the user.
						pUser.save();
						ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						if (installation != null) {
							user.parseId = pUser.getObjectId();
							installation.put("user", pUser);
							installation.save();
						} else{
							result = 0;
						}
					} catch (ParseException e) {
						e.printStackTrace();
						result = 0;
					}
				} else{
					user.parseId = existingUser.getObjectId();
					result = -1;
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(result > 0) {
					parseUserCallbacks.userCreatedSuccessfully(user);
				} else{
					parseUserCallbacks.errorCreatingUser(result);
				}
			}
		};
		saveUserTask.execute();
	}
	
	/**
	 * Sets "username" on the TolkuUser row with this userId. Success is not reported and the
	 * background save's outcome is ignored. A missing row gives userFindError(-1) and a failed
	 * query gives userFindError(0).
	 */
	public void updateUsername(String id, final String userName) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("TolkuUser");
		query.whereEqualTo("userId", id);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> poLst, ParseException e) {
				if(e == null && poLst != null) {
					if(poLst.size() > 0) {
						poLst.get(0).put("username", userName);
						poLst.get(0).saveInBackground();
					} else{
						parseUserCallbacks.userFindError(-1);
					}
				} else{
					parseUserCallbacks.userFindError(0);
				}
			}
		});
	}
	
	/**
	 * The same woooid lookup as getUserWithWooid, but with distinct codes: -1 for no row and 0 for
	 * a failed query.
	 */
	public void loadUserFromParse(String auth_token) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Wooguest");
		query.whereEqualTo("woooid", auth_token);
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> poLst, ParseException e) {
				if(e == null && poLst != null) { 
					if(poLst.size() > 0) {
						User user = User.createUserFromParse(poLst.get(0));
						parseUserCallbacks.userFound(user);
					} else{
						parseUserCallbacks.userFindError(-1);
					}
				} else{
					parseUserCallbacks.userFindError(0);
				}
			}
		});
	}
	
	/**
	 * Upserts the profile. It picks the row to write (a new row, the row fetched by parseId, or
	 * the row found by id or email), then resolves the city, attaches a resized photo, copies the
	 * set fields and links the installation. The task returns 0 for success and -1 when any step
	 * throws, so every failure reaches userSavedFailed.
	 */
	public void saveUserInParse(final User _user) {
		
		AsyncTask<Void, Void, Integer> taskSaveUserInParse = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				int result = 0;
				
				try{
					ParseObject pUser;
					// existsUserInParse decides between a new row and an existing one. Its
					// IllegalStateException and ParseException both fall into the catches at the
					// end.
					if(!existsUserInParse(_user)) {
						Log.d("PROFILE_SAVING", "User doesn't exists. Creating one");
						pUser = new ParseObject("Wooguest");
						Log.d("PROFILE_SAVING", "User created!");
					} else{
						if(_user.parseId != null) {
							Log.d("PROFILE_SAVING", "User exists and have parseId. Getting " + _user.parseId);
							ParseQuery<ParseObject> queryUserId = ParseQuery.getQuery("Wooguest");
							pUser = queryUserId.get(_user.parseId);
							Log.d("PROFILE_SAVING", "User get! ");
						} else{
							Log.d("PROFILE_SAVING", "User exists but not have parseId. Getting " + _user.email + " or id " + _user.id);
							pUser = getParseUserWithIdAndEmail(_user);
							pUser.setObjectId(pUser.getObjectId());
							Log.d("PROFILE_SAVING", "User get! " + pUser.getObjectId() );
						}
					}
					
					if(pUser != null) {
						
						if(_user.city != null) {
							
							Log.d("PROFILE_SAVING", "saving city...");
							
							// The city is matched by its "wooid". A failed city query is only
							// logged and treated as "not found", so a new City row is created
							// instead.
							ParseQuery<ParseObject> queryCity = ParseQuery.getQuery("City");
							queryCity.include("Country");
							queryCity.whereEqualTo("wooid", _user.city.id);
							queryCity.setLimit(LIMIT);
							List<ParseObject> pCityLst = null;
							try {
								pCityLst = queryCity.find();
							} catch (ParseException e) {
								e.printStackTrace();
							}
							if(pCityLst != null && pCityLst.size() > 0) {
								Log.d("PROFILE_SAVING", "city found in parse!");
								pUser.put("city", pCityLst.get(0));
							} else{
								Log.d("PROFILE_SAVING", "this city doesn't exists in parse, so let's create!");
								ParseObject parseCity = new ParseObject("City");
								parseCity.put("wooid", _user.city.id);
								parseCity.put("name", _user.city.name);
								// Unlike the city query, a failing country query throws out of the
								// task, and the whole save reports failure.
								ParseQuery<ParseObject> queryCountry = ParseQuery.getQuery("Country");
								queryCountry.setLimit(LIMIT);
								List<ParseObject> pCountryLst = queryCountry.whereEqualTo("wooid", _user.city.country.id).find();
								ParseObject parseCountry;
								if(pCountryLst.size() > 0) {
									Log.d("PROFILE_SAVING", "country found in parse!");
									parseCountry = pCountryLst.get(0);
								} else{
									Log.d("PROFILE_SAVING", "this country doesn't exists in parse, so let's create!");
									parseCountry = new ParseObject("Country");
									parseCountry.put("wooid", _user.city.country.id);
									parseCountry.put("name", _user.city.country.name);
								}
								parseCity.put("country", parseCountry);
								// Saving the city also stores a country built just above, because
								// Parse saves the unsaved objects a row points to.
								parseCity.save();
								Log.d("PROFILE_SAVING", "city saved!");
								pUser.put("city", parseCity);
							}
						}
						
						if(_user.getUserImagePath() != null) {
							
							Log.d("PROFILE_SAVING", "creating image bitmap...");
							// The image is decoded at SIZE_PHOTO by SIZE_PHOTO and re-encoded.
							// When the path yields no bitmap, the stored profileImage is left as
							// it was.
							Bitmap bmp = FileUtils.getBitmapFromImageFilePath(Constants.SIZES.SIZE_PHOTO, Constants.SIZES.SIZE_PHOTO, _user.getUserImagePath());
							Log.d("PROFILE_SAVING", "bitmap created! creating parse file...");
							if(bmp != null) {
								ParseFile file = new ParseFile("profile.png", FileUtils.convertBitmapToByteArray(bmp));
								if(file != null) {
									pUser.put("profileImage", file);
								}
								Log.d("PROFILE_SAVING", "parse file created!");
							}
						}
						
						Log.d("PROFILE_SAVING", "saving user data...");
						// woooid falls back to the email when there is no id, matching how
						// registerUser fills it.
						if(_user.id != null) {
							pUser.put("woooid", _user.id);
						} else{
							pUser.put("woooid", _user.email);
						}
						if(_user.email != null)
							pUser.put("email", _user.email);
						if(_user.alias != null)
							pUser.put("alias", _user.alias);
						// For age and gender, 0 means "unset", so a real 0 is never written. Null
						// fields are likewise skipped and keep their stored values.
						if(_user.age != 0)
							pUser.put("age", _user.age);
						if(_user.birthDate != null)
							pUser.put("birthDate", _user.birthDate);
						if(_user.gender != 0)
							pUser.put("gender", _user.gender);
						// showAlias and registerType are written unconditionally, so they always
						// overwrite what the row held.
						pUser.put("showAlias", _user.showAlias);
						if(_user.name != null)
							pUser.put("name", _user.name);
						if(_user.lastname != null)
							pUser.put("lastname", _user.lastname);
						// Each save rehashes with a new salt, so the stored value changes even
						// when the password itself does not.
						if(_user.password != null)
							pUser.put("password", hashPassword(_user.password));
						if(_user.status != null)
							pUser.put("status", _user.status);
						if(_user.planType != null)
							pUser.put("plantype", _user.planType.description);
						pUser.put("registerType", _user.registerType);
						
						pUser.save();
						Log.d("PROFILE_SAVING", "user data saved!");
						
						Log.d("PROFILE_SAVING", "put user in the installation object...");
						// The installation is linked only after the user row is saved. A missing
						// installation is skipped without counting as a failure.
						ParseInstallation installation = ParseInstallation.getCurrentInstallation();
						if (installation != null) {
							installation.put("user", pUser);
							installation.save();
						}
						Log.d("PROFILE_SAVING", "installation object saved!");
					}
				} catch(IllegalArgumentException | IllegalStateException e) {
					result = -1;
				} catch (ParseException e) {
					result = -1;
				}
				
				return result;
			}
			
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(result == 0) {
					parseUserCallbacks.userSavedSuccessfully();
				} else{
					parseUserCallbacks.userSavedFailed();
				}
			}
		};
		taskSaveUserInParse.execute();
	}
	
	/**
	 * Narrows a Woomessage query in place. A plan filter requires "planType" to equal its
	 * description. A country filter requires the author ("wooguest") to live in one of that
	 * country's cities. The country path runs three blocking queries in order (country, its
	 * cities, the users in those cities), each capped at LIMIT.
	 */
	public void applyFilters(PlanType filterPlanType, Country filterCountry, ParseQuery<ParseObject> queryMsgs) throws ParseException {
		if(filterPlanType != null) {
			queryMsgs.whereEqualTo("planType", filterPlanType.description);
		}
		
		if(filterCountry != null) {
			ParseQuery<ParseObject> innerQueryUser = ParseQuery.getQuery("Wooguest");
			innerQueryUser.include("city");
			innerQueryUser.include("city.country");
			
			ParseQuery<ParseObject> queryCou = ParseQuery.getQuery("Country");
			List<ParseObject> pCountryLst;
			
			innerQueryUser.setLimit(LIMIT);
			queryCou.setLimit(LIMIT);
			// No message matches until the country's users are found.
			queryMsgs.whereContainedIn("wooguest", new ArrayList<ParseObject>());
			pCountryLst = queryCou.whereEqualTo("wooid", filterCountry.id).find();
			if(pCountryLst.size() > 0) {
				ParseQuery<ParseObject> queryCity = ParseQuery.getQuery("City");
				queryCity.setLimit(LIMIT);
				List<ParseObject> pCityLst = queryCity.whereEqualTo("country", pCountryLst.get(0)).find();
				if(pCityLst.size() > 0) {
					innerQueryUser.setLimit(LIMIT);
					List<ParseObject> pUserLst = innerQueryUser.whereContainedIn("city", pCityLst).find();
					// Found users replace the empty constraint on "wooguest". If the country, its
					// cities or their users are missing, the empty list stays and the query
					// returns nothing.
					if(pUserLst.size() > 0) {
						queryMsgs.whereContainedIn("wooguest", pUserLst);
					}
				}
				
			}
		}
	}
	
	/**
	 * The lookup blocks the caller while the delete runs in the background. A missing id, a failed
	 * lookup and a failed delete all end in wallMessageDeletedError.
	 */
	public void deletePost(String postObjectId) {
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Woomessage");
		query.whereEqualTo("objectId", postObjectId);
		try {
			List<ParseObject> poLst = query.find();
			if(poLst != null && poLst.size() > 0) {
				poLst.get(0).deleteInBackground(new DeleteCallback() {
					
					@Override
					public void done(ParseException e) {
						if(e == null) {
							parseWallCallbacks.wallMessageDeletedSuccessfully();
						} else{
							parseWallCallbacks.wallMessageDeletedError();
						}
					}
				});
			} else {
				parseWallCallbacks.wallMessageDeletedError();
			}
		} catch (ParseException e) {
			parseWallCallbacks.wallMessageDeletedError();
		}
	}
	
	/**
	 * Loads one page of a city's wall, newest first, with at most MAX_WALL_MESSAGES_DOWNLOAD
	 * messages. olderThanDate pages further back by keeping only messages created before it. A
	 * city without a City row, or any query failure, yields null and wallMessagesReceivedFailed.
	 * An empty page still counts as success and delivers an empty list.
	 */
	public void getMessagesFromCity(final City city,final City writtenFromCity, final Date olderThanDate, final Country filterCountry, final PlanType filterPlanType) {
		
		AsyncTask<Void, Void, List<ParseObject>> taskGetMessages = new AsyncTask<Void, Void, List<ParseObject>>() {

			@Override
			protected List<ParseObject> doInBackground(Void... params) {
				List<ParseObject> messageLst = null;
				
				ParseQuery<ParseObject> queryCity = ParseQuery.getQuery("City");
				queryCity.whereEqualTo("wooid", city.id);
				try {
					List<ParseObject> cityLst = queryCity.find();
					if(cityLst.size() > 0) {
						ParseQuery<ParseObject> queryMsgs = ParseQuery.getQuery("Woomessage");
						queryMsgs.whereEqualTo("city", cityLst.get(0));
						// The filter lookups may throw ParseException, which lands in the catch
						// below and turns the result into null.
						applyFilters(filterPlanType, filterCountry, queryMsgs);
						
						// The includes return the city, the author and their countries filled in,
						// rather than as bare pointers.
						queryMsgs.include("city.country");
						queryMsgs.include("wooguest.city.country");
						
						queryMsgs.setLimit(Constants.PARSE.MAX_WALL_MESSAGES_DOWNLOAD);
						queryMsgs.orderByDescending("createdAt");
						if(olderThanDate != null) {
							queryMsgs.whereLessThan("createdAt", olderThanDate);
						}
						messageLst = queryMsgs.find();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				return messageLst;
			}
			
			@Override
			protected void onPostExecute(List<ParseObject> result) {
				super.onPostExecute(result);
				
				// create plan type data
				PlanType.Data plantypeData = PlanType.PlanTypeCreator();
				
				// Each plan description is mapped to a PlanType through PlanType.Data, and
				// messages without one get null. Messages that the factory turns into null are
				// dropped.
				if(result != null) {
					List<WallMessage> wallMsgLst = new ArrayList<WallMessage>();
					for(ParseObject po : result) {
						String planTypeDescription = po.getString("planType");
						
						WallMessage wMessage = WallMessage.createWallMessageFromParse(po, city, writtenFromCity, planTypeDescription != null ? plantypeData.getPlanType(planTypeDescription) : null);
						if(wMessage != null) {
							wallMsgLst.add(wMessage);
						}
					}
					parseWallCallbacks.wallMessagesReceivedSuccessfully(wallMsgLst);
				} else{
					parseWallCallbacks.wallMessagesReceivedFailed();
				}
			}
		};
		taskGetMessages.execute();
	}
	
	/**
	 * Unfiltered page with no separate written-from city.
	 */
	public void getMessagesFromCity(final City city, final Date olderThanDate) {
		getMessagesFromCity(city, null, olderThanDate, null, null);
	}
	
	/**
	 * Unfiltered refresh with no separate written-from city.
	 */
	public void getNewMessages(final WallMessage _lastWallMessage, final City city) {
		getNewMessages(_lastWallMessage, city, null, null, null);
	}
	
	/**
	 * Fetches the messages newer than the given one. Unlike getMessagesFromCity, conversion to
	 * WallMessage happens in the background, so onPostExecute only routes the list.
	 */
	public void getNewMessages(final WallMessage _lastWallMessage, final City city, final Country filterCountry, final City writtenFromCity, final PlanType filterPlanType) {
		
		AsyncTask<Void, Void, List<WallMessage>> taskGetNewMessages = new AsyncTask<Void, Void, List<WallMessage>>() {

			@Override
			protected List<WallMessage> doInBackground(Void... params) {
				
				List<WallMessage> wMessageLst = null;
				ParseQuery<ParseObject> queryCity = ParseQuery.getQuery("City");
				queryCity.whereEqualTo("wooid", city.id);
				List<ParseObject> cityLst = null;
				try {
					cityLst = queryCity.find();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if(cityLst == null || cityLst.size() == 0) {
					return null;
				}
				
				ParseQuery<ParseObject> queryMessages = ParseQuery.getQuery("Woomessage");
				queryMessages.whereEqualTo("city", cityLst.get(0));
				queryMessages.setSkip(0);
				queryMessages.orderByDescending("createdAt");
				// timestamp must parse as a long of epoch milliseconds. Anything else throws
				// NumberFormatException from Long.valueOf.
				queryMessages.whereGreaterThan("createdAt", new Date(Long.valueOf(_lastWallMessage.timestamp)));
				queryMessages.include("wooguest.city.country");
				queryMessages.include("city.country");
				// Up to LIMIT new messages come back at once, instead of the wall's page size.
				queryMessages.setLimit(LIMIT);
				
				try {
					applyFilters(filterPlanType, filterCountry, queryMessages);
					List<ParseObject> parseWmessageLst = queryMessages.find();
					
					// The list is created only after find succeeds, so a failure returns null and
					// reaches wallMessagesReceivedFailed.
					wMessageLst = new ArrayList<WallMessage>();
					
					PlanType.Data planTypeData = PlanType.PlanTypeCreator();
					for(ParseObject po : parseWmessageLst) {
						String planType = po.getString("planType");
						wMessageLst.add(WallMessage.createWallMessageFromParse(po, city, writtenFromCity, planType != null ? planTypeData.getPlanType(planType) : null));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}	
				
				return wMessageLst;
			}
			
			@Override
			protected void onPostExecute(List<WallMessage> result) {
				super.onPostExecute(result);
				
				if(result != null) {
					parseWallCallbacks.wallMessagesReceivedSuccessfully(result);
				} else{
					parseWallCallbacks.wallMessagesReceivedFailed();
				}
			}
		};
		taskGetNewMessages.execute();
	}
	
	/**
	 * Loads the listed messages with one query per id, keeping the order of messagesId. Ids with
	 * no row are skipped. The first failed query abandons the whole batch with null. Both city
	 * arguments of the factory receive the same city.
	 */
	public void getTravelMessages(final List<String> messagesId, final City city) {
		AsyncTask<Void, Void, List<WallMessage>> taskGetMessages = new AsyncTask<Void, Void, List<WallMessage>>() {

			@Override
			protected List<WallMessage> doInBackground(Void... params) {
				List<WallMessage> wMessageLst = new ArrayList<WallMessage>();
				
				for(String id : messagesId) {
					
					ParseQuery<ParseObject> queryMessages = ParseQuery.getQuery("Woomessage");
					queryMessages.whereEqualTo("objectId", id);
					queryMessages.orderByDescending("createdAt");
					queryMessages.include("wooguest.city.country");
					queryMessages.include("city.country");
					
					try {
						List<ParseObject> messgList = queryMessages.find();
						
						// create plan type data
						PlanType.Data planTypeData = PlanType.PlanTypeCreator();
						
						if(messgList != null && messgList.size() > 0) {
							ParseObject po = messgList.get(0);
							String planType = po.getString("planType");
							wMessageLst.add(WallMessage.createWallMessageFromParse(po, city, city, planType != null ? planTypeData.getPlanType(planType) : null));
						}
					} catch (ParseException e) {
						e.printStackTrace();
						return null;
					}
				}
				
				return wMessageLst;
			}
			
			@Override
			protected void onPostExecute(List<WallMessage> result) {
				super.onPostExecute(result);
				
				if(result != null) {
					parseWallCallbacks.wallMessagesReceivedSuccessfully(result);
				} else{
					parseWallCallbacks.wallMessagesReceivedFailed();
				}
			}
		};
		taskGetMessages.execute();
	}
	
	/**
	 * Builds and saves a Woomessage. It resolves or creates the target city and the optional
	 * written-from city (each with its country), attaches a resized photo and the user's plan,
	 * then links the author's Wooguest row. Without an author row, or if the final save fails, the
	 * task returns null and the listener gets wooMessagePublishedFailed.
	 */
	public void publishWallMessage(final String message, final String image, final User user, final City city, final City writtenFromCity) {
		AsyncTask<Void, Void, ParseObject> taskPublishMessage = new AsyncTask<Void, Void, ParseObject>() {

			@Override
			protected ParseObject doInBackground(Void... params) {
				
				ParseObject pMessage = new ParseObject("Woomessage");
				ParseQuery<ParseObject> queryCity = ParseQuery.getQuery("City");
				queryCity.include("Country");
				List<ParseObject> pCityLst = null;
				queryCity.whereEqualTo("wooid", city.id);
				queryCity.setLimit(LIMIT);
				try {
					pCityLst = queryCity.find();
				} catch (ParseException e) {
					// A failed city query is only logged and handled like a missing city, so a new
					// City row is built.
					e.printStackTrace();
				}
				if(pCityLst != null && pCityLst.size() > 0) {
					pMessage.put("city", pCityLst.get(0));
				} else{
					ParseObject parseCity = new ParseObject("City");
					parseCity.put("wooid", city.id);
					parseCity.put("name", city.name);
					ParseQuery<ParseObject> queryCountry = ParseQuery.getQuery("Country");
					queryCountry.include("Country");
					queryCountry.whereEqualTo("wooid", city.country.id);
					queryCountry.setLimit(LIMIT);
					
					List<ParseObject> pCountryLst = null;
					try {
						pCountryLst = queryCountry.find();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					ParseObject parseCountry;
					if(pCountryLst != null && pCountryLst.size() > 0) {
						parseCountry = pCountryLst.get(0);
					} else{
						parseCountry = new ParseObject("Country");
						parseCountry.put("wooid", city.country.id);
						parseCountry.put("name", city.country.name);
					}
					parseCity.put("country", parseCountry);
					try {
						// A failed city save is only logged, and the message still points at that
						// city.
						parseCity.save();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					pMessage.put("city", parseCity);
				}
				
				// The written-from city follows the same find-or-create steps, but is stored under
				// "writtenFromCity" and only when given.
				if(writtenFromCity != null) {
					ParseQuery<ParseObject> queryFromCity = ParseQuery.getQuery("City");
					queryFromCity.include("Country");
					queryFromCity.whereEqualTo("wooid", writtenFromCity.id);
					queryFromCity.setLimit(LIMIT);
					
					List<ParseObject> pFromCityLst = null;
					try {
						pFromCityLst = queryFromCity.find();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if(pFromCityLst != null && pFromCityLst.size() > 0) {
						pMessage.put("writtenFromCity", pFromCityLst.get(0));
					} else{
						ParseObject parseFromCity = new ParseObject("City");
						parseFromCity.put("wooid", writtenFromCity.id);
						parseFromCity.put("name", writtenFromCity.name);
						ParseQuery<ParseObject> queryFromCountry = ParseQuery.getQuery("Country");
						queryFromCountry.include("Country");
						queryFromCountry.whereEqualTo("wooid", writtenFromCity.country.id);
						queryFromCountry.setLimit(LIMIT);
						
						List<ParseObject> pCountryLst = null;
						try {
							pCountryLst = queryFromCountry.find();
						} catch (ParseException e) {
							e.printStackTrace();
						}
						ParseObject parseFromCountry;
						if(pCountryLst != null && pCountryLst.size() > 0) {
							parseFromCountry = pCountryLst.get(0);
						} else{
							parseFromCountry = new ParseObject("Country");
							parseFromCountry.put("wooid", writtenFromCity.country.id);
							parseFromCountry.put("name", writtenFromCity.country.name);
						}
						parseFromCity.put("country", parseFromCountry);
						try {
							parseFromCity.save();
						} catch (ParseException e) {
							e.printStackTrace();
						}
						pMessage.put("writtenFromCity", parseFromCity);
					}
				}
				
				pMessage.put("message", message);
				
				if(image != null) {
					Log.d(TAG, "creating image bitmap...");
					Bitmap bmp = FileUtils.getBitmapFromImageFilePath(Constants.SIZES.SIZE_PHOTO, Constants.SIZES.SIZE_PHOTO, image);
					Log.d(TAG, "bitmap created! creating parse file...");
					if(bmp != null) {
						ParseFile file = new ParseFile("message.png", FileUtils.convertBitmapToByteArray(bmp));
						if(file != null) {
							pMessage.put("photoImage", file);
						}
						Log.d(TAG, "parse file created!");
					}
				}
				
				// An empty description counts as no plan, so the message gets no planType.
				if(user.planType != null && user.planType.description.length() > 0) {
					pMessage.put("planType", user.planType.description);
				}
				
				// get the wooguest and set it to the message
				ParseQuery<ParseObject> queryUserId = ParseQuery.getQuery("Wooguest");
				// Both branches match the "woooid" field: one against the id, the other against
				// the email that registerUser stores there.
				queryUserId.whereEqualTo("woooid", user.id);
				
				ParseQuery<ParseObject> queryUserEmail = ParseQuery.getQuery("Wooguest");
				queryUserEmail.whereEqualTo("woooid", user.email);
				
				List<ParseQuery<ParseObject>> queryLst = new ArrayList<ParseQuery<ParseObject>>();
				queryLst.add(queryUserId);
				queryLst.add(queryUserEmail);
				
				try {
					
					ParseQuery<ParseObject> mainQuery = ParseQuery.or(queryLst);
					List<ParseObject> pUserLst = mainQuery.find();
					// Without a matching author the message is never saved, and null reports
					// failure.
					if(pUserLst.size() > 0) {
						pMessage.put("wooguest", pUserLst.get(0));
						pMessage.save();
					} else {
						pMessage = null;
					}
				} catch (ParseException e) {
					e.printStackTrace();
					pMessage = null;
				}
				
				return pMessage;
			}
			
			@Override
			protected void onPostExecute(ParseObject result) {
				super.onPostExecute(result);
				
				// create plan type data
				PlanType.Data planTypeData = PlanType.PlanTypeCreator();
				
				if(result != null) {
					String planDesciption = result.getString("planType");
					// A message saved without a plan is mapped as "NoPlan" rather than null,
					// unlike the loading paths.
					planDesciption = planDesciption != null ? planDesciption : "NoPlan";
					parseWallCallbacks.wooMessagePublishedSuccessfully(WallMessage.createWallMessageFromParse(result, city, writtenFromCity, planTypeData.getPlanType(planDesciption)));
				} else{
					parseWallCallbacks.wooMessagePublishedFailed();
				}
			}
		};
		taskPublishMessage.execute();
	}
	
	public void getAllUsers() {
	}
	
	/**
	 * Both rows are looked up on the calling thread. The blocked row is then added to the
	 * "usersBlocked" relation on my row, which is saved in the background. A failed lookup reports
	 * userBlockedFailed at once.
	 */
	public void blockUser(User me, User blockTo) {
		
		ParseObject parseMe;
		ParseObject parseBlockTo;
		try {
			parseMe = getParseUserWithIdAndEmail(me);
			parseBlockTo = getParseUserWithIdAndEmail(blockTo);
		} catch (IllegalStateException e) {
			parseBlockCallbacks.userBlockedFailed();
			return;
		}
		ParseRelation<ParseObject> relation = parseMe.getRelation("usersBlocked");
		relation.add(parseBlockTo);
		parseMe.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if(e == null) {
					parseBlockCallbacks.userBlockedSuccessfully();
				} else{
					parseBlockCallbacks.userBlockedFailed();
				}
			}
		});
	}
	
	/**
	 * Mirrors blockUser but removes the row from "usersBlocked". A failed lookup reports
	 * userUnblockedFailed at once.
	 */
	public void unblockUser(User me, User blockTo) {
		ParseObject parseMe;
		ParseObject parseBlockTo;
		try {
			parseMe = getParseUserWithIdAndEmail(me);
			parseBlockTo = getParseUserWithIdAndEmail(blockTo);
		} catch (IllegalStateException e) {
			parseBlockCallbacks.userUnblockedFailed();
			return;
		}
		ParseRelation<ParseObject> relation = parseMe.getRelation("usersBlocked");
		relation.remove(parseBlockTo);
		parseMe.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if(e == null) {
					parseBlockCallbacks.userUnblockedSuccessfully();
				} else{
					parseBlockCallbacks.userUnblockedFailed();
				}
			}
		});
	}
	
	/**
	 * Lists the rows in my "usersBlocked" relation as Users. null is sent both when my lookup
	 * fails and when the relation query fails. No setLimit is applied here, so the server's
	 * default row cap holds.
	 */
	public void getBlockedUsers(final User user) {
		ParseObject parseMe;
		try {
			parseMe = getParseUserWithIdAndEmail(user);
		} catch (IllegalStateException e) {
			parseBlockCallbacks.blockedListReceived(null);
			return;
		}
		ParseRelation<ParseObject> relation = parseMe.getRelation("usersBlocked");
		relation.getQuery().findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> poLst, ParseException ex) {
				if(ex == null) {
					// The list is sized to the result, and each row is converted in relation
					// order.
					List<User> blockedLst = new ArrayList<User>(poLst.size());
					for(ParseObject po : poLst) {
						blockedLst.add(User.createUserFromParse(po));
					}
					parseBlockCallbacks.blockedListReceived(blockedLst);
				} else{
					parseBlockCallbacks.blockedListReceived(null);
				}
			}
		});
	}
	
	/**
	 * Reads up to LIMIT rows of blockedBy's relation and checks whether isBlocked's objectId is
	 * among them. Any failure reports false.
	 */
	public void isUserBlocked(final User blockedBy, final User isBlocked) {
		ParseObject parseMe;
		ParseObject parseIsBlocked;
		try {
			parseMe = getParseUserWithIdAndEmail(blockedBy);
			parseIsBlocked = getParseUserWithIdAndEmail(isBlocked);
		} catch (IllegalStateException e) {
			parseBlockCallbacks.isBlocked(false, blockedBy, isBlocked);
			return;
		}
		
		// The anonymous callback can only read a final local, hence the copy.
		final ParseObject _parseIsBlocked = parseIsBlocked;
		
		ParseRelation<ParseObject> relation = parseMe.getRelation("usersBlocked");
		relation.getQuery().setLimit(LIMIT).findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> poLst, ParseException ex) {
				if(ex == null) {
					for(ParseObject po : poLst) {
						// objectIds are compared ignoring case, and the first hit ends the scan
						// with true.
						if(po.getObjectId().equalsIgnoreCase(_parseIsBlocked.getObjectId())) {
							parseBlockCallbacks.isBlocked(true, blockedBy, isBlocked);
							return;
						}
					}
					parseBlockCallbacks.isBlocked(false, blockedBy, isBlocked);
				} else{
					parseBlockCallbacks.isBlocked(false, blockedBy, isBlocked);
				}
			}
		});
	}
	
	/**
	 * Blocking: every ProfilePhotos row with this userId becomes a ProfilePhoto, in query order.
	 * An empty result and a failed query both give profilePhotosNotFound(0).
	 */
	public void getProfilePhotosList(String userId) {
		final List<ProfilePhoto> photosList = new ArrayList<ProfilePhoto>();
		ParseQuery<ParseObject> queryUserId = ParseQuery.getQuery("ProfilePhotos");
		queryUserId.whereEqualTo("userId", userId);
		try {
			List<ParseObject> poLst = queryUserId.find();
			if(poLst != null && poLst.size() > 0) {
				for(int i = 0; i < poLst.size(); i++){
					photosList.add(ProfilePhoto.createProfilePhotoFromParse(poLst.get(i)));
				}
				parseProfilePhotosCallbacks.profilePhotosReceived(photosList);
			} else {
				parseProfilePhotosCallbacks.profilePhotosNotFound(0);
			}
		} catch (ParseException e) {
			parseProfilePhotosCallbacks.profilePhotosNotFound(0);
		}
	}
	
	/**
	 * The lookup blocks the caller while the delete runs in the background. A missing row, a
	 * failed lookup and a failed delete all report photoDeletedFailed.
	 */
	public void removeWallPhoto(String photoId) {
		ParseQuery<ParseObject> queryUserId = ParseQuery.getQuery("ProfilePhotos");
		queryUserId.whereEqualTo("objectId", photoId);
		try {
			List<ParseObject> poLst = queryUserId.find();
			if(poLst != null && poLst.size() > 0) {
				poLst.get(0).deleteInBackground(new DeleteCallback() {
					
					@Override
					public void done(ParseException e) {
						if(e == null) {
							parseProfilePhotosCallbacks.photoDeletedSuccessfully();
						} else{
							parseProfilePhotosCallbacks.photoDeletedFailed();
						}
					}
				});
			} else {
				parseProfilePhotosCallbacks.photoDeletedFailed();
			}
		} catch (ParseException e) {
			parseProfilePhotosCallbacks.photoDeletedFailed();
		}
	}
	
	/**
	 * Blocking save of a new ProfilePhotos row. Nothing is saved without an image path or when the
	 * image does not decode, and a failed save is only logged. The caller gets no result in any
	 * case.
	 */
	public void savePhotoProfilePager(ProfilePhoto profilePhoto) {
		ParseObject pPhoto = new ParseObject("ProfilePhotos");
		if(profilePhoto.userId != null)
			pPhoto.put("userId", profilePhoto.userId);
		if(profilePhoto.getImagePath() != null) {
			Log.d(TAG, "creating image bitmap...");
			Bitmap bmp = FileUtils.getBitmapFromImageFilePath(Constants.SIZES.SIZE_PHOTO, Constants.SIZES.SIZE_PHOTO, profilePhoto.getImagePath());
			if(bmp != null) {
				ParseFile file = new ParseFile("wall.png", FileUtils.convertBitmapToByteArray(bmp));
				if(file != null) {
					pPhoto.put("photo", file);
				}
				try {
					pPhoto.save();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Blocking: fills a Travel row from the model, links it to the Wooguest row with mUser.parseId
	 * and saves it. Returns true only after a successful save. An unknown parseId or any failure
	 * gives false, with nothing stored.
	 */
	public boolean createTravel(final Travel newTravel, final User mUser) {
		ParseObject pTravel = new ParseObject("Travel");
		if(newTravel.getImagePath() != null) {
			Log.d(TAG, "creating image bitmap...");
			Bitmap bmp = FileUtils.getBitmapFromImageFilePath(Constants.SIZES.SIZE_PHOTO, Constants.SIZES.SIZE_PHOTO, newTravel.getImagePath());
			Log.d(TAG, "bitmap created! creating parse file...");
			if(bmp != null) {
				ParseFile file = new ParseFile("trip.png", FileUtils.convertBitmapToByteArray(bmp));
				if(file != null) {
					pTravel.put("placePhoto", file);
				}
				Log.d(TAG, "parse file created!");
			}
		}
		// Only set values are written, so a partly filled Travel leaves those fields absent.
		if(newTravel.calIn != null)
			pTravel.put("dateIn", newTravel.calIn);
		if(newTravel.calOut != null)
			pTravel.put("dateOut", newTravel.calOut);
		if(newTravel.getTravelName() != null)
			pTravel.put("travelName", newTravel.getTravelName());
		
		ParseQuery<ParseObject> queryUserId = ParseQuery.getQuery("Wooguest");
		queryUserId.whereEqualTo("objectId", mUser.parseId);
		try {
			List<ParseObject> pUserLst = queryUserId.find();
			if(pUserLst.size() > 0) {
				pTravel.put("user", pUserLst.get(0));
				pTravel.save();
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Blocking: loads the Travel row by mTravel.id, overwrites only the fields that are set, and
	 * saves it. Returns false when the row is missing or a query or save fails.
	 */
	public boolean editTravel(final Travel mTravel) {
		ParseQuery<ParseObject> queryTravel = ParseQuery.getQuery("Travel");
		queryTravel.whereEqualTo("objectId", mTravel.id);
		try {
			List<ParseObject> travelList = queryTravel.find();
			if(travelList != null && travelList.size() > 0) {
				if(mTravel.getImagePath() != null) {
					Log.d(TAG, "creating image bitmap...");
					Bitmap bmp = FileUtils.getBitmapFromImageFilePath(Constants.SIZES.SIZE_PHOTO, Constants.SIZES.SIZE_PHOTO, mTravel.getImagePath());
					Log.d(TAG, "bitmap created! creating parse file...");
					if(bmp != null) {
						ParseFile file = new ParseFile("trip.png", FileUtils.convertBitmapToByteArray(bmp));
						if(file != null) {
							travelList.get(0).put("placePhoto", file);
						}
						Log.d(TAG, "parse file created!");
					}
				}
				if(mTravel.calIn != null)
					travelList.get(0).put("dateIn", mTravel.calIn);
				if(mTravel.calOut != null)
					travelList.get(0).put("dateOut", mTravel.calOut);
				if(mTravel.getTravelName() != null)
					travelList.get(0).put("travelName", mTravel.getTravelName());
				travelList.get(0).save();
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Blocking and paged by countMoreTravel, with skip equal to page size times page number. With
	 * a page size of 10, countMoreTravel 2 skips 20 rows and returns rows 21 to 30, latest dateOut
	 * first. If the Wooguest row is missing or its query fails, no callback fires.
	 */
	public void getTravelList(String userId, int countMoreTravel) {
		int num = Constants.PARSE.MAX_TRAVEL_DOWNLOADED;
		int countTravel = num * countMoreTravel;
		List<Travel> travelList = new ArrayList<Travel>(); 
		ParseQuery<ParseObject> queryTravel = ParseQuery.getQuery("Travel");
		ParseQuery<ParseObject> queryUser = ParseQuery.getQuery("Wooguest");
		queryUser.whereEqualTo("objectId", userId);
		List<ParseObject> userList = null;
		try {
			userList = queryUser.find();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if(userList != null && userList.size() > 0) {
			ParseObject parseUser = userList.get(0);
			queryTravel.whereEqualTo("user", parseUser);
			queryTravel.orderByDescending("dateOut");
			queryTravel.setLimit(num);
			queryTravel.setSkip(countTravel);
			try {
				List<ParseObject> poLst = queryTravel.find();
				if(poLst != null && poLst.size() > 0) {
					for(int i = 0; i < poLst.size(); i++){
						travelList.add(Travel.createTravelFromParse(poLst.get(i)));
					}
					parseTravelCallbacks.travelReceived(travelList);
				} else {
					parseTravelCallbacks.travelNotFound(1);
				}
			} catch (ParseException e) {
				parseTravelCallbacks.travelNotFound(0);
			}
		}
	}
	
	/**
	 * Loads up to LIMIT countries in the background and maps each one. A failed query gives
	 * countryLstReceivedFailed, and an empty table gives an empty list.
	 */
	public void getCountries() {
		AsyncTask<Void, Void, List<ParseObject>> getCountriesTask = new AsyncTask<Void, Void, List<ParseObject>>() {
			
			@Override
			protected List<ParseObject> doInBackground(Void... params) {
				List<ParseObject> parseCountryLst = null;
				ParseQuery<ParseObject> queryCity = ParseQuery.getQuery("Country");
				queryCity.include("Country");
				queryCity.setLimit(LIMIT);
				
				try {
					parseCountryLst = queryCity.find();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				return parseCountryLst;
			}
			
			@Override
			protected void onPostExecute(List<ParseObject> result) {
				super.onPostExecute(result);
				
				if(result != null) {
					List<Country> countryLst = new ArrayList<Country>();
					for(ParseObject parseCountry : result) {
						countryLst.add(Country.getCountryFromParse(parseCountry));
					}
					parseCityCallbacks.countryLstReceivedSuccessfully(countryLst);
				} else{
					parseCityCallbacks.countryLstReceivedFailed();
				}
			}
		};
		getCountriesTask.execute();
	}
	
	/**
	 * Counts Woopie stays at woopie's place, matched through the Woop row with the same googleId.
	 * With now true, only stays running at this moment count (dateIn before the current time and
	 * dateOut after it); otherwise every stay counts. A failed count is reported as -1. A woopie
	 * without a place gets no callback.
	 */
	public void getWoopiesNowIn(final Woopie woopie, final boolean now) {
		if(woopie.place != null) {
			ParseQuery<ParseObject> queryWoopie = ParseQuery.getQuery("Woopie");
			if(now) {
				queryWoopie.whereGreaterThan("dateOut", Calendar.getInstance().getTime());
				queryWoopie.whereLessThan("dateIn", Calendar.getInstance().getTime());
				queryWoopie.setLimit(LIMIT);
			}
			ParseQuery<ParseObject> innerQueryWoopie = ParseQuery.getQuery("Woop");
			// The inner query selects Woop rows by googleId, and whereMatchesQuery keeps Woopies
			// whose "woop" points at one of them.
			innerQueryWoopie.whereEqualTo("googleId", woopie.place.place_id);
			innerQueryWoopie.setLimit(LIMIT);
			queryWoopie.whereMatchesQuery("woop", innerQueryWoopie);
			queryWoopie.setLimit(LIMIT);
			
			queryWoopie.countInBackground(new CountCallback() {
				
				@Override
				public void done(int total, ParseException exception) {
					if(exception == null) {
						parseWoopiesCallbacks.woopiesCountReceived(total, now, woopie.place.place_id);
					} else{
						parseWoopiesCallbacks.woopiesCountReceived(-1, now, woopie.place.place_id);
					}
				}
			});
		}
	}
	
	/**
	 * Fetches the Woopie together with its Woop and reports the Woop's lat and lon. Every failure,
	 * including a missing woop, is reported as woopReceived(null) rather than through
	 * woopCoordsReceived.
	 */
	public void getCoordsOfWoopie(String woopieId) {
		ParseQuery<ParseObject> queryWoopie = ParseQuery.getQuery("Woopie");
		queryWoopie.include("woop");
		queryWoopie.setLimit(LIMIT);
		queryWoopie.getInBackground(woopieId, new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject po, ParseException exc) {
				if(exc == null) {
					ParseObject pWoop = po.getParseObject("woop");
					if(pWoop != null) {
						try {
							// fetchIfNeeded loads the Woop's fields if the include left them
							// empty. It runs inside the callback and blocks there.
							pWoop.fetchIfNeeded();
							parseWoopiesCallbacks.woopCoordsReceived(pWoop.getDouble("lat"), pWoop.getDouble("lon"));
						} catch (ParseException e) {
							parseWoopiesCallbacks.woopReceived(null);
						}
					}else{
						parseWoopiesCallbacks.woopReceived(null);
					}
				} else{
					parseWoopiesCallbacks.woopReceived(null);
				}
			}
		});
	}
	
	/**
	 * Reports the "googleName" of the stay's Woop, or null when the fetch fails or no woop is
	 * attached.
	 */
	public void getWoopNameOfWoopie(String woopieId) {
		ParseQuery<ParseObject> queryWoopie = ParseQuery.getQuery("Woopie");
		queryWoopie.include("woop");
		queryWoopie.setLimit(LIMIT);
		queryWoopie.getInBackground(woopieId, new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject po, ParseException exc) {
				if(exc == null) {
					ParseObject pWoop = po.getParseObject("woop");
					if(pWoop != null) {
						parseWoopiesCallbacks.woopReceived(pWoop.getString("googleName"));
					}else{
						parseWoopiesCallbacks.woopReceived(null);
					}
				} else{
					parseWoopiesCallbacks.woopReceived(null);
				}
			}
		});
	}
	
	/**
	 * Records a stay. It finds the Woop for the place's googleId or builds one from the place,
	 * finds the user's Wooguest row, and saves a Woopie linking both with dateIn, dateOut and the
	 * place's coordinates. The task returns 1 on success and -1 when the user row is missing, its
	 * lookup fails, or the save fails.
	 */
	public void submitWoopie(final Woopie woopie) {
		AsyncTask<Void, Void, Integer> getUsersTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				int success = 1;
				
				ParseQuery<ParseObject> queryWoop = ParseQuery.getQuery("Woop");
				queryWoop.whereEqualTo("googleId", woopie.place.place_id);
				queryWoop.setLimit(LIMIT);
				
				List<ParseObject> listWoop = null;
				try {
					// A failed Woop query is only logged and treated as "no Woop", so a new Woop
					// is built from the place.
					listWoop = queryWoop.find();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				ParseObject pWoop;
				if(listWoop != null && listWoop.size() > 0) {
					pWoop = listWoop.get(0);
				} else{
					pWoop = new ParseObject("Woop");
					pWoop.put("googleId", woopie.place.place_id);
					pWoop.put("googleName", woopie.place.name);
					pWoop.put("lat", woopie.place.geometry.location.lat);
					pWoop.put("lon", woopie.place.geometry.location.lng);
				}
				
				// get pUser
				ParseObject pUser;
				try {
					pUser = getParseUserWithIdAndEmail(woopie.user);
				} catch (IllegalStateException e) {
					return -1;
				}
				if(pUser == null) {
					return -1;
				}
				// The plan is set on the user row here, and no separate save of that row follows.
				if(woopie.user.planType != null) {
					pUser.put("plantype", woopie.user.planType.description);
				}
				
				ParseObject po = new ParseObject("Woopie");
				
				// calIn and calOut are epoch milliseconds. Setting the time zone does not move the
				// instant, so getTime returns that same moment.
				Calendar calIn = Calendar.getInstance();
				calIn.setTimeZone(TimeZone.getDefault());
				calIn.setTimeInMillis(woopie.calIn);
				
				Calendar calOut = Calendar.getInstance();
				calOut.setTimeZone(TimeZone.getDefault());
				calOut.setTimeInMillis(woopie.calOut);
				
				po.put("dateIn", calIn.getTime());
				po.put("dateOut", calOut.getTime());
				po.put("woop", pWoop);
				po.put("user", pUser);
				po.put("lon", woopie.place.geometry.location.lng);
				po.put("lat", woopie.place.geometry.location.lat);
				
				try {
					po.save();
				} catch (ParseException e) {
					e.printStackTrace();
					success = -1;
				}
				
				return success;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				
				if(result == 1) {
					parseWoopiesCallbacks.woopieSubmittedSuccessfully();
				} else{
					parseWoopiesCallbacks.woopieSubmittedFailed();
				}
			}
		};
		
		getUsersTask.execute();
	}
	
	/**
	 * Removes messageId from the travel's "messagesId" list and saves the row. The save also runs
	 * when the id was not in the list, and that case still reports success. A missing travel or a
	 * failed lookup reports wallMessageDeletedError.
	 */
	public void deleteTravelPostFromProfile(String travelId, String messageId) {
		ParseQuery<ParseObject> queryTravelId = ParseQuery.getQuery("Travel");
		queryTravelId.whereEqualTo("objectId", travelId);
		try {
			List<ParseObject> poLst = queryTravelId.find();
			if(poLst != null && poLst.size() > 0) {
				List<String> list = poLst.get(0).getList("messagesId");
				if(list != null && !list.isEmpty() && list.contains((messageId))){
					  list.remove(messageId);
					  // The SDK does not see a change made inside the list it returned
					  poLst.get(0).put("messagesId", list);
				}
				poLst.get(0).saveInBackground(new SaveCallback() {
					
					@Override
					public void done(ParseException e) {
						if(e == null) {
							parseWallCallbacks.wallMessageDeletedSuccessfully();
						} else {
							parseWallCallbacks.wallMessageDeletedError();
						}
					}
				});
			} else {
				parseWallCallbacks.wallMessageDeletedError();
			}
		} catch (ParseException e) {
			parseWallCallbacks.wallMessageDeletedError();
		}
	}
	
	/**
	 * Finds the user's stay that is running right now and passes its objectId to isWoopie. null
	 * means there is no running stay, no user row, or a failed query.
	 */
	public void getWoopieUser(final User user) {
		
		AsyncTask<Void, Void, String> getWoopieUserTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				ParseObject pUser;
				try {
					pUser = getParseUserWithIdAndEmail(user);
				} catch (IllegalStateException e) {
					return null;
				}
				if(pUser != null) {
					ParseQuery<ParseObject> woopieQuery = ParseQuery.getQuery("Woopie");
					woopieQuery.whereEqualTo("user", pUser);
					woopieQuery.whereGreaterThan("dateOut", Calendar.getInstance().getTime());
					woopieQuery.whereLessThan("dateIn", Calendar.getInstance().getTime());
					woopieQuery.setLimit(LIMIT);
					try {
						List<ParseObject> list = woopieQuery.find();
						// With several overlapping running stays, the first one returned is used.
						if(list.size() > 0) {
							return list.get(0).getObjectId();
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String woopieId) {
				parseWoopiesCallbacks.isWoopie(woopieId);
			}
		};
		
		getWoopieUserTask.execute();
		
	}
	
	/**
	 * Ends a stay by setting its dateOut to now, and reports true or false through didWoopout.
	 */
	public void doWoopout(final String woopieId) {
		AsyncTask<Void, Void, Integer> doWoopoutTask = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				int result = 1;
				ParseQuery<ParseObject> woopieQuery = ParseQuery.getQuery("Woopie");
				try {
					ParseObject pWoopie = woopieQuery.get(woopieId);
					// Once dateOut is the current time, the "now" queries here, which require
					// dateOut after the current time, no longer count this stay.
					pWoopie.put("dateOut", Calendar.getInstance().getTime());
					pWoopie.save();
				} catch (ParseException e) {
					e.printStackTrace();
					result = -1;
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result > 0) {
					parseWoopiesCallbacks.didWoopout(true);
				} else{
					parseWoopiesCallbacks.didWoopout(false);
				}
			}
		};
		doWoopoutTask.execute();
		
	}
	
	/**
	 * Reports the stay's dateOut as a Calendar in the default zone, or null on failure or a
	 * missing row.
	 */
	public void getWoopieCalendarOut(String woopieId) {
		ParseQuery<ParseObject> queryWoopie = ParseQuery.getQuery("Woopie");
		queryWoopie.getInBackground(woopieId, new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject po, ParseException exc) {
				if(exc == null && po != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(po.getDate("dateOut"));
					parseWoopiesCallbacks.woopieCalendarOutReceived(cal);
				}else{
					parseWoopiesCallbacks.woopieCalendarOutReceived(null);
				}
			}
		});
	}
	
	/**
	 * getFirst fails with OBJECT_NOT_FOUND when no TolkuUser has this userId, and that is reported
	 * as tolkuUserNotFound. Every other error becomes tolkuUserError.
	 */
	public void existTolkuUserWithId(String userId) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("TolkuUser");
		query.whereEqualTo("userId", userId);
		query.getFirstInBackground(new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject po, ParseException e) {
				if(e == null) {
					parseExistTolkuUserCallbacks.tolkuUserExist();
				} else if(e.getCode() == ParseException.OBJECT_NOT_FOUND) {
					parseExistTolkuUserCallbacks.tolkuUserNotFound();
				} else{
					parseExistTolkuUserCallbacks.tolkuUserError();
				}
			}
		});
	}
	
	/**
	 * Blocking: collects the woooid of every Wooguest and removes those that appear as a TolkuUser
	 * userId, leaving the users without a TolkuUser row. The result is only logged. A failed query
	 * leaves its list empty. With no setLimit, each query returns at most the server's default
	 * number of rows.
	 */
	public void getNoTolkuUsers() {
		List<ParseObject> listUsers = new ArrayList<ParseObject>();
		List<ParseObject> listTolkuUsers = new ArrayList<ParseObject>();
		ParseQuery<ParseObject> queryWooguest = ParseQuery.getQuery("Wooguest");
		ParseQuery<ParseObject> queryTolku = ParseQuery.getQuery("TolkuUser");
		try {
			listUsers = queryWooguest.find();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			listTolkuUsers = queryTolku.find();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		List<String> listUsersId = new ArrayList<String>();
		List<String> listTolkuId = new ArrayList<String>();
		for(ParseObject object : listUsers) {
			listUsersId.add(object.getString("woooid"));
		}
		for(ParseObject object : listTolkuUsers) {
			listTolkuId.add(object.getString("userId"));
		}
		// removeAll drops every copy of a shared id. For example, users [a, b, c] minus Tolku ids
		// [b] leaves [a, c].
		listUsersId.removeAll(listTolkuId);
		Log.d("lista de usuarios", ""+listUsersId);
	}
	
	/**
	 * Same count as getWoopiesNowIn with now true, but for a Places.Place given directly; it
	 * always reports now as true.
	 */
	public void getWoopiesInPlace(final Places.Place place) {
		ParseQuery<ParseObject> queryWoopie = ParseQuery.getQuery("Woopie");
		queryWoopie.setLimit(LIMIT);
		queryWoopie.whereGreaterThan("dateOut", Calendar.getInstance().getTime());
		queryWoopie.whereLessThan("dateIn", Calendar.getInstance().getTime());
		ParseQuery<ParseObject> innerQueryWoopie = ParseQuery.getQuery("Woop");
		innerQueryWoopie.whereEqualTo("googleId", place.place_id);
		queryWoopie.whereMatchesQuery("woop", innerQueryWoopie);
		
		queryWoopie.countInBackground(new CountCallback() {
			
			@Override
			public void done(int total, ParseException exception) {
				if(exception == null) {
					parseWoopiesCallbacks.woopiesCountReceived(total, true, place.place_id);
				} else{
					parseWoopiesCallbacks.woopiesCountReceived(-1, true, place.place_id);
				}
			}
		});
	}
	
	/**
	 * Adds one yuup to the place. With no Yuup row for the googleId it creates one with a count of
	 * 1; otherwise it reads the count, adds one and writes it back. yuupieMade carries the place
	 * and whether the save succeeded.
	 */
	public void makeYuupInPlace(final Places.Place place) {
		
		AsyncTask<Void, Void, Boolean> makeYuupTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result = true;
				ParseQuery<ParseObject> queryYuup = ParseQuery.getQuery("Yuup");
				queryYuup.setLimit(LIMIT);
				queryYuup.whereEqualTo("googleId", place.place_id);
				
				try {
					List<ParseObject> yuups = queryYuup.find();
					ParseObject yuup = null;
					if(yuups.size() == 0) {
						yuup = createYuupWithPlace(place);
						place.yups = 1;
					} else {
						yuup = yuups.get(0);
						int yupNum = yuup.getInt("yuppies") + 1;
						yuup.put("yuppies", yupNum);
						// place.yups is set before the save, so it already holds the new number
						// even if the save then fails.
						place.yups = yupNum;
					}
					if(yuup != null) {
						yuup.save();
					} else{
						result = false;
					}
				} catch (ParseException e) {
					result = false;
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				parseYuupiesCallbacks.yuupieMade(place, result);
			}
		};
		
		makeYuupTask.execute();
	}
	
	/**
	 * Builds an unsaved Yuup row whose count starts at 1; makeYuupInPlace saves it.
	 */
	public ParseObject createYuupWithPlace(Places.Place place) throws ParseException  {
		ParseObject parseYuup = new ParseObject("Yuup");
		parseYuup.put("googleId", place.place_id);
		parseYuup.put("googleName", place.name);
		parseYuup.put("lat", place.geometry.location.lat);
		parseYuup.put("lon", place.geometry.location.lng);
		parseYuup.put("yuppies", 1);
		return parseYuup;
	}
	
	/**
	 * Reports the place's yuup count, using the first row when several share the googleId. 0 is
	 * sent both for no row and for a failed query.
	 */
	public void getYuupNumWithPlace(final Places.Place place) {
		ParseQuery<ParseObject> queryYuup = ParseQuery.getQuery("Yuup");
		queryYuup.whereEqualTo("googleId", place.place_id);
		queryYuup.setLimit(LIMIT);
		queryYuup.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> list, ParseException exc) {
				if(exc == null) {
					if(list.size() > 0) {
						ParseObject po = list.get(0);
						parseYuupiesCallbacks.yuupsReceived(place, po.getInt("yuppies"));	
					} else {
						parseYuupiesCallbacks.yuupsReceived(place, 0);
					}
				} else {
					parseYuupiesCallbacks.yuupsReceived(place, 0);
				}
			}
		});
	}
	
	/**
	 * Blocking lookup by exact alias, using the first match. The code is 1 for no match and 0 for
	 * a failed query.
	 */
	public void searchByAlias(String alias) {
		ParseQuery<ParseObject> queryAlias = ParseQuery.getQuery("Wooguest");
		queryAlias.whereEqualTo("alias", alias);
		List<ParseObject> aliasList = new ArrayList<ParseObject>();
		try {
			aliasList = queryAlias.find();
			if(aliasList != null && aliasList.size() > 0) {
				User user = User.createUserFromParse(aliasList.get(0));
				parseUserCallbacks.userFound(user);
			} else{
				parseUserCallbacks.userFindError(1);
			}
		} catch (ParseException e) {
			parseUserCallbacks.userFindError(0);
			e.printStackTrace();
		}
	}
}
