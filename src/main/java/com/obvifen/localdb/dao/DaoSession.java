/*
 * Builds one DAO of each of the six kinds for a session, each from its own copy of the master's
 * DaoConfig with a fresh identity scope of the requested type. It registers every DAO under its
 * entity class so that AbstractDaoSession's generic methods can find it. The getters hand out the
 * same DAO objects for the whole life of the session.
 */
package com.obvifen.localdb.dao;

import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.DBRecord;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.localdb.model.EventAlarm;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * The DAOs of one database session.
 */
public class DaoSession extends AbstractDaoSession {

    private final DBFitPatchDao dBFitPatchDao;
    private final DBRecordDao dBRecordDao;
    private final DBStatisticTotalDao dBStatisticTotalDao;
    private final EcgEventDao ecgEventDao;
    private final EcgRecordDao ecgRecordDao;
    private final EventAlarmDao eventAlarmDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Passing this gives each DAO a reference back to its session.
        dBFitPatchDao = new DBFitPatchDao(config(daoConfigMap, DBFitPatchDao.class, type), this);
        dBRecordDao = new DBRecordDao(config(daoConfigMap, DBRecordDao.class, type), this);
        dBStatisticTotalDao = new DBStatisticTotalDao(config(daoConfigMap, DBStatisticTotalDao.class, type), this);
        ecgEventDao = new EcgEventDao(config(daoConfigMap, EcgEventDao.class, type), this);
        ecgRecordDao = new EcgRecordDao(config(daoConfigMap, EcgRecordDao.class, type), this);
        eventAlarmDao = new EventAlarmDao(config(daoConfigMap, EventAlarmDao.class, type), this);

        // Maps each entity class to its DAO, so a generic session call with, say, a DBRecord
        // object is routed to dBRecordDao.
        registerDao(DBFitPatch.class, dBFitPatchDao);
        registerDao(DBRecord.class, dBRecordDao);
        registerDao(DBStatisticTotal.class, dBStatisticTotalDao);
        registerDao(EcgEvent.class, ecgEventDao);
        registerDao(EcgRecord.class, ecgRecordDao);
        registerDao(EventAlarm.class, eventAlarmDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap,
                                    Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning gives each session its own DaoConfig, so the identity scope set next is not
        // shared with other sessions; get returns null, and this line throws, for a DAO class that
        // DaoMaster did not register.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        config.initIdentityScope(type);
        return config;
    }

    public DBFitPatchDao getDBFitPatchDao() {
        return dBFitPatchDao;
    }

    public DBRecordDao getDBRecordDao() {
        return dBRecordDao;
    }

    public DBStatisticTotalDao getDBStatisticTotalDao() {
        return dBStatisticTotalDao;
    }

    public EcgEventDao getEcgEventDao() {
        return ecgEventDao;
    }

    public EcgRecordDao getEcgRecordDao() {
        return ecgRecordDao;
    }

    public EventAlarmDao getEventAlarmDao() {
        return eventAlarmDao;
    }
}
