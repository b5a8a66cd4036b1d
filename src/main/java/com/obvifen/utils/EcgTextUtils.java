/*
 * Converts the numeric codes in ECG analysis results into display text, and turns byte arrays into
 * hexadecimal strings and back. getBeatSymbol maps one beat-type byte to a short symbol.
 * getEventLabel and getAbnormalText both accept event codes 0x01–0x22 plus a few higher codes: the
 * first returns fixed abbreviations or strings from the application context, the second returns
 * Android string resources read through a Context the caller passes in. buildAbnormalSummary reads
 * the event counters of a StatisticElement and writes a numbered, CRLF-separated list of the
 * findings present. Every method is static and keeps no state between calls.
 */
package com.obvifen.utils;

import android.content.Context;

import com.mivatia.ecg.StatisticElement;
import com.obvifen.R;
import com.obvifen.ui.component.LienBaseApplication;

public class EcgTextUtils {
    /**
     * Looks the byte up in a switch, and each listed code returns its fixed string. For example,
     * 0x05 returns "V" and 0x30 returns "N". Results run from one character to longer strings such
     * as "Learning" or "ACMAX", so callers that lay out symbols cannot assume a fixed width.
     */
    public static String getBeatSymbol(byte byEventType) {
        String sBeatStr = "n";
        switch (byEventType) {
            case (byte) 0x02:
                sBeatStr = "L";
                break;
            case (byte) 0x03:
                sBeatStr = "R";
                break;
            case (byte) 0x04:
                sBeatStr = "ABERR";
                break;
            case (byte) 0x05:
                sBeatStr = "V";
                break;
            case (byte) 0x06:
                sBeatStr = "F";
                break;
            case (byte) 0x07:
                sBeatStr = "J";
                break;
            case (byte) 0x08:
                sBeatStr = "A";
                break;
            case (byte) 0x09:
                sBeatStr = "S";
                break;
            case (byte) 0x0a:
                sBeatStr = "E";
                break;
            case (byte) 0x0b:
                sBeatStr = "j";
                break;
            case (byte) 0x0c:
                sBeatStr = "/";
                break;
            case (byte) 0x0d:
                sBeatStr = "Q";
                break;
            // 0x0e and 0x23 share this empty case, so they return the lowercase "n" set at the
            // start; every other path overwrites that value.
            case (byte) 0x0e:
            case (byte) 0x23:
                break;
            case (byte) 0x10:
                sBeatStr = "|";
                break;
            case (byte) 0x12:
                sBeatStr = "s";
                break;
            case (byte) 0x13:
                sBeatStr = "T";
                break;
            case (byte) 0x14:
                sBeatStr = "*";
                break;
            case (byte) 0x15:
                sBeatStr = "D";
                break;
            case (byte) 0x16:
                sBeatStr = "\"";
                break;
            case (byte) 0x17:
                sBeatStr = "=";
                break;
            case (byte) 0x19:
                sBeatStr = "B";
                break;
            case (byte) 0x1a:
                sBeatStr = "^";
                break;
            case (byte) 0x1c:
                sBeatStr = "+";
                break;
            case (byte) 0x1e:
                sBeatStr = "Learning";
                break;
            case (byte) 0x1f:
                sBeatStr = "!";
                break;
            case (byte) 0x20:
                sBeatStr = "[";
                break;
            case (byte) 0x21:
                sBeatStr = "]";
                break;
            case (byte) 0x22:
                sBeatStr = "e";
                break;
            case (byte) 0x25:
                sBeatStr = "x";
                break;
            case (byte) 0x26:
                sBeatStr = "f";
                break;
            case (byte) 0x27:
                sBeatStr = "`";
                break;
            case (byte) 0x28:
                sBeatStr = "'";
                break;
            case (byte) 0x29:
                sBeatStr = "r";
                break;
            case (byte) 0x2a:
                sBeatStr = "Pa";
                break;
            case (byte) 0x2b:
                sBeatStr = "Pv";
                break;
            case (byte) 0x2c:
                sBeatStr = "Pav";
                break;
            case (byte) 0x31:
                sBeatStr = "ACMAX";
                break;
            // Every byte not matched above lands here, including 0x01, 0x0f and 0x11. Bytes
            // 0x80–0xFF are negative as Java bytes and also end up here.
            default:
                sBeatStr = "N";
                break;
        }
        return sBeatStr;
    }

