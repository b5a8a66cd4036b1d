package com.obvifen.ui.activity;

/**
 * Redraws the hospital list on the UI thread after it arrives, once the dialog's adapter exists.
 */
class HospitalListRefreshTask implements Runnable {
    final ChoiceDoctorActivity activity;

    HospitalListRefreshTask(ChoiceDoctorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The list can arrive before the dialog has built its adapter. In that case this does
        // nothing.
        if (activity.hospitalAdapter != null) {
            activity.hospitalAdapter.notifyDataSetChanged();
        }
    }
}
