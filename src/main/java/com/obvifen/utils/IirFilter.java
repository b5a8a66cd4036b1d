package com.obvifen.utils;

public class IirFilter {
     private int sampleRate;                  //! Sampling rate [Hz]
     private int notchFrequency;             //! Notch frequency [Hz]
     private int[] inputHistory = new int[2];                //! Input history
     private double[] outputHistory = new double[2];                 //! Output history
     private double[] numerator = new double[3];
     private double[] denominator = new double[3];

    /**
     * Configures the filter.
     * @param sampleRate Sampling rate [Hz]
     * @param notchFrequency Notch frequency [Hz]
     */
    public void configure(int sampleRate, int notchFrequency) {
         this.sampleRate = sampleRate;
         this.notchFrequency = notchFrequency;

        if (125 == sampleRate) {
            if (50 == notchFrequency) {
                numerator[0] = 0.975535124746276;
                numerator[1] = 1.57844898905884;
                numerator[2] = 0.975535124746276;

                denominator[0] = 1.0;
                denominator[1] = 1.57844898905884;
                denominator[2] = 0.951070249492551;
            } else if (60 == notchFrequency) {
                numerator[0] = 0.975535124746276;
                numerator[1] = 1.93568547781887;
                numerator[2] = 0.975535124746276;

                denominator[0] = 1.0;
                denominator[1] = 1.93568547781887;
                denominator[2] = 0.951070249492551;
            }
        }

        // Reset input and output history
        for (int i = 0; i < 2; i++) {
            inputHistory[i] = 0;
            outputHistory[i] = 0;
        }
    }

    /**
     * Applies the filter to an input sample.
     * @param input Input sample.
     * @return Filtered sample.
     */
    public int apply(int input) {
        double output = numerator[0] * input + numerator[1] * inputHistory[0] + numerator[2] * inputHistory[1] - denominator[1] * outputHistory[0] - denominator[2] * outputHistory[1];
        inputHistory[1] = inputHistory[0];
        inputHistory[0] = input;
        outputHistory[1] = outputHistory[0];
        outputHistory[0] = output;

        return (int) output;
    }
}
