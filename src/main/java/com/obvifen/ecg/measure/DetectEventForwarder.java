/*
 * Relays every analysis callback from the ECG detector to each handler in the owner's
 * detectHandlers list. Anything a handler throws is caught and printed, so one failing handler
 * does not stop the rest. While a measurement runs, it also collects the text of qualifying
 * arrhythmia events into the owner's seenIds. When the total statistic arrives, it writes one
 * summary row for the current record into the local database and then empties seenIds. The
 * collection therefore covers the span between two onGetTotalStatistic calls.
 */
package com.obvifen.ecg.measure;

import android.util.Log;

import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.EventInfo;
import com.mivatia.ecg.QrsInfo;
import com.mivatia.ecg.StatisticElement;
import com.mivatia.ecg.TrendElement;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeUtils;

import java.util.List;

class DetectEventForwarder implements DetectHandler {
   final EcgTestBase owner;

   DetectEventForwarder(EcgTestBase ecgTestBase) {
       this.owner = ecgTestBase;
   }

   @Override // com.mivatia.ecg.DetectHandler
   public void onDetectEventBegin(EventInfo eventInfo) {
       // Handlers are notified before the event is classified, so they see every event, including
       // those not recorded into seenIds.
       for (DetectHandler detectHandler : this.owner.detectHandlers) {
           try {
               detectHandler.onDetectEventBegin(eventInfo);
           } catch (Throwable th) {
               th.printStackTrace();
           }
       }
       String abnormalText = EcgTextUtils.getAbnormalText(LienBaseApplication.getApplicationContext(), (short) eventInfo.eventType);
       Log.e(this.owner.logTag, "=====心率失常事件 - start  " + abnormalText + eventInfo.initOffset + "  " + eventInfo.termOffset);
       boolean isVip = PrefsHelper.isVip(LienBaseApplication.getApplicationContext());
       Log.i(this.owner.logTag, "onDetectEventBegin isVIP=" + isVip);
       // Which types count depends on the VIP flag. For example, type 20 is recorded for a VIP
       // user but not for others, and type 5 is recorded for neither. Unlisted types are only
       // logged.
       boolean recorded = false;
       if (isVip) {
           switch (eventInfo.eventType) {
               case 1:
               case 2:
               case 3:
               case 4:
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
               case 16:
               case 17:
               case 18:
               case 19:
               case 20:
               case 21:
               case 22:
               case 23:
               case 24:
               case 25:
               case 26:
               case 32:
               case 33:
               case 34:
                   recorded = true;
                   break;
           }
       } else {
           switch (eventInfo.eventType) {
               case 18:
               case 19:
               case 22:
               case 23:
               case 24:
               case 25:
               case 26:
                   recorded = true;
                   break;
           }
       }
       if (recorded) {
           // The stored value is the display text, not the numeric type, and this is what later
           // fills the abnormal column of the saved statistic.
           this.owner.seenIds.add(abnormalText);
           Log.i(this.owner.logTag, "Add " + abnormalText + " to set" + this.owner.seenIds.toString());
       }
   }

   @Override // com.mivatia.ecg.DetectHandler
   public void onDetectEventEnd(EventInfo eventInfo) {
       // Unlike onDetectEventBegin, the end event is logged before the handlers run and does not
       // touch seenIds.
       Log.e(this.owner.logTag, "=====心率失常事件 - end  " + EcgTextUtils.getAbnormalText(LienBaseApplication.getApplicationContext(), (short) eventInfo.eventType) + eventInfo.initOffset + "  " + eventInfo.termOffset);
       for (DetectHandler detectHandler : this.owner.detectHandlers) {
           try {
               detectHandler.onDetectEventEnd(eventInfo);
           } catch (Throwable th) {
               th.printStackTrace();
           }
       }
   }

   @Override // com.mivatia.ecg.DetectHandler
   public void onDetectQRS(QrsInfo qrsInfo) {
       for (DetectHandler detectHandler : this.owner.detectHandlers) {
           try {
               detectHandler.onDetectQRS(qrsInfo);
           } catch (Throwable th) {
               th.printStackTrace();
           }
       }
   }

