/*
 * Opens the greenDAO database and, when the schema version changes, carries the stored rows over
 * to the new schema.
 */
package com.obvifen.localdb.action;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obvifen.localdb.dao.DBFitPatchDao;
import com.obvifen.localdb.dao.DBRecordDao;
import com.obvifen.localdb.dao.DBStatisticTotalDao;
import com.obvifen.localdb.dao.DaoMaster;
import com.obvifen.localdb.dao.EcgEventDao;
import com.obvifen.localdb.dao.EcgRecordDao;
import com.obvifen.localdb.dao.EventAlarmDao;

import com.github.yuweiguocn.library.greendao.MigrationHelper;

import org.greenrobot.greendao.database.Database;

public class MyOpenHelper extends DaoMaster.OpenHelper {


    public MyOpenHelper(Context context, String name) {
        super(context, name);
    }

    public MyOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // MigrationHelper saves the rows of the six DAO tables listed below, uses the listener to
        // drop and recreate every table from the current DaoMaster schema, and then restores the
        // saved rows into the new tables.
        Log.i("MyOpenHelper","onUpgrade === oldVersion="+oldVersion+",newVersion="+newVersion);
        // 升级时迁移各表的数据
        MigrationHelper.migrate(db, new MigrationHelper.ReCreateAllTableListener() {
            @Override
            public void onCreateAllTables(Database db, boolean ifNotExists) {
                // ifNotExists lets table creation skip tables that already exist.
                DaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void onDropAllTables(Database db, boolean ifExists) {
                DaoMaster.dropAllTables(db, ifExists);
            }
        }, EcgEventDao.class, DBFitPatchDao.class, DBRecordDao.class, DBStatisticTotalDao.class, EcgRecordDao.class, EventAlarmDao.class);
    }
}