    /**
     * Writes each byte as two uppercase hex digits with no separator, so the result is twice the
     * array length. For example, {0x0A, (byte) 0xFF} gives "0AFF", and an empty array gives an
     * empty string. A null array throws NullPointerException at the length check.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        String hex;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns the signed byte into 0–255, so (byte) 0xFF becomes "ff"
            // rather than the sign-extended "ffffffff".
            hex = Integer.toHexString(bytes[i] & 0xFF);
            // toHexString drops leading zeros, so values below 0x10 get a '0' prefix to keep two
            // digits per byte; 0x0A goes from "a" to "0a".
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }
        return sb.toString().toUpperCase().trim();
    }

    /**
     * 将指定字符串src，以每两个字符分割转换为16进制形式
     * 如："2B44EFD9" --> byte[]{0x2B, 0x44, 0xEF, 0xD9}
     *
     * @param src String
     * @return byte[]
     */
    public static byte[] hexToBytes(String src) {
        int m = 0, n = 0;
        // The pair count uses integer division, so an odd-length string loses its last character:
        // "ABC" yields the single byte 0xAB. An empty string yields an empty array.
        int l = src.length() / 2;
        // Prints the pair count to standard output on every call.
        System.out.println(l);
        byte[] ret = new byte[l];
        for (int i = 0; i < l; i++) {
            // m and n are the end offsets of the pair's first and second characters; for i = 1 in
            // "2B44" they are 3 and 4.
            m = i * 2 + 1;
            n = m + 1;
            // Integer.decode reads the "0x"-prefixed pair as a hex value in 0–255, and the cast
            // keeps the low eight bits. So "EF" decodes to 239 and is stored as -17, which is the
            // byte 0xEF. A pair that is not valid hex throws NumberFormatException.
            ret[i] = (byte) Integer.decode("0x" + src.substring(i * 2, m) + src.substring(m, n)).intValue();
        }
        return ret;
    }

    /**
     * Codes 0x01–0x22 read entry code − 1 of the heart_abnormal array, so 0x0a reads index 9 and
     * 0x22 reads index 33; the array must therefore hold at least 34 entries. Codes 0x30–0x33 and
     * 0x3d–0x3f read single string resources, and any other short value returns an empty string.
     */
    public static String getAbnormalText(Context context, short byEventType) {
        String sBeatStr = "";
        switch (byEventType) {
            case 0x01:
                // Each case fetches the whole array from the resources again and uses only the one
                // indexed element.
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[0];
                break;
            case 0x02:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[1];
                break;
            case 0x03:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[2];
                break;
            case 0x04:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[3];
                break;
            case 0x05:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[4];
                break;
            case 0x06:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[5];
                break;
            case 0x07:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[6];
                break;
            case 0x08:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[7];
                break;
            case 0x09:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[8];
                break;
            case 0x0a:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[9];
                break;
            case 0x0b:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[10];
                break;
            case 0x0c:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[11];
                break;
            case 0x0d:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[12];
                break;
            case 0x0e:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[13];
                break;
            case 0x0f:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[14];
                break;
            case 0x10:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[15];
                break;
            case 0x11:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[16];
                break;
            case 0x12:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[17];
                break;
            case 0x13:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[18];
                break;
            case 0x14:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[19];
                break;
            case 0x15:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[20];
                break;
            case 0x16:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[21];
                break;
            case 0x17:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[22];
                break;
            case 0x18:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[23];
                break;
            case 0x19:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[24];
                break;
            case 0x1a:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[25];
                break;
            case 0x1b:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[26];
                break;
            case 0x1c:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[27];
                break;
            case 0x1d:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[28];
                break;
            case 0x1e:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[29];
                break;
            case 0x1f:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[30];
                break;
            case 0x20:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[31];
                break;
            case 0x21:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[32];
                break;
            case 0x22:
                sBeatStr = context.getResources().getStringArray(R.array.heart_abnormal)[33];
                break;

            // Each of 0x30–0x33 has its own string here, whereas getEventLabel has no case for
            // 0x33 and returns an empty string for it.
            case 0x30:
                sBeatStr = context.getResources().getString(R.string.daoliantuoluo);
                break;
            case 0x31:
                sBeatStr = context.getResources().getString(R.string.xinhaoguozai);
                break;
            case 0x32:
                sBeatStr = context.getResources().getString(R.string.gaopinganrao);
                break;
            case 0x33:
                sBeatStr = context.getResources().getString(R.string.xinhaoganrao);
                break;

            case 0x3d:
                sBeatStr = context.getResources().getString(R.string.ble_event_trigger);
                break;
            case 0x3e:
                // Context.getString reads the same string table as getResources().getString, so
                // these two cases behave like the ones above.
                sBeatStr = context.getString(R.string.event_trigger_taking_medicine);
                break;
            case 0x3f:
                sBeatStr = context.getString(R.string.event_trigger_symptom);
                break;
        }
        return sBeatStr;
    }

