/*
 * Wraps a native ECG analysis engine in a Java object that owns the engine's handle. A constructor
 * stores the handle returned by initEcg or InitEcg2 in nativeECG. addPoint and addPoint4ReAnalyze
 * then feed samples to the engine under the object lock, and close pushes a final heart-rate
 * histogram to the handlers and releases the handle. The private on* methods pass each detection
 * result to every registered DetectHandler as a separate task on a cached thread pool, and drop it
 * when the stored parameters have preAnalysisStep set to 1. convert2Result turns a
 * StatisticElement into a numbered text summary with one line per finding.
 */
package com.mivatia.ecg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.obvifen.utils.EcgTextUtils;

/**
 * 心电信号处理及分析
 *
 */
public final class Ecg {
    public Long ecgId;

    /**
     * Set only through initEcg2, so it stays null for the constructors that call initEcg; for
     * those instances the on* guards never suppress events and preAnalysis passes null.
     */
    private EcgParameters.InitParam initParam;

    /**
     * Each handler notification runs as its own task here, so handlers can run at the same time
     * and in no fixed order relative to each other.
     */
    private final ExecutorService executorCB = Executors.newCachedThreadPool();
    /**
     * Native engine handle, where 0 means there is no engine; addPoint, addPoint4ReAnalyze and
     * close check for 0 before calling into the engine, and close sets it back to 0 after term.
     */
    private long nativeECG = 0;
    /**
     * Running total of milliseconds credited to fed samples, at 1000 / samplingRate per call with
     * integer division: 125 Hz adds 8, 250 Hz adds 4, 300 Hz adds 3 (the 0.33 is dropped), any
     * rate above 1000 adds 0, and a rate of 0 throws ArithmeticException.
     */
    private int costTime = 0;
    /**
     * Wall-clock milliseconds of the latest addPoint or addPoint4ReAnalyze call.
     */
    private long lastAccess = 0;
    /**
     * addDetectHandler and removeDetectHandler synchronize on this list itself.
     */
    private final List<DetectHandler> handlers = new ArrayList<>();

    public int lastPackIndex = 0;

    /**
     * Defaults for the int/boolean constructors, which never change samplingRate, so those
     * instances run at 125 Hz both in the engine and in the costTime arithmetic.
     */
    private short channels = 1;
    private int samplingRate = 125;

    static {
        // A failed load is only printed along with the library search path, so the class still
        // initialises and the first native call then fails with UnsatisfiedLinkError.
        try {
            System.loadLibrary("native-lib");
        } catch (Throwable e) {
            System.out.println(System.getProperty("java.library.path"));
            e.printStackTrace();
        }
    }

    /**
     * Rate and channel count are copied from the param before the engine is created, so the
     * per-sample cost in addPoint uses the param's rate.
     */
    public Ecg(EcgParameters.InitParam initParam){
        this.samplingRate = initParam.samplingRate;
        this.channels = initParam.channelCount;
        this.nativeECG = initEcg2(initParam);
    }

    /**
     * Stores param before creating the engine so that preAnalysis and the preAnalysisStep checks
     * in the on* methods see it afterwards.
     */
    public long initEcg2(EcgParameters.InitParam param) {
        this.initParam = param;
        return InitEcg2(param);
    }

    private native long InitEcg2(EcgParameters.InitParam initParam);

    /**
     * Passes the param stored by initEcg2, or null if the instance was built through initEcg.
     */
    public void preAnalysis() {
        PreAnalysis(initParam);
    }

    private native void PreAnalysis(EcgParameters.InitParam initParam);

    /**
     * channels is assigned to the field inside the argument list, so the field and the engine get
     * the same narrowed value; the sampling rate is the field default of 125.
     */
    public Ecg(int channels, long loadTime, boolean isHolter, EcgParameters.StrArrhythmiaEnable arrhyEnable) {
        this.nativeECG = initEcg((short) samplingRate, 4.8828f, (short) (this.channels = (short) channels), false, (short) 50, 0.5f, (byte) 0, loadTime, isHolter, null);
    }

