/*
 * Handles the update dialog's confirm button, which also serves as the retry button after a
 * failure.
 */
package com.obvifen.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.ble.BleManager2;
import com.obvifen.ui.component.LienBaseApplication;

class StartUpdateClickListener implements View.OnClickListener {

    final FirmwareUpdateUtil owner;
    final Activity activity;

    StartUpdateClickListener(FirmwareUpdateUtil owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Without a BLE connection, only a toast appears and the dialog stays as it is.
        if (BleManager2.getInstance().isConnected()) {
            owner.contentView.setVisibility(View.GONE);
            owner.progressNumberView.setVisibility(View.VISIBLE);
            owner.progressBar.setVisibility(View.VISIBLE);
            owner.buttonLayout.setVisibility(View.GONE);
            // The finish button stays disabled in the normal colour until
            // EnableFinishButtonRunnable re-enables it after completion.
            owner.finishButton.setVisibility(View.VISIBLE);
            owner.finishButton.setTextColor(LienBaseApplication.getApplicationContext().getResources().getColor(R.color.update_hex_bt_bg_normal));
            owner.finishButton.setClickable(false);
            // Only the download starts here; the BLE transfer itself is not started by this
            // method.
            owner.downloadFirmware();
        } else {
            Toast.makeText(activity, R.string.please_connect_ble, Toast.LENGTH_SHORT).show();
        }
    }

}
