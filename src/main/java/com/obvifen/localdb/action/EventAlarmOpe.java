/*
 * Keeps the event alarm sound settings as a single greenDAO row. insertEventAlarm empties the
 * table before it writes, so the table holds at most one row, and queryEventAlarm reads that row
 * back. initEventAlarmDB writes a row with every flag set to false. isSoundOpen maps a caller's
 * event index to one flag of that row, using one index table for VIP users and another for non-VIP
 * users.
 */
package com.obvifen.localdb.action;

import android.util.Log;

import com.obvifen.localdb.model.EventAlarm;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.PrefsHelper;

public class EventAlarmOpe {

    public static String TAG="EventAlarmOpe";

    public EventAlarmOpe() {
    }

    public static void insertEventAlarm(EventAlarm event){
        Log.i(TAG, "Insert data "+event.toString());
        // Deleting all rows first keeps the table at one row, whatever primary key the new entity
        // carries.
        DbManager.getDaoSession().getEventAlarmDao().deleteAll();
        DbManager.getDaoSession().getEventAlarmDao().insertOrReplace(event);
    }

    public static EventAlarm queryEventAlarm(){
       // unique returns null while the table is empty and throws if it holds more than one row.
       return DbManager.getDaoSession().getEventAlarmDao().queryBuilder().build().unique();
    }

    // 初始化数据库
    public static void initEventAlarmDB(){
        // All 23 flags start false, so isSoundOpen returns false for every index until a flag is
        // set.
        EventAlarm alarm = new EventAlarm();
        alarm.asys = false;
        alarm.vfvta = false;
        alarm.tac = false;
        alarm.brd = false;
        alarm.vta = false;
        alarm.vbrd = false;
        alarm.nsvt = false;
        alarm.vrt = false;
        alarm.run = false;
        alarm.cpt = false;
        alarm.mti = false;
        alarm.bgm = false;
        alarm.tgm = false;
        alarm.vpb = false;
        alarm.ireg = false;
        alarm.af = false;
        alarm.pas = false;
        alarm.mis = false;
        alarm.pns = false;
        alarm.pnp = false;
        alarm.pnc = false;
        alarm.stealert = false;
        alarm.stdalert = false;
        insertEventAlarm(alarm);
        Log.i(TAG, "Init data "+alarm.toString());
    }

//  返回对应事件保存的提示音设置；isVip 为 false 时只对应部分事件
    public static boolean isSoundOpen(int index){
        // Holds the selected flag exactly as stored, despite the variable's name; an index outside
        // the table leaves it false.
        boolean isClose=false;
        EventAlarm alarm=queryEventAlarm();
        // VIP indices 0 to 22 follow the flags in field order, from asys to stdalert; for example,
        // index 2 returns tac.
        if(PrefsHelper.isVip(LienBaseApplication.getApplicationContext())){
            switch (index) {
                case 0:
                    isClose = alarm.asys;
                    break;
                case 1:
                    isClose = alarm.vfvta;
                    break;
                case 2:
                    isClose = alarm.tac;
                    break;
                case 3:
                    isClose = alarm.brd;
                    break;
                case 4:
                    isClose = alarm.vta;
                    break;
                case 5:
                    isClose = alarm.vbrd;
                    break;
                case 6:
                    isClose = alarm.nsvt;
                    break;
                case 7:
                    isClose = alarm.vrt;
                    break;
                case 8:
                    isClose = alarm.run;
                    break;
                case 9:
                    isClose = alarm.cpt;
                    break;
                case 10:
                    isClose = alarm.mti;
                    break;
                case 11:
                    isClose = alarm.bgm;
                    break;
                case 12:
                    isClose = alarm.tgm;
                    break;
                case 13:
                    isClose = alarm.vpb;
                    break;
                case 14:
                    isClose = alarm.ireg;
                    break;
                case 15:
                    isClose = alarm.af;
                    break;
                case 16:
                    isClose = alarm.pas;
                    break;
                case 17:
                    isClose = alarm.mis;
                    break;
                case 18:
                    isClose = alarm.pns;
                    break;
                case 19:
                    isClose = alarm.pnp;
                    break;
                case 20:
                    isClose = alarm.pnc;
                    break;
                case 21:
                    isClose = alarm.stealert;
                    break;
                case 22:
                    isClose = alarm.stdalert;
                    break;
                default:
                    break;
            }
        }else{
            // Non-VIP indices 0 to 6 cover only tac, brd, vpb, ireg, af, pas and mis, so index 2
            // returns vpb here but tac for a VIP user.
            switch (index) {
                case 0:
                    isClose = alarm.tac;
                    break;
                case 1:
                    isClose = alarm.brd;
                    break;
                case 2:
                    isClose = alarm.vpb;
                    break;
                case 3:
                    isClose = alarm.ireg;
                    break;
                case 4:
                    isClose = alarm.af;
                    break;
                case 5:
                    isClose = alarm.pas;
                    break;
                case 6:
                    isClose = alarm.mis;
                    break;
                default:
                    break;
            }
        }



        return isClose;
    }


}
