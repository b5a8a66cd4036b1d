/*
 * Switches the update dialog from progress mode back to a retry prompt after a BLE update error,
 * choosing the message by error code.
 */
package com.obvifen.utils;

import android.view.View;
import android.widget.Toast;

import com.obvifen.R;

class UpdateFailedRunnable implements Runnable {

    final FirmwareUpdateListener parent;
    final int errorCode;

    UpdateFailedRunnable(FirmwareUpdateListener parent, int errorCode) {
        this.parent = parent;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        parent.updater.buttonLayout.setVisibility(View.VISIBLE);
        // The confirm button keeps its StartUpdateClickListener, so pressing retry runs the
        // download and update again.
        parent.updater.confirmButton.setText(R.string.retry);
        parent.updater.cancelButton.setText(R.string.cancel);
        parent.updater.finishButton.setVisibility(View.GONE);
        parent.updater.contentView.setVisibility(View.VISIBLE);
        // Only code 0 differs, showing a fixed literal text plus a firmware_no_file toast. Codes
        // 1, 2 and any other code show msg_retry.
        switch (errorCode) {
            case 0:
                parent.updater.contentView.setText("升级文件不存在");
                Toast.makeText(parent.updater.activity, R.string.firmware_no_file, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                parent.updater.contentView.setText(R.string.msg_retry);
                break;
            case 2:
                parent.updater.contentView.setText(R.string.msg_retry);
                break;
            default:
                parent.updater.contentView.setText(R.string.msg_retry);
                break;
        }
    }

}
