/*
 * Background part of RealTimeEcgTest.beginStop. It marks the local record as closed while keeping
 * its uploaded position, then calls uploadRemainingData on this thread.
 */
package com.obvifen.ecg.measure;

import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;

class StopTestThread extends Thread {
    final RealTimeEcgTest controller;

    StopTestThread(RealTimeEcgTest test) {
        controller = test;
    }

    @Override
    public void run() {
        super.run();
        EcgRecord localRecord = EcgRecordOp.queryEcgRecord(controller.ecgModel.id.intValue());
        if (localRecord != null) {
            // A new record carrying only the id, the position and the closed flag is passed to
            // updateEcgRecord. When no local record exists the update is skipped, but the upload
            // check still runs.
            EcgRecord record = new EcgRecord();
            record.ecgId = String.valueOf(controller.ecgModel.id);
            record.position = localRecord.position;
            record.isClose = true;
            EcgRecordOp.updateEcgRecord(record);
        }
        controller.uploadRemainingData();
    }
}
