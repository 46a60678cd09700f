/*
 * Local SQLite store, built on greenDAO, for Tolku users, conversations, the user-conversation
 * link rows and messages. Nearly every method calls openDatabase, runs its DAO work and closes the
 * connection again, so the connection, session and four DAOs are instance fields rebuilt on each
 * open. Query methods catch every exception, print it and return null (or 0 for the count), so a
 * missing row, an ambiguous match and a failed query all look the same to callers. Compound
 * methods such as updateLastMessageConversation and existsSingleConversation reuse the single-row
 * lookups, which open and close the shared connection themselves, so those lookups run before the
 * caller opens its own connection.
 */
package com.selralia.tolkulibrary.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selralia.tolkulibrary.database.model.Conversation;
import com.selralia.tolkulibrary.database.model.ConversationDao;
import com.selralia.tolkulibrary.database.model.DaoMaster;
import com.selralia.tolkulibrary.database.model.DaoSession;
import com.selralia.tolkulibrary.database.model.Message;
import com.selralia.tolkulibrary.database.model.MessageDao;
import com.selralia.tolkulibrary.database.model.TolkuUser;
import com.selralia.tolkulibrary.database.model.TolkuUserConversation;
import com.selralia.tolkulibrary.database.model.TolkuUserConversationDao;
import com.selralia.tolkulibrary.database.model.TolkuUserDao;
import com.selralia.tolkulibrary.util.ItemChat;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;

public class DatabaseHelper {
	
	/**
	 * File name handed to the open helper; every DatabaseHelper built with any context uses this
	 * same database.
	 */
	public static final String DATABASE_NAME        = "DATABASETOLKU";  // Name of the database
	
	private DaoMaster daoMaster;                                        // Class that creates all tables of the Database
	private DaoSession daoSession;                                      // Class that instance Daos
	
	/**
	 * Holds the connection from the most recent openDatabase call; methods close this field when
	 * they finish.
	 */
	private SQLiteDatabase database                 = null;             // Instance of SQLiteDatabase
	/**
	 * Created once in the constructor and reused for every open, so the database file is opened on
	 * demand and not kept open between calls.
	 */
	private DaoMaster.DevOpenHelper helper;                             // Instance of SQLiteOpenHelper
	
	private TolkuUserDao mTolkuUserDao;                             // Datable TolkuUser
	private ConversationDao mConversationDao;                               // Datable Conversation
	private TolkuUserConversationDao mTolkuUserConversationDao;         // Itermedia datable TolkuUserConversation
	private MessageDao mMessageDao;                                         // Datable Message
	
	/**
	 * No connection is opened here; the first method call opens one.
	 */
	public DatabaseHelper(Context context){
		 helper = new DaoMaster.DevOpenHelper(context, DATABASE_NAME, null);
	}
	
	/**
	 * The session and all four DAOs are rebuilt on every open so that they bind to the connection
	 * just obtained, not to one an earlier call has already closed.
	 */
	private void openDatabase(boolean isWritable){
		if(isWritable)
			database = helper.getWritableDatabase();
		else
			database = helper.getReadableDatabase();
		daoMaster = new DaoMaster(database);
		daoSession = daoMaster.newSession();
		mTolkuUserDao = daoSession.getTolkuUserDao();
		mConversationDao = daoSession.getConversationDao();
		mTolkuUserConversationDao = daoSession.getTolkuUserConversationDao();
		mMessageDao = daoSession.getMessageDao();
	}
	
	/**
	 * insertOrReplace replaces a row with the same key instead of failing on it. A null list
	 * writes nothing, but the connection is still opened and closed.
	 */
	public void insertUsers(ArrayList<TolkuUser> tolkuUserArray) {
		openDatabase(true);
		for(int i = 0; tolkuUserArray != null && i < tolkuUserArray.size(); i++){
			mTolkuUserDao.insertOrReplace(tolkuUserArray.get(i));
		}
		database.close();
	}
	
	public void insertUser(TolkuUser tolkuUser) {
		openDatabase(true);
		mTolkuUserDao.insertOrReplace(tolkuUser);
		database.close();
	}

