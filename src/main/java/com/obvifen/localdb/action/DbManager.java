package com.obvifen.localdb.action;

import com.obvifen.localdb.dao.DaoMaster;
import com.obvifen.localdb.dao.DaoSession;
import com.obvifen.ui.component.LienBaseApplication;

/**
 * The app's one database session, opened on first use through MyOpenHelper (which keeps the
 * tables' rows across a schema upgrade).
 */
public class DbManager {

    private static DaoSession daoSession;

    public static synchronized DaoSession getDaoSession() {
        if (daoSession == null) {
            MyOpenHelper helper = new MyOpenHelper(LienBaseApplication.getApplicationContext(), RecordDaoOpe.DB_NAME);
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return daoSession;
    }
}