    public Ecg(int channels, long loadTime, boolean isHolter) {
        this.nativeECG = initEcg((short) samplingRate, 4.8828f, this.channels = (short) channels, false, (short) 50, 0.5f, (byte) 0, loadTime, isHolter, null);
    }

    /**
     * samplingRate is set before the engine is created and channels after it; both end up equal to
     * what the engine received.
     */
    public Ecg(short nSignalFrq, float fMulCtrl, short channels, boolean limitChg, short baseChg, float basePos, byte Realtime, long tickTime, boolean BiHolter, EcgParameters.StrEJSTpos EJSTpos) {
        this.samplingRate = nSignalFrq;
        this.nativeECG = initEcg(nSignalFrq, fMulCtrl, channels, limitChg, baseChg, basePos, Realtime, tickTime, BiHolter, EJSTpos);
        this.channels = channels;
    }

    public native long initEcg(short nSignalFrq, float fMulCtrl, short nChannelNum, boolean bLimitChg, short nLimitMaxChg, float fBaseLinePos, byte nRealTimeActivity, long nTickTime, boolean BiHolterAnalyze, EcgParameters.StrEJSTpos mStrEJSTpos);

    /**
     * Null or any string not exactly 32 characters long is ignored silently, and sign is not
     * called; otherwise the text goes through EcgTextUtils.hexToBytes and the result is handed to
     * the native side.
     */
    public static void initSign(String signId) {
        int len = 32;
        if (signId == null || signId.length() != len) {
            return;
        }

        byte[] s = EcgTextUtils.hexToBytes(signId);
        sign(s);
    }

    private static native void sign(byte[] signid);

    /**
     * All handler tasks share the same eventInfo instance, so a handler that changes it affects
     * what the others see; when preAnalysisStep is 1 nothing is delivered.
     */
    private void onDetectEventBegin(final EventInfo eventInfo) {
        if (initParam != null && initParam.preAnalysisStep == 1) {
            return;
        }

        for (final DetectHandler handler : handlers) {
            executorCB.execute(new Runnable() {

                @Override
                public void run() {
                    handler.onDetectEventBegin(eventInfo);
                }
            });
        }

    }

    /**
     * Follows the same delivery rule as onDetectEventBegin: skipped when preAnalysisStep is 1,
     * otherwise one pool task per handler.
     */
    private void onDetectEventEnd(final EventInfo eventInfo) {
        if (initParam != null && initParam.preAnalysisStep == 1) {
            return;
        }

        for (final DetectHandler handler : handlers) {
            executorCB.execute(new Runnable() {

                @Override
                public void run() {
                    handler.onDetectEventEnd(eventInfo);
                }
            });
        }

    }

    /**
     * One pool task per handler, sharing the same statisticElement instance.
     */
    private void onGetIntervalStatistic(final StatisticElement statisticElement) {
        if (initParam != null && initParam.preAnalysisStep == 1) {
            return;
        }

        for (final DetectHandler handler : handlers) {
            executorCB.execute(new Runnable() {

                @Override
                public void run() {
                    handler.onGetIntervalStatistic(statisticElement);
                }
            });
        }
    }

    /**
     * One task per beat per handler, and a cached pool adds threads when none are idle, so slow
     * handlers under a fast beat rate raise the thread count.
     */
    private void onDetectQRS(final QrsInfo qrsInfo) {
        if (initParam != null && initParam.preAnalysisStep == 1) {
            return;
        }

        for (final DetectHandler handler : handlers) {
            executorCB.execute(new Runnable() {

                @Override
                public void run() {
                    handler.onDetectQRS(qrsInfo);
                }
            });
        }
    }