    /**
     * Codes 0x01–0x22 return fixed ASCII abbreviations, for example 0x1a returns "AF". Codes
     * 0x30–0x32 and 0x3d–0x3f return string resources read through
     * LienBaseApplication.getApplicationContext(), so the method takes no Context parameter. Any
     * other byte, 0x33 included, returns an empty string.
     */
    public static String getEventLabel(byte byEventType) {
        String sBeatStr = "";
        switch (byEventType) {
            case 0x01:
                sBeatStr = "ASYS";
                break;
            case 0x02:
                sBeatStr = "VF/VTA";
                break;
            case 0x03:
                sBeatStr = "VTA";
                break;
            case 0x04:
                sBeatStr = "VBRD";
                break;
            case 0x05:
                sBeatStr = "ETAC";
                break;
            case 0x06:
                sBeatStr = "EBRD";
                break;
            case 0x07:
                sBeatStr = "NSVT";
                break;
            case 0x08:
                sBeatStr = "VRT";
                break;
            case 0x09:
                sBeatStr = "RUN1";
                break;
            case 0x0a:
                sBeatStr = "RUN2";
                break;
            case 0x0b:
                sBeatStr = "CPT0";
                break;
            case 0x0c:
                sBeatStr = "CPT1";
                break;
            case 0x0d:
                sBeatStr = "CPT2";
                break;
            case 0x0e:
                sBeatStr = "MTI";
                break;
            case 0x0f:
                sBeatStr = "ROT";
                break;
            case 0x10:
                sBeatStr = "BGM";
                break;
            case 0x11:
                sBeatStr = "TGM";
                break;
            case 0x12:
                sBeatStr = "VPB";
                break;
            case 0x13:
                sBeatStr = "PAS";
                break;
            case 0x14:
                sBeatStr = "PNC";
                break;
            case 0x15:
                sBeatStr = "PNP";
                break;
            case 0x16:
                sBeatStr = "MIS";
                break;
            case 0x17:
                sBeatStr = "TAC";
                break;
            case 0x18:
                sBeatStr = "BRD";
                break;
            case 0x19:
                sBeatStr = "IREG";
                break;
            case 0x1a:
                sBeatStr = "AF";
                break;
            case 0x1b:
                sBeatStr = "SVTA";
                break;
            case 0x1c:
                sBeatStr = "SVCPT";
                break;
            case 0x1d:
                sBeatStr = "SVBGM";
                break;
            case 0x1e:
                sBeatStr = "SVTGM";
                break;
            case 0x1f:
                sBeatStr = "SVPB";
                break;
            case 0x20:
                sBeatStr = "PNS";
                break;
            case 0x21:
                sBeatStr = "STE";
                break;
            case 0x22:
                sBeatStr = "STD";
                break;
            case 0x30:
                sBeatStr = LienBaseApplication.getApplicationContext().getString(R.string.event_ble_fall_off);
                break;
            case 0x31:
                sBeatStr = LienBaseApplication.getApplicationContext().getString(R.string.event_signal_overload);
                break;
            case 0x32:
                sBeatStr = LienBaseApplication.getApplicationContext().getString(R.string.event_high_frequency_interference);
                break;
            case 0x3d:
                sBeatStr = LienBaseApplication.getApplicationContext().getString(R.string.user_event_by_press);
                break;
            case 0x3e:
                sBeatStr = LienBaseApplication.getApplicationContext().getString(R.string.user_event_taking_medicine);
                break;
            case 0x3f:
                sBeatStr = LienBaseApplication.getApplicationContext().getString(R.string.user_event_symptom);
                break;
        }
        return sBeatStr;
    }

