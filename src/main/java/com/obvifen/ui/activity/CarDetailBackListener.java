package com.obvifen.ui.activity;

import android.view.View;

/**
 * The back arrow of the service-card screen: closes it.
 */
class CarDetailBackListener implements View.OnClickListener {
    final CarDetailActivity activity;

    CarDetailBackListener(CarDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Only closes this screen; no result is set for the screen that opened it.
        activity.finish();
    }
}
