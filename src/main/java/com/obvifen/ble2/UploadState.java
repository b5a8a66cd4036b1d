/*
 * Process-wide Bluetooth status shared through static mutable fields: connection, test, scan and
 * pairing flags, timestamps, battery level and the latest scan results. It also defines the
 * broadcast action names and the extra-data key.
 */
package com.obvifen.ble2;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

public class UploadState {

  public static final int MAX_PACKET_SIZE = 253;
  public static final String ACTION_TEST_STATE = "com.sdk.ble.testState";
  public static final String ACTION_CONNECTED_STATE = "com.sdk.bleDevice.connectedState";
  public static final String ACTION_BATTERY = "com.sdk.bleDevice.battery";
  public static final String EXTRA_DATA_KEY = "com.sdk.controller.EXTRA_DATA";
  /**
   * A single shared list instance that every reader and writer sees.
   */
  public static List<ScanResult> scanResults = new ArrayList<>();

  public static Long lastTestTime = 0L;
  public static Long batteryLevel = 0L;
  public static Long lastConnectTime = 0L;

  public static Boolean connected = false;           // 蓝牙连接状态
  public static Boolean testRunning = false;         // 检测中
  public static Boolean scanning = false;            // 搜索中
  public static Boolean pairing = false;             // 配对中

}
