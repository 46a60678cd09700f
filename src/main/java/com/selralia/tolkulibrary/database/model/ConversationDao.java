/*
 * greenDAO's AbstractDao drives these methods: bindValues fills the insert or update statement,
 * readEntity and readKey turn cursor rows back into Conversation objects, and updateKeyAfterInsert
 * writes the new row id into the entity. All of them rely on one column order, 0 to 8, shared by
 * Properties, createTable and the Conversation constructor. Adding or moving a column means
 * changing all of them together.
 */
package com.selralia.tolkulibrary.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table CONVERSATION.
*/
public class ConversationDao extends AbstractDao<Conversation, Long> {

    public static final String TABLENAME = "CONVERSATION";

    /**
     * Properties of entity Conversation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key _id, which the true flag marks; the column names here must
         * match those in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property IdLastMessage = new Property(2, String.class, "idLastMessage", false, "ID_LAST_MESSAGE");
        public final static Property CountMessageUnread = new Property(3, Integer.class, "countMessageUnread", false, "COUNT_MESSAGE_UNREAD");
        public final static Property IsGroup = new Property(4, Boolean.class, "isGroup", false, "IS_GROUP");
        public final static Property SubjectGroup = new Property(5, String.class, "subjectGroup", false, "SUBJECT_GROUP");
        public final static Property ImageGroupUrl = new Property(6, String.class, "imageGroupUrl", false, "IMAGE_GROUP_URL");
        public final static Property ImageGroup = new Property(7, byte[].class, "imageGroup", false, "IMAGE_GROUP");
        public final static Property ImageGroupName = new Property(8, String.class, "imageGroupName", false, "IMAGE_GROUP_NAME");
    };


    public ConversationDao(DaoConfig config) {
        super(config);
    }
    
    public ConversationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. objectId is unique, so insertOrReplace replaces by it. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row; IS_GROUP holds 0 or 1
        // as an INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "'CONVERSATION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'OBJECT_ID' TEXT UNIQUE ," + // 1: objectId
                "'ID_LAST_MESSAGE' TEXT," + // 2: idLastMessage
                "'COUNT_MESSAGE_UNREAD' INTEGER," + // 3: countMessageUnread
                "'IS_GROUP' INTEGER," + // 4: isGroup
                "'SUBJECT_GROUP' TEXT," + // 5: subjectGroup
                "'IMAGE_GROUP_URL' TEXT," + // 6: imageGroupUrl
                "'IMAGE_GROUP' BLOB," + // 7: imageGroup
                "'IMAGE_GROUP_NAME' TEXT);"); // 8: imageGroupName
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONVERSATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Conversation entity) {
        // The statement is reused, so clearing comes first: a null field is simply not bound and
        // must read as NULL, not as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Statement indexes start at 1, so property ordinal n binds at index n + 1; a null id
        // leaves _id unbound and SQLite assigns the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        String idLastMessage = entity.getIdLastMessage();
        if (idLastMessage != null) {
            stmt.bindString(3, idLastMessage);
        }
 
        Integer countMessageUnread = entity.getCountMessageUnread();
        if (countMessageUnread != null) {
            stmt.bindLong(4, countMessageUnread);
        }
 
        Boolean isGroup = entity.getIsGroup();
        if (isGroup != null) {
            // true binds 1 and false 0; readEntity reads any non-zero value back as true.
            stmt.bindLong(5, isGroup ? 1l: 0l);
        }
 
        String subjectGroup = entity.getSubjectGroup();
        if (subjectGroup != null) {
            stmt.bindString(6, subjectGroup);
        }
 
        String imageGroupUrl = entity.getImageGroupUrl();
        if (imageGroupUrl != null) {
            stmt.bindString(7, imageGroupUrl);
        }
 
        byte[] imageGroup = entity.getImageGroup();
        if (imageGroup != null) {
            stmt.bindBlob(8, imageGroup);
        }
 
        String imageGroupName = entity.getImageGroupName();
        if (imageGroupName != null) {
            stmt.bindString(9, imageGroupName);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor: 0 for a plain query, later
        // when other columns come first in the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Conversation readEntity(Cursor cursor, int offset) {
        // Each column is read at offset + ordinal, with SQL NULL mapped to a Java null for every
        // boxed field.
        Conversation entity = new Conversation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // idLastMessage
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // countMessageUnread
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isGroup
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // subjectGroup
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // imageGroupUrl
            cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7), // imageGroup
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // imageGroupName
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Conversation entity, int offset) {
        // Overwrites every field of the given entity, nulls included, so it matches the row
        // exactly.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIdLastMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCountMessageUnread(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setIsGroup(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setSubjectGroup(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setImageGroupUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setImageGroup(cursor.isNull(offset + 7) ? null : cursor.getBlob(offset + 7));
        entity.setImageGroupName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Conversation entity, long rowId) {
        // rowId is the id SQLite assigned; setting it gives a newly inserted entity its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Conversation entity) {
        // A null entity has no key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets the DAO update existing rows and fill existing entities in place through the
        // readEntity overload that takes one.
        return true;
    }
    
}