   @Override // com.mivatia.ecg.DetectHandler
   public void onGetIntervalStatistic(StatisticElement statisticElement) {
       for (DetectHandler detectHandler : this.owner.detectHandlers) {
           try {
               detectHandler.onGetIntervalStatistic(statisticElement);
           } catch (Throwable th) {
               th.printStackTrace();
           }
       }
   }

   @Override // com.mivatia.ecg.DetectHandler
   public void onGetTotalHRHist(TrendElement.StrHRhist strHRhist) {
       for (DetectHandler detectHandler : this.owner.detectHandlers) {
           try {
               detectHandler.onGetTotalHRHist(strHRhist);
           } catch (Throwable th) {
               th.printStackTrace();
           }
       }
   }

   @Override // com.mivatia.ecg.DetectHandler
   public void onGetTotalStatistic(StatisticElement statisticElement) {
       for (DetectHandler detectHandler : this.owner.detectHandlers) {
           try {
               detectHandler.onGetTotalStatistic(statisticElement);
           } catch (Throwable th) {
               th.printStackTrace();
           }
       }
       Log.e(this.owner.logTag, "=====统计报表（测量结束）-" + statisticElement.toJson());
       // The summary is built from the final statistic using the VIP flag as read at this moment,
       // and seenIds is snapshotted to a string for the abnormal column.
       String abnormalSummary = EcgTextUtils.buildAbnormalSummary(statisticElement, PrefsHelper.isVip(LienBaseApplication.getApplicationContext()));
       String string = this.owner.seenIds.toString();
       Log.i(this.owner.logTag, "report=" + abnormalSummary);
       Log.i(this.owner.logTag, "abnormal=" + string);
       try {
           // Existing rows for this record id are looked up first, so a repeated total statistic
           // updates the first matching row instead of inserting another one.
           List<DBStatisticTotal> listQueryForRecordId = StatisticTotalOpe.queryForRecordId(this.owner.ecgModel.id.intValue());
           DBStatisticTotal dBStatisticTotal = new DBStatisticTotal();
           dBStatisticTotal.setUserId(LienBaseApplication.getInstance().getUserModel().id);
           dBStatisticTotal.setRecordId(this.owner.ecgModel.id.intValue());
           // If timebegin cannot be parsed or any database call throws, the catch below logs the
           // message and no row is saved.
           dBStatisticTotal.setStartTime(TimeUtils.parseDate(this.owner.ecgModel.timebegin).getTime());
           // Total time is taken from the TestManager singleton's timestamp, not from the record
           // model.
           dBStatisticTotal.setTotalTime(TestManager.getInstance().getTimestamp());
           dBStatisticTotal.setWorkModel(this.owner.getTestMode());
           dBStatisticTotal.setTotalStatistic(statisticElement.toJson());
           dBStatisticTotal.setReportContent(abnormalSummary);
           dBStatisticTotal.setAbnormal(string);
           if (listQueryForRecordId != null && listQueryForRecordId.size() > 0) {
               dBStatisticTotal.id = listQueryForRecordId.get(0).id;
               Log.d(this.owner.logTag, "update " + dBStatisticTotal.toString());
               StatisticTotalOpe.updateData(dBStatisticTotal);
           } else {
               Log.d(this.owner.logTag, "insert " + dBStatisticTotal.toString());
               StatisticTotalOpe.insertData(dBStatisticTotal);
           }
       } catch (Exception e) {
           Log.e(this.owner.logTag, "insertOrReplace exception" + e.getMessage());
       }
       Log.i(this.owner.logTag, "onGetTotalStatistic insert statistic to db record id=" + this.owner.ecgModel.id);
       // Clearing starts the next collection period empty. It also runs after a failed save, so
       // the abnormal texts from that period are dropped.
       this.owner.seenIds.clear();
   }

   @Override // com.mivatia.ecg.DetectHandler
   public void onGetTrend(TrendElement trendElement) {
       // Trend data is logged as JSON before forwarding; unlike the total statistic, it is not
       // stored here.
       Log.e(this.owner.logTag, "=====onGetTrend - " + trendElement.toJson());
       for (DetectHandler detectHandler : this.owner.detectHandlers) {
           try {
               detectHandler.onGetTrend(trendElement);
           } catch (Throwable th) {
               th.printStackTrace();
           }
       }
   }
}
