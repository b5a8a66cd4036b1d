/*
 * Copies the tapped Hospital, its id and its name into the activity's selection fields, which
 * HospitalConfirmListener reads when the dialog is confirmed.
 */
package com.obvifen.ui.activity;

import android.view.View;
import android.widget.AdapterView;

import com.obvifen.model.Hospital;

/**
 * A tap on a hospital row selects it; the list redraws its check mark.
 */
class HospitalItemClickListener implements AdapterView.OnItemClickListener {
    final ChoiceDoctorActivity activity;

    HospitalItemClickListener(ChoiceDoctorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes hospitalList directly, so the list must match the rows the adapter
        // is showing.
        Hospital hospital = activity.hospitalList.get(position);
        activity.selectHospital = hospital;
        activity.hospitalId = hospital.id;
        activity.hospitalName = hospital.name;
        activity.hospitalAdapter.notifyDataSetChanged();
    }
}
