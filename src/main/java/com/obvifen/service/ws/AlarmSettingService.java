/*
 * Reads and saves the ECG alarm settings of the signed-in account. Both calls read the account id
 * from PrefsHelper at call time. They build the URL with inherited BasicService helpers and hand
 * the request to the shared AsynHttpClient, which answers through the caller's callback.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.util.Log;

import com.obvifen.model.AlarmSettingModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;

public class AlarmSettingService extends BasicService {

    Context mContext;

    public AlarmSettingService(Context context){
        mContext = context;
    }

    public void getAlarmSetting(ResponseCallback<AsynClient.HttpResponse> callback){
        String url = getEcgAlarmSettingUrl(PrefsHelper.getAccountId(mContext));
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void updateAlarmSetting(AlarmSettingModel item, ResponseCallback<AsynClient.HttpResponse> callback){
        // The model is serialized once, so the logged text is exactly the posted body.
        String data = Json.toJson(item).toString();
        Log.d("AlarmSettingService", "设置预警--"+data);
        String url = setEcgAlarmSettingUrl(PrefsHelper.getAccountId(mContext));
        AsynHttpClient.defaultInstance(mContext).PostJson(url, data, callback);
    }

}
