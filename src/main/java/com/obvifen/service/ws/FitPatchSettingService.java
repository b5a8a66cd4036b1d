/*
 * Reads and writes the patch settings of one device over HTTP. getFitpatchSetting sends a GET to a
 * URL built from the IMEI. setFitpatchInfo fills in the stored account id and a default filter
 * value, then posts the model as JSON. Both hand the caller's callback to the shared
 * AsynHttpClient for mContext.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.model.FitpatchModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;

public class FitPatchSettingService extends BasicService {

    Context mContext;

    public FitPatchSettingService(Context context) {
        mContext = context;
    }

    public void getFitpatchSetting(String imei, ResponseCallback<AsynClient.HttpResponse> callback) {
        // This resolves to the one-argument BasicService overload that builds the URL; it is not a
        // call back into this method.
        String URL = getFitpatchSetting(imei);
        AsynHttpClient.defaultInstance(mContext).Get(URL, callback);
    }

    public void setFitpatchInfo(FitpatchModel fitpatchModel, ResponseCallback<AsynClient.HttpResponse> callback) {
        // Any accountId the caller set is overwritten with the one kept in preferences.
        fitpatchModel.accountId = Long.valueOf(PrefsHelper.getAccountId(mContext));
        // Only a null filter gets the default of 50; a value the caller set is kept.
        if (fitpatchModel.powerFrequencyFilter == null) {
            fitpatchModel.powerFrequencyFilter = (byte) 50;
        }
        String requestData = Json.toJson(fitpatchModel).toString();
        String url = getSetFitpatchUrl();
        AsynHttpClient.defaultInstance(mContext).PostJson(url, requestData, callback);
    }

}
