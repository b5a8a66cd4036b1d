/*
 * Maps EcgRecord objects to the ECG_RECORD table through greenDAO's AbstractDao, keyed by a
 * nullable Long id in the _id column. Fields are bound to statement indexes 1 to 4 and read back
 * from cursor columns offset + 0 to offset + 3, in the same order as Properties and the CREATE
 * TABLE text. After an insert, the row id is copied into the entity. POSITION and IS_CLOSE are
 * primitive NOT NULL columns, so they are bound and read without any null checks.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.EcgRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ECG_RECORD".
*/
public class EcgRecordDao extends AbstractDao<EcgRecord, Long> {

    public static final String TABLENAME = "ECG_RECORD";

    /**
     * Properties of entity EcgRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EcgId = new Property(1, String.class, "ecgId", false, "ECG_ID");
        /**
         * Position and IsClose use primitive types, matching the NOT NULL columns; the boolean is
         * stored as INTEGER 1 or 0.
         */
        public final static Property Position = new Property(2, long.class, "position", false, "POSITION");
        public final static Property IsClose = new Property(3, boolean.class, "isClose", false, "IS_CLOSE");
    };


    public EcgRecordDao(DaoConfig config) {
        super(config);
    }
    
    public EcgRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // POSITION and IS_CLOSE are declared NOT NULL, so every row must carry both values. The
        // bind code below binds them on every call.
        db.execSQL("CREATE TABLE " + constraint + "\"ECG_RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ECG_ID\" TEXT," + // 1: ecgId
                "\"POSITION\" INTEGER NOT NULL ," + // 2: position
                "\"IS_CLOSE\" INTEGER NOT NULL );"); // 3: isClose
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ECG_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EcgRecord entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String ecgId = entity.getEcgId();
        if (ecgId != null) {
            stmt.bindString(2, ecgId);
        }
        // Primitives cannot be null, so these two are bound unconditionally: isClose true binds 1L
        // and false binds 0L.
        stmt.bindLong(3, entity.getPosition());
        stmt.bindLong(4, entity.getIsClose() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EcgRecord entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String ecgId = entity.getEcgId();
        if (ecgId != null) {
            stmt.bindString(2, ecgId);
        }
        // Must mirror the DatabaseStatement overload above, index for index.
        stmt.bindLong(3, entity.getPosition());
        stmt.bindLong(4, entity.getIsClose() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public EcgRecord readEntity(Cursor cursor, int offset) {
        // position and isClose skip isNull because their columns cannot be NULL. isClose is read
        // as true for any non-zero value, so a stored 1 reads back true and 0 reads back false.
        EcgRecord entity = new EcgRecord( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ecgId
            cursor.getLong(offset + 2), // position
            cursor.getShort(offset + 3) != 0 // isClose
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, EcgRecord entity, int offset) {
        // Refreshes an existing entity in place. A NULL in ECG_ID resets ecgId to null, while the
        // two NOT NULL columns are copied directly.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEcgId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPosition(cursor.getLong(offset + 2));
        entity.setIsClose(cursor.getShort(offset + 3) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(EcgRecord entity, long rowId) {
        // Stores SQLite's row id, which equals _id here, as the entity's key, so an entity
        // inserted with a null id afterwards holds its generated key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(EcgRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(EcgRecord entity) {
        // Reads the id without a null check, so entity must not be null.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
