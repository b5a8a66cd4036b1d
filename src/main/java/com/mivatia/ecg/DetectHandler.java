/*
 * Results the analyser reports to a receiver: beats, event bounds, trends and statistics; an
 * implementer must supply every method, even ones it ignores.
 */
package com.mivatia.ecg;

/**
 * Receives the analysis results of an Ecg (see Ecg.addDetectHandler).
 */
public interface DetectHandler {

    void onDetectEventBegin(EventInfo eventInfo);

    void onDetectEventEnd(EventInfo eventInfo);

    void onGetIntervalStatistic(StatisticElement statisticElement);

    void onDetectQRS(QrsInfo qrsInfo);

    void onGetTrend(TrendElement trendElement);

    void onGetTotalHRHist(TrendElement.StrHRhist hrHist);

    void onGetTotalStatistic(StatisticElement statisticElement);
}
