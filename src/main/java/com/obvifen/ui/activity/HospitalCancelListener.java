/*
 * Keeps the ChoiceDoctorActivity it was built with and, on a click, dismisses its hospitalDialog,
 * which must exist by then.
 */
package com.obvifen.ui.activity;

import android.view.View;

/**
 * Cancel of the hospital dialog: closes it.
 */
class HospitalCancelListener implements View.OnClickListener {
    final ChoiceDoctorActivity activity;

    HospitalCancelListener(ChoiceDoctorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hospitalDialog.dismiss();
    }
}