    /**
     * Delivers the trend, then reads the total histogram from the engine on the calling thread and
     * sends it to every handler, so each trend update also refreshes the histogram.
     */
    private void onGetTrend(final TrendElement trendElemet) {
        if (initParam != null && initParam.preAnalysisStep == 1) {
            return;
        }

        for (final DetectHandler handler : handlers) {
            executorCB.execute(new Runnable() {

                @Override
                public void run() {
                    handler.onGetTrend(trendElemet);
                }
            });
        }

        // Fetched once, outside the handler tasks, so every handler receives the same snapshot.
        final TrendElement.StrHRhist hrHist = getHRHist();
        for (final DetectHandler handler : handlers) {
            executorCB.execute(new Runnable() {

                @Override
                public void run() {
                    handler.onGetTotalHRHist(hrHist);
                }
            });
        }
    }

    /**
     * Same skip rule and per-handler task delivery as the other on* methods.
     */
    private void onGetTotalStatistic(final StatisticElement statisticElement) {
        if (initParam != null && initParam.preAnalysisStep == 1) {
            return;
        }

        for (final DetectHandler handler : handlers) {
            executorCB.execute(new Runnable() {

                @Override
                public void run() {
                    handler.onGetTotalStatistic(statisticElement);
                }
            });
        }
    }

    public native float getVersion();

    private native void term(long unitasECG);

    public native void setSTdetectPara(EcgParameters.StrSTdetectPara StSetting);

    public native void setAFdetPara(EcgParameters.StrAFdetPara AFSetting);

    public native void setTriggerEvent(EcgParameters.StrTriggerEvent TriggerEvent);

    public native void setSinusEventPara(EcgParameters.StrSinusEventSetting SinusEvent);

    public native void setSupraVentricularEventPara(EcgParameters.StrSupraVentricularEventSetting SupraVentricularEvent);

    public native void setVentricularEventPara(EcgParameters.StrVentricularEventSetting VentricularEvent);

    public native void setAsysPasMisEventPara(EcgParameters.StrTH_Asys_Pas_Mis Asys_Pas_Mis_Para);

    public native void setPACEeventPara(EcgParameters.StrTH_PACE_Event PACE_Para);

    public native void enablePACER(boolean enable);

    public native void setACF0(short ACF0);

    /**
     * Null or empty arrays are ignored here and never reach setBeatTemplates.
     */
    public void addBeatTemplates(EcgParameters.StrBeatTempInput[] templateInfo) {
        if (null != templateInfo && templateInfo.length > 0) {
            setBeatTemplates(templateInfo);
        }
    }

    private native void setBeatTemplates(EcgParameters.StrBeatTempInput[] templateInfo);

    private native OutPointsInfo addPoint2(byte NO, boolean isPace, short[] traces);

    private native OutPointsInfo addPoint3(byte NO, boolean isPace, short[] traces, EcgParameters.StrRAinput reAnalyze);

    /**
     * The timing bookkeeping runs before the engine check, so costTime grows even for samples the
     * engine never sees; the lock orders this call against close, so the engine is not fed after
     * term.
     */
    public OutPointsInfo addPoint(byte NO, boolean isPace, short[] traces) {
        lastAccess = System.currentTimeMillis();

        // 这里根据采样率为1个Point分配一定的时间
        int cost = 1000 / samplingRate;
        costTime += cost;
        OutPointsInfo outPoints = null;
        synchronized (this) {
            // With no engine, or with null or empty traces, no native call is made and the
            // fallback below is built.
            if (nativeECG != 0L && traces != null && traces.length > 0) {
                outPoints = addPoint2(NO, isPace, traces);
            }
        }
        // The fallback echoes the input: a one-element pnSQA holding NO, the pace flag, and the
        // caller's own traces array as ecgPoint; it also applies when the native call returns
        // null.
        if (outPoints == null) {
            outPoints = new OutPointsInfo();
            outPoints.pnSQA = new byte[1];
            outPoints.nIsPACE = isPace;
            outPoints.pnSQA[0] = NO;
            outPoints.ecgPoint = traces;
        }

        return outPoints;
    }

