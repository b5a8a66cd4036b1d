package com.obvifen.ui.activity;

import android.view.View;

/**
 * Confirm of the hospital dialog: shows the selected hospital's name and closes the dialog.
 */
class HospitalConfirmListener implements View.OnClickListener {
    final ChoiceDoctorActivity activity;

    HospitalConfirmListener(ChoiceDoctorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // With no hospital tapped yet, the shown name stays as it was. The dialog closes either
        // way.
        if (activity.selectHospital != null) {
            activity.hospitalNameMsg.setText(activity.hospitalName);
        }
        activity.hospitalDialog.dismiss();
    }
}
