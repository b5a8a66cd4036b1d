package com.obvifen.ui.activity;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvifen.model.ActivateUserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.LogUtil;

import java.util.List;

/**
 * Reply of the users activated with a service card: the JSON array goes into the screen's list,
 * then AuthListRefreshTask redraws it on the UI thread.
 */
class AuthListCallback implements ResponseCallback<AsynClient.HttpResponse> {
    final CarDetailActivity activity;

    AuthListCallback(CarDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(String message, Throwable t) {
        LogUtil.saveLog(CarDetailActivity.class, null, "getAuthList", "fail because of:" + message);
        Log.e("CarDetailActivity", "getAuthList fail " + message);
    }

    @Override
    public void onSuccess(AsynClient.HttpResponse response) {
        // String.valueOf turns null data into "null", which Gson reads as a null list. Malformed
        // JSON throws from here.
        List<ActivateUserModel> users = new Gson().fromJson(String.valueOf(response.data),
                new TypeToken<List<ActivateUserModel>>() {
                }.getType());
        // Cleared even when the reply holds no users, so the list never keeps entries from an
        // earlier reply.
        activity.list.clear();
        if (users != null) {
            activity.list.addAll(users);
        }
        // The redraw is posted only after the list has been replaced.
        activity.runOnUiThread(new AuthListRefreshTask(this));
    }
}