    /**
     * Same flow as addPoint, but forwards reAnalyze to addPoint3; the fallback is identical and
     * does not use reAnalyze.
     */
    public OutPointsInfo addPoint4ReAnalyze(byte NO, boolean isPace, short[] traces, EcgParameters.StrRAinput reAnalyze) {
        lastAccess = System.currentTimeMillis();

        // 这里根据采样率为1个Point分配一定的时间
        int cost = 1000 / samplingRate;
        costTime += cost;

        OutPointsInfo outPoints = null;
        synchronized (this) {
            if (nativeECG != 0L && traces != null && traces.length > 0) {
                outPoints = addPoint3(NO, isPace, traces, reAnalyze);
            }
        }
        if (outPoints == null) {
            outPoints = new OutPointsInfo();
            outPoints.pnSQA = new byte[1];
            outPoints.nIsPACE = isPace;
            outPoints.pnSQA[0] = NO;
            outPoints.ecgPoint = traces;
        }

        return outPoints;
    }

    /**
     * Sum of per-sample milliseconds since construction; nothing in this class resets it.
     */
    public int getCostTime() {
        return costTime;
    }

    //data 一包数据； nSampling采样率； nChannel导联数；nMode模式
    public static native byte[] filter(byte[] data, short nSampling, short nChannel, byte nMode);

    public void addDetectHandler(DetectHandler handler) {
        synchronized (handlers) {
            this.handlers.add(handler);
        }
    }

    public void removeDetectHandler(DetectHandler handler) {
        synchronized (handlers) {
            this.handlers.remove(handler);
        }
    }