    public void insertTolkuUserConversations(ArrayList<TolkuUserConversation> tolkuUserConversations) {
        openDatabase(true);
        for(int i = 0; tolkuUserConversations != null && i < tolkuUserConversations.size(); i++){
            mTolkuUserConversationDao.insertOrReplace(tolkuUserConversations.get(i));
        }
        database.close();
    }

    public void insertConversations(ArrayList<Conversation> conversations) {
        openDatabase(true);
        for(int i = 0; conversations != null && i < conversations.size(); i++){
            mConversationDao.insertOrReplace(conversations.get(i));
        }
        database.close();
    }

    public void insertMessages(ArrayList<Message> messages) {
        openDatabase(true);
        for(int i = 0; messages != null && i < messages.size(); i++){
            mMessageDao.insertOrReplace(messages.get(i));
        }
        database.close();
    }
	
	public void insertMessage(Message newMessage) {
		openDatabase(true);
		mMessageDao.insertOrReplace(newMessage);
		database.close();
	}

    public void insertConversation(Conversation conversation) {
        openDatabase(true);
        mConversationDao.insertOrReplace(conversation);
        database.close();
    }

    public void insertTolkuUserConversation(TolkuUserConversation tolkuUserConversation) {
        openDatabase(true);
        mTolkuUserConversationDao.insertOrReplace(tolkuUserConversation);
        database.close();
    }
	
	/**
	 * Clears only the user table; deleteAll below also empties messages, links and conversations.
	 */
	public void deleteAllUsers(){
		openDatabase(true);
		mTolkuUserDao.deleteAll();
		database.close();
	}
	
	public void deleteAll(){
		openDatabase(true);
		mTolkuUserDao.deleteAll();
        mMessageDao.deleteAll();
        mTolkuUserConversationDao.deleteAll();
        mConversationDao.deleteAll();
		database.close();
	}

