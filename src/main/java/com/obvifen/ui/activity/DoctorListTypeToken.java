package com.obvifen.ui.activity;

import com.google.gson.reflect.TypeToken;
import com.obvifen.model.Doctor;

import java.util.List;

/**
 * Gson type of the doctor list reply.
 */
class DoctorListTypeToken extends TypeToken<List<Doctor>> {
    /**
     * Gson reads List<Doctor> from this subclass; the activity argument is ignored.
     */
    DoctorListTypeToken(ChoiceDoctorActivity activity) {
    }
}
