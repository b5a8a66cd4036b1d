/*
 * Closes the update dialog from its cancel button and drops the reference, so the next showDialog
 * call builds a fresh dialog.
 */
package com.obvifen.utils;

import android.view.View;

class CancelDialogClickListener implements View.OnClickListener {

    final FirmwareUpdateUtil owner;

    CancelDialogClickListener(FirmwareUpdateUtil owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.dialog.dismiss();
        owner.dialog = null;
    }

}
