/*
 * Two independent static helpers with no shared state. isPackageInstalled asks the PackageManager
 * for the installed-package list and looks for one exact name. compareVersion orders two dotted
 * version strings by their numeric parts after dropping any letters.
 */
package com.obvifen.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class ApkUtils {
    public static final String TAG = "ApkUtils";

    /**
     * 验证包名是否存在
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // Linear scan of every installed package that stops at the first exact, case-sensitive
        // match. packageName must be non-null, because equals is called on it.
        boolean result = false;
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
        if (packageInfoList != null) {
            for (int i = 0; i < packageInfoList.size(); i++) {
                PackageInfo packageInfo = packageInfoList.get(i);
                if (packageName.equals(packageInfo.packageName)) {
                    result = true;
                    Log.i(TAG, "找到包名" + packageName);
                    break;
                }
            }
        }
        return result;
    }


    /**
     * 比较软件版本号
     *
     * @param version1 版本号1
     * @param version2 版本号2
     * @return 0，version1 == version2；1，version1 > version2；-1，version1 < version2；-2，版本号为空
     */
    public static int compareVersion(String version1, String version2) {
        // 版本号是否为null
        if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
            Log.e(TAG, "version1 is null?" + TextUtils.isEmpty(version1) + ",version2 is null?" + TextUtils.isEmpty(version2));
            return -2;
        } else {
            // Exact text equality is checked before letters are stripped. So "v1.0" and "1.0" are
            // not equal here, but they still reach the numeric path and end up as 0.
            if (version1.equals(version2)) {
                return 0;
            }

            String[] versionArray1;

            String[] versionArray2;

            Log.i(TAG, "去除版本号中的字母前version1=" + version1 + ",version2=" + version2);
            // Only ASCII letters are removed, so "2.1b" becomes "2.1". Every part left after
            // splitting on dots must parse as an int.
            version1 = version1.replaceAll("[a-zA-Z]", "");
            version2 = version2.replaceAll("[a-zA-Z]", "");
            Log.i(TAG, "去除版本号中的字母前version1=" + version1 + ",version2=" + version2);

            versionArray1 = version1.split("\\.");
            versionArray2 = version2.split("\\.");

            int versionDiff = 0;

            int minLen = Math.min(versionArray1.length, versionArray2.length);

            // 比较前面的版本号
            int i = 0;
            // Compares the leading parts both versions share; when none differs, i ends equal to
            // minLen. Example: "1.2.10" vs "1.2.9" differ at i = 2, 10 - 9 = 1, so the result is
            // 1.
            while (i < minLen) {
                versionDiff = Integer.parseInt(versionArray1[i]) - Integer.parseInt(versionArray2[i]);
                if (versionDiff != 0) {
                    break;
                }
                i++;
            }

            // 比较后面的版本号
            if (versionDiff == 0) {
                // Only the longer array has parts past i, so at most one of the two loops below
                // does anything. j is a copy so that i still marks where version2's extra parts
                // start. Trailing zeros don't count: "1.0.0" vs "1" gives 0, and "1.0.1" vs "1"
                // gives 1.
                int j = i;
                while (j < versionArray1.length) {
                    if (Integer.parseInt(versionArray1[j]) > 0) {
                        return 1;
                    }
                    j++;
                }
                while (i < versionArray2.length) {
                    if (Integer.parseInt(versionArray2[i]) > 0) {
                        return -1;
                    }
                    i++;
                }
                return 0;
            } else {
                return versionDiff > 0 ? 1 : -1;
            }
        }
    }
}
