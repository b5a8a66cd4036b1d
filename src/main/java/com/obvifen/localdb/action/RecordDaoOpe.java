/*
 * Static helpers that read and write DBRecord rows through the DBRecordDao, fetched from
 * DbManager's DaoSession on every call, so these methods hold no state of their own. Rows belong
 * to a record through EcgId, and InitOffset tells the rows of one record apart. Most methods build
 * a greenDAO query on those columns, or on UserId, Uploaded or the primary key, and then either
 * return the list or pass it to a delete that runs in one transaction. The single-entity
 * insertData first looks up a row with the same EcgId and InitOffset and removes the first one
 * found, so inserting a packet again replaces one earlier copy instead of adding beside it.
 */
package com.obvifen.localdb.action;

import android.content.Context;
import android.util.Log;

import com.obvifen.localdb.dao.DBRecordDao;
import com.obvifen.localdb.model.DBRecord;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import java.util.List;

public class RecordDaoOpe {
    public static final String DB_NAME = "record.db";

    /**
     * Removes every DBRecord row, whatever its user or EcgId.
     */
    public static void deleteAllData(Context context){
        DbManager.getDaoSession().getDBRecordDao().deleteAll();
    }
    /**
     * Deletes the one row whose primary key equals id; an id with no row deletes nothing.
     */
    public static void deleteByKeyData(Context context,long id){
        DbManager.getDaoSession().getDBRecordDao().deleteByKey(id);
    }
    public static void deleteByRecordId(Context context,long recordId){
        DBRecordDao dbRecordDao = DbManager.getDaoSession().getDBRecordDao();
        // Loads all rows with this EcgId, then deletes them in one transaction, so they go
        // together or not at all; with no match the list is empty and nothing is removed.
        dbRecordDao.deleteInTx(
                dbRecordDao.queryBuilder().where(DBRecordDao.Properties.EcgId.eq(recordId), new WhereCondition[0]
                ).list());

        // Written after the delete, so the entry marks a finished removal for this recordId.
        Log.d("RecordDaoOpe", "删除补全数据 " + recordId);
    }
    public static void deleteByRecordIdAndInitOffset(Context context,long recordId,int initOffset){
        DBRecordDao dbRecordDao = DbManager.getDaoSession().getDBRecordDao();
        // The extra condition is ANDed with the EcgId test, so only the packet at this InitOffset
        // is removed; for example, EcgId 7 with InitOffset 512 leaves EcgId 7's other offsets in
        // place.
        dbRecordDao.deleteInTx(
                dbRecordDao.queryBuilder().where(
                        DBRecordDao.Properties.EcgId.eq(recordId),
                        new WhereCondition[]{DBRecordDao.Properties.InitOffset.eq(initOffset)})
                        .list()
        );
    }




    /**
     * Deletes by the entity's primary key, so the entity needs an id.
     */
    public static void deleteData(Context context,DBRecord entity){
        DbManager.getDaoSession().getDBRecordDao().delete(entity);
    }
    public static void insertData(Context context,DBRecord entity){
        //先删除 ，有的话
        List<DBRecord> dbRecords = queryForRecordId(context, entity.ecgId,entity.initOffset);
        if(dbRecords.size( )>0)
         deleteData(context,dbRecords.get(0));
        DbManager.getDaoSession().getDBRecordDao().insert(entity);
    }
    /**
     * 查询所有EcgID数据
     */
    public static List<DBRecord> queryEcgIdGroup(){
        QueryBuilder<DBRecord> qb = DbManager.getDaoSession().getDBRecordDao().queryBuilder();
        // greenDAO puts this text after WHERE, giving WHERE 1 GROUP BY followed by the EcgId
        // column. The always-true 1 lets GROUP BY enter through the where clause, so the result
        // has one row per distinct EcgId, with the other columns taken from an unspecified row of
        // each group.
        String sql = "1 GROUP BY " + DBRecordDao.Properties.EcgId.columnName;
        return qb.where(new WhereCondition.StringCondition(sql), new WhereCondition[0]).build().list();
    }




    /**
     * 查询出所有没有更新的ECGID
     * @param  uploaded 是否更新
     * @return 所有没更新过的数据
     */
    public static List<DBRecord> queryForIsUpdated(Context context,boolean uploaded){
        // Returns every row whose Uploaded column is false, across all users and records.
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder()
                .where(DBRecordDao.Properties.Uploaded.eq(false), new WhereCondition[0]).list();
    }

