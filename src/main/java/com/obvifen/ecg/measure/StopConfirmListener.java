/*
 * Handles the two buttons of a stop-confirmation dialog. Cancel releases the application lock,
 * reports code 8 if the test has a callback, and dismisses the dialog. Confirm dismisses the
 * dialog and closes the test by the id of its lastModel, which must be non-null.
 */
package com.obvifen.ecg.measure;

import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.CommonDialog;

class StopConfirmListener implements CommonDialog.ClickListenerInterface {
    final EcgTestBase test;
    final CommonDialog dialog;

    StopConfirmListener(EcgTestBase base, CommonDialog common) {
        test = base;
        dialog = common;
    }

    @Override
    public void doCancel() {
        LienBaseApplication.getInstance().setLock(false);
        if (test.callback != null) {
            test.callback.onFailure(new EcgCallback.EcgRecordResult(8));
        }
        dialog.dismiss();
    }

    @Override
    public void doConfirm() {
        dialog.dismiss();
        EcgTestBase base = test;
        base.closeWithId(base.lastModel.id.intValue());
    }
}
