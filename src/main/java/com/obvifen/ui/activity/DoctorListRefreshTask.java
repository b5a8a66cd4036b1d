package com.obvifen.ui.activity;

/**
 * Redraws the list on the UI thread after the doctor list arrives, once the dialog's adapter
 * exists.
 */
class DoctorListRefreshTask implements Runnable {
    final ChoiceDoctorActivity activity;

    DoctorListRefreshTask(ChoiceDoctorActivity activity) {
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
