package com.obvifen.ecg.measure;

/**
 * Runs doStartMeasure off the calling thread with the work mode fixed when the thread was built.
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
       this.owner.doStartMeasure(this.workMode);
   }
}
