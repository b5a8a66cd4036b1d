/*
 * Exercises the local greenDAO database through the app's static operation classes, covering
 * upload positions, bound patches, a record's events, analysis totals and the schema upgrade in
 * MyOpenHelper. setUp closes and clears DbManager's private static session, so no test sees rows
 * or a session left by another. The upgrade test lays down an older table in its own database file
 * with raw SQL. It then reads the result through DaoMaster sessions opened on that same database
 * instead of through DbManager.
 */
package com.obvifen.localdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obvifen.localdb.action.DbManager;
import com.obvifen.localdb.dao.DaoSession;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.action.MyOpenHelper;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.dao.DBFitPatchDao;
import com.obvifen.localdb.dao.DaoMaster;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgRecordEvent;

import org.greenrobot.greendao.database.StandardDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The app's local database through its own operation classes. */
@RunWith(RobolectricTestRunner.class)
public class LocalDbTest {

    /**
     * Robolectric's application context; the patch operations and the upgrade test need it.
     */
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // a new process opens its own database: no session of an earlier test
        Field session = DbManager.class.getDeclaredField("daoSession");
        // The field is private; setAccessible lets its static value be read, and the old database
        // closed, before it is replaced with null.
        session.setAccessible(true);
        if (session.get(null) != null) {
            ((DaoSession) session.get(null)).getDatabase().close();
        }
        session.set(null, null);
    }

    @Test
    public void aRecordsUploadPositionIsSavedAndReadBack() {
        // The row starts at position 0, not closed, keyed by the string ecgId "42".
        EcgRecordOp.insertEcgRecord(new EcgRecord(null, "42", 0, false));
        // moved carries only ecgId, position and isClose. One row after the update shows that the
        // existing row changed rather than a second being added.
        EcgRecord moved = new EcgRecord();
        moved.ecgId = "42";
        moved.position = 750;
        moved.isClose = true;

        EcgRecordOp.updateEcgRecord(moved);

        // The query takes a numeric id, while ecgId is stored as a string.
        EcgRecord read = EcgRecordOp.queryEcgRecord(42);
        assertEquals(750, read.position);
        assertTrue(read.isClose);
        assertEquals(1, EcgRecordOp.queryAll().size());
    }

    @Test
    public void theBoundPatchIsFoundByMac() {
        // Two inserts share the MAC ending :01. queryByMac returns the later serial and queryAll
        // counts 2, so a repeated MAC replaces its row.
        FitpatchDaoOpe.insertData(context, patch("C4:7F:51:00:15:01", "FP-OLD"));
        FitpatchDaoOpe.insertData(context, patch("C4:7F:51:00:15:02", "FP-OTHER"));
        FitpatchDaoOpe.insertData(context, patch("C4:7F:51:00:15:01", "FP-NEW"));

        assertEquals("FP-NEW", FitpatchDaoOpe.queryByMac("C4:7F:51:00:15:01").serialNumber);
        assertEquals(2, FitpatchDaoOpe.queryAll(context).size());
        // An empty MAC matches no patch and yields null.
        assertNull(FitpatchDaoOpe.queryByMac(""));
    }

    @Test
    public void aRecordsEventsComeByType() {
        List<EcgRecordEvent> events = new ArrayList<>();
        // Types 40, 12 and 5 at offsets 900, 500 and 100. Record 9 gets all three, and record 10
        // only the first.
        events.add(event(40, 900));
        events.add(event(12, 500));
        events.add(event(5, 100));
        EcgEventOpe.insertEventList(events, 9);
        EcgEventOpe.insertEventList(events.subList(0, 1), 10);

        // Only types 5 and 12 come back as physiological, in the order 5 then 12; type 40 is
        // excluded.
        List<EcgEvent> physiological = EcgEventOpe.queryPhysiologicalEvents(9);

        assertEquals(2, physiological.size());
        assertEquals(Short.valueOf((short) 5), physiological.get(0).getEventtype());
        assertEquals(Short.valueOf((short) 12), physiological.get(1).getEventtype());
        // queryEvents returns all three of record 9's events and none of record 10's.
        assertEquals(3, EcgEventOpe.queryEvents(9).size());
    }

    @Test
    public void analysisTotalsAreKeptPerRecord() {
        DBStatisticTotal total = new DBStatisticTotal();
        total.recordId = 9;
        total.userId = 10001L;
        // The totals are stored as one JSON string, compared back verbatim.
        total.totalStatistic = "{\"ListHR\":{\"nMeanHR\":72}}";
        StatisticTotalOpe.insertData(total);
        DBStatisticTotal other = new DBStatisticTotal();
        other.recordId = 10;
        StatisticTotalOpe.insertData(other);

        List<DBStatisticTotal> kept = StatisticTotalOpe.queryForRecordId(9);
        assertEquals(1, kept.size());
        assertEquals(total.totalStatistic, kept.get(0).totalStatistic);

        // The delete removes only record 9's rows, leaving record 10's single row.
        StatisticTotalOpe.deleteByRecordId(9);
        assertEquals(0, StatisticTotalOpe.queryForRecordId(9).size());
        assertEquals(1, StatisticTotalOpe.queryAll().size());
    }

    @Test
    public void anUpgradeFromAnOlderSchemaKeepsTheStoredRows() {
        // A separate database file opened with the platform API, so the old schema can be written
        // by raw SQL before any DAO touches it.
        SQLiteDatabase db = context.openOrCreateDatabase("old.db", Context.MODE_PRIVATE, null);
        // an older ECG_EVENT without the comment and doctor columns
        db.execSQL("CREATE TABLE \"ECG_EVENT\" (\"_id\" INTEGER PRIMARY KEY, \"RECORDID\" INTEGER, \"INITOFFSET\" INTEGER,"
                + " \"TERMOFFSET\" INTEGER, \"EDITFLAG\" INTEGER, \"EVENTTYPE\" INTEGER, \"VALUE\" INTEGER, \"COUNT\" INTEGER,"
                + " \"AVGHEARTRATE\" INTEGER, \"CHANNELTYPE\" INTEGER, \"STSLOPE\" INTEGER, \"RESERVEDBYTE\" INTEGER)");
        // The single stored event: record 7, offset 1250, type 12; the remaining columns stay
        // null.
        db.execSQL("INSERT INTO \"ECG_EVENT\" (\"RECORDID\", \"INITOFFSET\", \"EVENTTYPE\") VALUES (?, ?, ?)", new Object[]{7, 1250, 12});
        // the bound patch, in a table whose columns did not change
        DBFitPatchDao.createTable(new StandardDatabase(db), false);
        new DaoMaster(db).newSession().getDBFitPatchDao().insert(patch("C4:7F:51:00:15:01", "FP-1"));

        // Upgrades from version 0 to the current SCHEMA_VERSION on the same open database.
        new MyOpenHelper(context, "old.db").onUpgrade(db, 0, DaoMaster.SCHEMA_VERSION);

        // The event row keeps its values and the new comment column reads null. The record table
        // exists but is empty, and the patch row is intact.
        List<EcgEvent> kept = new DaoMaster(db).newSession().getEcgEventDao().loadAll();
        assertEquals(1, kept.size());
        assertEquals(Long.valueOf(7), kept.get(0).getRecordid());
        assertEquals(Integer.valueOf(1250), kept.get(0).getInitoffset());
        assertNull(kept.get(0).getComment());
        assertEquals(0, new DaoMaster(db).newSession().getEcgRecordDao().loadAll().size());
        assertEquals("FP-1", new DaoMaster(db).newSession().getDBFitPatchDao().loadAll().get(0).serialNumber);
        db.close();
    }

    static DBFitPatch patch(String mac, String serial) {
        DBFitPatch patch = new DBFitPatch();
        patch.deviceAdress = mac;
        patch.serialNumber = serial;
        return patch;
    }

    static EcgRecordEvent event(int type, int initOffset) {
        EcgRecordEvent event = new EcgRecordEvent();
        event.setEventtype((short) type);
        event.setInitoffset(initOffset);
        // Each event ends 250 after it starts.
        event.setTermoffset(initOffset + 250);
        return event;
    }
}