    /**
     * Each group of counters that is nonzero adds one line made of a number, "、", the group's
     * terms and "\r\n". The asystole, VF/VTA, PVC-subtype, paced-rhythm, pacemaker-failure and ST
     * checks run only when isFormat is true. The ListSinusEvent, ListPVC.VPBlist, ListSVPB and
     * ListAF checks run either way. When nothing but whitespace is written, a fixed no-abnormality
     * text is returned instead.
     */
    public static String buildAbnormalSummary(StatisticElement item, boolean isFormat) {
        StringBuilder textsb = new StringBuilder();
        // Next line number. It advances only when a numbered line is opened, so groups that are
        // skipped leave no gaps.
        int i = 1;
        // separator state; carries over from the previous group into the single-beat entry
        int index = 0;
        if (isFormat) {
            if (item.ListAsysPasMis.AsysList.nEventNum != 0) {
                textsb.append(i);
                textsb.append("、停搏");
                textsb.append("\r\n");
                i++;
            }
            if (item.ListVFVTA.nEventNum != 0) {
                textsb.append(i);
                textsb.append("、室颤/室速");
                textsb.append("\r\n");
                i++;
            }
        }
        // A numbered line opens if any of the three lists has events. index then counts the terms
        // written, and "、" goes before every term except the first; each later group repeats this
        // pattern. Example with only BRD and IREG nonzero and i = 1: "1、", the BRD term with index
        // at 1, TAC skipped, then "、", the IREG term and "\r\n".
        if (item.ListSinusEvent.BRDList.nEventNum != 0
                || item.ListSinusEvent.TACList.nEventNum != 0
                || item.ListSinusEvent.IREGList.nEventNum != 0) {
            index = 0;
            textsb.append(i);
            textsb.append("、");
            i++;
            if (item.ListSinusEvent.BRDList.nEventNum != 0) {
                textsb.append("窦性心动过缓");
                index++;
            }
            if (item.ListSinusEvent.TACList.nEventNum != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                index++;
                textsb.append("窦性心动过速");
            }
            if (item.ListSinusEvent.IREGList.nEventNum != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                index++;
                textsb.append("窦性心律不齐");
            }
            textsb.append("\r\n");
        }
        // With isFormat false, no number is written and i stays as it is, so the line holds at
        // most the single-PVC term. A nonzero ListPVC count with VPBlist at zero then writes only
        // "\r\n".
        if (item.ListPVC.nEventNum != 0) {
            if (isFormat) {
                textsb.append(i);
                textsb.append("、室性心律失常，呈");
                i++;
                index = 0;
                if (item.ListPVC.VTAlist.nEventNum != 0) {
                    textsb.append("室性心动过速");
                    index++;
                }
                if (item.ListPVC.VBRDlist.nEventNum != 0) {
                    if (index != 0) {
                        textsb.append("、");
                    }
                    index++;
                    textsb.append("室性心动过缓");
                }
                if (item.ListPVC.NSVTlist.nEventNum != 0) {
                    if (index != 0) {
                        textsb.append("、");
                    }
                    index++;
                    textsb.append("非持续性室速");
                }
                if (item.ListPVC.VRTlist.nEventNum != 0) {
                    if (index != 0) {
                        textsb.append("、");
                    }
                    index++;
                    textsb.append("室性节律");
                }
                if (item.ListPVC.RUNlist.nEventNum != 0) {
                    if (index != 0) {
                        textsb.append("、");
                    }
                    index++;
                    textsb.append("多连发室早");
                }
                if (item.ListPVC.CPTlist.nEventNum != 0) {
                    if (index != 0) {
                        textsb.append("、");
                    }
                    index++;
                    textsb.append("室性成对");
                }
                if (item.ListPVC.MTIlist.nEventNum != 0) {
                    if (index != 0) {
                        textsb.append("、");
                    }
                    index++;
                    textsb.append("多形PVCs");
                }
                if (item.ListPVC.BGMlist.nEventNum != 0) {
                    if (index != 0) {
                        textsb.append("、");
                    }
                    index++;
                    textsb.append("室性二联律");
                }
                if (item.ListPVC.TGMlist.nEventNum != 0) {
                    if (index != 0) {
                        textsb.append("、");
                    }
                    index++;
                    textsb.append("室性三联律");
                }
            }
            // Example with isFormat false, a sinus line just written and VPBlist nonzero: index is
            // at least 1, so the unnumbered line begins with "、". index is not incremented after
            // this term.
            if (item.ListPVC.VPBlist.nEventNum != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                textsb.append("室性单发");
            }
            textsb.append("\r\n");
        }
        // This group and its sublists are tested on nBeatsNum, where the other groups test
        // nEventNum.
        if (item.ListSVPB.nBeatsNum != 0) {
            index = 0;
            textsb.append(i);
            textsb.append("、室上性心律失常，呈");
            i++;
            if (item.ListSVPB.SVTAlist.nBeatsNum != 0) {
                textsb.append("室上性过速");
                index++;
            }
            if (item.ListSVPB.SVCPTlist.nBeatsNum != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                index++;
                textsb.append("室上性成对");
            }
            if (item.ListSVPB.SVBGMlist.nBeatsNum != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                index++;
                textsb.append("室上性二联律");
            }
            if (item.ListSVPB.SVTGMlist.nBeatsNum != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                index++;
                textsb.append("室上性三联律");
            }
            if (item.ListSVPB.SVPBlist.nBeatsNum != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                index++;
                textsb.append("室上性单发");
            }
            textsb.append("\r\n");
        }
        // Needs both a nonzero beat total and a nonzero paced-beat count. If nPaNum, nPvNum and
        // nPavNum are all zero, the line still appears with only its heading.
        if (isFormat && item.ListBeat.nTotalNum != 0 && item.ListBeat.nPaceBeatNum != 0) {
            textsb.append(i);
            textsb.append("、起搏器节律：");
            i++;
            index = 0;
            if (item.ListBeat.nPaNum != 0) {
                textsb.append("心房起搏");
                index++;
            }
            if (item.ListBeat.nPvNum != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                index++;
                textsb.append("心室起搏");
            }
            if (item.ListBeat.nPavNum != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                index++;
                textsb.append("双腔起搏");
            }
            textsb.append("\r\n");
        }
        if (isFormat && (item.ListPACE.PNCList.nEventNum != 0
                || item.ListPACE.PNPList.nEventNum != 0
                || item.ListPACE.PNSList.nEventNum != 0)) {
            index = 0;
            textsb.append(i);
            textsb.append("、起搏器：");
            i++;
            if (item.ListPACE.PNCList.nEventNum != 0) {
                textsb.append("夺获失败");
                index++;
            }
            if (item.ListPACE.PNPList.nEventNum != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                index++;
                textsb.append("输出失败");
            }
            if (item.ListPACE.PNSList.nEventNum != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                index++;
                textsb.append("感知失败");
            }
            textsb.append("\r\n");
        }

        // The sums run over every element of ListSTE and ListSTD even when isFormat is false, so
        // both arrays and each STelement must be non-null on every call.
        int nSTElevated = 0;
        int nSTDepressed = 0;
        for (int k = 0; k < item.ListSTE.length; k++) {
            nSTElevated += item.ListSTE[k].STelement.nEventNum;
        }
        for (int k = 0; k < item.ListSTD.length; k++) {
            nSTDepressed += item.ListSTD[k].STelement.nEventNum;
        }
        // ST events are left out when nTotalNum is zero.
        if (isFormat && (nSTElevated != 0 || nSTDepressed != 0) && item.ListBeat.nTotalNum != 0) {
            textsb.append(i);
            textsb.append("、ST异常：");
            i++;
            index = 0;
            if (nSTElevated != 0) {
                textsb.append("ST抬高");
                index++;
            }
            if (nSTDepressed != 0) {
                if (index != 0) {
                    textsb.append("、");
                }
                index++;
                textsb.append("ST压低");
            }
            textsb.append("\r\n");
        }

        // This is the last numbered line. With isFormat true and only the asystole, BRD and AF
        // counts nonzero, the result is "1、停搏\r\n2、窦性心动过缓\r\n3、房颤\r\n".
        if (item.ListAF.AFelement.nEventNum != 0) {
            textsb.append(i);
            textsb.append("、房颤");
            textsb.append("\r\n");
            i++;
        }
        String mText = textsb.toString();
        // Every numbered line has at least three characters, so the fallback applies only when
        // nothing or only whitespace was written. An example is an unnumbered PVC line of just
        // "\r\n", which trims to an empty string.
        if (mText.trim().length() < 2)
            mText = "未见异常\r\n";
        return mText;
    }
}
