/*
 * Builds one greenDAO session over a SQLite database, creating a DAO for each of four entity
 * types. Each DAO config is cloned from the shared map and given its own identity scope of the
 * requested type. The DAO is then built on that config and registered under its entity class, so
 * the base session's generic entity methods can find it. clear() empties those four identity
 * scopes, and the getters hand out the same DAO instances for the session's lifetime.
 */
package com.selralia.tolkulibrary.database.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig tolkuUserDaoConfig;
    private final DaoConfig conversationDaoConfig;
    private final DaoConfig tolkuUserConversationDaoConfig;
    private final DaoConfig messageDaoConfig;

    private final TolkuUserDao tolkuUserDao;
    private final ConversationDao conversationDao;
    private final TolkuUserConversationDao tolkuUserConversationDao;
    private final MessageDao messageDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold a config for each of the four DAO classes; a missing entry makes get
        // return null and the clone call fails. Cloning keeps this session's identity scope apart
        // from other sessions built from the same map.
        tolkuUserDaoConfig = daoConfigMap.get(TolkuUserDao.class).clone();
        tolkuUserDaoConfig.initIdentityScope(type);

        conversationDaoConfig = daoConfigMap.get(ConversationDao.class).clone();
        conversationDaoConfig.initIdentityScope(type);

        tolkuUserConversationDaoConfig = daoConfigMap.get(TolkuUserConversationDao.class).clone();
        tolkuUserConversationDaoConfig.initIdentityScope(type);

        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        // Each DAO receives this session, so entities it loads can reach the other DAOs through
        // it.
        tolkuUserDao = new TolkuUserDao(tolkuUserDaoConfig, this);
        conversationDao = new ConversationDao(conversationDaoConfig, this);
        tolkuUserConversationDao = new TolkuUserConversationDao(tolkuUserConversationDaoConfig, this);
        messageDao = new MessageDao(messageDaoConfig, this);

        // Registration binds an entity class to its DAO, so generic session calls such as insert
        // or load on an entity are routed to the matching DAO.
        registerDao(TolkuUser.class, tolkuUserDao);
        registerDao(Conversation.class, conversationDao);
        registerDao(TolkuUserConversation.class, tolkuUserConversationDao);
        registerDao(Message.class, messageDao);
    }

    /**
     * Drops the cached entity instances in all four scopes, so later loads build fresh objects
     * from the database rows.
     */
    public void clear() {
        tolkuUserDaoConfig.getIdentityScope().clear();
        conversationDaoConfig.getIdentityScope().clear();
        tolkuUserConversationDaoConfig.getIdentityScope().clear();
        messageDaoConfig.getIdentityScope().clear();
    }

    public TolkuUserDao getTolkuUserDao() {
        return tolkuUserDao;
    }

    public ConversationDao getConversationDao() {
        return conversationDao;
    }

    public TolkuUserConversationDao getTolkuUserConversationDao() {
        return tolkuUserConversationDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

}
