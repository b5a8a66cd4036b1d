/*
 * Holds the statistics of one ECG analysis as a tree of plain public-field structures, and
 * converts the whole tree to and from JSON with Gson. The top-level object groups heart rate, beat
 * counts, per-category event counters and durations, and per-lead ST data. The time structure is
 * the only nested type with behaviour: it turns hour, minute and second into a sortable key and a
 * display string. Each conversion call builds a new Gson instance, so the two calls share no
 * serializer state.
 */
package com.mivatia.ecg;

import com.google.gson.Gson;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Limits Jackson to public fields and disables getter detection; Gson does not read this
 * annotation.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class StatisticElement {
    public StrTime ListInitTime;//dev begin record utc 时间
    public double fAlgoDataStrVersion;//算法库版本号
    public StrHRelement ListHR;
    public StrListBeat ListBeat;
    public StrListPVC ListPVC;
    public StrListSVPB ListSVPB;
    /**
     * An array, so in JSON this is a list of structures rather than a single object.
     */
    public StrListSQA[] ListSQA;
    public short nListNum;
    public StrListSinusEvent ListSinusEvent;
    public StrListAFelement ListAF;
    public StrBasicElement ListVFVTA;   //心室扑动和心室颤动
    public StrListAsysPasMis ListAsysPasMis;
    public StrListTrigger ListTrigger;
    /**
     * ST elevation and depression are arrays of per-lead entries; by the note on the element type,
     * a lead means one of 12.
     */
    public StrSTelement[] ListSTE;
    public StrSTelement[] ListSTD;
    public StrListPACE ListPACE;

    public StatisticElement() {
    }

    /**
     * Gson returns null for null or empty input and throws JsonSyntaxException on malformed JSON.
     * Fields missing from the JSON keep their Java defaults (0 or null).
     */
    public static StatisticElement fromJson(String s) {
        Gson gson = new Gson();
        return gson.fromJson(s, StatisticElement.class);
    }

    /**
     * Gson leaves out null fields by default, so substructures that were never set do not appear
     * in the output.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static class StrTime {
        public byte nHour;
        /*
        	当前小时 24小时制
        */
        public byte nMinute;
        /*
		当前分钟
		*/
        public byte nSecond;
        /*
		当前秒
		*/

        public long toKey() {
            // Seconds since midnight: 1:02:03 gives 3600 + 120 + 3 = 3723. The byte fields are
            // promoted to int for the arithmetic, so even 23:59:59 (86399) does not overflow.
            return nHour * 3600 + nMinute * 60 + nSecond;
        }

        @Override
        public String toString() {
            // No zero padding, so 9:05:07 prints as "9:5:7".
            String str = String.format("%d:%d:%d", nHour, nMinute, nSecond);
            return str;
        }
    }

    public static class StrHRelement {
        public int nMeanHR;
        /*
		平均心率
		*/
        public int nMaxHR;
        /*
		最大心率和发生位置
		*/
        public int nMaxHRpos;

        public int nMinHR;
        /*
		最小心率和发生位置
		*/
        public int nMinHRpos;
    }

    public static class StrListBeat {
        public int nTotalNum;
        /*
		总心搏数 心搏分析初始化时置0 用于总心搏数
		*/
        public int nNormalNum;
        /*
		不是 PVC、SVPB、起搏点的心搏总数
		*/
        public int nPVCnum;
        /*
		PVC心搏数
		*/
        public int nSVPBnum;
        /*
		SVPB心搏数
		*/
        public int nOtherNum;
        /*
		噪声/干扰/断联/过载/暂停/异常心搏总数
		*/
        public int nPaceBeatNum;
        /*
		起搏点总心搏数
		*/
        public int nPvNum;
        /*
		室方起搏心搏数
		*/
        public int nPaNum;
        /*
		房方起搏心搏数
		*/
        public int nPavNum;
        /*
		房室同步起搏心搏数
		*/
    }

    public static class StrPVCelement {
        public int nEventNum;
        /*
		当前类型的事件次数。eg.B类室早事件总次数
		*/
        public int nBeatsNum;
        /*
		室早心搏总数。
		*/

    };

    public static class StrListPVC {
        public StrPVCelement RUNlist;
        public StrPVCelement BGMlist;
        public StrPVCelement VBRDlist;
        public StrPVCelement VPBlist;
        public StrPVCelement TGMlist;
        public StrPVCelement CPTlist;
        public StrPVCelement VTAlist;
        public StrPVCelement NSVTlist;
        public StrPVCelement VRTlist;
        public StrPVCelement MTIlist;

        /**
         * These totals sit beside the per-category entries above; nothing in this class computes
         * one from the other.
         */
        public int nEventNum;            //总PVC事件数
        public int nBeatsNum;            //总PVC心搏数
    }

    public static class StrSVPBelement {
        public int nEventNum;
        /*
		当前类型的事件次数。eg.B类室早事件总次数
		*/
        public int nBeatsNum;
        /*
		室早心搏总数。
		*/
    }

    public static class StrListSVPB {
        public StrSVPBelement SVPBlist;
        public StrSVPBelement SVCPTlist;
        public StrSVPBelement SVBGMlist;
        public StrSVPBelement SVTGMlist;
        public StrSVPBelement SVTAlist;

        public int nEventNum;            //总SVPB事件数
        public int nBeatsNum;            //总SVPB心搏数
    }

    /*----------------------------------------SQA algo event------------------------------------------------------*/
    /*
统计信息单元结构
*/
    public class StrBasicElement {
        /**
         * This counter type is reused by the SQA, sinus, AF, ventricular, asystole, ST and pacing
         * structures, so a change here changes all of their JSON shapes.
         */
        public int nEventNum;
        /*
		当前事件的发生次数。
		*/
        public int nEventDur;
        /*
		当前事件所有发生持续时间总和，单位：毫秒
		*/
        public int nMaxDur;
        /*
		当前事件最长单次持续时间，单位：毫秒
		*/
        public int nMaxDurPos;
        /*
		当前事件最长单次持续时间发生的位置
		*/
    }

    public class StrListSQA {
        public StrBasicElement LeadOffList;
        public StrBasicElement OverLoadList;
        public StrBasicElement HFnoiseList;
    }

    /*----------------------------------------Sinus algo event------------------------------------------------------*/
    public class StrListSinusEvent {
        public StrBasicElement TACList;
        public StrBasicElement BRDList;
        /**
         * Extremes are stored beside their event counters, together with the position where each
         * occurred.
         */
        public short nMinBRD;
        public int nMinBRDpos;
        public StrBasicElement IREGList;
        public short nMaxTAC;
        public int nMaxTACpos;
    }

    /*----------------------------------------AF algo event------------------------------------------------------*/
    public class StrListAFelement {
        public StrBasicElement AFelement;
        public int nMinRR;
        /*
		发生自动诊断的最小平均RR，单位：毫秒
		*/
        public int nMinRRpos;
        public int nMaxRR;
        /*
		发生自动诊断的最大平均RR，单位：毫秒
		*/
        public int nMaxRRpos;
    }

    /*----------------------------------------SQA algo event------------------------------------------------------*/
    public class StrListAsysPasMis {
        public StrBasicElement AsysList;
        public StrBasicElement PasList;
        public StrBasicElement MisList;
    }

    /*
	细化到12导程的ST段统计信息
	*/
    public static class StrSTelement {
        public StrBasicElement STelement;
        public double nMaxST;
        public int nMaxSTpos;
    }

    public class StrListPACE {
        public StrBasicElement PNSList;
        public StrBasicElement PNCList;
        public StrBasicElement PNPList;
    }

    /*
自定义结构
用于统计自动触发事件数量
列表为自动触发 手动触发由于时机特殊 将在其他统计量中体现
*/
    public static class StrListTrigger {
        /**
         * Short fields, so each count holds at most 32767.
         */
        public short nEventNum;
        public short nCase0Num;
        public short nCase1Num;
        public short nCase2Num;
    }

}
