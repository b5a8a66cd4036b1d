/*
 * Maps DBFitPatch objects to rows of the DBFIT_PATCH table for greenDAO's AbstractDao, which runs
 * the inserts, updates, loads and deletes and calls back into these methods. Three orderings must
 * agree: each Property's ordinal, the column order in createTable, and the cursor offsets read in
 * both readEntity methods. Statement bind indexes run one higher than the ordinals because SQLite
 * parameters start at 1. The _id key is an INTEGER PRIMARY KEY, so SQLite fills it in when it is
 * left unbound, and updateKeyAfterInsert copies that row id back into the entity. Every other
 * column allows NULL, which maps to a Java null in both directions.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBFitPatch;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class DBFitPatchDao extends AbstractDao<DBFitPatch, Long> {

    /**
     * Must match the quoted table name written into createTable and dropTable.
     */
    public static final String TABLENAME = "DBFIT_PATCH";

    /**
     * Properties of entity DBFitPatch.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, field name, primary-key flag and column
         * name. Only Id is flagged as the key, and its column is _id rather than an upper-case
         * name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property SerialNumber = new Property(1, String.class, "serialNumber", false, "SERIAL_NUMBER");
        public final static Property DeviceAdress = new Property(2, String.class, "deviceAdress", false, "DEVICE_ADRESS");
        public final static Property UsedTime = new Property(3, Long.class, "usedTime", false, "USED_TIME");
        public final static Property DeviceName = new Property(4, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property FirmwareVersion = new Property(5, String.class, "firmwareVersion", false, "FIRMWARE_VERSION");
        public final static Property Model = new Property(6, String.class, "model", false, "MODEL");
        public final static Property EcgType = new Property(7, Integer.class, "ecgType", false, "ECG_TYPE");
        public final static Property EcgResolution = new Property(8, Integer.class, "ecgResolution", false, "ECG_RESOLUTION");
        public final static Property EcgSampeRate = new Property(9, Integer.class, "ecgSampeRate", false, "ECG_SAMPE_RATE");
        public final static Property EcgPACEState = new Property(10, Integer.class, "ecgPACEState", false, "ECG_PACESTATE");
        /**
         * Declared as Byte although the column is INTEGER, so reads narrow the stored integer back
         * to a byte.
         */
        public final static Property EcgFilterStrength = new Property(11, Byte.class, "ecgFilterStrength", false, "ECG_FILTER_STRENGTH");
        public final static Property WorkModel = new Property(12, Integer.class, "workModel", false, "WORK_MODEL");
        public final static Property LedSwitch = new Property(13, Integer.class, "ledSwitch", false, "LED_SWITCH");
    }


    /**
     * Both constructors take the table metadata from config; the second also links the DAO to a
     * DaoSession.
     */
    public DBFitPatchDao(DaoConfig config) {
        super(config);
    }
    
    public DBFitPatchDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it on a
        // database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // This column order fixes the cursor positions used in readEntity. Adding a column means
        // updating Properties, both bindValues methods and both readEntity methods together, or
        // values shift into the wrong fields.
        db.execSQL("CREATE TABLE " + constraint + "\"DBFIT_PATCH\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SERIAL_NUMBER\" TEXT," + // 1: serialNumber
                "\"DEVICE_ADRESS\" TEXT," + // 2: deviceAdress
                "\"USED_TIME\" INTEGER," + // 3: usedTime
                "\"DEVICE_NAME\" TEXT," + // 4: deviceName
                "\"FIRMWARE_VERSION\" TEXT," + // 5: firmwareVersion
                "\"MODEL\" TEXT," + // 6: model
                "\"ECG_TYPE\" INTEGER," + // 7: ecgType
                "\"ECG_RESOLUTION\" INTEGER," + // 8: ecgResolution
                "\"ECG_SAMPE_RATE\" INTEGER," + // 9: ecgSampeRate
                "\"ECG_PACESTATE\" INTEGER," + // 10: ecgPACEState
                "\"ECG_FILTER_STRENGTH\" INTEGER," + // 11: ecgFilterStrength
                "\"WORK_MODEL\" INTEGER," + // 12: workModel
                "\"LED_SWITCH\" INTEGER);"); // 13: ledSwitch
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBFIT_PATCH\"";
        db.execSQL(sql);
    }

    /**
     * Bind positions are the property ordinal plus one; for example, serialNumber at ordinal 1
     * binds to parameter 2, and ledSwitch at ordinal 13 binds to parameter 14.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DBFitPatch entity) {
        // Statements are reused across entities, so the previous bindings are cleared first; any
        // parameter left unbound below then goes in as NULL rather than the last entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Leaving id unbound when it is null stores NULL in _id, and SQLite then assigns the
            // next row id, for example 1 in an empty table.
            stmt.bindLong(1, id);
        }
 
        String serialNumber = entity.getSerialNumber();
        if (serialNumber != null) {
            stmt.bindString(2, serialNumber);
        }
 
        String deviceAdress = entity.getDeviceAdress();
        if (deviceAdress != null) {
            stmt.bindString(3, deviceAdress);
        }
 
        Long usedTime = entity.getUsedTime();
        if (usedTime != null) {
            stmt.bindLong(4, usedTime);
        }
 
        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(5, deviceName);
        }
 
        String firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindString(6, firmwareVersion);
        }
 
        String model = entity.getModel();
        if (model != null) {
            stmt.bindString(7, model);
        }
 
        Integer ecgType = entity.getEcgType();
        if (ecgType != null) {
            // The Integer is widened to long for binding, and SQLite stores it as an INTEGER.
            stmt.bindLong(8, ecgType);
        }
 
        Integer ecgResolution = entity.getEcgResolution();
        if (ecgResolution != null) {
            stmt.bindLong(9, ecgResolution);
        }
 
        Integer ecgSampeRate = entity.getEcgSampeRate();
        if (ecgSampeRate != null) {
            stmt.bindLong(10, ecgSampeRate);
        }
 
        Integer ecgPACEState = entity.getEcgPACEState();
        if (ecgPACEState != null) {
            stmt.bindLong(11, ecgPACEState);
        }
 
        Byte ecgFilterStrength = entity.getEcgFilterStrength();
        if (ecgFilterStrength != null) {
            // The byte is widened with its sign kept, so a filter strength of -3 is stored as -3.
            stmt.bindLong(12, ecgFilterStrength);
        }
 
        Integer workModel = entity.getWorkModel();
        if (workModel != null) {
            stmt.bindLong(13, workModel);
        }
 
        Integer ledSwitch = entity.getLedSwitch();
        if (ledSwitch != null) {
            // ledSwitch is the last of the 14 columns declared in createTable, so 14 is the
            // highest parameter bound.
            stmt.bindLong(14, ledSwitch);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBFitPatch entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String serialNumber = entity.getSerialNumber();
        if (serialNumber != null) {
            stmt.bindString(2, serialNumber);
        }
 
        String deviceAdress = entity.getDeviceAdress();
        if (deviceAdress != null) {
            stmt.bindString(3, deviceAdress);
        }
 
        Long usedTime = entity.getUsedTime();
        if (usedTime != null) {
            stmt.bindLong(4, usedTime);
        }
 
        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(5, deviceName);
        }
 
        String firmwareVersion = entity.getFirmwareVersion();
        if (firmwareVersion != null) {
            stmt.bindString(6, firmwareVersion);
        }
 
        String model = entity.getModel();
        if (model != null) {
            stmt.bindString(7, model);
        }
 
        Integer ecgType = entity.getEcgType();
        if (ecgType != null) {
            stmt.bindLong(8, ecgType);
        }
 
        Integer ecgResolution = entity.getEcgResolution();
        if (ecgResolution != null) {
            stmt.bindLong(9, ecgResolution);
        }
 
        Integer ecgSampeRate = entity.getEcgSampeRate();
        if (ecgSampeRate != null) {
            stmt.bindLong(10, ecgSampeRate);
        }
 
        Integer ecgPACEState = entity.getEcgPACEState();
        if (ecgPACEState != null) {
            stmt.bindLong(11, ecgPACEState);
        }
 
        Byte ecgFilterStrength = entity.getEcgFilterStrength();
        if (ecgFilterStrength != null) {
            stmt.bindLong(12, ecgFilterStrength);
        }
 
        Integer workModel = entity.getWorkModel();
        if (workModel != null) {
            stmt.bindLong(13, workModel);
        }
 
        Integer ledSwitch = entity.getLedSwitch();
        if (ledSwitch != null) {
            stmt.bindLong(14, ledSwitch);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is this entity's first column, at offset plus zero.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DBFitPatch readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, and it is non-zero when
        // other columns come before them. Each column is null-checked so that SQL NULL becomes a
        // Java null instead of 0 or an empty value.
        DBFitPatch entity = new DBFitPatch( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // serialNumber
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceAdress
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // usedTime
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // deviceName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // firmwareVersion
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // model
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // ecgType
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // ecgResolution
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // ecgSampeRate
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // ecgPACEState
            cursor.isNull(offset + 11) ? null : (byte) cursor.getShort(offset + 11), // ecgFilterStrength
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // workModel
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13) // ledSwitch
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBFitPatch entity, int offset) {
        // Fills an existing object in place instead of building a new one, using the same offsets
        // and conversions as the constructor-based readEntity, so both give the same field values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSerialNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeviceAdress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUsedTime(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDeviceName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFirmwareVersion(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setModel(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setEcgType(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setEcgResolution(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setEcgSampeRate(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setEcgPACEState(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        // The value is read as a short and cast to byte, so values from -128 to 127 come back
        // unchanged, while a stored 300 would come back as 44 because only the low 8 bits are
        // kept.
        entity.setEcgFilterStrength(cursor.isNull(offset + 11) ? null : (byte) cursor.getShort(offset + 11));
        entity.setWorkModel(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setLedSwitch(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DBFitPatch entity, long rowId) {
        // rowId is SQLite's row id, which is the same as _id for an INTEGER PRIMARY KEY, so after
        // this the entity holds its stored key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DBFitPatch entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBFitPatch entity) {
        // Unlike getKey, this needs a non-null entity; an entity whose id is null is treated as
        // having no key.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Marks DBFitPatch as mutable, which greenDAO needs in order to write keys back into the
        // entity after inserts.
        return true;
    }
    
}
