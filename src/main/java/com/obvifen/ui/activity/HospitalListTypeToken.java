package com.obvifen.ui.activity;

import com.google.gson.reflect.TypeToken;
import com.obvifen.model.Hospital;

import java.util.List;

/**
 * Gson type of the hospital list reply.
 */
class HospitalListTypeToken extends TypeToken<List<Hospital>> {
    /**
     * Gson reads List<Hospital> from this subclass; the activity argument is ignored.
     */
    HospitalListTypeToken(ChoiceDoctorActivity activity) {
    }
}
