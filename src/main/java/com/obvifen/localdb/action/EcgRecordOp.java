/*
 * Reads and writes ECG record rows in greenDAO, finding them by ecgId rather than by primary key.
 */
package com.obvifen.localdb.action;

import android.util.Log;

import com.obvifen.localdb.dao.EcgRecordDao;
import com.obvifen.localdb.model.EcgRecord;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 *  数据库操作类
 */

public class EcgRecordOp {

    private static EcgRecord ecgRecord;

    public EcgRecordOp() {
    }

    public static void insertEcgRecord(EcgRecord ecgRecord) {
        DbManager.getDaoSession().getEcgRecordDao().insert(ecgRecord);
    }


    public static void updateEcgRecord(EcgRecord ecgRecord) {
        // ecgId is a string parsed as a long, so a value that is not numeric throws
        // NumberFormatException.
        EcgRecord ro=queryEcgRecord(Long.parseLong(ecgRecord.ecgId));
        if(ro!=null){
            Log.d("EcgRecordOp",ecgRecord.ecgId+" update id " + ro.id+",pos "+ecgRecord.position);
            // Copies the stored row's primary key so that update overwrites that row; when no row
            // has this ecgId, nothing is written.
            ecgRecord.id = ro.id;
            DbManager.getDaoSession().getEcgRecordDao().update(ecgRecord);

        }
    }

    public static EcgRecord queryEcgRecord(long id){
        QueryBuilder<EcgRecord> qb = DbManager.getDaoSession().getEcgRecordDao().queryBuilder();
        qb.where(EcgRecordDao.Properties.EcgId.eq(id));
        // unique returns null when no row matches and throws when more than one row does.
        return (EcgRecord) qb.unique();
    }

    public static List<EcgRecord> queryAll(){
        QueryBuilder<EcgRecord> qb = DbManager.getDaoSession().getEcgRecordDao().queryBuilder();
        return qb.build().list();
    }

    public static List<EcgRecord> queryForRecordId(long id) {
        QueryBuilder<EcgRecord> qb = DbManager.getDaoSession().getEcgRecordDao().queryBuilder();
        qb.where(EcgRecordDao.Properties.EcgId.eq(id));
        return qb.list();
    }

    public static void deleteByRecordId(long id){
        AbstractDao recordDao = DbManager.getDaoSession().getEcgRecordDao();
        List<EcgRecord> objects = recordDao.queryBuilder().where(EcgRecordDao.Properties.EcgId.eq(id)).list();
        // Removes every row with this ecgId in one transaction.
        recordDao.deleteInTx(objects);
        Log.d("EcgRecordOp","删除数据 "+id);
    }

}