    /**
     * Removes the conversation's link rows and then the conversation itself; its message rows are
     * left in place.
     */
    public void deleteConversation(ItemChat conversationItem) {
        openDatabase(true);
        Conversation conversation = conversationItem.getConversation();

        ArrayList<TolkuUserConversation> listItemUsersConversation = new ArrayList<TolkuUserConversation>();

        try{
            // Select all tolkuUserConversation
            listItemUsersConversation = new ArrayList<TolkuUserConversation>(mTolkuUserConversationDao.queryBuilder()
                    .where(TolkuUserConversationDao.Properties.IdConversation.eq(conversation.getObjectId()))
                    .list());
        }catch(DaoException e){
            // If the link query fails, the list stays empty, so only the conversation row is
            // deleted.
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        for (TolkuUserConversation tuc: listItemUsersConversation) {
            mTolkuUserConversationDao.delete(tuc);
        }

        // greenDAO deletes by the entity's key, so the Conversation object must carry the key of a
        // stored row.
        mConversationDao.delete(conversation);

        database.close();
    }

    public void updateUser(TolkuUser tolkuUser) {
        openDatabase(true);
        mTolkuUserDao.update(tolkuUser);
        database.close();
    }

    public void updateTolkuUserConversation(TolkuUserConversation userConversation) {
        openDatabase(true);
        mTolkuUserConversationDao.update(userConversation);
        database.close();
    }

    /**
     * The lookup runs before openDatabase because getConversation opens and closes the connection
     * itself. A conversation that is not stored locally makes this a no-op.
     */
    public void updateLastMessageConversation(String objectIdConversation, String objectIdMessage) {
        Conversation conversation = getConversation(objectIdConversation);

        if (conversation != null){
            openDatabase(true);
            conversation.setIdLastMessage(objectIdMessage);
            mConversationDao.update(conversation);
            database.close();
        }
    }

    public void incrementUnreadMessages(String objectIdConversation) {
        Conversation conversation = getConversation(objectIdConversation);

        if (conversation != null){
            openDatabase(true);
            int unreadMessages;
            // A null counter counts as 0, so the first increment stores 1; a stored 4 becomes 5.
            if(conversation.getCountMessageUnread() == null)
                unreadMessages = 0;
            else
                unreadMessages = conversation.getCountMessageUnread();
            unreadMessages++;
            conversation.setCountMessageUnread(unreadMessages);
            mConversationDao.update(conversation);
            database.close();
        }
    }

    /**
     * Same lookup-then-write order as above; an unknown conversation id changes nothing.
     */
    public void resetUnreadMessages(String objectIdConversation){
        Conversation conversation = getConversation(objectIdConversation);

        if (conversation != null){
            openDatabase(true);
            conversation.setCountMessageUnread(0);
            mConversationDao.update(conversation);
            database.close();
        }
    }

    public void updateConversation(Conversation conversation) {
        openDatabase(true);
        mConversationDao.update(conversation);
        database.close();
    }
	
	/**
	 * Maps an app user id to the Tolku object id. The result is null for a null id, when the query
	 * finds no single match, or when the matching user has no object id.
	 */
	public String getObjectIdOfTolkuUser(String idUserApp) {
		TolkuUser tolkuUser;
		String objectIdTolkuUser = null;
		openDatabase(false);
		if(idUserApp != null)
			try{
                // Select TolkuUser with this idUserApp
				tolkuUser = mTolkuUserDao
                    .queryBuilder()
                    .where(TolkuUserDao.Properties.IdUserApp.eq(idUserApp))
                    .uniqueOrThrow();
                
                // Check if TolkuUser exists
                if(tolkuUser != null && tolkuUser.getObjectId() != null)
                    objectIdTolkuUser = tolkuUser.getObjectId();
			}catch(DaoException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		database.close();
		return objectIdTolkuUser;
	}
    
    /**
     * Reverse of getObjectIdOfTolkuUser: object id in, app user id out, with null under the same
     * conditions. The found user is checked for a non-null object id, not a non-null app user id.
     */
    public String getIdUserAppOfTolkuUser(String objectIdTolkuUser) {
		TolkuUser tolkuUser;
		String idUserApp = null;
		openDatabase(false);
		if(objectIdTolkuUser != null)
			try{
                // Select TolkuUser with this objectId
				tolkuUser = mTolkuUserDao
                    .queryBuilder()
                    .where(TolkuUserDao.Properties.ObjectId.eq(objectIdTolkuUser))
                    .uniqueOrThrow();

                // Check if TolkuUser exists
                if(tolkuUser != null && tolkuUser.getObjectId() != null)
                    idUserApp = tolkuUser.getIdUserApp();

			}catch(DaoException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		database.close();
		return idUserApp;
	}

    /**
     * Return an object TolkuUser with specific ObjectId
     * @param objectId
     * @return
     */
	public TolkuUser getTolkuUser(String objectId) {
		TolkuUser tolkuUser = null;
		openDatabase(false);

		// With a null objectId no query runs and null is returned; a query that finds no single
		// row also ends in null through the catch blocks.
		if(objectId != null)
			try{
                // Select TolkuUser with this objectId
				tolkuUser = mTolkuUserDao
                    .queryBuilder()
                    .where(TolkuUserDao.Properties.ObjectId.eq(objectId))
                    .uniqueOrThrow();
			}catch(DaoException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		database.close();
		return tolkuUser;
	}

    /**
     * Return an ArrayList of all TolkuUser
     * @return
     */
	public ArrayList<TolkuUser> getAllUsers() {
		// An empty table gives an empty list; only a failed query leaves the result null.
		ArrayList<TolkuUser> allTolkuUser = null;
		openDatabase(false);
		try{
			allTolkuUser = new ArrayList<TolkuUser>(mTolkuUserDao.queryBuilder().list());
		}catch(DaoException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		database.close();
		return allTolkuUser;
	}

    /**
     * Return an ArrayList of all TolkuUser without one with specific ObjectId
     * @param objectIdEmployee
     * @return
     */
    public ArrayList<TolkuUser> getAllUsersWithoutOne(String objectIdEmployee) {
		// Every user whose object id differs from the given one, for example all users except the
		// logged one.
		ArrayList<TolkuUser> allTolkuUser = null;
		openDatabase(false);
		try{
			allTolkuUser = new ArrayList<TolkuUser>(mTolkuUserDao.queryBuilder()
                    .where(TolkuUserDao.Properties.ObjectId.notEq(objectIdEmployee))
                    .list());
		}catch(DaoException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		database.close();
		return allTolkuUser;
	}

    /**
     * Returns an ArrayList of all the conversation of one TolkuUser
     * @param objectIdTolkuUser
     * @return
     */
    public ArrayList<TolkuUserConversation> getTolkuUserConversationsFromUser(String objectIdTolkuUser) {
        // Link rows where the user appears, one per conversation the user belongs to; the list is
        // empty when there are none and null when the query fails.
        ArrayList<TolkuUserConversation> tolkuUserConversations = null;
        openDatabase(false);
        try{
            // Select all the conversations of an user
            tolkuUserConversations = new ArrayList<TolkuUserConversation>(mTolkuUserConversationDao.queryBuilder()
                    .where(TolkuUserConversationDao.Properties.IdTolkuUser.eq(objectIdTolkuUser))
                    .list());
        }catch(DaoException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        database.close();
        return tolkuUserConversations;
    }

    /**
     * Return an ArrayList of all the TolkuUserConversation of one Conversation
     * @param idObjectConversation object id of the conversation
     * @return ArrayList<TolkuUserConversation> with all TolkuUserConversations of the conversation
    * */
    public ArrayList<TolkuUserConversation> getTolkuUserConversationsFromConversation(String idObjectConversation) {
        // All link rows of one conversation, one per member; the list is empty when there are none
        // and null when the query fails.
        ArrayList<TolkuUserConversation> tolkuUserConversations = null;
        openDatabase(false);
        try{
            tolkuUserConversations = new ArrayList<TolkuUserConversation>(mTolkuUserConversationDao.queryBuilder()
                    .where(TolkuUserConversationDao.Properties.IdConversation.eq(idObjectConversation))
                    .list());
        }catch(DaoException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        database.close();
        return tolkuUserConversations;
    }
	
    /**
     * Returns an ArrayList of all TolkuUsers on a conversation
     * @param idObjectConversation
     * @param objectIdTolkuUserToRemove
     * @return ArrayList<TolkuUser> all TolkuUser on a conversation
     */
	public ArrayList<TolkuUser> getTolkuUserFromConversation(String idObjectConversation, String objectIdTolkuUserToRemove) {
        // Example: links for u1, u2 and u3 with u2 to remove give getTolkuUser lookups for u1 and
        // u3 only. An id with no local TolkuUser is skipped, so the list can be shorter than the
        // link count.
        ArrayList<TolkuUserConversation> tolkuUserConversations = getTolkuUserConversationsFromConversation(idObjectConversation);
        ArrayList<TolkuUser> tolkuUsers = null;
        
        // A failed link query is passed through as null, while a conversation with no links gives
        // an empty list.
        if(tolkuUserConversations != null){
            openDatabase(false);
            tolkuUsers = new ArrayList<TolkuUser>();
            for (int i = 0; i < tolkuUserConversations.size(); i++) {
                // A null objectIdTolkuUserToRemove excludes nobody.
                if(objectIdTolkuUserToRemove == null || !tolkuUserConversations.get(i).getIdTolkuUser().equals(objectIdTolkuUserToRemove)){
                    TolkuUser tolkuUser = getTolkuUser(tolkuUserConversations.get(i).getIdTolkuUser());
                    if(tolkuUser != null)
                        tolkuUsers.add(tolkuUser);
                }
            }
            database.close();
            return tolkuUsers;
        }else{
            return tolkuUsers;
        }
	}

    /**
     * Returns a Conversation with a specific ObjectId
     * @param objectIdConversation
     * @return
     */
    public Conversation getConversation(String objectIdConversation) {
        // Returns null for a null id, or when no single stored conversation has this object id.
        Conversation conversation = null;
        openDatabase(false);
        if(objectIdConversation != null){
            try{
                // Select Conversation with this objectId
                conversation = mConversationDao
                        .queryBuilder()
                        .where(ConversationDao.Properties.ObjectId.eq(objectIdConversation))
                        .uniqueOrThrow();
            }catch(DaoException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        database.close();
        return conversation;
    }

    /**
     * Return an ArrayList of the last messages in a Conversation, newest first
     * @param idObjectConversation
     * @param limitMessage
     * @return
     */
    public ArrayList<Message> getLastMessagesFromConversation(String idObjectConversation, Integer limitMessage) {
        // Stays null when idObjectConversation is null or the query fails; a conversation with no
        // messages gives an empty list.
        ArrayList<Message> messages = null;
        openDatabase(false);
        if(idObjectConversation != null){
            try{
                QueryBuilder<Message> queryBuilder = mMessageDao.queryBuilder();
                queryBuilder.where(MessageDao.Properties.IdConversation.eq(idObjectConversation));
                // Sorting by timestamp descending and then limiting keeps the newest rows: with 50
                // stored messages and a limit of 20, the 20 latest come back, latest first.
                queryBuilder.orderDesc(MessageDao.Properties.Timestamp);
                // A null, zero or negative limit returns every message of the conversation.
                if(limitMessage != null && limitMessage > 0){
                    queryBuilder.limit(limitMessage);
                }
                messages = new ArrayList<Message>(queryBuilder.list());
            }catch(DaoException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        database.close();
        return messages;
    }

    /**
     * Return a message with a specific Object Id
     * @param objectId
     * @return
     */
    public Message getMessage(String objectId) {
        // Single-row lookup by object id; null for a null id, no match, or a failed query.
        Message message = null;
        openDatabase(false);
        if(objectId != null){
            try{
                // Select Message with this objectId
                message = mMessageDao
                        .queryBuilder()
                        .where(MessageDao.Properties.ObjectId.eq(objectId))
                        .uniqueOrThrow();
            }catch(DaoException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        database.close();
        return message;
    }

    /**
     * Checks if there already exists a single conversation between two TolkuUsers
     * @param objectId1 first TolkuUser
     * @param objectId2 second TolkuUser
     * @return idConversation single conversation if exists
     */
    public String existsSingleConversation(String objectId1, String objectId2) {
        // Null for either null id; otherwise the shared conversations are intersected by id and
        // the first non-group one is returned.
        if(objectId1 != null && objectId2 != null){
            ArrayList<TolkuUserConversation> tolkuUserConversations1 = getTolkuUserConversationsFromUser(objectId1);
            ArrayList<TolkuUserConversation> tolkuUserConversations2 = getTolkuUserConversationsFromUser(objectId2);
            // Each user lookup opens and closes its own connection, so this method never opens one
            // itself.
            if(tolkuUserConversations1 != null && tolkuUserConversations2 != null){
                ArrayList<String> listConversationsIds1 = new ArrayList<>();
                ArrayList<String> listConversationsIds2 = new ArrayList<>();
                for (int i = 0; i < tolkuUserConversations1.size(); i++) {
                    listConversationsIds1.add(tolkuUserConversations1.get(i).getIdConversation());
                }
                for (int i = 0; i < tolkuUserConversations2.size(); i++) {
                    listConversationsIds2.add(tolkuUserConversations2.get(i).getIdConversation());
                }

                // Save in listConversationsIds1 only idConversations that are in the two list
                listConversationsIds1.retainAll(listConversationsIds2);
                for (int i = 0; listConversationsIds1 != null && i < listConversationsIds1.size(); i++) {
                    Conversation conversation = getConversation(listConversationsIds1.get(i));
                    // Candidates are checked in user 1's link order, and an id with no stored
                    // conversation is skipped.
                    if(conversation != null && conversation.getIsGroup() == false){
                        return conversation.getObjectId();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the number of users in a conversation
     * @param idObjectConversation
     * @return
     */
    public long countTolkuUserConversation(String idObjectConversation) {
        // Stays 0 for a null id or a failed query, so 0 does not tell an empty conversation apart
        // from an error.
        long count = 0;
        openDatabase(false);
        if(idObjectConversation != null){
            try{
                count = mTolkuUserConversationDao.queryBuilder()
                        .where(TolkuUserConversationDao.Properties.IdConversation.eq(idObjectConversation))
                        .count();
            }catch(DaoException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        database.close();
        return count;
    }
}
