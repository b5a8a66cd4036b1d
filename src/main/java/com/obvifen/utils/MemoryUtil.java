/*
 * Reports device memory in megabytes from two sources: ActivityManager.MemoryInfo, obtained
 * through the application context, and the MemTotal and MemFree lines of /proc/meminfo. Each value
 * is rounded to one decimal by formatting and reparsing, then logged. The /proc readers return -1
 * when the line or its number can't be read.
 */
package com.obvifen.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.obvifen.ui.component.LienBaseApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryUtil {
	public static final String LOG_TAG = "MemoryUtil";
	public static final String MEMINFO_PATH = "/proc/meminfo";

	public static double getTotalMemory() {
		double couldUseValue = 0.0;

		Context context = LienBaseApplication.getApplicationContext();

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);

		// totalMem is in bytes, and dividing twice by 1024 gives megabytes with the fraction kept.
		double temp = memoryInfo.totalMem/1024.0/1024.0;
		
		// The pattern rounds to one decimal and adds a trailing space, which parseDouble trims;
		// Locale.US keeps the dot separator that parseDouble needs. 4294967296 bytes gives 4096.0.
		DecimalFormat df = new DecimalFormat("0.0 ", new DecimalFormatSymbols(Locale.US));// 格式化小数
		String couldUse = df.format(temp);// 返回的是String类型
		couldUseValue = Double.parseDouble(couldUse);
		Log.i(LOG_TAG, "total=" + couldUseValue);

		return couldUseValue;// 内存大小，单位MB
	}

	public static double getAvailableMemory() {
		double couldUseValue=0.0;

		Context context = LienBaseApplication.getApplicationContext();
		
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		// Long division drops the fraction before the double conversion, so 1610612736 plus 500000
		// bytes gives 1536.0.
		double temp = memoryInfo.availMem/1048576L;
		DecimalFormat df = new DecimalFormat("0.0 ", new DecimalFormatSymbols(Locale.US));// 格式化小数
		String couldUse = df.format(temp);// 返回的是String类型
		couldUseValue = Double.parseDouble(couldUse);
		Log.i(LOG_TAG, "availMem=" + couldUseValue);

		return couldUseValue;// 内存大小，单位MB
		
	}

	public static double getMemTotal() {
		String str1 = MEMINFO_PATH;// 系统内存信息文件
		String str2;
		long initial_memory = 0;
		double couldUseValue = 0.0;
		String keyStr = "MemTotal:";
		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(localFileReader, 2048);

			// Stops at the first line containing the key; if none does, the loop ends with str2
			// null, which becomes empty and fails the digit check below.
			while ((str2 = localBufferedReader.readLine()) != null) {

				if (str2.contains(keyStr)) {
					str2 = str2.substring(str2.indexOf(keyStr));

					break;
				}
			}
			if (str2 == null) {
				str2 = "";
			}
			localBufferedReader.close();

			// 判断数值的正则表达式
			Pattern pattern = Pattern.compile("^[0-9]+$");
			// Strips every non-digit, so a line MemTotal: 3809260 kB leaves 3809260, which /1024
			// and rounding turn into 3720.0; an empty result fails the match and falls through to
			// -1.
			String num = str2.replaceAll("\\D+", "");
			Matcher matcher = pattern.matcher(str2.replaceAll("\\D+", ""));
			if (matcher.find()) {
				initial_memory = Integer.parseInt(num);
				double dTotal = initial_memory / 1024.0;
				DecimalFormat df = new DecimalFormat("0.0 ", new DecimalFormatSymbols(Locale.US));// 格式化小数
				String couldUse = df.format(dTotal);// 返回的是String类型
				couldUseValue = Double.parseDouble(couldUse);

				Log.i(LOG_TAG, "=========MemTotal================ " + couldUseValue);
				return couldUseValue;

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		// -1 marks a missing line, a line without digits, or a read error.
		return -1;
	}

	public static double getMemFree() {
		String str1 = MEMINFO_PATH;// 系统内存信息文件
		String str2;
		long initial_memory = 0;
		double couldUseValue = 0.0;
		String keyStr = "MemFree:";
		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(localFileReader, 2048);

			// Same scan and parse as getMemTotal, keyed on MemFree: instead; a line of 204800 kB
			// yields 200.0.
			while ((str2 = localBufferedReader.readLine()) != null) {

				if (str2.contains(keyStr)) {
					str2 = str2.substring(str2.indexOf(keyStr));

					break;
				}
			}
			if (str2 == null) {
				str2 = "";
			}
			localBufferedReader.close();

			// 判断数值的正则表达式
			Pattern pattern = Pattern.compile("^[0-9]+$");
			String num = str2.replaceAll("\\D+", "");
			Matcher matcher = pattern.matcher(str2.replaceAll("\\D+", ""));
			if (matcher.find()) {
				initial_memory = Integer.parseInt(num);
				double dTotal = initial_memory / 1024.0;
				DecimalFormat df = new DecimalFormat("0.0 ", new DecimalFormatSymbols(Locale.US));// 格式化小数
				String couldUse = df.format(dTotal);// 返回的是String类型
				couldUseValue = Double.parseDouble(couldUse);

				Log.i(LOG_TAG, "=========MemFree================ " + couldUseValue);
				return couldUseValue;

			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static void logNoSave() {
		Log.i(LOG_TAG, "Not save memory");
	}

}
