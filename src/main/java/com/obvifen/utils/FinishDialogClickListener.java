/*
 * Closes the update dialog from its finish button and clears the reference, since showDialog only
 * builds and shows a dialog while it is null.
 */
package com.obvifen.utils;

import android.view.View;

class FinishDialogClickListener implements View.OnClickListener {

    final FirmwareUpdateUtil owner;

    FinishDialogClickListener(FirmwareUpdateUtil owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.dialog.dismiss();
        owner.dialog = null;
    }

}
