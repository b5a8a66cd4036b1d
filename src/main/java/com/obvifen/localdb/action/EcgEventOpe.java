/*
 * Stores and reads ECG events in the greenDAO table through the shared session from DbManager,
 * grouped by record id. insertEventList converts model events into table rows and passes them to
 * insertEvents, which replaces all stored events of that record. The query methods return a
 * record's events sorted by initoffset.
 */
package com.obvifen.localdb.action;

import android.util.Log;

import com.obvifen.localdb.dao.EcgEventDao;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgRecordEvent;

import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class EcgEventOpe {
    static String TAG = "EcgEventOpe";

    public EcgEventOpe(){}

    public static void insertEvent(EcgEvent ecgEvent){
        try {
            // greenDAO returns the new row id, which is logged with the event's initoffset; a
            // failure is logged and not thrown.
            long re = DbManager.getDaoSession().getEcgEventDao().insert(ecgEvent);
            Log.d(TAG, "Insert event "+ecgEvent.getInitoffset()+" result  "+re);
        }catch (Exception e){
            Log.e(TAG, "Insert event error " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Copies each EcgRecordEvent field by field and stamps it with recoid. Any exception here,
     * including one from insertEvents, is logged and swallowed, so the caller cannot tell that the
     * save failed.
     */
    public static void insertEventList(List<EcgRecordEvent> list, long recoid){
        EcgEvent ecg;
        try {
            List<EcgEvent> lc = new ArrayList<>();
            for(EcgRecordEvent event:list){
                ecg = new EcgEvent();
                ecg.setRecordid(recoid);
                ecg.setInitoffset(event.getInitoffset());
                ecg.setTermoffset(event.getTermoffset());
                ecg.setEditflag(event.getEditflag());
                ecg.setEventtype(event.getEventtype());
                ecg.setAvgheartrate(event.getAvgheartrate());
                ecg.setChanneltype(event.getChanneltype());
                ecg.setComment(event.getComment());
                ecg.setCount(event.getCount());
                ecg.setDoctorid(event.getDoctorid());
                ecg.setReservedbyte(event.getReservedbyte());
                ecg.setStslope(event.getStslope());
                ecg.setValue(event.getValue());
                lc.add(ecg);
            }
            insertEvents(lc, recoid);
        }catch (Exception e){
            Log.e(TAG, "Insert event error " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces a record's events: every existing row with this recordid is deleted one at a time,
     * and then the new list is inserted in a single transaction. When this method is called
     * directly, exceptions propagate to the caller.
     */
    public static void insertEvents(List<EcgEvent> ecgEvents, long recoid){
        List<EcgEvent> events = DbManager.getDaoSession().getEcgEventDao().queryBuilder().where(EcgEventDao.Properties.Recordid.eq(recoid)).list();
        for(EcgEvent event:events){
            DbManager.getDaoSession().getEcgEventDao().delete(event);
        }
        DbManager.getDaoSession().getEcgEventDao().insertInTx(ecgEvents);
    }

    /**
     * Returns an empty list when the record has no events.
     */
    public static  List<EcgEvent> queryEvents(long recoid){
        QueryBuilder<EcgEvent> qb = DbManager.getDaoSession().getEcgEventDao().queryBuilder();
        qb.where(EcgEventDao.Properties.Recordid.eq(recoid)).orderAsc(EcgEventDao.Properties.Initoffset);
        return qb.list();
    }

    public static List<EcgEvent> queryPhysiologicalEvents(long recoid){
            QueryBuilder<EcgEvent> qb = DbManager.getDaoSession().getEcgEventDao().queryBuilder();
            // Keeps the events of the record whose event type satisfies the le(34) condition,
            // ordered by initoffset.
            qb.where(EcgEventDao.Properties.Recordid.eq(recoid), EcgEventDao.Properties.Eventtype.le(34)).orderAsc(EcgEventDao.Properties.Initoffset);
            return qb.list();
    }

    /**
     * greenDAO finds the row by the entity's primary key, so the event must have been read from
     * the table or must carry its key.
     */
    public static  void updateEvent(EcgEvent ecgEvent){
        DbManager.getDaoSession().getEcgEventDao().update(ecgEvent);
    }

    public static void  delEvent(EcgEvent event){DbManager.getDaoSession().getEcgEventDao().delete(event);}


}
