/*
 * Saves and looks up patch device rows (DBFitPatch) in greenDAO, most of them found by device
 * address. The single-entity insertData keeps one row per address. saveData, the list insert and
 * the delete methods work on primary keys or on lists as given. queryByMac supplies the stored
 * primary key that updateData needs.
 */
package com.obvifen.localdb.action;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obvifen.localdb.dao.DBFitPatchDao;
import com.obvifen.localdb.model.DBFitPatch;

import java.util.List;

/**
 * 数据库操作类
 */

public class FitpatchDaoOpe {

    //数据库名字
    private static final String DB_NAME = "fitpatch.db";

    public FitpatchDaoOpe() {
    }


    /**
     * 获取所有数据
     */
    public static List<DBFitPatch> queryAll(Context context) {

      // build().list() runs the query once and returns every stored row.
      return DbManager.getDaoSession().getDBFitPatchDao().queryBuilder()
              .build().list();
    }

    /**
     * 保存数据
     */
    public static synchronized void saveData(Context context, DBFitPatch fitpatchData) {
        // insertOrReplace overwrites any row with the same primary key and does no address check,
        // unlike insertData; because it is static synchronized, it shares the class lock with
        // insertData.
        DbManager.getDaoSession().getDBFitPatchDao().insertOrReplace(fitpatchData);
    }

    /**
     * 按id 区间  获取数据
     */
    public static List<DBFitPatch> queryBetween(Context context, long firstId, long secondId) {
        // SQL BETWEEN includes both bounds, so ids 3 and 5 return rows 3, 4 and 5.
        List<DBFitPatch> patchesBetween = DbManager.getDaoSession().getDBFitPatchDao().queryBuilder()
                .where(DBFitPatchDao.Properties.Id
                        .between(firstId, secondId))
                .list();
        return patchesBetween;
    }

    public static List<DBFitPatch> queryForMac(Context context,String deviceAdress) {
        List<DBFitPatch> patchesForMac = DbManager.getDaoSession().getDBFitPatchDao().queryBuilder()
                .where(DBFitPatchDao.Properties.DeviceAdress.eq((Object) deviceAdress))
                .list();
        return patchesForMac;
    }

    public static DBFitPatch queryByMac(String deviceAdress){
        // TextUtils.isEmpty also covers null, so both cases return null without running a query.
        if(TextUtils.isEmpty(deviceAdress)){
            Log.e("FitPatchDB","Can not query by empty value");
            return null;
        }
        List<DBFitPatch> patchesForMac = DbManager.getDaoSession().getDBFitPatchDao().queryBuilder()
                .where(DBFitPatchDao.Properties.DeviceAdress.eq((Object) deviceAdress))
                .list();
        if(patchesForMac == null || patchesForMac.size() == 0 ){
            return null;
        }
        // When one address has several rows, the first row returned wins.
        return patchesForMac.get(0);
    }

    public static synchronized void insertData(Context context, DBFitPatch fitpatchData) {
        // Keeps one row per device address by deleting existing matches before the insert; one write
        // at a time, or a bind screen's bare row could land between the delete and the insert.
        List<DBFitPatch> patchesForMac = queryForMac(context,fitpatchData.deviceAdress);
        if (patchesForMac.size() > 0 ){
            for (DBFitPatch patch : patchesForMac) {
                DbManager.getDaoSession().getDBFitPatchDao().delete(patch);
            }
        }
        DbManager.getDaoSession().getDBFitPatchDao().insert(fitpatchData);
    }

    public static void insertData(Context context, List<DBFitPatch> fitpatchData) {
        if(fitpatchData != null && fitpatchData.size() > 0) {
            // A null or empty list is skipped; otherwise rows are inserted as given, without the
            // per-address removal that the single-entity insert does.
            DbManager.getDaoSession().getDBFitPatchDao().insertInTx(fitpatchData);
        }
    }

    public static void updateData(DBFitPatch fitpatchData) {
        // Requires a stored row with this address: its primary key is copied so that update
        // targets that row. With no such row, queryByMac returns null and this line throws
        // NullPointerException.
        fitpatchData.id = queryByMac(fitpatchData.deviceAdress).id;
        DbManager.getDaoSession().getDBFitPatchDao().update(fitpatchData);
    }

    public static void deleteData(Context context,DBFitPatch fitpatchData){
        DbManager.getDaoSession().getDBFitPatchDao().delete(fitpatchData);
    }

    public static void deleteData(Context context,List<DBFitPatch> fitpatchData){
        DbManager.getDaoSession().getDBFitPatchDao().deleteInTx(fitpatchData);
    }

    public static void deleteByKeyData(Context context,long id){
        // Deletes by primary key; a key that is not present deletes nothing.
        DbManager.getDaoSession().getDBFitPatchDao().deleteByKey(id);
    }

    public static void deleteAllData(Context context){
        DbManager.getDaoSession().getDBFitPatchDao().deleteAll();
    }
}
