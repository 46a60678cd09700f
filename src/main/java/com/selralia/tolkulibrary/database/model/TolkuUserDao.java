/*
 * Maps TolkuUser objects to the TOLKU_USER table for greenDAO. The columns _id, OBJECT_ID,
 * ID_USER_APP and USERNAME sit in that order at cursor offsets 0 to 3 and at statement indexes 1
 * to 4, matching the Properties ordinals. The static methods issue the DDL, bindValues fills
 * insert and update statements, and the readEntity pair builds or refills entities from a cursor.
 * The generated _id is stored on the entity after an insert.
 */
package com.selralia.tolkulibrary.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table TOLKU_USER.
*/
public class TolkuUserDao extends AbstractDao<TolkuUser, Long> {

    public static final String TABLENAME = "TOLKU_USER";

    /**
     * Properties of entity TolkuUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Passing these to a QueryBuilder yields conditions on the named columns, such as
         * ID_USER_APP or OBJECT_ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ObjectId = new Property(1, String.class, "objectId", false, "OBJECT_ID");
        public final static Property IdUserApp = new Property(2, String.class, "idUserApp", false, "ID_USER_APP");
        public final static Property Username = new Property(3, String.class, "username", false, "USERNAME");
    };


    public TolkuUserDao(DaoConfig config) {
        super(config);
    }
    
    public TolkuUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. objectId is unique, so insertOrReplace replaces by it. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With false, a second call on the same database fails because the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'TOLKU_USER' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'OBJECT_ID' TEXT UNIQUE ," + // 1: objectId
                "'ID_USER_APP' TEXT," + // 2: idUserApp
                "'USERNAME' TEXT);"); // 3: username
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TOLKU_USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, TolkuUser entity) {
        // Unbound parameters are SQL NULL, so clearing first turns each skipped null field into
        // NULL instead of a stale value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id to AUTOINCREMENT, which hands out a value above any used
            // before.
            stmt.bindLong(1, id);
        }
 
        String objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindString(2, objectId);
        }
 
        String idUserApp = entity.getIdUserApp();
        if (idUserApp != null) {
            stmt.bindString(3, idUserApp);
        }
 
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(4, username);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, at the start of this entity's block.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public TolkuUser readEntity(Cursor cursor, int offset) {
        // Column order here must match createTable: for offset 0, USERNAME is column 3.
        TolkuUser entity = new TolkuUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // idUserApp
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // username
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, TolkuUser entity, int offset) {
        // Overwrites every field of an existing object, id included, with the row at the cursor.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIdUserApp(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUsername(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(TolkuUser entity, long rowId) {
        // Without this, the entity would keep a null id after insert, and later updates would have
        // no key to target.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(TolkuUser entity) {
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