    /**
     * 查询这条记录中是否 全部都上传完成
     */
    public static List<DBRecord> queryForIsUpdated(Context context,long recordId,boolean uploaded){
        // An empty result means the record has no rows in the requested state; for example,
        // uploaded=false returning nothing means none of its rows is marked not uploaded.
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder()
                .where(
                        DBRecordDao.Properties.EcgId.eq(recordId),
                        new WhereCondition[]{DBRecordDao.Properties.Uploaded.eq(uploaded)}
                ).list();
    }

    /**
     * 查询这个userId 里面是否有上传和未上传的数据
     */
    public static List<DBRecord> queryForIsUpdated(Context context,boolean isUpdated,long userId){
        // Uses the same Uploaded filter as the record-level overload but keys it by UserId, so it
        // spans all of that user's records.
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder()
                .where(
                        DBRecordDao.Properties.UserId.eq(userId),
                        new WhereCondition[]{DBRecordDao.Properties.Uploaded.eq(isUpdated)}
                ).list();
    }


    /**
     * 根据ID 查询全部数据
     * 已经按照InitOffset 排序
     */
    public static List<DBRecord> queryForRecordId(Context context,long recordId){
        // Sorting by ascending InitOffset returns the lowest offset first; for example, offsets
        // 512, 0 and 256 come back as 0, 256, 512, whatever order they were inserted in.
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder()
                .where(DBRecordDao.Properties.EcgId.eq(recordId), new WhereCondition[0])
                .orderAsc(new Property[]{DBRecordDao.Properties.InitOffset})
                .list();

    }

    /**
     * 根据InitOffset确定某一包数据
     */
    public static List<DBRecord> queryForRecordId(Context context,long recordId,long initOffset){
        // No ordering is applied; insertData reads this result and removes only element 0.
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder()
                .where(
                        DBRecordDao.Properties.EcgId.eq(recordId),
                        new WhereCondition[]{DBRecordDao.Properties.InitOffset.eq(initOffset)})
                .list();
    }

    public static List<DBRecord> queryForPackIndex(Context context,long recordId,int initOffset){
        // Runs the same EcgId and InitOffset filter as the two-key queryForRecordId, taking the
        // offset as an int.
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder()
                .where(
                        DBRecordDao.Properties.EcgId.eq(recordId),
                        new WhereCondition[]{DBRecordDao.Properties.InitOffset.eq(initOffset)}
                )
                .list();
    }
    /**
     * 查询Id在某个区间内的数据  含头尾
     */
    public static List<DBRecord> queryBetween(Context context,long t0,long t1){
        // If t0 is greater than t1, BETWEEN matches nothing; if t0 equals t1, at most the one row
        // with that id is returned.
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder()
                .where(DBRecordDao.Properties.Id.between(t0,t1), new WhereCondition[0])
                .list();
    }

    /**
     * 查询出所有数据
     */
    public static List<DBRecord> queryAll(){
      // Builds a query with no filter and no ordering, so the whole table is read into memory in
      // no set order.
      return DbManager.getDaoSession().getDBRecordDao().queryBuilder().build().list();
    }


    /**
     * 根据用户ID 查询所有的数据
     */
    public static List<DBRecord> queryForUserId(Context context,long userId){
        return DbManager.getDaoSession().getDBRecordDao().queryBuilder()
                .where(DBRecordDao.Properties.UserId.eq(userId), new WhereCondition[0])
                .list();
    }



    public static void insertData(Context context,List<DBRecord> entity){
      // A null or empty list is skipped. Otherwise every row is inserted in one transaction, and a
      // failure on any row rolls back the whole batch.
      if(entity!=null&&entity.size()>0)
        DbManager.getDaoSession().getDBRecordDao().insertInTx(entity);
    }

    //保存
    public static void saveData(Context context,DBRecord entity){
        // greenDAO's save updates the row when the entity has a key and inserts it when it does
        // not, so it works for both new and loaded records.
        DbManager.getDaoSession().getDBRecordDao().save(entity);
    }
    public static void updateData(Context context,DBRecord entity){
        // Updates the row by primary key, so the entity needs a non-null id.
        DbManager.getDaoSession().getDBRecordDao().update(entity);
    }

}
