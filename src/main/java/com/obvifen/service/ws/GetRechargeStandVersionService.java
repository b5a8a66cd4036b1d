/*
 * Fetches charger information for one account with a single GET, whose path is built from
 * BasicService's base URL and the account id.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResponseCallback;

public class GetRechargeStandVersionService extends BasicService {

    Context mContext;

    public GetRechargeStandVersionService(Context context) {
        mContext = context;
    }

    public void getRechargeStandVersion(String accountId,ResponseCallback<AsynClient.HttpResponse> callback)
    {
        // The id is inserted as given, so an id of 42 gives a path ending in
        // /api/account/42/charger.
        String requestUrl = URL + "/api/account/" + accountId+ "/charger";
        AsynHttpClient.defaultInstance(mContext).Get(requestUrl, callback);
    }
}
