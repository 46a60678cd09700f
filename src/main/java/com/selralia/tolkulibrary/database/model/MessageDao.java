/*
 * Maps Message objects to the MESSAGE table for greenDAO. The static methods issue the table's
 * DDL, and the overrides copy the six fields between an entity, an insert or update statement, and
 * a cursor row. Column order is fixed in three places that must agree: the Properties ordinals,
 * the cursor offsets 0 to 5 and the statement indexes 1 to 6. The local _id is the key; after an
 * insert the new row id goes to updateKeyAfterInsert, which stores it on the entity.
 */
package com.selralia.tolkulibrary.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table MESSAGE.
*/
public class MessageDao extends AbstractDao<Message, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, property name, primary-key flag and column name; Id is
         * the only key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property Message = new Property(2, String.class, "message", false, "MESSAGE");
        public final static Property IdTolkuUserSender = new Property(3, String.class, "idTolkuUserSender", false, "ID_TOLKU_USER_SENDER");
        public final static Property IdConversation = new Property(4, String.class, "idConversation", false, "ID_CONVERSATION");
        public final static Property Timestamp = new Property(5, Long.class, "timestamp", false, "TIMESTAMP");
    };


    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. objectId is unique, so insertOrReplace replaces by it. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The flag chooses between failing on an existing table and leaving it as it is.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MESSAGE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'OBJECT_ID' TEXT UNIQUE ," + // 1: objectId
                "'MESSAGE' TEXT," + // 2: message
                "'ID_TOLKU_USER_SENDER' TEXT," + // 3: idTolkuUserSender
                "'ID_CONVERSATION' TEXT," + // 4: idConversation
                "'TIMESTAMP' INTEGER);"); // 5: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MESSAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Message entity) {
        // Clearing first means a field skipped below as null is sent as SQL NULL, rather than a
        // value left from the previous entity bound to the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement indexes start at 1, so column ordinal n binds at n + 1. A null id leaves
            // _id unbound, and SQLite then assigns the next AUTOINCREMENT value.
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
 
        String idTolkuUserSender = entity.getIdTolkuUserSender();
        if (idTolkuUserSender != null) {
            stmt.bindString(4, idTolkuUserSender);
        }
 
        String idConversation = entity.getIdConversation();
        if (idConversation != null) {
            stmt.bindString(5, idConversation);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(6, timestamp);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row. For a plain select it is
        // 0, so _id is read from column 0 and TIMESTAMP from column 5.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // The isNull checks keep SQL NULL as Java null in the boxed fields, instead of whatever
        // getLong or getString would return for it.
        Message entity = new Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // message
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // idTolkuUserSender
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // idConversation
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // timestamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Refills an object already held, in place, with the same column order as the constructor
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIdTolkuUserSender(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIdConversation(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTimestamp(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message entity, long rowId) {
        // The same value is returned as the key under which the inserted entity is tracked.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Message entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // greenDAO checks this before writing values, such as the new key after an insert, back
        // into an entity.
        return true;
    }
    
}
