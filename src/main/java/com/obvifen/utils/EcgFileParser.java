/*
 * Turns result text into HRVModel and OSAModel objects by splitting it on newlines and spaces and
 * converting each field by its position. Both methods catch any exception, log it through Log and
 * LogUtil.saveLog, and return null. Callers must therefore treat null as a parse failure.
 */
package com.obvifen.utils;

import android.util.Log;

import com.obvifen.model.HRVModel;
import com.obvifen.model.OSAModel;

import java.util.ArrayList;
import java.util.List;

public class EcgFileParser {
    public static String TAG ="EcgUtils";
    public static HRVModel parseHrv(String resultFilePath) {
        try {
            HRVModel hrvModel = new HRVModel();
            // The argument is used as the file's text itself, not opened as a path; each line
            // becomes one array entry.
            String[] lines = resultFilePath.split("\n");
            // With fewer than two lines no field is set, and an empty model is still returned
            // rather than null.
            if (lines.length >= 2){
                // Only the first and last lines are used and any middle lines are ignored. For
                // example, three tokens on the first line plus fifteen on the last give indexes 0
                // to 17, so the last line's first token lands at index 3, the pressure index.
                // Fewer than 18 tokens throws, and the method returns null.
                String[] strItems = (lines[0] + " " + lines[lines.length - 1]).split(" ");

                // Integer.valueOf and Float.valueOf throw NumberFormatException on non-numeric
                // tokens, which the catch below turns into a null result.
                hrvModel.setEcgId(Integer.valueOf(strItems[0]));
                hrvModel.setRecordCount(Integer.valueOf(strItems[1]));
                hrvModel.setNumber(Integer.valueOf(strItems[2]));
                hrvModel.setPressureIndex(Float.valueOf(strItems[3]));
                hrvModel.setNN_RR(Float.valueOf(strItems[4]));
                hrvModel.setAVNN(Float.valueOf(strItems[5]));
                hrvModel.setSDNN(Float.valueOf(strItems[6]));
                hrvModel.setSDANN(Float.valueOf(strItems[7]));
                hrvModel.setSDNNIDX(Float.valueOf(strItems[8]));
                hrvModel.setrMSSD(Float.valueOf(strItems[9]));
                hrvModel.setpNN20(Float.valueOf(strItems[10]));
                hrvModel.setpNN50(Float.valueOf(strItems[11]));
                hrvModel.setTOT_PWR(Float.valueOf(strItems[12]));
                hrvModel.setULF_PWR(Float.valueOf(strItems[13]));
                hrvModel.setVLF_PWR(Float.valueOf(strItems[14]));
                hrvModel.setLF_PWR(Float.valueOf(strItems[15]));
                hrvModel.setHF_PWR(Float.valueOf(strItems[16]));
                hrvModel.setLF_HF(Float.valueOf(strItems[17]));
            }
            Log.i(TAG, hrvModel.toString());
            return hrvModel;
        } catch (Exception e) {
            Log.e(TAG, "Parse HRV file exception " + e.getMessage());
            LogUtil.saveLog(EcgFileParser.class, "", "", "Parse HRV file exception " + e.getMessage());
        }
        return null;
    }

    public static OSAModel parseOsa(String resultFilePath) {
        try {
            OSAModel osaModel = new OSAModel();
            String[] fileLines = resultFilePath.split("\n");

            //ecgId、总数ahi、事件数、按小时统计的数据数
            String[] headerItems = fileLines[0].split(" ");
            osaModel.setEcgId(Integer.valueOf(headerItems[0]));
            osaModel.setAHI(Integer.valueOf(headerItems[1]));
            int ecgCount = Integer.valueOf(headerItems[2]);
            osaModel.setRecordCount(ecgCount);
            int hourCount = Integer.valueOf(headerItems[3]);
            osaModel.setCountByHour(hourCount);

            //每个事件发生开始结束位置
            if (ecgCount > 0) {
                List<Integer> beginPositions = new ArrayList<>();
                List<Integer> endPositions = new ArrayList<>();
                for (int i = 0; i < ecgCount; i++) {
                    // Token 0 of each event line is skipped; tokens 1 and 2 are taken as the begin
                    // and end positions.
                    String[] ecgItems = fileLines[i + 1].split(" ");
                    beginPositions.add(Integer.valueOf(ecgItems[1]));
                    endPositions.add(Integer.valueOf(ecgItems[2]));
                }
                osaModel.setBeginPos(beginPositions);
                osaModel.setEndPos(endPositions);
            }

            //每个小时的ahi数值
            if (hourCount > 0) {
                List<String> hours = new ArrayList<>();
                List<Integer> ahis = new ArrayList<>();
                for (int i = 0; i < hourCount; i++) {
                    // The offset ecgCount + 1 skips the header and all event lines, so a wrong
                    // event count shifts every hourly line read.
                    String[] hourItems = fileLines[i + ecgCount + 1].split(" ");
                    // The hour label is kept as text, while its AHI value is parsed as an integer.
                    hours.add(hourItems[0]);
                    ahis.add(Integer.valueOf(hourItems[1]));
                }
                osaModel.setDate(hours);
                osaModel.setAhi(ahis);
            }
            Log.i(TAG, osaModel.toString());
            return osaModel;
        } catch (Exception e) {
            Log.e(TAG, "Parse OSA file exception " + e.getMessage());
            LogUtil.saveLog(EcgFileParser.class, "", "", "Parse OSA file exception " + e.getMessage());
        }
        return null;
    }
}
