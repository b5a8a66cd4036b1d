/*
 * Fetches the latest app and firmware version records by GET. The app URL is built from
 * APP_VERSION and the firmware URL from URL, so by default they reach different hosts.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResponseCallback;

public class AppVersionService extends BasicService {

    Context mContext;

    public AppVersionService(Context mContext){
        this.mContext = mContext;
    }

    public void getAppVersion(ResponseCallback<AsynClient.HttpResponse> callback){
        AsynHttpClient.defaultInstance(mContext).Get(URL_APP_VERSION, callback);
    }

    public void getFirmwareVersion(ResponseCallback<AsynClient.HttpResponse> callback){
        AsynHttpClient.defaultInstance(mContext).Get(URL_FIRMWARE_VERSION, callback);
    }
}
