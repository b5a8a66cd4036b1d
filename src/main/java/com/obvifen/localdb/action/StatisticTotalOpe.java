/*
 * Static helpers over the DBStatisticTotal table, each fetching DBStatisticTotalDao from
 * DbManager's DaoSession at call time and keeping no state of their own. Queries filter on
 * RecordId, on UserId or on an inclusive id range. The bulk delete lists the matching rows first
 * and then removes them in one transaction.
 */
package com.obvifen.localdb.action;

import com.obvifen.localdb.dao.DBStatisticTotalDao;
import com.obvifen.localdb.model.DBStatisticTotal;

import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import java.util.List;

public class StatisticTotalOpe {

    public static void deleteAllData(){
        DbManager.getDaoSession().getDBStatisticTotalDao().deleteAll();
    }
    public static void deleteByKeyData(long id){
        DbManager.getDaoSession().getDBStatisticTotalDao().deleteByKey(id);
    }
    public static void deleteByRecordId(long recordId){
        DBStatisticTotalDao dbRecordDao = DbManager.getDaoSession().getDBStatisticTotalDao();
        // Rows with this RecordId are listed, then deleted together in one transaction; with no
        // match nothing is deleted.
        dbRecordDao.deleteInTx(
                dbRecordDao.queryBuilder().where(DBStatisticTotalDao.Properties.RecordId.eq(recordId), new WhereCondition[0]
                ).list());
    }

    public static void deleteData(DBStatisticTotal entity){
        DbManager.getDaoSession().getDBStatisticTotalDao().delete(entity);
    }
    public static void insertData(DBStatisticTotal entity){
        DbManager.getDaoSession().getDBStatisticTotalDao().insert(entity);
    }
    /**
     * 查询所有数据
     */
    public static List<DBStatisticTotal> queryAll(){
        QueryBuilder<DBStatisticTotal> queryBuilder = DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder();
        // The first build() only feeds the check; the list comes from a second query built with no
        // filter, so every row is returned in no set order.
        if(queryBuilder.build()!=null) {
            return queryBuilder.build().list();
        }else{
            return null;
        }
    }





    public static List<DBStatisticTotal> queryForRecordId(long recordId){
        return DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder()
                .where(DBStatisticTotalDao.Properties.RecordId.eq(recordId), new WhereCondition[0])
                .list();
    }

    /**
     * 查询Id在某个区间内的数据  含头尾
     */
    public static List<DBStatisticTotal> queryBetween(long t0,long t1){
        // Both ends are included; for example, 3 to 5 returns ids 3, 4 and 5 where those rows
        // exist.
        return DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder()
                .where(DBStatisticTotalDao.Properties.Id.between(t0,t1), new WhereCondition[0])
                .list();
    }


    /**
     * 根据用户ID 查询所有的数据
     */
    public static List<DBStatisticTotal> queryForUserId(long memberId){
        // The memberId argument is compared with the UserId column.
        return DbManager.getDaoSession().getDBStatisticTotalDao().queryBuilder()
                .where(DBStatisticTotalDao.Properties.UserId.eq(memberId), new WhereCondition[0])
                .list();
    }



    public static void insertData( List<DBStatisticTotal> entity){
        // A null or empty list skips the call; otherwise all rows are inserted in one transaction.
        if(entity!=null&&entity.size()>0)
            DbManager.getDaoSession().getDBStatisticTotalDao().insertInTx(entity);
    }

    //保存
    public static void saveData(DBStatisticTotal entity){
        // Inserts when the entity has no id and updates the existing row when it has one.
        DbManager.getDaoSession().getDBStatisticTotalDao().save(entity);
    }
    public static void updateData(DBStatisticTotal entity){
        DbManager.getDaoSession().getDBStatisticTotalDao().update(entity);
    }

}
