/*
 * Maps EventAlarm objects to rows of the EVENT_ALARM table through greenDAO's AbstractDao, keyed
 * by a Long id. The row has 33 columns: an optional id and 32 flags stored as INTEGER 0 or 1, of
 * which only CPT may be NULL. createTable and dropTable manage the schema, the two bindValues
 * methods write an entity into a prepared statement, and the readEntity and readKey methods turn a
 * cursor row back into an entity. All of them rely on one shared column order: a Properties
 * ordinal n is cursor offset n and bind index n + 1, so any column change must be made in every
 * method at once.
 */
package com.obvifen.localdb.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.obvifen.localdb.model.EventAlarm;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "EVENT_ALARM".
 */
public class EventAlarmDao extends AbstractDao<EventAlarm, Long> {

    /**
     * Must match the quoted table name used in the SQL of createTable and dropTable, which repeat
     * it as a literal instead of using this constant.
     */
    public static final String TABLENAME = "EVENT_ALARM";

    /**
     * Properties of entity EventAlarm.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the true primary-key flag tie this to the "_id" column, cursor offset + 0
         * and bind index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Asys = new Property(1, boolean.class, "asys", false, "ASYS");
        public final static Property Vfvta = new Property(2, boolean.class, "vfvta", false, "VFVTA");
        public final static Property Vta = new Property(3, boolean.class, "vta", false, "VTA");
        public final static Property Vbrd = new Property(4, boolean.class, "vbrd", false, "VBRD");
        public final static Property Etac = new Property(5, boolean.class, "etac", false, "ETAC");
        public final static Property Ebrd = new Property(6, boolean.class, "ebrd", false, "EBRD");
        public final static Property Nsvt = new Property(7, boolean.class, "nsvt", false, "NSVT");
        public final static Property Vrt = new Property(8, boolean.class, "vrt", false, "VRT");
        public final static Property Run = new Property(9, boolean.class, "run", false, "RUN");
        /**
         * Cpt is the only boxed Boolean property, matching the CPT column without NOT NULL and the
         * null checks in bindValues and readEntity; the others are primitive because their columns
         * are NOT NULL.
         */
        public final static Property Cpt = new Property(10, Boolean.class, "cpt", false, "CPT");
        public final static Property Mti = new Property(11, boolean.class, "mti", false, "MTI");
        public final static Property Pvcs = new Property(12, boolean.class, "pvcs", false, "PVCS");
        public final static Property Potront = new Property(13, boolean.class, "potront", false, "POTRONT");
        public final static Property Bgm = new Property(14, boolean.class, "bgm", false, "BGM");
        public final static Property Tgm = new Property(15, boolean.class, "tgm", false, "TGM");
        public final static Property Vpb = new Property(16, boolean.class, "vpb", false, "VPB");
        public final static Property Pas = new Property(17, boolean.class, "pas", false, "PAS");
        public final static Property Pnc = new Property(18, boolean.class, "pnc", false, "PNC");
        public final static Property Pnp = new Property(19, boolean.class, "pnp", false, "PNP");
        public final static Property Mis = new Property(20, boolean.class, "mis", false, "MIS");
        public final static Property Tac = new Property(21, boolean.class, "tac", false, "TAC");
        public final static Property Brd = new Property(22, boolean.class, "brd", false, "BRD");
        public final static Property Ireg = new Property(23, boolean.class, "ireg", false, "IREG");
        public final static Property Af = new Property(24, boolean.class, "af", false, "AF");
        public final static Property Svta = new Property(25, boolean.class, "svta", false, "SVTA");
        public final static Property Svcpt = new Property(26, boolean.class, "svcpt", false, "SVCPT");
        public final static Property Svbgm = new Property(27, boolean.class, "svbgm", false, "SVBGM");
        public final static Property Svtgm = new Property(28, boolean.class, "svtgm", false, "SVTGM");
        public final static Property Svpb = new Property(29, boolean.class, "svpb", false, "SVPB");
        public final static Property Pns = new Property(30, boolean.class, "pns", false, "PNS");
        public final static Property Stdalert = new Property(31, boolean.class, "stdalert", false, "STDALERT");
        /**
         * Stealert has the highest ordinal, 32, so the table has 33 columns and bindValues ends at
         * index 33.
         */
        public final static Property Stealert = new Property(32, boolean.class, "stealert", false, "STEALERT");
    }


    /**
     * Builds the DAO from a DaoConfig alone, with no DaoSession.
     */
    public EventAlarmDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Same as the constructor above, but also hands the DaoSession to AbstractDao.
     */
    public EventAlarmDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the SQL begins "CREATE TABLE IF NOT EXISTS", so running it on an
        // existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id" is INTEGER PRIMARY KEY, which SQLite treats as the rowid, so an insert that leaves
        // it NULL gets a new id assigned; flag columns are INTEGER NOT NULL except CPT, and this
        // column order must match the Properties ordinals.
        db.execSQL("CREATE TABLE " + constraint + "\"EVENT_ALARM\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ASYS\" INTEGER NOT NULL ," + // 1: asys
                "\"VFVTA\" INTEGER NOT NULL ," + // 2: vfvta
                "\"VTA\" INTEGER NOT NULL ," + // 3: vta
                "\"VBRD\" INTEGER NOT NULL ," + // 4: vbrd
                "\"ETAC\" INTEGER NOT NULL ," + // 5: etac
                "\"EBRD\" INTEGER NOT NULL ," + // 6: ebrd
                "\"NSVT\" INTEGER NOT NULL ," + // 7: nsvt
                "\"VRT\" INTEGER NOT NULL ," + // 8: vrt
                "\"RUN\" INTEGER NOT NULL ," + // 9: run
                "\"CPT\" INTEGER," + // 10: cpt
                "\"MTI\" INTEGER NOT NULL ," + // 11: mti
                "\"PVCS\" INTEGER NOT NULL ," + // 12: pvcs
                "\"POTRONT\" INTEGER NOT NULL ," + // 13: potront
                "\"BGM\" INTEGER NOT NULL ," + // 14: bgm
                "\"TGM\" INTEGER NOT NULL ," + // 15: tgm
                "\"VPB\" INTEGER NOT NULL ," + // 16: vpb
                "\"PAS\" INTEGER NOT NULL ," + // 17: pas
                "\"PNC\" INTEGER NOT NULL ," + // 18: pnc
                "\"PNP\" INTEGER NOT NULL ," + // 19: pnp
                "\"MIS\" INTEGER NOT NULL ," + // 20: mis
                "\"TAC\" INTEGER NOT NULL ," + // 21: tac
                "\"BRD\" INTEGER NOT NULL ," + // 22: brd
                "\"IREG\" INTEGER NOT NULL ," + // 23: ireg
                "\"AF\" INTEGER NOT NULL ," + // 24: af
                "\"SVTA\" INTEGER NOT NULL ," + // 25: svta
                "\"SVCPT\" INTEGER NOT NULL ," + // 26: svcpt
                "\"SVBGM\" INTEGER NOT NULL ," + // 27: svbgm
                "\"SVTGM\" INTEGER NOT NULL ," + // 28: svtgm
                "\"SVPB\" INTEGER NOT NULL ," + // 29: svpb
                "\"PNS\" INTEGER NOT NULL ," + // 30: pns
                "\"STDALERT\" INTEGER NOT NULL ," + // 31: stdalert
                "\"STEALERT\" INTEGER NOT NULL );"); // 32: stealert
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes SQLite report an error
        // instead of doing nothing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"EVENT_ALARM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EventAlarm entity) {
        // Resets every parameter to NULL first, so when id or cpt is skipped below, that slot is
        // NULL and does not keep a value from an earlier use of the same statement.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 NULL, so SQLite picks the id on insert and
        // updateKeyAfterInsert stores it on the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Each flag is written as 1L or 0L at its ordinal + 1; for example asys has ordinal 1 and
        // so binds at index 2.
        stmt.bindLong(2, entity.getAsys() ? 1L: 0L);
        stmt.bindLong(3, entity.getVfvta() ? 1L: 0L);
        stmt.bindLong(4, entity.getVta() ? 1L: 0L);
        stmt.bindLong(5, entity.getVbrd() ? 1L: 0L);
        stmt.bindLong(6, entity.getEtac() ? 1L: 0L);
        stmt.bindLong(7, entity.getEbrd() ? 1L: 0L);
        stmt.bindLong(8, entity.getNsvt() ? 1L: 0L);
        stmt.bindLong(9, entity.getVrt() ? 1L: 0L);
        stmt.bindLong(10, entity.getRun() ? 1L: 0L);
 
        // A null cpt leaves parameter 11 NULL, which CPT allows; true or false binds 1 or 0 as for
        // the other flags.
        Boolean cpt = entity.getCpt();
        if (cpt != null) {
            stmt.bindLong(11, cpt ? 1L: 0L);
        }
        // Binding resumes at 12 because mti has ordinal 11; indexes must keep following ordinal +
        // 1 to line up with the column list.
        stmt.bindLong(12, entity.getMti() ? 1L: 0L);
        stmt.bindLong(13, entity.getPvcs() ? 1L: 0L);
        stmt.bindLong(14, entity.getPotront() ? 1L: 0L);
        stmt.bindLong(15, entity.getBgm() ? 1L: 0L);
        stmt.bindLong(16, entity.getTgm() ? 1L: 0L);
        stmt.bindLong(17, entity.getVpb() ? 1L: 0L);
        stmt.bindLong(18, entity.getPas() ? 1L: 0L);
        stmt.bindLong(19, entity.getPnc() ? 1L: 0L);
        stmt.bindLong(20, entity.getPnp() ? 1L: 0L);
        stmt.bindLong(21, entity.getMis() ? 1L: 0L);
        stmt.bindLong(22, entity.getTac() ? 1L: 0L);
        stmt.bindLong(23, entity.getBrd() ? 1L: 0L);
        stmt.bindLong(24, entity.getIreg() ? 1L: 0L);
        stmt.bindLong(25, entity.getAf() ? 1L: 0L);
        stmt.bindLong(26, entity.getSvta() ? 1L: 0L);
        stmt.bindLong(27, entity.getSvcpt() ? 1L: 0L);
        stmt.bindLong(28, entity.getSvbgm() ? 1L: 0L);
        stmt.bindLong(29, entity.getSvtgm() ? 1L: 0L);
        stmt.bindLong(30, entity.getSvpb() ? 1L: 0L);
        stmt.bindLong(31, entity.getPns() ? 1L: 0L);
        stmt.bindLong(32, entity.getStdalert() ? 1L: 0L);
        // Index 33 is the last parameter, so the statement must have exactly 33 placeholders in
        // the createTable column order.
        stmt.bindLong(33, entity.getStealert() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EventAlarm entity) {
        // Same binding as the DatabaseStatement overload, but for Android's SQLiteStatement; both
        // must change together or the two statement paths will store different rows.
        stmt.clearBindings();
 
        // As above, a null id leaves parameter 1 NULL after clearBindings so the database assigns
        // the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getAsys() ? 1L: 0L);
        stmt.bindLong(3, entity.getVfvta() ? 1L: 0L);
        stmt.bindLong(4, entity.getVta() ? 1L: 0L);
        stmt.bindLong(5, entity.getVbrd() ? 1L: 0L);
        stmt.bindLong(6, entity.getEtac() ? 1L: 0L);
        stmt.bindLong(7, entity.getEbrd() ? 1L: 0L);
        stmt.bindLong(8, entity.getNsvt() ? 1L: 0L);
        stmt.bindLong(9, entity.getVrt() ? 1L: 0L);
        stmt.bindLong(10, entity.getRun() ? 1L: 0L);
 
        // A null cpt again stays NULL here, matching the nullable CPT column.
        Boolean cpt = entity.getCpt();
        if (cpt != null) {
            stmt.bindLong(11, cpt ? 1L: 0L);
        }
        stmt.bindLong(12, entity.getMti() ? 1L: 0L);
        stmt.bindLong(13, entity.getPvcs() ? 1L: 0L);
        stmt.bindLong(14, entity.getPotront() ? 1L: 0L);
        stmt.bindLong(15, entity.getBgm() ? 1L: 0L);
        stmt.bindLong(16, entity.getTgm() ? 1L: 0L);
        stmt.bindLong(17, entity.getVpb() ? 1L: 0L);
        stmt.bindLong(18, entity.getPas() ? 1L: 0L);
        stmt.bindLong(19, entity.getPnc() ? 1L: 0L);
        stmt.bindLong(20, entity.getPnp() ? 1L: 0L);
        stmt.bindLong(21, entity.getMis() ? 1L: 0L);
        stmt.bindLong(22, entity.getTac() ? 1L: 0L);
        stmt.bindLong(23, entity.getBrd() ? 1L: 0L);
        stmt.bindLong(24, entity.getIreg() ? 1L: 0L);
        stmt.bindLong(25, entity.getAf() ? 1L: 0L);
        stmt.bindLong(26, entity.getSvta() ? 1L: 0L);
        stmt.bindLong(27, entity.getSvcpt() ? 1L: 0L);
        stmt.bindLong(28, entity.getSvbgm() ? 1L: 0L);
        stmt.bindLong(29, entity.getSvtgm() ? 1L: 0L);
        stmt.bindLong(30, entity.getSvpb() ? 1L: 0L);
        stmt.bindLong(31, entity.getPns() ? 1L: 0L);
        stmt.bindLong(32, entity.getStdalert() ? 1L: 0L);
        stmt.bindLong(33, entity.getStealert() ? 1L: 0L);
    }

    /**
     * offset is the cursor column where this entity's columns start: with offset 0 the id is read
     * from column 0, and with offset 5 from column 5.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL id column gives null rather than the 0 that getLong would return.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public EventAlarm readEntity(Cursor cursor, int offset) {
        // Arguments go in column order to the EventAlarm constructor; any nonzero stored value
        // reads as true, so 1 gives true and 0 gives false. Only cpt checks isNull first, so a
        // NULL there becomes null.
        EventAlarm entity = new EventAlarm(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getShort(offset + 1) != 0, // asys
            cursor.getShort(offset + 2) != 0, // vfvta
            cursor.getShort(offset + 3) != 0, // vta
            cursor.getShort(offset + 4) != 0, // vbrd
            cursor.getShort(offset + 5) != 0, // etac
            cursor.getShort(offset + 6) != 0, // ebrd
            cursor.getShort(offset + 7) != 0, // nsvt
            cursor.getShort(offset + 8) != 0, // vrt
            cursor.getShort(offset + 9) != 0, // run
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // cpt
            cursor.getShort(offset + 11) != 0, // mti
            cursor.getShort(offset + 12) != 0, // pvcs
            cursor.getShort(offset + 13) != 0, // potront
            cursor.getShort(offset + 14) != 0, // bgm
            cursor.getShort(offset + 15) != 0, // tgm
            cursor.getShort(offset + 16) != 0, // vpb
            cursor.getShort(offset + 17) != 0, // pas
            cursor.getShort(offset + 18) != 0, // pnc
            cursor.getShort(offset + 19) != 0, // pnp
            cursor.getShort(offset + 20) != 0, // mis
            cursor.getShort(offset + 21) != 0, // tac
            cursor.getShort(offset + 22) != 0, // brd
            cursor.getShort(offset + 23) != 0, // ireg
            cursor.getShort(offset + 24) != 0, // af
            cursor.getShort(offset + 25) != 0, // svta
            cursor.getShort(offset + 26) != 0, // svcpt
            cursor.getShort(offset + 27) != 0, // svbgm
            cursor.getShort(offset + 28) != 0, // svtgm
            cursor.getShort(offset + 29) != 0, // svpb
            cursor.getShort(offset + 30) != 0, // pns
            cursor.getShort(offset + 31) != 0, // stdalert
            cursor.getShort(offset + 32) != 0 // stealert
        );
        // Returns a new entity; the overload below fills an existing one instead.
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, EventAlarm entity, int offset) {
        // Overwrites every field of the given entity from the row at offset, using the same column
        // mapping as the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAsys(cursor.getShort(offset + 1) != 0);
        entity.setVfvta(cursor.getShort(offset + 2) != 0);
        entity.setVta(cursor.getShort(offset + 3) != 0);
        entity.setVbrd(cursor.getShort(offset + 4) != 0);
        entity.setEtac(cursor.getShort(offset + 5) != 0);
        entity.setEbrd(cursor.getShort(offset + 6) != 0);
        entity.setNsvt(cursor.getShort(offset + 7) != 0);
        entity.setVrt(cursor.getShort(offset + 8) != 0);
        entity.setRun(cursor.getShort(offset + 9) != 0);
        // Keeps a NULL CPT as null instead of turning it into false, so false and unset stay
        // distinct.
        entity.setCpt(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setMti(cursor.getShort(offset + 11) != 0);
        entity.setPvcs(cursor.getShort(offset + 12) != 0);
        entity.setPotront(cursor.getShort(offset + 13) != 0);
        entity.setBgm(cursor.getShort(offset + 14) != 0);
        entity.setTgm(cursor.getShort(offset + 15) != 0);
        entity.setVpb(cursor.getShort(offset + 16) != 0);
        entity.setPas(cursor.getShort(offset + 17) != 0);
        entity.setPnc(cursor.getShort(offset + 18) != 0);
        entity.setPnp(cursor.getShort(offset + 19) != 0);
        entity.setMis(cursor.getShort(offset + 20) != 0);
        entity.setTac(cursor.getShort(offset + 21) != 0);
        entity.setBrd(cursor.getShort(offset + 22) != 0);
        entity.setIreg(cursor.getShort(offset + 23) != 0);
        entity.setAf(cursor.getShort(offset + 24) != 0);
        entity.setSvta(cursor.getShort(offset + 25) != 0);
        entity.setSvcpt(cursor.getShort(offset + 26) != 0);
        entity.setSvbgm(cursor.getShort(offset + 27) != 0);
        entity.setSvtgm(cursor.getShort(offset + 28) != 0);
        entity.setSvpb(cursor.getShort(offset + 29) != 0);
        entity.setPns(cursor.getShort(offset + 30) != 0);
        entity.setStdalert(cursor.getShort(offset + 31) != 0);
        // Column offset + 32 is the last one read, matching the 33 columns the table declares.
        entity.setStealert(cursor.getShort(offset + 32) != 0);
     }
    
    /**
     * Returns the entity's id, the value used as the key type Long in AbstractDao.
     */
    @Override
    public Long getKey(EventAlarm entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * True only once the entity has an id, either set by the caller or written back after insert.
     */
    @Override    
    public boolean hasKey(EventAlarm entity) {
        // Unlike getKey, this does not check for a null entity and will throw on one.
        return entity.getId() != null;
    }

    /**
     * Gets the rowid SQLite assigned to the new row.
     */
    @Override
    protected final Long updateKeyAfterInsert(EventAlarm entity, long rowId) {
        // Because "_id" is INTEGER PRIMARY KEY, the rowid is the row's id, so it becomes the
        // entity's id and is returned as the key.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Tells AbstractDao whether entities of this type can be changed in place.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        // Always true; setId in updateKeyAfterInsert and the setter-based readEntity both change
        // existing EventAlarm objects.
        return true;
    }
    
}