    /**
     * The histogram goes to handlers synchronously on the caller's thread while the lock is held;
     * a handler that throws is logged and the remaining handlers still receive it.
     */
    public void close() {
        synchronized (this) {
            if (nativeECG != 0L) {
                final TrendElement.StrHRhist hrHist = getHRHist();
                for (final DetectHandler handler : handlers) {
                    try {
                        handler.onGetTotalHRHist(hrHist);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // term runs before the handle is zeroed, and both happen inside the lock, so a
                // second close does nothing and addPoint cannot use the released handle.
                term(nativeECG);
                nativeECG = 0L;
            }
        }
        // Runs even when the engine was already gone, so handlers added after an earlier close are
        // dropped as well.
        this.handlers.clear();
    }

    /**
     * Passes nativeECG as it stands, which is 0 after close; getAverageHR and getHRHist do the
     * same.
     */
    public StatisticElement getTotalStatistic() {
        return getTempTotalResult(nativeECG);
    }

    private native StatisticElement getTempTotalResult(long nativeECG2);

    public int getAverageHR() {
        return getHR(nativeECG);
    }

    private native int getHR(long nativeECG2);

    private native TrendElement.StrHRhist getHRHistInner(long nativeECG);

    // 获取总心率直方图
    public TrendElement.StrHRhist getHRHist() {
        return getHRHistInner(nativeECG);
    }

    /**
     * Each finding is one line made of a number, '、', the text and CRLF, numbered by i from 1.
     * detail adds asystole, VF/VT, the PVC subtypes, pacing and ST lines; without it only the
     * sinus, single-PVC, supraventricular and AF lines can appear. Example: detail false with only
     * the bradycardia and AF counts set gives 1、窦性心动过缓 then 2、房颤.
     */
    public static String convert2Result(StatisticElement result, boolean detail) {
        StringBuilder sb = new StringBuilder();
        int i = 1;
        if (detail) {
            if (result.ListAsysPasMis.AsysList.nEventNum != 0) {
                sb.append(i);
                sb.append("、停搏\r\n");
                i++;
            }
            if (result.ListVFVTA.nEventNum != 0) {
                sb.append(i);
                sb.append("、室颤/室速\r\n");
                i++;
            }
        }

        // A single numbered line lists every sinus finding present; the appended flag places '、'
        // only between items.
        if (result.ListSinusEvent.BRDList.nEventNum != 0
                || result.ListSinusEvent.TACList.nEventNum != 0
                || result.ListSinusEvent.IREGList.nEventNum != 0) {
            sb.append(i);
            sb.append("、");
            i++;

            boolean appended = false;
            if (result.ListSinusEvent.BRDList.nEventNum != 0) {
                sb.append("窦性心动过缓");
                appended = true;
            }

            if (result.ListSinusEvent.TACList.nEventNum != 0) {
                if (appended) {
                    sb.append("、");
                }

                sb.append("窦性心动过速");
                appended = true;
            }

            if (result.ListSinusEvent.IREGList.nEventNum != 0) {
                if (appended) {
                    sb.append("、");
                }

                sb.append("窦性心律不齐");
                appended = true;
            }

            sb.append("\r\n");
        }

        // In non-detail mode a number is written only when single PVCs exist; if there are other
        // PVC events but no single ones, this section adds only a bare CRLF.
        if (result.ListPVC.nEventNum != 0) {
            boolean appended = false;
            if (detail) {
                sb.append(i);
                sb.append("、室性心律失常，呈");
                i++;

                if (result.ListPVC.VTAlist.nEventNum != 0) {
                    sb.append("室性心动过速");
                    appended = true;
                }

                if (result.ListPVC.VBRDlist.nEventNum != 0) {
                    if (appended) {
                        sb.append("、");
                    }

                    sb.append("室性心动过缓");
                    appended = true;
                }

                if (result.ListPVC.NSVTlist.nEventNum != 0) {//非持续性室速
                    if (appended) {
                        sb.append("、");
                    }

                    sb.append("非持续性室速");
                    appended = true;
                }

                if (result.ListPVC.VRTlist.nEventNum != 0) {//室性节律
                    if (appended) {
                        sb.append("、");
                    }

                    sb.append("室性节律");
                    appended = true;
                }

                if (result.ListPVC.RUNlist.nEventNum != 0) {//多连发室早
                    if (appended) {
                        sb.append("、");
                    }

                    sb.append("多连发室早");
                    appended = true;
                }

                if (result.ListPVC.CPTlist.nEventNum != 0) {//室性成对
                    if (appended) {
                        sb.append("、");
                    }

                    sb.append("室性成对");
                    appended = true;
                }

                if (result.ListPVC.MTIlist.nEventNum != 0) {//多形PVCs
                    if (appended) {
                        sb.append("、");
                    }

                    sb.append("多形PVCs");
                    appended = true;
                }

                if (result.ListPVC.BGMlist.nEventNum != 0) {//室性二联律
                    if (appended) {
                        sb.append("、");
                    }

                    sb.append("室性二联律");
                    appended = true;
                }

                if (result.ListPVC.TGMlist.nEventNum != 0) {//室性三联律
                    if (appended) {
                        sb.append("、");
                    }

                    sb.append("室性三联律");
                    appended = true;
                }
            }

            // In detail mode, single PVCs join the subtype list after a separator; otherwise they
            // start their own numbered line.
            if (result.ListPVC.VPBlist.nEventNum != 0) {
                if (detail) {
                    if (appended) {
                        sb.append("、");
                    }
                } else {
                    sb.append(i);
                    sb.append("、");
                    i++;
                }

                sb.append("室性单发");
            }

            sb.append("\r\n");
        }

        //室上性心律失常，包括室上性过速、室上性成对、室上性二联律、室上性三联律及室上性单发。
        if (result.ListSVPB.nBeatsNum != 0) {
            sb.append(i);
            sb.append("、室上性心律失常，呈");
            i++;

            boolean appended = false;
            if (result.ListSVPB.SVTAlist.nBeatsNum != 0) {
                sb.append("室上性过速");
                appended = true;
            }

            if (result.ListSVPB.SVCPTlist.nBeatsNum != 0) {
                if (appended) {
                    sb.append("、");
                }

                sb.append("室上性成对");
                appended = true;
            }

            if (result.ListSVPB.SVBGMlist.nBeatsNum != 0) {
                if (appended) {
                    sb.append("、");
                }

                sb.append("室上性二联律");
                appended = true;
            }

            if (result.ListSVPB.SVTGMlist.nBeatsNum != 0) {
                if (appended) {
                    sb.append("、");
                }

                sb.append("室上性三联律");
                appended = true;
            }

            if (result.ListSVPB.SVPBlist.nBeatsNum != 0) {
                if (appended) {
                    sb.append("、");
                }

                sb.append("室上性单发");
            }

            sb.append("\r\n");
        }

        // Pacing rhythm is listed only when beats were counted and some of them were paced.
        if (detail) {
            if (result.ListBeat.nTotalNum != 0) {
                if (result.ListBeat.nPaceBeatNum != 0) {
                    sb.append(i);
                    sb.append("、起搏器节律：");
                    i++;

                    boolean appended = false;
                    if (result.ListBeat.nPaNum != 0) {
                        sb.append("心房起搏");
                        appended = true;
                    }

                    if (result.ListBeat.nPvNum != 0) {
                        if (appended) {
                            sb.append("、");
                        }

                        sb.append("心室起搏");
                        appended = true;
                    }

                    if (result.ListBeat.nPavNum != 0) {
                        if (appended) {
                            sb.append("、");
                        }

                        sb.append("双腔起搏");
                    }
                    sb.append("\r\n");
                }
            }

            // Any one of the three pacemaker event lists being non-empty produces a single
            // numbered line naming each kind present.
            if (result.ListPACE.PNCList.nEventNum != 0 || result.ListPACE.PNPList.nEventNum != 0 || result.ListPACE.PNSList.nEventNum != 0) {
                sb.append(i);
                sb.append("、起搏器：");
                i++;

                boolean appended = false;
                if (result.ListPACE.PNCList.nEventNum != 0) {
                    sb.append("夺获失败");
                    appended = true;
                }

                if (result.ListPACE.PNPList.nEventNum != 0) {
                    if (appended) {
                        sb.append("、");
                    }

                    sb.append("输出失败");
                    appended = true;
                }

                if (result.ListPACE.PNSList.nEventNum != 0) {
                    if (appended) {
                        sb.append("、");
                    }

                    sb.append("感知失败");
                }

                sb.append("\r\n");
            }

            // Totals ST elevation events over every element of ListSTE; an empty array gives 0.
            int nSTU = 0;
            for (int j = 0; j < result.ListSTE.length; j++) {
                nSTU += result.ListSTE[j].STelement.nEventNum;
            }

            int nSTD = 0;
            for (int j = 0; j < result.ListSTD.length; j++) {
                nSTD += result.ListSTD[j].STelement.nEventNum;
            }

            // ST findings are reported only when the beat total is non-zero, even if ST events
            // exist.
            if (nSTU != 0 || nSTD != 0) {
                if (result.ListBeat.nTotalNum != 0) {
                    sb.append(i);
                    sb.append("、ST异常：");
                    i++;

                    boolean appended = false;
                    if (nSTU != 0) {
                        sb.append("ST抬高");
                        appended = true;
                    }
                    if (nSTD != 0) {
                        if (appended) {
                            sb.append("、");
                        }
                        sb.append("ST压低");
                    }

                    sb.append("\r\n");
                }
            }
        }

        // This is the last section, so i is not advanced.
        if (result.ListAF.AFelement.nEventNum != 0) {
            sb.append(i);
            sb.append("、房颤\r\n");
        }

        String text = sb.toString();
        // Falls back to the no-abnormality text when the trimmed result is shorter than 2
        // characters; for example, non-detail mode with only non-single PVC events yields just
        // CRLF, which trims to empty.
        if (text.trim().length() < 2) {
            text = "未见异常\r\n";
        }

        return text;
    }
}
