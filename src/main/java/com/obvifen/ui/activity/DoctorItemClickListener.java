/*
 * Copies the tapped Doctor, its id and its organizationUserName into the activity's selection
 * fields, which DoctorConfirmListener reads when the dialog is confirmed.
 */
package com.obvifen.ui.activity;

import android.view.View;
import android.widget.AdapterView;

import com.obvifen.model.Doctor;

/**
 * A tap on a doctor row selects that doctor; the list redraws.
 */
class DoctorItemClickListener implements AdapterView.OnItemClickListener {
    final ChoiceDoctorActivity activity;

    DoctorItemClickListener(ChoiceDoctorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes doctorList directly, so that list must hold the rows the adapter
        // shows.
        Doctor doctor = activity.doctorList.get(position);
        activity.selectDoctor = doctor;
        activity.doctorId = doctor.id;
        activity.doctorName = doctor.organizationUserName;
        activity.hospitalAdapter.notifyDataSetChanged();
    }
}
