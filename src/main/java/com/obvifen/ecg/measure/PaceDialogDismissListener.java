/*
 * Click handler that only dismisses the pacemaker dialog it was built with; the stored test is not
 * read here.
 */
package com.obvifen.ecg.measure;

import android.view.View;

import com.obvifen.ui.dialog.PaceMakerDialog;

class PaceDialogDismissListener implements View.OnClickListener {
    final EcgTestBase test;
    final PaceMakerDialog dialog;

    PaceDialogDismissListener(EcgTestBase base, PaceMakerDialog pace) {
        test = base;
        dialog = pace;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
