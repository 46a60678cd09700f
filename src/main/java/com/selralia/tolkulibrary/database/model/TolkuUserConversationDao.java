/*
 * Maps TolkuUserConversation objects, each holding a user id and a conversation id as strings, to
 * the TOLKU_USER_CONVERSATION table for greenDAO. The static methods create and drop the table,
 * and the overrides copy the four fields between an entity, a statement and a cursor. The
 * Properties ordinals, the cursor offsets 0 to 3 and the statement indexes 1 to 4 describe one
 * column order and must change together. The local _id is the key, written back onto the entity
 * after an insert.
 */
package com.selralia.tolkulibrary.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table TOLKU_USER_CONVERSATION.
*/
public class TolkuUserConversationDao extends AbstractDao<TolkuUserConversation, Long> {

    public static final String TABLENAME = "TOLKU_USER_CONVERSATION";

    /**
     * Properties of entity TolkuUserConversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Passing these to a QueryBuilder yields conditions on the named columns, such as
         * ID_CONVERSATION.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property IdTolkuUser = new Property(2, String.class, "idTolkuUser", false, "ID_TOLKU_USER");
        public final static Property IdConversation = new Property(3, String.class, "idConversation", false, "ID_CONVERSATION");
    };


    public TolkuUserConversationDao(DaoConfig config) {
        super(config);
    }
    
    public TolkuUserConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. Rows made locally have no objectId (NULLs never clash). */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS makes the call do nothing on a database that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'TOLKU_USER_CONVERSATION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'OBJECT_ID' TEXT UNIQUE ," + // 1: objectId
                "'ID_TOLKU_USER' TEXT," + // 2: idTolkuUser
                "'ID_CONVERSATION' TEXT);"); // 3: idConversation
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TOLKU_USER_CONVERSATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TolkuUserConversation entity) {
        // Without clearing, a null field skipped below would keep the value bound for the previous
        // entity, because the statement is reused.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // The bind index is ordinal + 1. An unbound _id lets SQLite assign one.
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        String idTolkuUser = entity.getIdTolkuUser();
        if (idTolkuUser != null) {
            stmt.bindString(3, idTolkuUser);
        }
 
        String idConversation = entity.getIdConversation();
        if (idConversation != null) {
            stmt.bindString(4, idConversation);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, wherever that block starts.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TolkuUserConversation readEntity(Cursor cursor, int offset) {
        // With offset 0, ID_CONVERSATION is read from column 3. The isNull checks keep missing
        // values as Java null.
        TolkuUserConversation entity = new TolkuUserConversation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // idTolkuUser
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // idConversation
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TolkuUserConversation entity, int offset) {
        // Overwrites all four fields of an object already held, id included, in the same order as
        // the constructor above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIdTolkuUser(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIdConversation(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TolkuUserConversation entity, long rowId) {
        // rowId is the _id that SQLite assigned; storing it lets a later update or delete find the
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TolkuUserConversation entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows the new key and refreshed values to be written back into the entity object.
        return true;
    }
    
}
