/*
 * Maps EcgEvent objects to rows of the ECG_EVENT SQLite table through greenDAO's AbstractDao,
 * keyed by a nullable Long id stored in the _id column. createTable and dropTable manage the
 * schema. bindValues writes an entity's fields into a prepared statement by 1-based parameter
 * index, and readKey and both readEntity methods read them back from a cursor starting at a given
 * column offset. The column order in Properties, the CREATE TABLE text, the bind indexes and the
 * cursor offsets all follow the same 0 to 13 sequence, so a column that is added or moved must
 * change in each of them together. After an insert, the SQLite row id is copied back into the
 * entity's id.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.EcgEvent;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ECG_EVENT".
*/
public class EcgEventDao extends AbstractDao<EcgEvent, Long> {

    /**
     * Repeats the table name written literally in createTable and dropTable; all three must agree.
     */
    public static final String TABLENAME = "ECG_EVENT";

    /**
     * Properties of entity EcgEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal. It equals the cursor offset used in readEntity
         * and is one less than the parameter index used in bindValues. Id is the only property
         * flagged as primary key, and it maps to the _id column rather than ID.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Recordid = new Property(1, Long.class, "recordid", false, "RECORDID");
        public final static Property Initoffset = new Property(2, Integer.class, "initoffset", false, "INITOFFSET");
        public final static Property Termoffset = new Property(3, Integer.class, "termoffset", false, "TERMOFFSET");
        /**
         * Short-typed fields are stored in plain INTEGER columns and are read back with getShort.
         */
        public final static Property Editflag = new Property(4, Short.class, "editflag", false, "EDITFLAG");
        public final static Property Eventtype = new Property(5, Short.class, "eventtype", false, "EVENTTYPE");
        public final static Property Value = new Property(6, Integer.class, "value", false, "VALUE");
        public final static Property Count = new Property(7, Integer.class, "count", false, "COUNT");
        public final static Property Avgheartrate = new Property(8, Integer.class, "avgheartrate", false, "AVGHEARTRATE");
        public final static Property Channeltype = new Property(9, Short.class, "channeltype", false, "CHANNELTYPE");
        public final static Property Stslope = new Property(10, Short.class, "stslope", false, "STSLOPE");
        public final static Property Reservedbyte = new Property(11, Short.class, "reservedbyte", false, "RESERVEDBYTE");
        /**
         * Comment is the only String field and the only TEXT column, so it is the one value bound
         * with bindString instead of bindLong.
         */
        public final static Property Comment = new Property(12, String.class, "comment", false, "COMMENT");
        public final static Property Doctorid = new Property(13, Long.class, "doctorid", false, "DOCTORID");
    };


    public EcgEventDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Both constructors pass the config to AbstractDao; this one also links the DAO to a
     * DaoSession.
     */
    public EcgEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS "ECG_EVENT"
        // (...), so running it against an existing table does nothing instead of failing with an
        // SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite, _id as INTEGER PRIMARY KEY becomes an alias for the row id, so an insert that
        // leaves it NULL receives a generated key. No other column is NOT NULL, which matches the
        // boxed, nullable fields of the entity.
        db.execSQL("CREATE TABLE " + constraint + "\"ECG_EVENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RECORDID\" INTEGER," + // 1: recordid
                "\"INITOFFSET\" INTEGER," + // 2: initoffset
                "\"TERMOFFSET\" INTEGER," + // 3: termoffset
                "\"EDITFLAG\" INTEGER," + // 4: editflag
                "\"EVENTTYPE\" INTEGER," + // 5: eventtype
                "\"VALUE\" INTEGER," + // 6: value
                "\"COUNT\" INTEGER," + // 7: count
                "\"AVGHEARTRATE\" INTEGER," + // 8: avgheartrate
                "\"CHANNELTYPE\" INTEGER," + // 9: channeltype
                "\"STSLOPE\" INTEGER," + // 10: stslope
                "\"RESERVEDBYTE\" INTEGER," + // 11: reservedbyte
                "\"COMMENT\" TEXT," + // 12: comment
                "\"DOCTORID\" INTEGER);"); // 13: doctorid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error; with
        // true, the drop is silently skipped.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ECG_EVENT\"";
        db.execSQL(sql);
    }

    /**
     * Fills the 14 parameters of a prepared statement in column order, at indexes 1 through 14,
     * which is each Property ordinal plus one.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, EcgEvent entity) {
        // A statement can be reused across entities, so bindings left from an earlier entity are
        // cleared first. Any field skipped below is then sent to the database as NULL rather than
        // as the previous entity's value.
        stmt.clearBindings();
 
        // A null id stays unbound and therefore NULL, so SQLite assigns the next row id on insert;
        // a non-null id is written as given.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long recordid = entity.getRecordid();
        if (recordid != null) {
            stmt.bindLong(2, recordid);
        }
 
        Integer initoffset = entity.getInitoffset();
        if (initoffset != null) {
            // Integer and Short values widen to long for bindLong, so an initoffset of -5 is bound
            // as -5L with its sign kept.
            stmt.bindLong(3, initoffset);
        }
 
        Integer termoffset = entity.getTermoffset();
        if (termoffset != null) {
            stmt.bindLong(4, termoffset);
        }
 
        Short editflag = entity.getEditflag();
        if (editflag != null) {
            stmt.bindLong(5, editflag);
        }
 
        Short eventtype = entity.getEventtype();
        if (eventtype != null) {
            stmt.bindLong(6, eventtype);
        }
 
        Integer value = entity.getValue();
        if (value != null) {
            stmt.bindLong(7, value);
        }
 
        Integer count = entity.getCount();
        if (count != null) {
            stmt.bindLong(8, count);
        }
 
        Integer avgheartrate = entity.getAvgheartrate();
        if (avgheartrate != null) {
            stmt.bindLong(9, avgheartrate);
        }
 
        Short channeltype = entity.getChanneltype();
        if (channeltype != null) {
            stmt.bindLong(10, channeltype);
        }
 
        Short stslope = entity.getStslope();
        if (stslope != null) {
            stmt.bindLong(11, stslope);
        }
 
        Short reservedbyte = entity.getReservedbyte();
        if (reservedbyte != null) {
            stmt.bindLong(12, reservedbyte);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(13, comment);
        }
 
        Long doctorid = entity.getDoctorid();
        if (doctorid != null) {
            stmt.bindLong(14, doctorid);
        }
    }

    /**
     * Performs the same binding as the DatabaseStatement overload, for when AbstractDao hands over
     * a raw Android SQLiteStatement. The two overloads must stay identical in order and indexes.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, EcgEvent entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long recordid = entity.getRecordid();
        if (recordid != null) {
            stmt.bindLong(2, recordid);
        }
 
        Integer initoffset = entity.getInitoffset();
        if (initoffset != null) {
            stmt.bindLong(3, initoffset);
        }
 
        Integer termoffset = entity.getTermoffset();
        if (termoffset != null) {
            stmt.bindLong(4, termoffset);
        }
 
        Short editflag = entity.getEditflag();
        if (editflag != null) {
            stmt.bindLong(5, editflag);
        }
 
        Short eventtype = entity.getEventtype();
        if (eventtype != null) {
            stmt.bindLong(6, eventtype);
        }
 
        Integer value = entity.getValue();
        if (value != null) {
            stmt.bindLong(7, value);
        }
 
        Integer count = entity.getCount();
        if (count != null) {
            stmt.bindLong(8, count);
        }
 
        Integer avgheartrate = entity.getAvgheartrate();
        if (avgheartrate != null) {
            stmt.bindLong(9, avgheartrate);
        }
 
        Short channeltype = entity.getChanneltype();
        if (channeltype != null) {
            stmt.bindLong(10, channeltype);
        }
 
        Short stslope = entity.getStslope();
        if (stslope != null) {
            stmt.bindLong(11, stslope);
        }
 
        Short reservedbyte = entity.getReservedbyte();
        if (reservedbyte != null) {
            stmt.bindLong(12, reservedbyte);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(13, comment);
        }
 
        Long doctorid = entity.getDoctorid();
        if (doctorid != null) {
            stmt.bindLong(14, doctorid);
        }
    }

    /**
     * offset is the index of this entity's first column in the cursor row, so table column n is
     * read at offset + n. With an offset of 0, the key is read from column 0.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public EcgEvent readEntity(Cursor cursor, int offset) {
        // Builds a new EcgEvent through its 14-argument constructor, passing values in column
        // order. Each column is tested with isNull first so that SQL NULL becomes a null field
        // instead of the 0 that getLong, getInt or getShort would return.
        EcgEvent entity = new EcgEvent( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // recordid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // initoffset
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // termoffset
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4), // editflag
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5), // eventtype
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // value
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // count
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // avgheartrate
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9), // channeltype
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10), // stslope
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11), // reservedbyte
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // comment
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // doctorid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, EcgEvent entity, int offset) {
        // Overwrites every field of an existing entity from the row, the id included, instead of
        // allocating a new object. Any column that is NULL sets its field to null, which clears
        // whatever value the entity held before.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRecordid(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setInitoffset(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTermoffset(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setEditflag(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4));
        entity.setEventtype(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5));
        entity.setValue(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setCount(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setAvgheartrate(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setChanneltype(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9));
        entity.setStslope(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10));
        entity.setReservedbyte(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11));
        entity.setComment(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setDoctorid(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(EcgEvent entity, long rowId) {
        // rowId is the row id SQLite assigned to the inserted row. Because _id is INTEGER PRIMARY
        // KEY, the row id and _id are the same value, so an entity inserted with a null id that
        // lands in row 42 ends up with id 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(EcgEvent entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(EcgEvent entity) {
        // Unlike getKey, this reads the id with no null check, so entity must not be null. An
        // entity whose id is still null reports that it has no key.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // true marks EcgEvent as mutable for AbstractDao, which fits the setters called by
        // updateKeyAfterInsert and the three-argument readEntity.
        return true;
    }
    
}
