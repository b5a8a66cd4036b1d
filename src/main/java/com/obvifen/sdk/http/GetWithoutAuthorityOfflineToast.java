package com.obvifen.sdk.http;

import android.widget.Toast;

import com.obvifen.R;

/**
 * Runs on the main thread to show the offline message when GetWithoutAuthority is skipped.
 */
class GetWithoutAuthorityOfflineToast implements Runnable {
    final AsynHttpClient client;

    GetWithoutAuthorityOfflineToast(AsynHttpClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        Toast.makeText(client.mContext,
                client.mContext.getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT)
                .show();
    }
}
