/*
 * Wraps the ECG record endpoints: creating, reading, closing and deleting records, fetching
 * analysis results, and uploading or downloading raw signal bytes. Each method builds its URL from
 * the inherited BasicService helpers and builds any body. It then passes the request to the shared
 * AsynHttpClient, whose callback gets the response; closeRecord instead sends a Gson JSON string
 * through RequestQueue. Account and user ids come from PrefsHelper at call time. Binary downloads
 * use GetBinary and hand raw byte[] to the callback, while addData uploads bytes with PutBinary.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.RequestQueue;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

public class EcgDataService extends BasicService {

    Context mContext;

    public EcgDataService(Context mContext){
        this.mContext = mContext;
    }

    /**
     * Sends the id as a query parameter on DELETE; no body is built.
     */
    public void deleteEcgData(long ecgId,ResponseCallback<AsynClient.HttpResponse> callback){
        String url = deleteEcgDataUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Delete(url, callback);
    }

    /**
     * Posts the whole serialized model; the full JSON is written to the error log first.
     */
    public void addEcgData(EcgDataModel item, ResponseCallback<AsynClient.HttpResponse> callback){
        String url = addEcgDataUrl();
        String data = Json.toJson(item).toString();
        Log.e("addEcgData   ",data);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }

    /**
     * Uses a fixed URL with no id or body.
     */
    public void deleteOfflineEcg(ResponseCallback<AsynClient.HttpResponse> callback){
        AsynHttpClient.defaultInstance(mContext).Delete(URL_DELETE_OFFLINE_RECORD, callback);
    }

    /**
     * Reads the record itself from /api/ecg/record/{id}.
     */
    public void getAuditState(long ecgId,ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getEcgRecord(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getDoctorResult(long ecgId,ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getResultUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getReport(long ecgId,ResponseCallback<AsynClient.HttpResponse> callback){
        // The report path is keyed by the account id from PrefsHelper.
        String userNumber = PrefsHelper.getAccountId(mContext);
        String url = getReportUrl(userNumber, ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void updateEcgData(long ecgId,EcgDataModel item, ResponseCallback<AsynClient.HttpResponse> callback){
        // This path is keyed by the user id, not the account id that getReport uses.
        String userNumber = PrefsHelper.getUserId(mContext);
        String url = updateEcgDataUrl(userNumber, ecgId);
        String data = Json.toJson(item).toString();
        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }

    public void closeEcgMeasure(long ecgId,EcgDataModel item, ResponseCallback<AsynClient.HttpResponse> callback){
        // Writes the stored code into the caller's model before serializing, so the caller sees
        // item.code changed after the call.
        item.code = PrefsHelper.getCode(mContext);
        String url = closeEcgMeasureUrl(ecgId);
        String data = Json.toJson(item).toString();
        Log.d("EcgDataService", "结束测量--"+url+data);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }

    /**
     * Sends only the fields the model has set, so unset ones are absent from the body rather than
     * null.
     */
    public void closeEcgMeasure(EcgDataModel item, ResponseCallback<AsynClient.HttpResponse> callback){
        Integer id = item.id;
        String url = closeEcgMeasureUrl(id);
        Map<String,Object> params = new HashMap<String,Object>();
        // Example: id 7, status 2 and only timeend set give a map of id, status and timeend, three
        // keys.
        if(id != null){
            params.put("id",id);
        }
        Short status = item.status;
        if(status != null){
            params.put("status",status);
        }
        String timeuploadend = item.timeuploadend;
        // TextUtils.isEmpty treats null and "" alike, so an empty time string is dropped too.
        if(!TextUtils.isEmpty(timeuploadend)){
            params.put("timeuploadend",timeuploadend);
        }
        Integer closeType = item.closeType;
        if(closeType != null){
            params.put("closeType",closeType);
        }
        String timeend = item.timeend;
        if(!TextUtils.isEmpty(timeend)){
            params.put("timeend",timeend);
        }
        String timeuploadbegin = item.timeuploadbegin;
        if(!TextUtils.isEmpty(timeuploadbegin)){
            params.put("timeuploadbegin",timeuploadbegin);
        }
        // PostJson gets the Map itself, leaving the JSON conversion to the client.
        AsynHttpClient.defaultInstance(mContext).PostJson(url, params, callback);
    }

    /**
     * Puts all four keys every time, including timeuploadend when it is null, and never sends
     * timeend or timeuploadbegin.
     */
    public void closeEcgMeasure(long id,short status,int closeType,String timeuploadend, ResponseCallback<AsynClient.HttpResponse> callback){
        String url = closeEcgMeasureUrl(id);
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("id",id);
        params.put("status",status);
        params.put("timeuploadend",timeuploadend);
        params.put("closeType",closeType);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, params, callback);
    }

    /**
     * Builds the same partial map as closeEcgMeasure(EcgDataModel) but hands it to the
     * RequestQueue singleton instead of AsynHttpClient, reporting through a RequestQueue.Callback.
     */
    public void closeRecord(EcgDataModel item,RequestQueue.Callback callback) {
        Integer id = item.id;
        String url = closeEcgMeasureUrl(id);
        Map<String,Object> params = new HashMap<String,Object>();
        if(id != null){
            params.put("id",id);
        }
        Short status = item.status;
        if(status != null){
            params.put("status",status);
        }
        String timeuploadend = item.timeuploadend;
        if(!TextUtils.isEmpty(timeuploadend)){
            params.put("timeuploadend",timeuploadend);
        }
        Integer closeType = item.closeType;
        if(closeType != null){
            params.put("closeType",closeType);
        }
        String timeend = item.timeend;
        if(!TextUtils.isEmpty(timeend)){
            params.put("timeend",timeend);
        }
        String timeuploadbegin = item.timeuploadbegin;
        if(!TextUtils.isEmpty(timeuploadbegin)){
            params.put("timeuploadbegin",timeuploadbegin);
        }
        // RequestQueue.send takes a string body, so the map is turned into JSON here with a fresh
        // Gson.
        Gson gson = new Gson();
        String content = gson.toJson(params);
        RequestQueue.getInstance().send(url,content,callback);
    }

    /**
     * Reuses the close endpoint to post only id, status and upload end time, without closeType.
     */
    public void updateUploadTime(int id,int status,String timeuploadend, ResponseCallback<AsynClient.HttpResponse> callback){
        String url = closeEcgMeasureUrl(id);
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("id",id);
        params.put("status",status);
        params.put("timeuploadend",timeuploadend);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, params, callback);
    }

    public void getEventTotal(long ecgId, ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getEventTotalUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getEvent(long id, ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getEventUrl(id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * Returns the raw response bytes through GetBinary rather than a parsed HttpResponse.
     */
    public void getQrs(long ecgId, ResponseCallback<byte[]> callback){
        String url = getQrsUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).GetBinary(url, callback);
    }

    /**
     * Offsets go into the query as given: id 12 with offsets 0 and 4096 requests
     * /api/ecg/12/data?initOffset=0&termOffset=4096.
     */
    public void getData(long id,long initOffset,long termOffset,ResponseCallback<byte[]> callback){
        String url = getDataUrl(id, initOffset, termOffset);
        AsynHttpClient.defaultInstance(mContext).GetBinary(url, callback);
    }

    public void getTrend(long ecgId, ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getTrendUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getHrhist(long ecgId, ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getHrhistUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getTotalStatistic(long ecgId, ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getTotalStatisticUrl(ecgId);
        Log.e("getTotalStatistic"," "+url    );
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getIntervalStatistic(long ecgId, ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getIntervalStatisticUrl(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getShareCode(int id, ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getShareCodeUrl(id);
        // Requests the share code by POST with the literal body "{}".
        AsynHttpClient.defaultInstance(mContext).PostJson(url,"{}", callback);
    }

    public void getUnfinishRecord(ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getUnfinishRecordURL();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getEcgDatas(ResponseCallback<AsynClient.HttpResponse> callback){
        // Lists records filtered by the stored account id.
        String url = getEcgDatasUrl(PrefsHelper.getAccountId(mContext));
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getSleepBreath(long ecgId, ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getSleepBreath(ecgId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getEcgSign(ResponseCallback<AsynClient.HttpResponse> callback){
        AsynHttpClient.defaultInstance(mContext).Get(URL_SIGN, callback);
    }

    public void addData(long ecgId,byte[] datas,ResponseCallback<AsynClient.HttpResponse> callback){
        String url = addDataUrl(ecgId);
        // Uploads the bytes unchanged by PUT to /api/ecg/{ecgId}/data, the same path getData reads
        // slices from.
        AsynHttpClient.defaultInstance(mContext).PutBinary(url, datas, callback);
    }

}
