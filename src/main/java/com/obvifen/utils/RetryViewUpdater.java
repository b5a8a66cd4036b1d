/*
 * Puts the owner's dialog into a retry state: it shows the retry message and retry/cancel buttons,
 * and hides the finish button.
 */
package com.obvifen.utils;

import android.view.View;

import com.obvifen.R;

class RetryViewUpdater implements Runnable {
    final FirmwareUpdateUtil.UpdateTimerTask holder;

    RetryViewUpdater(FirmwareUpdateUtil.UpdateTimerTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        holder.owner.contentView.setText(R.string.msg_retry);
        holder.owner.buttonLayout.setVisibility(View.VISIBLE);
        holder.owner.confirmButton.setText(R.string.retry);
        holder.owner.cancelButton.setText(R.string.cancel);
        holder.owner.finishButton.setVisibility(View.GONE);
    }
}
