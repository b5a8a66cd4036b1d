/*
 * Maps DBRecord objects to rows of the DBRECORD table for greenDAO's AbstractDao, which calls
 * these hooks on each insert, update, load and query. createTable fixes the column order, and the
 * Properties ordinals follow the same order. bindValues writes a record's fields into statement
 * parameters at ordinal plus one, and readEntity reads them back from a cursor at offset plus
 * ordinal. The "_id" column is the key: updateKeyAfterInsert copies the new row id into the
 * record, and getKey and hasKey read it back. Every field is a nullable wrapper, so any column may
 * hold NULL.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBRECORD".
*/
public class DBRecordDao extends AbstractDao<DBRecord, Long> {

    public static final String TABLENAME = "DBRECORD";

    /**
     * Properties of entity DBRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the true flag make id the primary key, stored in "_id"; each ordinal must
         * equal the column's position in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public final static Property EcgId = new Property(2, Long.class, "ecgId", false, "ECG_ID");
        public final static Property InitOffset = new Property(3, Integer.class, "initOffset", false, "INIT_OFFSET");
        public final static Property Uploaded = new Property(4, Boolean.class, "uploaded", false, "UPLOADED");
        public final static Property UploadTime = new Property(5, Long.class, "uploadTime", false, "UPLOAD_TIME");
    }


    public DBRecordDao(DaoConfig config) {
        super(config);
    }

    public DBRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "DBRECORD" (...),
        // so calling it when the table already exists does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBRECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_ID\" INTEGER," + // 1: userId
                "\"ECG_ID\" INTEGER," + // 2: ecgId
                "\"INIT_OFFSET\" INTEGER," + // 3: initOffset
                "\"UPLOADED\" INTEGER," + // 4: uploaded
                "\"UPLOAD_TIME\" INTEGER);"); // 5: uploadTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBRECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBRecord entity) {
        // The statement object is reused across entities; clearing first makes any null field
        // below go in as NULL rather than as the previous entity's value.
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        if (entity.userId != null) {
            stmt.bindLong(2, entity.userId);
        }
        if (entity.ecgId != null) {
            stmt.bindLong(3, entity.ecgId);
        }
        if (entity.initOffset != null) {
            stmt.bindLong(4, entity.initOffset);
        }
        if (entity.uploaded != null) {
            // A Boolean is stored as 1 or 0 in the INTEGER column; readEntity turns any nonzero
            // value back into true.
            stmt.bindLong(5, entity.uploaded ? 1L: 0L);
        }
        if (entity.uploadTime != null) {
            stmt.bindLong(6, entity.uploadTime);
        }
    }

    /**
     * Must bind exactly like the DatabaseStatement overload above, since greenDAO may call either;
     * the parameter indexes of the two change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DBRecord entity) {
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        if (entity.userId != null) {
            stmt.bindLong(2, entity.userId);
        }
        if (entity.ecgId != null) {
            stmt.bindLong(3, entity.ecgId);
        }
        if (entity.initOffset != null) {
            stmt.bindLong(4, entity.initOffset);
        }
        if (entity.uploaded != null) {
            stmt.bindLong(5, entity.uploaded ? 1L: 0L);
        }
        if (entity.uploadTime != null) {
            stmt.bindLong(6, entity.uploadTime);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column offset + 0 is "_id", the key; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DBRecord readEntity(Cursor cursor, int offset) {
        DBRecord entity = new DBRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBRecord entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.userId = cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1);
        entity.ecgId = cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2);
        entity.initOffset = cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3);
        // Any nonzero stored value reads as true, e.g. 1 gives true and 0 gives false; a NULL
        // stays null rather than becoming false.
        entity.uploaded = cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0;
        entity.uploadTime = cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5);
    }

    @Override
    protected final Long updateKeyAfterInsert(DBRecord entity, long rowId) {
        // "_id" is declared INTEGER PRIMARY KEY, which SQLite makes the row id, so the insert's
        // row id is the new key; writing it back lets a later update or delete of this object find
        // its row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(DBRecord entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(DBRecord entity) {
        // Unlike getKey, this dereferences entity at once, so a null entity throws
        // NullPointerException.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
