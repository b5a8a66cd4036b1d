package com.obvifen.ui.activity;

import android.view.View;

/**
 * Confirm of the doctor dialog: shows the selected doctor's name and closes the dialog.
 */
class DoctorConfirmListener implements View.OnClickListener {
    final ChoiceDoctorActivity activity;

    DoctorConfirmListener(ChoiceDoctorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // With no doctor tapped yet, the shown name stays as it was. The dialog closes either way.
        if (activity.selectDoctor != null) {
            activity.doctorNameMsg.setText(activity.doctorName);
        }
        activity.doctorDialog.dismiss();
    }
}
