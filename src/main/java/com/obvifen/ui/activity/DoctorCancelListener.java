/*
 * Keeps the ChoiceDoctorActivity it was built with and, on a click, dismisses its doctorDialog,
 * which must exist by then.
 */
package com.obvifen.ui.activity;

import android.view.View;

/**
 * Cancel of the doctor dialog: closes it.
 */
class DoctorCancelListener implements View.OnClickListener {
    final ChoiceDoctorActivity activity;

    DoctorCancelListener(ChoiceDoctorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.doctorDialog.dismiss();
    }
}
