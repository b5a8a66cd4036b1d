/*
 * Maps DBStatisticTotal objects to rows of the DBSTATISTIC_TOTAL table for greenDAO's AbstractDao,
 * which calls these hooks on each insert, update, load and query. The column order set by
 * createTable is the one that the Properties ordinals, the 1-based bind indexes and the cursor
 * offsets all follow, so a new column needs the same position in each. Fields of primitive type
 * sit in NOT NULL columns and are always bound and read without a null check; the others are
 * nullable and are skipped when null or read back as null. The "_id" key is filled in from the row
 * id after an insert.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.DBStatisticTotal;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBSTATISTIC_TOTAL".
*/
public class DBStatisticTotalDao extends AbstractDao<DBStatisticTotal, Long> {

    public static final String TABLENAME = "DBSTATISTIC_TOTAL";

    /**
     * Properties of entity DBStatisticTotal.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * long.class marks recordId as a primitive, which is why its column is NOT NULL and
         * bindValues binds it without a null test.
         */
        public final static Property RecordId = new Property(1, long.class, "recordId", false, "RECORD_ID");
        public final static Property UserId = new Property(2, Long.class, "userId", false, "USER_ID");
        public final static Property TotalStatistic = new Property(3, String.class, "totalStatistic", false, "TOTAL_STATISTIC");
        public final static Property StartTime = new Property(4, long.class, "startTime", false, "START_TIME");
        public final static Property TotalTime = new Property(5, long.class, "totalTime", false, "TOTAL_TIME");
        public final static Property WorkModel = new Property(6, int.class, "workModel", false, "WORK_MODEL");
        public final static Property UserSign = new Property(7, String.class, "userSign", false, "USER_SIGN");
        public final static Property IsDoctorReport = new Property(8, int.class, "isDoctorReport", false, "IS_DOCTOR_REPORT");
        public final static Property ReportContent = new Property(9, String.class, "reportContent", false, "REPORT_CONTENT");
        public final static Property Abnormal = new Property(10, String.class, "abnormal", false, "ABNORMAL");
    }


    public DBStatisticTotalDao(DaoConfig config) {
        super(config);
    }

    public DBStatisticTotalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Five columns carry NOT NULL, matching the five primitive properties: recordId,
        // startTime, totalTime, workModel and isDoctorReport.
        db.execSQL("CREATE TABLE " + constraint + "\"DBSTATISTIC_TOTAL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RECORD_ID\" INTEGER NOT NULL ," + // 1: recordId
                "\"USER_ID\" INTEGER," + // 2: userId
                "\"TOTAL_STATISTIC\" TEXT," + // 3: totalStatistic
                "\"START_TIME\" INTEGER NOT NULL ," + // 4: startTime
                "\"TOTAL_TIME\" INTEGER NOT NULL ," + // 5: totalTime
                "\"WORK_MODEL\" INTEGER NOT NULL ," + // 6: workModel
                "\"USER_SIGN\" TEXT," + // 7: userSign
                "\"IS_DOCTOR_REPORT\" INTEGER NOT NULL ," + // 8: isDoctorReport
                "\"REPORT_CONTENT\" TEXT," + // 9: reportContent
                "\"ABNORMAL\" TEXT);"); // 10: abnormal
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBSTATISTIC_TOTAL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBStatisticTotal entity) {
        // Clearing matters because the statement is reused: a null field such as userSign is not
        // bound and must come out as NULL, not as the previous entity's text.
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        // The bind index is the ordinal plus one: recordId has ordinal 1 and goes to parameter 2.
        stmt.bindLong(2, entity.recordId);
        if (entity.userId != null) {
            stmt.bindLong(3, entity.userId);
        }
        if (entity.totalStatistic != null) {
            stmt.bindString(4, entity.totalStatistic);
        }
        stmt.bindLong(5, entity.startTime);
        stmt.bindLong(6, entity.totalTime);
        stmt.bindLong(7, entity.workModel);
        if (entity.userSign != null) {
            stmt.bindString(8, entity.userSign);
        }
        // isDoctorReport, ordinal 8, goes to parameter 9; the int widens to long for bindLong.
        stmt.bindLong(9, entity.isDoctorReport);
        if (entity.reportContent != null) {
            stmt.bindString(10, entity.reportContent);
        }
        if (entity.abnormal != null) {
            stmt.bindString(11, entity.abnormal);
        }
    }

    /**
     * Must bind exactly as the DatabaseStatement overload above, since greenDAO may use either
     * statement type.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DBStatisticTotal entity) {
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        stmt.bindLong(2, entity.recordId);
        if (entity.userId != null) {
            stmt.bindLong(3, entity.userId);
        }
        if (entity.totalStatistic != null) {
            stmt.bindString(4, entity.totalStatistic);
        }
        stmt.bindLong(5, entity.startTime);
        stmt.bindLong(6, entity.totalTime);
        stmt.bindLong(7, entity.workModel);
        if (entity.userSign != null) {
            stmt.bindString(8, entity.userSign);
        }
        stmt.bindLong(9, entity.isDoctorReport);
        if (entity.reportContent != null) {
            stmt.bindString(10, entity.reportContent);
        }
        if (entity.abnormal != null) {
            stmt.bindString(11, entity.abnormal);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DBStatisticTotal readEntity(Cursor cursor, int offset) {
        // The arguments follow the Properties order, so they must match the order of
        // DBStatisticTotal's constructor parameters; reordering either side would silently swap
        // same-typed values such as startTime and totalTime.
        return new DBStatisticTotal( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // recordId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // userId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // totalStatistic
            cursor.getLong(offset + 4), // startTime
            cursor.getLong(offset + 5), // totalTime
            cursor.getInt(offset + 6), // workModel
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userSign
            cursor.getInt(offset + 8), // isDoctorReport
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // reportContent
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // abnormal
        );
    }

    @Override
    public void readEntity(Cursor cursor, DBStatisticTotal entity, int offset) {
        // Refills an existing object in place with the same columns and offsets as the
        // constructing readEntity above; the two must be kept in step.
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        // No null test here: the column is NOT NULL, and the field is a primitive long that could
        // not hold null anyway.
        entity.recordId = cursor.getLong(offset + 1);
        entity.userId = cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2);
        entity.totalStatistic = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.startTime = cursor.getLong(offset + 4);
        entity.totalTime = cursor.getLong(offset + 5);
        entity.workModel = cursor.getInt(offset + 6);
        entity.userSign = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        // Index 8 is IS_DOCTOR_REPORT, read as an int like workModel at index 6.
        entity.isDoctorReport = cursor.getInt(offset + 8);
        entity.reportContent = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        entity.abnormal = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
    }

    @Override
    protected final Long updateKeyAfterInsert(DBStatisticTotal entity, long rowId) {
        // The row id SQLite assigns to an INTEGER PRIMARY KEY column is the key itself, so storing
        // it here lets a later update or delete of this object find its row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(DBStatisticTotal entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    public boolean hasKey(DBStatisticTotal entity) {
        // Dereferences entity directly, so a null argument throws NullPointerException, whereas
        // getKey returns null for it.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
