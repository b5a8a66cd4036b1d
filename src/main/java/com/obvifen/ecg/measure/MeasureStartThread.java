package com.obvifen.ecg.measure;

/**
 * Runs uploadRemainingData off the calling thread for the record id fixed when the thread was built.
 */
class MeasureStartThread extends Thread {
   final EcgTestBase owner;
   final int workMode;

   MeasureStartThread(EcgTestBase ecgTestBase, int i) {
       this.owner = ecgTestBase;
       this.workMode = i;
   }

   @Override // java.lang.Thread, java.lang.Runnable
   public void run() {
       super.run();
       this.owner.uploadRemainingData(this.workMode);
   }
}
