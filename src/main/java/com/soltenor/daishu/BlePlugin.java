package com.soltenor.daishu;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;
import com.torvovik.ble.TorvovikBleManager;
import com.torvovik.ble.callback.TorvovikBleScanCallback;
import com.torvovik.blecore.scan.BleScanRuleConfig;
import com.torvovik.device.TorvovikDevice;
import com.torvovik.pdf.ECGPdfCreator;
import com.torvovik.util.MD5Utils;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.soltenor.daishu.utils.BaseUtils;
import com.soltenor.daishu.utils.BleActionType;
import com.soltenor.daishu.utils.FastBleDevice;
import com.soltenor.daishu.utils.JSONUtils;
import com.soltenor.daishu.utils.ParamsUtil;
import com.soltenor.daishu.utils.SharedPreferencesUtil;
import com.soltenor.daishu.utils.StorageUtil;
import com.soltenor.daishu.utils.ZDigitalTransTool;
import com.soltenor.daishu.utils.ZHexUtil;
import com.soltenor.daishu.utils.ZTimeTool;
import com.norvotix.sdk.interfaces.NorvoTixRequestCallback;
import com.norvotix.sdk.status.NorvoTixRequestStatus;
import com.norvotix.sdk.utils.JumpToActivityUtils;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙插件
 */
public class BlePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin {
    private static final String TAG = "BlePlugin";
    /**
     * Must match the channel name used on the Dart side; onAttachedToEngine registers this handler
     * under it, and every event goes back over the same channel.
     */
    private static final String CHANNEL_SINGLE = "bluetooth_plugin_channel";
    /**
     * Every asynchronous event reaches Dart as a call to this one method name. invokeListener puts
     * the kind of event inside the JSON payload rather than in the method name.
     */
    private static final String LISTENER_FUNC_NAME = "onListener";
    /*体重秤蓝牙扫描设备名称*/
    private static final String BODY_FAT_NAME = "ffff3003030733";
    /**
     * Exact advertised name. scanAndConnect uses it as the scan filter and also to drop fail,
     * success and disconnect callbacks for any other name; the comparison is case sensitive,
     * through equals.
     */
    private static final String BODY_GUN_NAME = "Bioland-IT";
    /*蓝牙方法通道*/
    private MethodChannel methodChannel;
    /*上下文*/
    private Context mContext;
    /*instance*/
    private static BlePlugin blePlugin;
    // The files dir of the Flutter app's package; the files are taken from the host's own files dir
    // (mContext.getFilesDir()), which is this path when the package is com.soltenor.daishu.
    private static final String ECG_PDF_FILE_PATH = "/data/user/0/com.soltenor.daishu/files/";
    /**
     * Same location as new File(mContext.getFilesDir(), "data"), which deleteLocalFile and
     * giveUpDynamicMonitor remove, when the app runs under the package in this path.
     */
    private static final String ECG_LOCAL_FILE_PATH = "/data/user/0/com.soltenor.daishu/files/data";
    /**
     * Same location as the monitorData file whose size createPDF logs after a report is built.
     */
    private static final String ECG_DATA_FILE_PATH = "/data/user/0/com.soltenor.daishu/files/monitorData";
    /**
     * Holds the latest createPDF task. Each call replaces it with a new task, and nothing in this
     * class cancels an earlier one.
     */
    private AsyncTask<Void, Void, Boolean> mTask;
    /**
     * pdfMd5, dataMd5 and key are only written in createPDF's onPostExecute, so they hold values
     * from the last successful report until the next one.
     */
    private String pdfMd5;
    /**
     * Set on the background thread in doInBackground and read in onPostExecute on the main thread.
     * AsyncTask runs those two in that order, so the path is always set before the file is hashed.
     */
    private String mPdfPath;
    private String dataMd5;
    private String key;

    /**
     * 实例Plugin
     * @return
     */
    public static BlePlugin getInstance(Context context) {
        /**
         * 提高性能，方法同步
         */
        if (blePlugin == null) {
            /**
             * 防止并发情况，重复初始化
             */
            synchronized (BlePlugin.class) {
                // Second null check inside the lock, so two threads that both saw null still
                // create only one instance. Any context passed after the first call is ignored.
                if (blePlugin == null) {
                    blePlugin = new BlePlugin(context);
                }
            }
        }
        return blePlugin;
    }

    /**
     * Public, so instances can also be made without getInstance. Each instance has its own
     * methodChannel, and only onAttachedToEngine sets it.
     */
    public BlePlugin(Context context) {
        this.mContext = context;
    }

    /**
     * 初始化
     * @param result
     */
    private void init(MethodChannel.Result result) {
        // The library receives the application context, cast to Application, rather than the
        // stored context. Dart gets its reply right after this call returns.
        BleManager.getInstance().init((Application) mContext.getApplicationContext());
        result.success(null);
    }

    /**
     * 设置全局配置
     * @param call
     * @param result
     */
    private void setGlobalConfig(MethodCall call, MethodChannel.Result result) {
        // Each of these six values is cast and then unboxed directly. If getParam yields null for
        // any of them, the unboxing throws before any setting is applied.
        boolean enableLog = (boolean) ParamsUtil.getParam(call, "enableLog");
        int retryCount = (int) ParamsUtil.getParam(call, "retryCount");
        // Read through Number so that a Dart int is accepted whether the codec delivers it as
        // Integer or Long. The int values above use a plain cast and so need an Integer.
        long interval = ((Number) ParamsUtil.getParam(call, "interval")).longValue();
        int splitWriteNum = (int) ParamsUtil.getParam(call, "splitWriteNum");
        long connectOverTime = ((Number) ParamsUtil.getParam(call, "connectOverTime")).longValue();
        int operateTimeout = (int) ParamsUtil.getParam(call, "operateTimeout");
        BleManager bleManager = BleManager.getInstance();
        /*关闭日志*/
        if (!enableLog) {
            // Only disabling is forwarded. When enableLog is true, the library's current log
            // setting is left as it is.
            bleManager.enableLog(enableLog);
        }
        /*连接失败重试次数和时间间隔(ms)*/
        if (retryCount > 0 && interval > 0) {
            // Both values must be positive or the reconnect setting stays unchanged; for example,
            // retryCount 3 with interval 0 changes nothing.
            bleManager.setReConnectCount(retryCount, interval);
        }
        /*分包写入的长度*/
        if (splitWriteNum > 0) {
            // Here and in the next two checks, zero or a negative value means keep the library's
            // current value.
            bleManager.setSplitWriteNum(splitWriteNum);
        }
        /*连接超时时间(ms)*/
        if (connectOverTime > 0) {
            bleManager.setConnectOverTime(connectOverTime);
        }
        /*操作超时时间(ms)*/
        if (operateTimeout > 0) {
            bleManager.setOperateTimeout(operateTimeout);
        }
        result.success(null);
    }

    /**
     * 初始化蓝牙扫描规则
     * @param call
     * @param result
     */
    private void initScanRule(MethodCall call, MethodChannel.Result result) {
        // A null list leaves serviceUuids null, so no service filter is set. Every entry must be a
        // well-formed UUID string, or UUID.fromString throws IllegalArgumentException and no rule
        // is installed.
        List<?> uuidList = (List<?>) ParamsUtil.getParam(call, "serviceUuids");
        UUID[] serviceUuids = null;
        if (uuidList != null) {
            serviceUuids = new UUID[uuidList.size()];
            for (int i = 0; i < serviceUuids.length; i++) {
                serviceUuids[i] = UUID.fromString((String) uuidList.get(i));
            }
        }
        // names, mac and the UUID list are optional and only applied when non-null. isAutoConnect
        // is unboxed, so it must be present.
        String names = (String) ParamsUtil.getParam(call, "names");
        String mac = (String) ParamsUtil.getParam(call, "mac");
        boolean isAutoConnect = (boolean) ParamsUtil.getParam(call, "isAutoConnect");
        /*蓝牙扫描的规则配置类，用于进行自定义或者个性化的配置*/
        com.clj.fastble.scan.BleScanRuleConfig.Builder builder = new com.clj.fastble.scan.BleScanRuleConfig.Builder();
        if (serviceUuids != null) {
            /*设置只搜索指定的服务*/
            builder.setServiceUuids(serviceUuids);
        }
        // The names string is passed as one value. No comma splitting happens here, unlike in
        // initEcgScanRule.
        if (names != null) {
            /*按设备名过滤*/
            builder.setDeviceName(true, names);
        }
        if (mac != null) {
            /*只搜索指定硬件地址的设备*/
            builder.setDeviceMac(mac);
        }
        if (isAutoConnect) {
            /*自动连接*/
            builder.setAutoConnect(isAutoConnect);
        }
        /*设置扫描超时时间(ms)*/
        builder.setScanTimeOut(15000);
        // Installs the rule, with its fixed 15000 ms scan timeout, for later scan calls.
        // scanAndConnect later overwrites it with a rule that filters on name only.
        BleManager.getInstance().initScanRule(builder.build());
        result.success(null);
    }

    private void enableBluetooth(MethodChannel.Result result) {
        // Replies success as soon as the request is made. Whether the adapter actually turned on
        // has to be checked afterwards, for example with isBlueEnable.
        BleManager.getInstance().enableBluetooth();
        result.success(null);
    }

    private void deleteLocalFile(MethodChannel.Result result) {
        try {
            // Removes only the file named data directly under the app files dir. The delete result
            // is ignored and any exception is logged, so Dart always receives success.
            File file = new File(mContext.getFilesDir(), "data");
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.success(null);
    }

    /**
     * 判断本地蓝牙是否开启
     * @param result
     */
    private void isBlueEnable(MethodChannel.Result result) {
        boolean isBlueEnable = BleManager.getInstance().isBlueEnable();
        result.success(isBlueEnable);
    }

    /**
     * 开始扫描
     * @param result
     */
    private void scan(final MethodChannel.Result result) {
        // The reply below is sent as soon as the scan is requested. Each scan outcome reaches Dart
        // later as an event: SCAN_START, PROCESSING for each device, ONLESCAN for matching
        // advertisements and SCAN_SUCCESS with the final list.
        BleManager.getInstance().scan(new BleScanCallback() {
            /**
             * 开始扫描的回调
             * @param success
             */
            @Override
            public void onScanStarted(boolean success) {
                // Sent whether success is true or false, and without the flag, so this event alone
                // cannot tell a failed start from a good one.
                invokeListener(BleActionType.SCAN_START, null);
            }

            /**
             * 扫描到设备的回调
             * @param bleDevice
             */
            @Override
            public void onScanning(BleDevice bleDevice) {
                Map params = new HashMap<String, Object>();
                params.put("name", bleDevice.getName());
                params.put("mac", bleDevice.getMac());
                params.put("rssi", bleDevice.getRssi());
                invokeListener(BleActionType.PROCESSING, params);
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                Map params = new HashMap<String, Object>();
                // Works on the whole advertisement record as a hex string. Only records whose
                // lowercase hex contains BODY_FAT_NAME are decoded; all others are dropped without
                // an event.
                byte[] bodyByte = bleDevice.getScanRecord();
                if (HexUtil.formatHexString(bodyByte).toLowerCase().indexOf(BODY_FAT_NAME) >= 0) {
                    /*体重*/
                    String weight = convertWeight(HexUtil.formatHexString(bodyByte));
                    params.put("weight", weight);
                    /*阻抗*/
                    String impedance = convertImpedance(HexUtil.formatHexString(bodyByte));
                    params.put("impedance", impedance);
                    /*是否锁定*/
                    String isLock = HexUtil.formatHexString(bodyByte).substring(36, 38);
                    params.put("isLock", isLock);
                    /*硬件地址*/
                    String mac = bleDevice.getMac();
                    params.put("mac", mac);
                    /*原始数据*/
                    String origin = HexUtil.formatHexString(bodyByte).toLowerCase();
                    // The key is spelled oringin here, the same spelling registerNotify uses for
                    // its raw hex.
                    params.put("oringin", origin);
                    /*体重秤设备名称*/
                    params.put("name", BODY_FAT_NAME);
                    // compareTo returning 1 is the greater-than case, so only strictly positive
                    // weights are sent. convertWeight returns 0.0 for an unknown unit byte, so
                    // those records and zero readings never reach Dart.
                    boolean isTrue = new BigDecimal(weight).compareTo(BigDecimal.ZERO) == 1;
                    if (isTrue) {
                        invokeListener(BleActionType.ONLESCAN, params);
                    }
                }
            }

            /**
             * 扫描结束的回调
             * @param scanResultList
             */
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                Map params = new HashMap<String, Object>();
                List list = new ArrayList<FastBleDevice>();
                // An empty result list still produces SCAN_SUCCESS, carrying an empty
                // scanResultList. Each device is reduced to mac, name and rssi by
                // convertBleDevice.
                if (scanResultList.size() > 0) {
                    for (BleDevice scanItem : scanResultList) {
                        list.add(convertBleDevice(scanItem));
                    }
                }
                params.put("scanResultList", list);
                invokeListener(BleActionType.SCAN_SUCCESS, params);
            }
        });
        result.success(null);
    }

    /**
     * 停止扫描，当前只返回结果
     * @param call
     * @param result
     */
    private void cancelScan(MethodCall call, MethodChannel.Result result) {
        // Nothing is stopped here. A scan that is already running goes on until it ends by itself,
        // and its callbacks keep sending events.
        result.success(null);
    }

    /**
     * 断开连接
     * @param call
     * @param result
     */
    private void disconnect(MethodCall call, MethodChannel.Result result) {
        // Like every handler that takes a device, it rebuilds the BluetoothDevice from the map's
        // mac only; other entries in the map, such as name or rssi, are not read.
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        BleManager.getInstance().disconnect(bleDevice);
        result.success(null);
    }

    /**
     * Builds the ECG PDF on a background thread from data and settings kept in SharedPreferences,
     * then on the main thread hashes the file, gathers stored fields and sends ON_ECG_PDF. Dart's
     * reply is sent at once, before the PDF exists, and a failed build sends no event at all.
     */
    @SuppressLint("StaticFieldLeak")
    private void createPDF(MethodCall call, MethodChannel.Result result) {
        // ageStr must not be null: equals is called on it inside the task, and only
        // NumberFormatException is caught there.
        String sex = (String) ParamsUtil.getParam(call, "sex");
        String ageStr = (String) ParamsUtil.getParam(call, "age");
        String name = (String) ParamsUtil.getParam(call, "name");
        String symptom = (String) ParamsUtil.getParam(call, "symptom");

        mTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // The PDF always goes to dataPDF.pdf in the files dir, so each run overwrites
                    // the previous report.
                    File file = new File(mContext.getFilesDir(), "dataPDF.pdf");
                    mPdfPath = file.getPath();
//---------------------------------------pdf config params----------------------------------------------------
                    ECGPdfCreator creator = new ECGPdfCreator(mContext, mPdfPath);
                    ECGPdfCreator.Config config = createPdfConfig();
                    creator.setConfig(config);
                    byte[] data;
                    try {
                        // If the stored recording path cannot be read, data stays null and is
                        // still passed to the creator below.
                        data = BaseUtils.fileToPdfByteArray(SharedPreferencesUtil.getInstance(mContext).getSP("mHolterPath"));
                    } catch (IOException e) {
                        data = null;
                        e.printStackTrace();
                    }
                    // These three values are parsed from stored strings. An empty or non-numeric
                    // value throws NumberFormatException, which the outer catch turns into false,
                    // so no event is sent.
                    int samplingRate = Integer.parseInt(SharedPreferencesUtil.getInstance(mContext).getSP("sampling"));
                    int ADCGain = Integer.parseInt(SharedPreferencesUtil.getInstance(mContext).getSP("ADUnit"));
                    int depth = Integer.parseInt(SharedPreferencesUtil.getInstance(mContext).getSP("passageNumbers"));
                    // An empty stored checkTime falls back to the current time, so with nothing
                    // stored the report starts at the moment the task runs.
                    long startMillisecond = Long.parseLong(SharedPreferencesUtil.getInstance(mContext).getSP("checkTime").equals("") ? ((System.currentTimeMillis()) + "") : SharedPreferencesUtil.getInstance(mContext).getSP("checkTime"));
                    boolean zhCn = SharedPreferencesUtil.getInstance(mContext).getSP("ADUnit").equals("0") ? false : true;
                    creator.setData(data, samplingRate, ADCGain, depth, zhCn);    // 心电数据
                    int age = 0;
                    // A blank, whitespace-only or literal null string leaves age at 0, and a
                    // non-numeric value is logged and also leaves 0; for example, 45 gives 45 and
                    // 4a gives 0.
                    if (!(ageStr.equals("") || ageStr.trim().length() == 0 || ageStr.equals("null"))) {
                        try {
                            age = Integer.parseInt(ageStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    creator.setPatientInfo(name, age, sex, "***隐私保护***", "***隐私保护***", "***隐私保护***", "WeCardio UN+", "", startMillisecond);    // 患者信息
                    return creator.createPdf();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A null or false result, including the NumberFormatException path, skips
                // everything below, so Dart hears nothing about the attempt.
                if (result != null && result) {
                    try {
                        // If reading the PDF back fails, the exception is logged and pdfMd5 keeps
                        // its previous value (null on the first run), which is then sent.
                        pdfMd5 = MD5Utils.getMd5TempFile(BaseUtils.fileToByteArray(mPdfPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    key = SharedPreferencesUtil.getInstance(mContext).getSP("key");
                    dataMd5 = SharedPreferencesUtil.getInstance(mContext).getSP("dataMd5");
                    Map params = new HashMap<String, Object>();
                    String blueToothMac = SharedPreferencesUtil.getInstance(mContext).getSP("mac");
                    params.put("mac", blueToothMac);
                    // The key entry sent to Dart is read from the stored code value. The key field
                    // above is read from the stored key value and is not sent.
                    params.put("key", SharedPreferencesUtil.getInstance(mContext).getSP("code"));
                    params.put("ecgType", SharedPreferencesUtil.getInstance(mContext).getSP("ecgType"));
                    params.put("stepOrder", "1");
                    params.put("pdfMd5", pdfMd5);
                    params.put("dataMd5", dataMd5);
                    params.put("start_at", SharedPreferencesUtil.getInstance(mContext).getSP("startAt"));
                    params.put("keepalive", SharedPreferencesUtil.getInstance(mContext).getSP("keepalive"));
                    Log.d(TAG, "生成完PDF报告-----通知flutter---params--------" + JSON.toJSONString(params) + "---local file size--" + BaseUtils.readableFileSize(BaseUtils.getBytes(new File(mContext.getFilesDir(), "monitorData").getPath()).length));
                    /*恢复Holter信息*/
                    SharedPreferencesUtil.getInstance(mContext).putSP("holterTime", "0");
                    invokeListener(BleActionType.ON_ECG_PDF, params);
                }
            }
        };
        // execute runs tasks one at a time on AsyncTask's default serial executor, so a second
        // createPDF waits until the first finishes.
        mTask.execute();
        result.success(null);
    }

    /**
     * Besides returning a config that only has a title, this calls
     * JumpToActivityUtils.goLienExitLoginUser on every PDF build, on the task's background thread.
     */
    private ECGPdfCreator.Config createPdfConfig() {

        /*退出粒恩登录用户*/
        JumpToActivityUtils.goLienExitLoginUser();

        /*ECG pdf报告生成的配置类*/
        ECGPdfCreator.Config config = new ECGPdfCreator.Config();
        config.setTitle("心电片段报告");
        return config;
    }

    /**
     * 睿隐动态心电
     */
    private void checkDynamicMonitor(MethodCall call, MethodChannel.Result result) {
        // Answers with a string code: 0 when holterTime is unset, empty, zero or unparsable; 1
        // when it is at least 3600 * 24 = 86400; and 2 otherwise. For example, 3600 gives 2, 90000
        // gives 1 and a negative value gives 2.
        int holterTime = 0;
        try {
            String holtertimeString = TextUtils.isEmpty(SharedPreferencesUtil.getInstance(mContext).getSP("holterTime")) ? "0" : SharedPreferencesUtil.getInstance(mContext).getSP("holterTime");
            holterTime = Integer.valueOf(holtertimeString);
        } catch (Exception e) {
            // An unparsable stored value is reset to 0, so later checks read 0 and do not fail the
            // same way again.
            SharedPreferencesUtil.getInstance(mContext).putSP("holterTime", "0");
            e.printStackTrace();
        }
        if (holterTime == 0) {
            result.success("0");
        } else {
            if (holterTime >= 3600 * 24) {
                result.success("1");
            } else {
                result.success("2");
            }
        }
    }

    /**
     * 睿隐动态监测确认放弃~~
     * @param call
     * @param result
     */
    private void giveUpDynamicMonitor(MethodCall call, MethodChannel.Result result) {
        // Cancels notification id 0, clears holterTime and deletes the local data file.
        try {
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
            SharedPreferencesUtil.getInstance(mContext).putSP("holterTime", "0");
            File file = new File(mContext.getFilesDir(), "data");
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            // A failure in any step skips the steps after it; the reply is success either way.
            e.printStackTrace();
        }
        result.success(null);
    }

    /**
     * Starts the external binding screen in this order: cancel the current binding, log out, set
     * the page to open after network setup, then launch with the extra string 1:0. Dart's reply is
     * sent right away.
     */
    private void bindLienEcgDevice(MethodCall call, MethodChannel.Result result) {
        String userName = (String) ParamsUtil.getParam(call, "userName");
        String userPwd = (String) ParamsUtil.getParam(call, "userPwd");
        String code = (String) ParamsUtil.getParam(call, "code");


        /*取消绑定设备并退出粒恩登录用户*/
        JumpToActivityUtils.cancelBindDevice();
        JumpToActivityUtils.goLienExitLoginUser();

        // The password is masked in this log line, but the user name and code are written out in
        // full.
        Log.d("Lien:", "袋鼠跳转粒恩心电绑定页面..........参数：.......userName..." + userName + ".....userPwd....***" + ".....code...." + code);
        /*配网成功之后固定跳转主页......*/
        JumpToActivityUtils.setBleConfigSuccessJumpClassName("com.norvotix.sdk.ui.activity.NorvoTixLienMainActivity");
        // The launch callbacks only log, so Dart is never told whether the page opened.
        JumpToActivityUtils.goLienActivity(mContext, userName, userPwd, code, /*Activity类型*/JumpToActivityUtils.ACTIVITY_TYPE.LIEN_BIND_DEVICE_ACTIVITY, "1" + ":" + 0, new NorvoTixRequestCallback<String>() {
            @Override
            public void onFailure(String message, NorvoTixRequestStatus status) {
                Log.e("Lien:", "跳转粒恩心电绑定页失败" + message);
            }

            @Override
            public void onSuccess(String result) {
                Log.d("Lien:", "跳转粒恩心电绑定页成功" + result);
            }
        });
        result.success(null);
    }

    private void goLienEcgMeasure(MethodCall call, MethodChannel.Result result) {
        // Follows the same launch sequence as bindLienEcgDevice but without cancelling the
        // binding, and passes 2:basicId as the extra string; for example, basicId 17 gives 2:17.
        String userName = (String) ParamsUtil.getParam(call, "userName");
        String userPwd = (String) ParamsUtil.getParam(call, "userPwd");
        String basicId = (String) ParamsUtil.getParam(call, "basicId");
        String code = (String) ParamsUtil.getParam(call, "code");

        /*退出粒恩登录用户，并设置配网成功后跳转的页面*/
        JumpToActivityUtils.goLienExitLoginUser();
        JumpToActivityUtils.setBleConfigSuccessJumpClassName("com.norvotix.sdk.ui.activity.NorvoTixLienMainActivity");

        Log.d("Lien:", "袋鼠跳转粒恩心电APP页面..........参数：.......userName..." + userName + ".....userPwd....***" + ".....code...." + code + "....basicId...." + basicId);
        // When StorageUtil reports too little space for the 10 it is given, a toast is shown and
        // nothing is launched, yet Dart still receives success.
        if (StorageUtil.isAvailableSpace(10)) {
            JumpToActivityUtils.goLienActivity(mContext, userName, userPwd, code, /*Activity类型*/JumpToActivityUtils.ACTIVITY_TYPE.LIEN_MAIN_ACTIVITY, "2" + ":" + basicId, new NorvoTixRequestCallback<String>() {
                @Override
                public void onFailure(String message, NorvoTixRequestStatus status) {
                    Log.e("Lien:", "跳转粒恩心电测量页失败" + message);
                }

                @Override
                public void onSuccess(String result) {
                    Log.d("Lien:", "跳转粒恩心电测量页成功" + result);
                }
            });
        } else {
            Toast.makeText(mContext, "手机存储空间不足，无法继续测量", Toast.LENGTH_SHORT).show();
        }
        result.success(null);
    }

    private void viewLienEcgReport(MethodCall call, MethodChannel.Result result) {
        String userName = (String) ParamsUtil.getParam(call, "userName");
        String userPwd = (String) ParamsUtil.getParam(call, "userPwd");
        // ecgId arrives as a string and is parsed here. A null or non-numeric value throws
        // NumberFormatException before any launch, and this handler does not catch it.
        Integer ecgId = Integer.parseInt((String) ParamsUtil.getParam(call, "ecgId"));        /*测量相关参数*/
        String code = (String) ParamsUtil.getParam(call, "code");
        Log.d("Lien:", "袋鼠跳转粒恩心电报告页面..........参数：.......userName..." + userName + ".....userPwd....***" + ".....code...." + code + "......ecgId..." + ecgId + "......");

        /*根据指定的心电ID拉取报告详情*/
        JumpToActivityUtils.goLienReportDetailActivity(mContext, userName, userPwd, code, ecgId, new NorvoTixRequestCallback<String>() {
            @Override
            public void onFailure(String message, NorvoTixRequestStatus status) {
                Log.e("Lien", "跳转粒恩心电报告页失败" + message);
            }

            @Override
            public void onSuccess(String result) {
                Log.d("Lien:", "跳转粒恩心电报告页成功" + result);
            }
        });
        result.success(null);
    }

    /**
     * 通过反射获取Bluetooth对象
     * @param mapBleDevice FastBleDevice
     * @return 蓝牙设备
     */
    private BluetoothDevice getClassByReflex(Map<String, Object> mapBleDevice) {
        // Builds a BluetoothDevice for the map's mac through the class's declared String
        // constructor, made accessible by reflection. Errors during instantiation are logged and
        // lead to null, which callers pass on to convertBleDevice.
        Constructor<BluetoothDevice> constructorBleDevice = null;
        try {
            /*获取Bluetooth对象的声明的构造方法*/
            constructorBleDevice = BluetoothDevice.class.getDeclaredConstructor(String.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        /*设置Bluetooth对象的声明的构造方法可访问*/
        constructorBleDevice.setAccessible(true);
        try {
            // The map's mac value is the only argument. A non-String value makes newInstance throw
            // IllegalArgumentException, which is not among the exceptions caught below.
            return constructorBleDevice.newInstance(mapBleDevice.get("mac"));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 连接指定蓝牙设备
     * @param call
     * @param result
     */
    private void connectByDevice(MethodCall call, MethodChannel.Result result) {
        // The only device handler with a null check: the caller gets an error reply with code 5,
        // and then the RuntimeException is thrown out of onMethodCall.
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        if (bleDevice == null) {
            result.error("Missing parameter", "Cannot find parameter `" + bleDevice + "` or `" + bleDevice + "` is null!", 5);
            throw new RuntimeException("Cannot find parameter `" + bleDevice + "` or `" + bleDevice + "` is null!");
        }
        // Events from this connection: CONNECT_START, then FAIL carrying the exception object or
        // CONNECT_SUCCESS carrying the gatt object, and later DISCONNECT. connectByMac sends
        // CONNECT_FAIL and fixed UUIDs instead.
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            /**
             * 开始连接的回调
             */
            @Override
            public void onStartConnect() {
                invokeListener(BleActionType.CONNECT_START, null);
            }

            /**
             * 连接失败的回调
             * @param bleDevice
             * @param exception
             */
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Map params = new HashMap<String, Object>();
                params.put("name", bleDevice.getName());
                params.put("mac", bleDevice.getMac());
                params.put("rssi", bleDevice.getRssi());
                params.put("exception", exception);
                invokeListener(BleActionType.FAIL, params);
            }

            /**
             * 连接成功的回调
             * @param bleDevice
             * @param gatt
             * @param status
             */
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Map params = new HashMap<String, Object>();
                params.put("name", bleDevice.getName());
                params.put("mac", bleDevice.getMac());
                params.put("rssi", bleDevice.getRssi());
                // gatt is placed in the map as an object and then serialized by JSONUtils in
                // invokeListener, so Dart gets whatever that serializer produces for it.
                params.put("gatt", gatt);
                params.put("status", status);
                invokeListener(BleActionType.CONNECT_SUCCESS, params);
            }

            /**
             * 连接断开的回调
             * @param isActiveDisConnected
             * @param bleDevice
             * @param gatt
             * @param status
             */
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Map params = new HashMap<String, Object>();
                params.put("isActiveDisConnected", isActiveDisConnected);
                params.put("name", bleDevice.getName());
                params.put("mac", bleDevice.getMac());
                params.put("rssi", bleDevice.getRssi());
                params.put("gatt", gatt);
                params.put("status", status);
                invokeListener(BleActionType.DISCONNECT, params);
            }
        });
        result.success(null);
    }

    /**
     * 连接指定硬件地址设备
     * @param call
     * @param result
     */
    private void connectByMac(MethodCall call, MethodChannel.Result result) {
        // Takes the same bleDevice map as connectByDevice. The two differ in the events they send,
        // not in how the device is found.
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            /**
             * 开始连接的回调
             */
            @Override
            public void onStartConnect() {
                invokeListener(BleActionType.CONNECT_START, null);
            }

            /**
             * 连接失败的回调
             * @param bleDevice
             * @param exception
             */
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Map params = new HashMap<String, Object>();
                params.put("name", bleDevice.getName());
                params.put("mac", bleDevice.getMac());
                params.put("rssi", bleDevice.getRssi());
                // Unlike connectByDevice, only the exception's description string is sent, and the
                // event type is CONNECT_FAIL rather than FAIL.
                params.put("exception", exception.getDescription());
                invokeListener(BleActionType.CONNECT_FAIL, params);
            }

            /**
             * 连接成功的回调
             * @param bleDevice
             * @param gatt
             * @param status
             */
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Map params = new HashMap<String, Object>();
                params.put("name", bleDevice.getName());
                params.put("mac", bleDevice.getMac());
                params.put("rssi", bleDevice.getRssi());
                // The three UUID strings are constants added to every success event. They are not
                // read from the connected device's services.
                params.put("uuid_service", "00001000-0000-1000-8000-00805F9B34FB");
                params.put("uuid_characteristic_notify", "00001002-0000-1000-8000-00805F9B34FB");
                params.put("uuid_characteristic_write", "00001001-0000-1000-8000-00805F9B34FB");
                params.put("status", status);
                invokeListener(BleActionType.CONNECT_SUCCESS, params);
            }

            /**
             * 连接断开的回调
             * @param isActiveDisConnected
             * @param bleDevice
             * @param gatt
             * @param status
             */
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                Map params = new HashMap<String, Object>();
                params.put("isActiveDisConnected", isActiveDisConnected);
                params.put("name", bleDevice.getName());
                params.put("mac", bleDevice.getMac());
                params.put("rssi", bleDevice.getRssi());
                params.put("status", status);
                invokeListener(BleActionType.DISCONNECT, params);
            }
        });
        result.success(null);
    }

    /**
     * 扫描并连接体温枪蓝牙设备
     * @param call
     * @param result
     */
    private void scanAndConnect(MethodCall call, MethodChannel.Result result) {
        /*蓝牙扫描的规则配置类，用于进行自定义或者个性化的配置*/
        com.clj.fastble.scan.BleScanRuleConfig.Builder builder = new com.clj.fastble.scan.BleScanRuleConfig.Builder();
        // This rule filters on the name only and replaces the one installed by initScanRule, so
        // the service, mac and timeout settings from that call no longer apply.
        builder.setDeviceName(true, BODY_GUN_NAME);
        BleManager.getInstance().initScanRule(builder.build());
        // scanAndConnect connects to the first matching device that the scan finds; onScanFinished
        // receives that single device, or null when nothing matched.
        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
            /**
             * 开始扫描的回调
             * @param success
             */
            @Override
            public void onScanStarted(boolean success) {
                invokeListener(BleActionType.SCAN_START, null);
            }

            /**
             * 扫描到设备的回调
             * @param bleDevice
             */
            @Override
            public void onScanning(BleDevice bleDevice) {
                Map params = new HashMap<String, Object>();
                params.put("name", bleDevice.getName());
                params.put("mac", bleDevice.getMac());
                params.put("rssi", bleDevice.getRssi());
                invokeListener(BleActionType.PROCESSING, params);
            }

            /**
             * 扫描结束的回调
             * @param scanResult
             */
            @Override
            public void onScanFinished(BleDevice scanResult) {
                Map params = new HashMap<String, Object>();
                List list = new ArrayList<FastBleDevice>();
                // A null scanResult means nothing matched, and SCAN_SUCCESS then carries an empty
                // list.
                if (scanResult != null) {
                    FastBleDevice fastBleDevice = convertBleDevice(scanResult);
                    list.add(fastBleDevice);
                }
                Log.d(TAG, "扫描结束，结果即为扫描到的第一个符合扫描规则的BLE设备，如果为空表示未搜索到（主线程）--size--" + list.size());
                params.put("scanResultList", list);
                invokeListener(BleActionType.SCAN_SUCCESS, params);
            }

            /**
             * 开始连接的回调
             */
            @Override
            public void onStartConnect() {
                invokeListener(BleActionType.CONNECT_START, null);
            }

            /**
             * 连接失败的回调
             * @param bleDevice
             * @param exception
             */
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                /*只处理体温枪设备*/
                if (bleDevice.getName().equals(BODY_GUN_NAME)) {
                    /*关闭连接失败设备的gatt*/
                    if (BleManager.getInstance().getBluetoothGatt(bleDevice) != null) {
                        // Releases the GATT client that the library holds for the failed device
                        // before reporting. The null check covers the case where no client was
                        // kept for it.
                        BleManager.getInstance().getBluetoothGatt(bleDevice).close();
                    }
                    Map params = new HashMap<String, Object>();
                    params.put("name", bleDevice.getName());
                    params.put("mac", bleDevice.getMac());
                    params.put("rssi", bleDevice.getRssi());
                    params.put("exception", exception.getDescription());
                    invokeListener(BleActionType.CONNECT_FAIL, params);
                }
            }

            /**
             * 连接成功的回调
             * @param bleDevice
             * @param gatt
             * @param status
             */
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                /*只处理体温枪设备*/
                if (bleDevice.getName().equals(BODY_GUN_NAME)) {
                    Log.d(TAG, "体温枪连接成功---name----" + bleDevice.getName());
                    Map params = new HashMap<String, Object>();
                    params.put("name", bleDevice.getName());
                    params.put("mac", bleDevice.getMac());
                    params.put("rssi", bleDevice.getRssi());
                    params.put("uuid_service", "00001000-0000-1000-8000-00805F9B34FB");
                    params.put("uuid_characteristic_notify", "00001002-0000-1000-8000-00805F9B34FB");
                    params.put("uuid_characteristic_write", "00001001-0000-1000-8000-00805F9B34FB");
                    params.put("status", status);
                    invokeListener(BleActionType.CONNECT_SUCCESS, params);
                }
            }

            /**
             * 连接断开的回调
             * @param isActiveDisConnected
             * @param bleDevice
             * @param gatt
             * @param status
             */
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Disconnects from devices with any other name are ignored, the same way as in the
                // fail and success callbacks above.
                if (bleDevice.getName().equals(BODY_GUN_NAME)) {
                    Map params = new HashMap<String, Object>();
                    params.put("isActiveDisConnected", isActiveDisConnected);
                    params.put("name", bleDevice.getName());
                    params.put("mac", bleDevice.getMac());
                    params.put("rssi", bleDevice.getRssi());
                    params.put("status", status);
                    invokeListener(BleActionType.DISCONNECT, params);
                }
            }
        });
        result.success(null);
    }

    /**
     * 判断设备是否连接
     * @param call
     * @param result
     */
    private void isConnected(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        // The boolean is sent as the reply itself, not as a listener event.
        boolean isConnected = BleManager.getInstance().isConnected(bleDevice);
        result.success(isConnected);
    }

    /**
     * 获得连接设备的状态
     * @param call
     * @param result
     */
    private void getConnectState(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        // The library's integer connection state code is returned directly in the reply.
        int connectState = BleManager.getInstance().getConnectState(bleDevice);
        result.success(connectState);
    }

    /**
     * 连接指定蓝牙设备，获得GATT对象
     * @param call
     * @param result
     */
    private void getBluetoothGatt(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        BluetoothGatt bluetoothGatt = BleManager.getInstance().getBluetoothGatt(bleDevice);
        result.success(bluetoothGatt);
    }

    /**
     * 连接指定蓝牙设备，获取对应的BluetoothGattService
     * @param call
     * @param result
     */
    private void getBluetoothGattServices(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        List<BluetoothGattService> bluetoothGattServiceList = BleManager.getInstance().getBluetoothGattServices(bleDevice);
        result.success(bluetoothGattServiceList);
    }

    /**
     * 连接指定蓝牙设备，获取对应的BluetoothGattService下所有的BluetoothGattCharacteristic
     * @param call
     * @param result
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void getBluetoothGattCharacteristics(MethodCall call, MethodChannel.Result result) {
        String bluetoothGattServiceJSON = (String) ParamsUtil.getParam(call, result, "bluetoothGattService");
        // The service is parsed by fastjson from a JSON string sent by Dart, not looked up on a
        // connected device; the characteristics returned are those of the parsed object.
        BluetoothGattService bluetoothGattService = JSON.parseObject(bluetoothGattServiceJSON, BluetoothGattService.class);
        List<BluetoothGattCharacteristic> bluetoothGattCharacteristicList = BleManager.getInstance().getBluetoothGattCharacteristics(bluetoothGattService);
        result.success(bluetoothGattCharacteristicList);
    }

    /**
     * 读取指定蓝牙数据
     * @param call
     * @param result
     */
    private void read(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        // Data arrives as a SUCCESS event carrying the raw bytes under data, and failure sends
        // FAIL with the description. readRssi, setMtu, notify and indicate use the same two types,
        // so only the params keys tell these events apart.
        String uuid_service = (String) ParamsUtil.getParam(call, result, "uuid_service");
        String uuid_characteristic_read = (String) ParamsUtil.getParam(call, result, "uuid_characteristic_read");
        /*读取特征码为uuid_characteristic_read的数据*/
        BleManager.getInstance().read(bleDevice, uuid_service, uuid_characteristic_read, new BleReadCallback() {
            /**
             * 读取成功的回调
             * @param data
             */
            @Override
            public void onReadSuccess(byte[] data) {
                Map params = new HashMap<String, Object>();
                params.put("data", data);
                invokeListener(BleActionType.SUCCESS, params);
            }

            /**
             * 读取失败的回调
             * @param exception
             */
            @Override
            public void onReadFailure(BleException exception) {
                Map params = new HashMap<String, Object>();
                params.put("exception", exception.getDescription());
                invokeListener(BleActionType.FAIL, params);
            }
        });
        result.success(null);
    }

    /**
     * 读取信号rssi
     * @param call
     * @param result
     */
    private void readRssi(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        // The reading arrives as a SUCCESS event with an rssi key, and failure sends FAIL with the
        // description.
        BleManager.getInstance().readRssi(bleDevice, new BleRssiCallback() {
            @Override
            public void onRssiFailure(BleException exception) {
                Map params = new HashMap<String, Object>();
                params.put("exception", exception.getDescription());
                invokeListener(BleActionType.FAIL, params);
            }

            @Override
            public void onRssiSuccess(int rssi) {
                Map params = new HashMap<String, Object>();
                params.put("rssi", rssi);
                invokeListener(BleActionType.SUCCESS, params);            }
        });
        result.success(null);
    }

    /**
     * 获得所有已连接的设备
     * @param call
     * @param result
     */
    private void getAllConnectedDevice(MethodCall call, MethodChannel.Result result) {
        List<BleDevice> allConnectedDevice = BleManager.getInstance().getAllConnectedDevice();
        result.success(allConnectedDevice);
    }

    /**
     * 释放ble资源
     * @param call
     * @param result
     */
    private void destroy(MethodCall call, MethodChannel.Result result) {
        // Releases only the BleManager side. The ECG SDK is released separately by destroyEcg.
        BleManager.getInstance().destroy();
        result.success(null);
    }

    /**
     * 断开所有连接设备
     * @param call
     * @param result
     */
    private void disconnectAllDevice(MethodCall call, MethodChannel.Result result) {
        BleManager.getInstance().disconnectAllDevice();
        result.success(null);
    }

    /**
     * 设置MTU最大值
     * @param call
     * @param result
     */
    private void setMtu(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        // mtu must be present and an Integer for this cast. The result arrives as a SUCCESS event
        // holding the mtu value that the callback reports.
        int mtu = (int) ParamsUtil.getParam(call, result, "mtu");
        BleManager.getInstance().setMtu(bleDevice, mtu, new BleMtuChangedCallback() {
            /**
             * 设置MTU最大值成功
             * @param mtu
             */
            @Override
            public void onMtuChanged(int mtu) {
                Map params = new HashMap<String, Object>();
                params.put("mtu", mtu);
                invokeListener(BleActionType.SUCCESS, params);
            }

            /**
             * 设置MTU最大值失败
             * @param exception
             */
            @Override
            public void onSetMTUFailure(BleException exception) {
                Map params = new HashMap<String, Object>();
                params.put("exception", exception.getDescription());
                invokeListener(BleActionType.FAIL, params);
            }
        });
        result.success(null);
    }

    /**
     * 设置连接优先级
     * @param call
     * @param result
     */
    private void requestConnectionPriority(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        // The priority integer goes straight to the library without a range check. No event
        // reports whether the request took effect.
        int connectionPriority = (int) ParamsUtil.getParam(call, result, "connectionPriority");
        BleManager.getInstance().requestConnectionPriority(bleDevice, connectionPriority);
        result.success(null);
    }

    /**
     * 开启订阅设备特征码数据
     * @param call
     * @param result
     */
    private void registerNotify(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        // Declared final because the notification callback reads this device's mac and name for
        // every packet.
        final BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        String uuid_service = (String) ParamsUtil.getParam(call, result, "uuid_service");
        String uuid_characteristic_notify = (String) ParamsUtil.getParam(call, "uuid_characteristic_notify");
        /*订阅特征码为uuid_characteristic_notify的数据*/
        BleManager.getInstance().notify(bleDevice, uuid_service, uuid_characteristic_notify, new BleNotifyCallback() {
            /**
             * 开启订阅成功的回调
             */
            @Override
            public void onNotifySuccess() {
                invokeListener(BleActionType.SUCCESS, null);
            }

            /**
             * 开启订阅失败的回调
             * @param exception
             */
            @Override
            public void onNotifyFailure(BleException exception) {
                Map params = new HashMap<String, Object>();
                params.put("exception", exception.getDescription());
                invokeListener(BleActionType.FAIL, params);
            }

            /**
             * 订阅数据回调
             * @param data
             */
            @Override
            public void onCharacteristicChanged(byte[] data) {
                Map params = new HashMap<String, Object>();
                params.put("oringin", HexUtil.encodeHexStr(data));
                params.put("mac", bleDevice.getMac());
                params.put("name", bleDevice.getName());
                // The third byte (hex chars 4-6) decides the packet kind: 03 gives a temperature
                // from getTemperature, sent as READ_SUCCESS; 00 gives a serial from getDeviceSN,
                // sent as WRITE_SUCCESS; any other value is dropped. The packet needs at least
                // three bytes for this substring.
                String sn = HexUtil.encodeHexStr(data).substring(4, 6);
                if (sn.equals("03")) {
                    String temperature = getTemperature(data);
                    params.put("data", temperature);
                    invokeListener(BleActionType.READ_SUCCESS, params);
                } else if (sn.equals("00")) {
                    // When the packet fails getDeviceSN's length or byte checks, WRITE_SUCCESS is
                    // still sent, with an empty data string.
                    Log.d(TAG, "设备写入成功------回调设备编码-----sn----" + getDeviceSN(data));
                    params.put("data", getDeviceSN(data));
                    invokeListener(BleActionType.WRITE_SUCCESS, params);
                }
            }
        });
        result.success(null);
    }

    /**
     * 停止订阅设备特征码数据
     * @param call
     * @param result
     */
    private void stopNotify(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        String uuid_service = (String) ParamsUtil.getParam(call, result, "uuid_service");
        String uuid_characteristic_notify = (String) ParamsUtil.getParam(call, result, "uuid_characteristic_notify");
        BleManager.getInstance().stopNotify(bleDevice, uuid_service, uuid_characteristic_notify);
        result.success(null);
    }

    /**
     * 向蓝牙设备写入数据
     * @param call
     * @param result
     */
    private void write(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        String uuid_service = (String) ParamsUtil.getParam(call, result, "uuid_service");
        // Dart only supplies the device and the UUIDs. The bytes written are always the time
        // command built by getSendHex(0), and no data argument from Dart is read.
        String uuid_characteristic_write = (String) ParamsUtil.getParam(call, result, "uuid_characteristic_write");
        /*向特征码为uuid_characteristic_write的通道写入当前时间指令*/
        byte[] datas = ZHexUtil.hexStringToBytes(getSendHex(0));
        // A successful write sends no event. Only a failure sends FAIL, and it carries no params.
        BleManager.getInstance().write(bleDevice, uuid_service, uuid_characteristic_write, datas, new BleWriteCallback() {
            /**
             * 发送数据成功
             * @param current
             * @param total
             * @param justWrite
             */
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {

            }

            /**
             * 发送数据失败
             * @param exception
             */
            @Override
            public void onWriteFailure(BleException exception) {
                invokeListener(BleActionType.FAIL, null);
            }
        });
        result.success(null);
    }

    /**
     * 向蓝牙设备请求数据
     * @param call
     * @param result
     */
    private void indicate(MethodCall call, MethodChannel.Result result) {
        // Indicated packets are forwarded unparsed as PROCESSING events with the raw bytes, unlike
        // notify, which decodes its packets.
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        String uuid_service = (String) ParamsUtil.getParam(call, result, "uuid_service");
        String uuid_characteristic_indicate = (String) ParamsUtil.getParam(call, result, "uuid_characteristic_indicate");
        /*订阅特征码为uuid_characteristic_indicate的数据*/
        BleManager.getInstance().indicate(bleDevice, uuid_service, uuid_characteristic_indicate, new BleIndicateCallback() {
            /**
             * 开启订阅成功的回调
             */
            @Override
            public void onIndicateSuccess() {
                invokeListener(BleActionType.SUCCESS, null);
            }

            /***
             * 订阅失败的回调
             * @param exception
             */
            @Override
            public void onIndicateFailure(BleException exception) {
                Map params = new HashMap<String, Object>();
                params.put("exception", exception.getDescription());
                invokeListener(BleActionType.FAIL, params);
            }

            /**
             * 订阅数据回调
             * @param data
             */
            @Override
            public void onCharacteristicChanged(byte[] data) {
                Map params = new HashMap<String, Object>();
                params.put("data", data);
                invokeListener(BleActionType.PROCESSING, params);
            }
        });
        result.success(null);
    }

    /**
     * 停止与蓝牙设备请求数据
     * @param call
     * @param result
     */
    private void stopIndicate(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> mapBleDevice = (Map<String, Object>) ParamsUtil.getParam(call, result, "bleDevice");
        BluetoothDevice bluetoothDevice = getClassByReflex(mapBleDevice);
        BleDevice bleDevice = BleManager.getInstance().convertBleDevice(bluetoothDevice);
        String uuid_service = (String) ParamsUtil.getParam(call, result, "uuid_service");
        String uuid_characteristic_indicate = (String) ParamsUtil.getParam(call, result, "uuid_characteristic_indicate");
        BleManager.getInstance().stopIndicate(bleDevice, uuid_service, uuid_characteristic_indicate);
        result.success(null);
    }

    /**
     * 获得心电sdk实例
     * @param context
     * @param call
     * @param result
     */
    private void initEcgSdk(Context context, MethodCall call, MethodChannel.Result result) {
        // Uses the application context of the argument, which onMethodCall always passes as
        // mContext.
        TorvovikBleManager.getInstance().init((Application) context.getApplicationContext());
        result.success(null);
    }

    /**
     * 初始化心电蓝牙扫描规则
     * @param call
     * @param result
     */
    private void initEcgScanRule(MethodCall call, MethodChannel.Result result) {
        // A comma-separated deviceName becomes the name filter; for example, A,B gives two names.
        // Null or empty keeps the single default name, and no trimming is done, so A, B gives a
        // second name that begins with a space.
        String deviceNameList = (String) ParamsUtil.getParam(call, "deviceName");
        String[] names = {"WeCardio UN+"};
        /*蓝牙扫描的规则配置类，用于进行自定义或者个性化的配置*/
        if (deviceNameList != null && deviceNameList.length() > 0) {
            names = deviceNameList.split(",");
        } else {
            names[0] = "WeCardio UN+";
        }
        // scanTimeOut must be present and an Integer. It is passed through as milliseconds without
        // a range check.
        int scanTimeOut = (int) ParamsUtil.getParam(call, "scanTimeOut");
        BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder()
                /*设置扫描超时时间，单位毫秒*/
                .setScanTimeOut(scanTimeOut)
                /*过滤的BLE设备名称*/
                .setDeviceName(true, names)
                .build();
        // startEcgScan installs its own fixed-name rule before each scan, so this rule applies
        // only to scans that do not replace it.
        TorvovikBleManager.getInstance().initScanRule(bleScanRuleConfig);
        result.success(null);
    }

    /**
     * 开始扫描
     * @param call
     */
    private void startEcgScan(MethodCall call, MethodChannel.Result result) {
        // ecgType, stepOrder and isContinue are captured for the screen opened once a device is
        // found. isContinue is unboxed, so it must be present.
        final String ecgType = (String) ParamsUtil.getParam(call, "ecgType");
        final String stepOrder = (String) ParamsUtil.getParam(call, "stepOrder");
        boolean continueTest = (boolean) ParamsUtil.getParam(call, "isContinue");
        final boolean isContinue = continueTest;
        // The scan is always filtered to this one fixed name, whatever initEcgScanRule set. The
        // new rule also sets no timeout.
        String[] scanDeviceName = {"WeCardio UN+"};
        /*蓝牙扫描的规则配置类，用于进行自定义或者个性化的配置*/
        BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder()
                /*过滤的BLE设备名称*/
                .setDeviceName(true, scanDeviceName)
                .build();
        TorvovikBleManager.getInstance().initScanRule(bleScanRuleConfig);
        TorvovikBleManager.getInstance().scan(new TorvovikBleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                Map params = new HashMap<String, Object>();
                params.put("isStartScanSuccess", success);
                invokeListener(BleActionType.ON_ECG_SCAN_STARTED, params);
            }

            @Override
            public void onScanning(final TorvovikDevice result) {
                /*停止扫描*/
                TorvovikBleManager.getInstance().cancelScan();
                // Scanning stops at the first device reported. The remaining work is posted 100 ms
                // later on a Handler bound to the looper of the thread running this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Map params = new HashMap<String, Object>();
                        params.put("ecgType", ecgType);
                        params.put("stepOrder", stepOrder);
                        params.put("isContinue", isContinue);
                        params.put("torvovikDevice", result);
                        // Flutter only receives the device name. The full params map, including
                        // the TorvovikDevice, goes only to the started activity.
                        Map param = new HashMap<String, Object>();
                        param.put("torvovikDeviceName", result.getDeviceName());
                        invokeListener(BleActionType.ON_ECG_SCANNING, param);
                        Log.d("SD卡剩余内存：", String.valueOf(StorageUtil.readSDCardM()) + "M");
                        Log.d("系统剩余内存：", String.valueOf(StorageUtil.readSystemM()) + "M");
                        // With too little space for the 10 passed to isAvailableSpace, only a
                        // toast is shown. ON_ECG_SCANNING has already been sent above in either
                        // case.
                        if (StorageUtil.isAvailableSpace(10)) {
                            // ecgType 27 opens EcgHolterViewActivity and any other value opens
                            // EcgViewActivity; for example, 21 goes to EcgViewActivity. Both
                            // receive the full params map.
                            if (ecgType.equals("27")) {
                                /*进入动态心电监测界面*/
                                EcgHolterViewActivity.start(mContext, params);
                            } else {
                                EcgViewActivity.start(mContext, params);
                            }
                        } else {
                            Toast.makeText(mContext, "手机存储空间不足，无法继续测量", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, 100);
            }

            /**
             * 扫描结束的回调
             * @param scanResultList
             */
            @Override
            public void onScanFinished(List<TorvovikDevice> scanResultList) {
                // Each device is reduced to mac, name and rssi by convertTorvovikDevice, and an
                // empty result list still sends ON_ECG_SCAN_FINISHED with an empty deviceList.
                Map params = new HashMap<String, Object>();
                List list = new ArrayList<FastBleDevice>();
                if (scanResultList.size() > 0) {
                    for (TorvovikDevice scanItem : scanResultList) {
                        list.add(convertTorvovikDevice(scanItem));
                    }
                }
                params.put("deviceList", list);
                invokeListener(BleActionType.ON_ECG_SCAN_FINISHED, params);
            }
        });
        result.success(null);
    }

    /**
     * 停止心电扫描
     * @param call
     * @param result
     */
    private void cancelEcgScan(MethodCall call, MethodChannel.Result result) {
        /*停止扫描*/
        TorvovikBleManager.getInstance().cancelScan();
        result.success(null);
    }

    /**
     * 恢复初始化状态，当前只返回结果
     * @param call
     * @param result
     */
    private void resetEcgStatus(MethodCall call, MethodChannel.Result result) {
        result.success(null);
    }

    /**
     * 卸载心电sdk实例
     * @param call
     * @param result
     */
    private void destroyEcg(MethodCall call, MethodChannel.Result result) {
        TorvovikBleManager.getInstance().destroy();
        result.success(null);
    }

    /**
     * 通知Flutter显示心电数据
     */
    public void displayEcgData(final String key,final String ecgType, final String mac,final String stepOrder,final String pdfMd5,final String dataMd5,final String keepalive) {
        /*心电数据信息*/
        Map<String, String> params = new HashMap<String, String>();
        // Being public, this can be called by native code outside the channel. It sends the seven
        // given strings unchanged as one ON_ECG_DATA_DISPLAY event, which has no start_at entry,
        // unlike createPDF's event.
        params.put("mac", mac);
        params.put("key", key);
        params.put("ecgType", ecgType);
        params.put("stepOrder", stepOrder);
        params.put("pdfMd5", pdfMd5);
        params.put("dataMd5", dataMd5);
        params.put("keepalive", keepalive);
        Log.d(TAG, "通知flutter---params--------" + JSON.toJSONString(params));
        invokeListener(BleActionType.ON_ECG_DATA_DISPLAY, params);
    }

    /**
     * Builds the command that write sends, as an uppercase hex string: nine bytes (two fixed
     * leading bytes, then type, then two-digit year, month, day, hour, minute and second) followed
     * by a one-byte checksum, 20 hex characters in all.
     */
    private static String getSendHex(int type) {
        String currentDateTime = ZTimeTool.getCurrentDateTime("yy-MM-dd-HH-mm-ss");
        String[] timeArray = currentDateTime.split("-");
        // If the formatted time does not split into exactly six parts, the method returns an empty
        // string.
        if (timeArray.length == 6) {
            int sum;
            int current = 100;
            int yearSample = Integer.parseInt(timeArray[0]);
            int monthSample = Integer.parseInt(timeArray[1]);
            int dateSample = Integer.parseInt(timeArray[2]);
            int hourSample = Integer.parseInt(timeArray[3]);
            int minuteSample = Integer.parseInt(timeArray[4]);
            int secondSample = Integer.parseInt(timeArray[5]);
            // The checksum adds 100, type, the six time fields and 2. A total above 255 is reduced
            // modulo 255, so 300 becomes 45; a total up to 255 is used as it is.
            int sum3 = current + type + yearSample + monthSample + dateSample + hourSample + minuteSample + secondSample + 2;
            if (sum3 > 255) {
                sum = sum3 % 255;
            } else {
                sum = sum3;
            }
            // type is 0 at its only call site in write, and each two-digit field is below 100, so
            // every byte cast keeps its value; for example, minute 30 becomes the byte 0x1E.
            byte[] controlByteArray = new byte[]{(byte) 90, (byte) 10, (byte) type, (byte) yearSample, (byte) monthSample, (byte) dateSample, (byte) hourSample, (byte) minuteSample, (byte) secondSample};
            String checkControlByte = ZHexUtil.encodeHexStr(controlByteArray);
            byte[] bETemp = {(byte) sum};
            String checkHexStr = ZHexUtil.encodeHexStr(bETemp);
            int len = checkHexStr.length();
            // Encoding one byte gives two hex characters, and the last two are kept; for example,
            // a sum of 45 gives 2D.
            checkHexStr = checkHexStr.substring(len - 2, len);
            String result = String.format("%s%s", checkControlByte, checkHexStr).toUpperCase();
            return result;
        }
        return "";
    }

    /**
     * Returns the serial text from a device packet, or an empty string when the packet is null, is
     * not 15 or 18 bytes long, or when byte 0 is not 0x55 or byte 2 is not 0x00.
     */
    private String getDeviceSN(byte[] data) {
        int currentIndex = 0;
        String sn = "";
        if (data == null) {
            return "";
        } else {
            if (data.length != 18 && data.length != 15) {
                return "";
            }
        }
        if (data[currentIndex] != 0x55) {
            return "";
        }
        currentIndex += 2;
        if (data[currentIndex] != 0x00) {
            return "";
        }
        // The serial is up to 9 bytes from index 8, ending at most at index 16.
        currentIndex += 6;
        // An 18-byte packet gives 9 bytes (indices 8-16), while a 15-byte packet gives only 7
        // (indices 8-14), because Math.min limits the length to the bytes that remain.
        byte[] decodeDeviceOid = new byte[Math.min(9, data.length - currentIndex)];
        System.arraycopy(data, currentIndex, decodeDeviceOid, 0, decodeDeviceOid.length);
        sn = ZDigitalTransTool.bytetoString(decodeDeviceOid);
        return sn;
    }

    /**
     * 获取体温数据
     * @param data
     */
    private String getTemperature(byte[] data) {
        String temperature;
        String hex = HexUtil.encodeHexStr(data);
        // Reads bytes 9 and 10 (hex chars 18-22) as a little-endian 16-bit value; for example,
        // bytes 6E 0E become 0E6E = 3694. The packet needs at least 11 bytes.
        String cuttedHex = "00" + hex.substring(20, 22) + hex.substring(18, 20);
        BigInteger bigInteger = new BigInteger(cuttedHex, 16);
        BigDecimal bigIntegerStringBigDecimal = new BigDecimal(bigInteger.toString());
        // Scaled by 0.01 and cut to one decimal by ROUND_DOWN, which truncates rather than rounds:
        // 3694 gives 36.94 and then 36.9, and 36.99 would also give 36.9.
        String temperatureString = bigIntegerStringBigDecimal.multiply(new BigDecimal("0.01")).setScale(1, BigDecimal.ROUND_DOWN).toString();
        temperature = temperatureString;
        return temperature;
    }

    /**
     * Reads the unit byte at hex chars 38-40 and a 4-byte big-endian value at chars 40-48. Unit 01
     * scales by 0.1 and unit 02 by 0.01, both truncated to one decimal, and any other unit gives
     * 0.0; for example, 000002BC = 700 gives 70.0 with unit 01 and 7.0 with unit 02.
     */
    private String convertWeight(String hexStr) {
        String cuttedHex = "";
        String weighUnit = hexStr.substring(38, 40);
        if (weighUnit.equals("01")) {
            cuttedHex = hexStr.substring(40, 48);
            BigInteger bigInteger = new BigInteger(cuttedHex, 16);
            BigDecimal bigIntegerStringBigDecimal = new BigDecimal(bigInteger.toString());
            String weightString = bigIntegerStringBigDecimal.multiply(new BigDecimal("0.1")).setScale(1, BigDecimal.ROUND_DOWN).toString();
            return weightString;
        } else if (weighUnit.equals("02")) {
            cuttedHex = hexStr.substring(40, 48);
            BigInteger bigInteger = new BigInteger(cuttedHex, 16);
            BigDecimal bigIntegerStringBigDecimal = new BigDecimal(bigInteger.toString());
            String weightString = bigIntegerStringBigDecimal.multiply(new BigDecimal("0.01")).setScale(1, BigDecimal.ROUND_DOWN).toString();
            return weightString;
        } else {
            return "0.0";
        }
    }

    /**
     * Reads bytes 24-25 (hex chars 48-52) as an unsigned big-endian number with no scaling; for
     * example, 01F4 gives 500.
     */
    private String convertImpedance(String hexStr) {
        String cuttedHex = hexStr.substring(48, 52);
        BigInteger bigInteger = new BigInteger(cuttedHex, 16);
        String impedance = bigInteger.toString();
        return impedance;
    }

    /**
     * mac and rssi come from the wrapped BleDevice and the name from the ECG device itself. A null
     * device gives an empty FastBleDevice rather than null.
     */
    private FastBleDevice convertTorvovikDevice(TorvovikDevice bleDevice) {
        FastBleDevice deviceBle = new FastBleDevice();
        if (bleDevice != null) {
            deviceBle.setMac(bleDevice.getBleDevice().getMac());
            deviceBle.setName(bleDevice.getName());
            deviceBle.setmRssi(bleDevice.getBleDevice().getRssi());
        }
        return deviceBle;
    }

    /**
     * 转换设备，用于在Flutter返回设备
     * @param bleDevice
     * @return
     */
    private FastBleDevice convertBleDevice(BleDevice bleDevice) {
        // A null input gives a FastBleDevice with no fields set rather than null, so lists built
        // from this method never contain null entries.
        FastBleDevice deviceBle = new FastBleDevice();
        if (bleDevice != null) {
            deviceBle.setMac(bleDevice.getMac());
            deviceBle.setName(bleDevice.getName());
            deviceBle.setmRssi(bleDevice.getRssi());
        }
        return deviceBle;
    }

    /**
     * Lists the absolute paths of the entries directly inside path, files and folders alike,
     * without recursion. Returns null when path is not a readable directory and an empty list when
     * the directory has no entries.
     */
    public static List<String> getFilesAllName(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null) return null;

        List<String> s = new ArrayList<>();
        for(int i = 0;i<files.length;i++){
            s.add(files[i].getAbsolutePath());
        }
        return s;
    }

    /**
     * FlutterChannel调用指定方法，原生端表示的监听
     * @param type 事件监听类型
     * @param params 参数
     */
    private void invokeListener(BleActionType type, Object params) {
        // The payload is a JSON string with type and, when given, params. Non-string params are
        // serialized first, so Dart receives params as JSON text nested inside the outer JSON
        // string.
        Map map = new HashMap<String, Object>(2, 1f);
        map.put("type", type);
        if (params != null) {
            if (params instanceof String) {
                map.put("params", params);
            } else {
                map.put("params", JSONUtils.toJSONString(params));
            }
        }
        Log.d("BlePlugin:", JSONUtils.toJSONString(map));
        // Uses this instance's methodChannel, which only onAttachedToEngine assigns; an event sent
        // before that finds the field null.
        methodChannel.invokeMethod(LISTENER_FUNC_NAME, JSONUtils.toJSONString(map));
    }

    /**
     * 粒恩扫描回调设备类型
     *
     * @param callback
     */
    public void lienCallbackFlutter(final String callback) {
        // Expects callback in the form kind:basicId, so 2:17 gives callType 2 and basicId 17. A
        // string with no colon makes the [1] index throw.
        Log.d("粒恩回调参数：", callback);
        FlutterActivity.createDefaultIntent(mContext);
        Map<String, String> params = new HashMap<String, String>();
        params.put("callType", callback.split(":")[0]);
        params.put("basicId", callback.split(":")[1]);
        invokeListener(BleActionType.ON_LIEN_CALLBACK, params);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Binds the channel to this engine's Dart executor and routes its calls to onMethodCall.
        // invokeListener depends on this field being set.
        methodChannel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), CHANNEL_SINGLE);
        methodChannel.setMethodCallHandler(this);
    }

    /**
     * 执行Flutter调用本地（Android/iOS）方法，本地方法执行完成之后，返回结果对象
     * @param call
     * @param result
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        /*所有调用原生(native方法)*/
        switch (call.method) {
            /*初始化*/
            case "init":
                // Each handler below replies through result right away, including those whose real
                // outcome comes later as an onListener event; for those, the reply only confirms
                // that the request was made.
                init(result);
                break;
            /*设置全局配置*/
            case "globalConfig":
                setGlobalConfig(call, result);
                break;
            /*初始化蓝牙扫描规则*/
            case "initScanRule":
                initScanRule(call, result);
                break;
            /*蓝牙扫描*/
            case "scan":
                scan(result);
                break;
            /*连接指定蓝牙设备*/
            case "connectByDevice":
                connectByDevice(call, result);
                break;
            /*连接指定硬件地址设备*/
            case "connectByMac":
                connectByMac(call, result);
                break;
            /*扫描并连接*/
            case "scanAndConnect":
                scanAndConnect(call, result);
                break;
            /*停止扫描*/
            case "cancelScan":
                cancelScan(call, result);
                break;
            /*开启订阅设备数据*/
            case "notify":
                registerNotify(call, result);
                break;
            /*停止订阅设备数据*/
            case "stopNotify":
                stopNotify(call, result);
                break;
            /*请求蓝牙设备数据*/
            case "indicate":
                indicate(call, result);
                break;
            /*停止请求蓝牙设备数据*/
            case "stopIndicate":
                stopIndicate(call, result);
                break;
            /*向蓝牙设备写入数据*/
            case "write":
                write(call, result);
                break;
            /*读取指定蓝牙数据*/
            case "read":
                read(call, result);
                break;
            /*读取信号rssi*/
            case "readRssi":
                readRssi(call, result);
                break;
            /*设置MTU最大值*/
            case "setMtu":
                setMtu(call, result);
                break;
            /*设置连接优先级*/
            case "requestConnectionPriority":
                requestConnectionPriority(call, result);
                break;
            /*断开当前连接的蓝牙设备*/
            case "disconnect":
                disconnect(call, result);
                break;
            /*断开所有连接设备*/
            case "disconnectAllDevice":
                disconnectAllDevice(call, result);
                break;
            /*注销蓝牙资源*/
            case "destroy":
                destroy(call, result);
                break;
            /*获得所有连接设备*/
            case "getAllConnectedDevice":
                getAllConnectedDevice(call, result);
                break;
            /*获得GATT对象*/
            case "getBluetoothGatt":
                getBluetoothGatt(call, result);
                break;
            /*获取蓝牙设备GATT对应的BluetoothGattService*/
            case "getBluetoothGattServices":
                getBluetoothGattServices(call, result);
                break;
            /*获取蓝牙设备GATT对应的BluetoothGattService下所有的BluetoothGattCharacteristic*/
            case "getBluetoothGattCharacteristics":
                getBluetoothGattCharacteristics(call, result);
                break;
            /*判断设备是否连接*/
            case "isConnected":
                isConnected(call, result);
                break;
            /*获得连接设备的状态*/
            case "getConnectState":
                getConnectState(call, result);
                break;
            /*打开蓝牙*/
            case "enableBluetooth":
                enableBluetooth(result);
                break;
            /*删除本地文件*/
            case "deleteFile":
                deleteLocalFile(result);
                break;
            /*判断本地蓝牙是否开启*/
            case "isBlueEnable":
                isBlueEnable(result);
                break;
            /*================================================================心电=================================================*/
            /*获得心电sdk实例()*/
            case "initEcgSdk":
                // The stored context is passed, and initEcgSdk takes its application context from
                // it.
                initEcgSdk(mContext, call, result);
                break;
            /*初始化心电蓝牙扫描规则*/
            case "initEcgScanRule":
                initEcgScanRule(call, result);
                break;
            /*开始扫描*/
            case "startEcgScan":
                startEcgScan(call, result);
                break;
            /*停止心电扫描*/
            case "cancelEcgScan":
                cancelEcgScan(call, result);
                break;
            /*恢复初始化状态*/
            case "resetEcgStatus":
                resetEcgStatus(call, result);
                break;
            /*卸载心电sdk实例()*/
            case "destroyEcg":
                destroyEcg(call, result);
                break;
            /*生成PDF*/
            case "createPDF":
                createPDF(call, result);
                break;
            /*睿隐动态监测*/
            case "checkDynamicMonitor":
                checkDynamicMonitor(call, result);
                break;
            /*睿隐动态监测确认放弃*/
            case "giveUpDynamicMonitor":
                giveUpDynamicMonitor(call, result);
                break;
            /*================================================================粒恩心电=================================================*/
            /*粒恩心电设备绑定*/
            case "bindLienEcgDevice":
                bindLienEcgDevice(call, result);
                break;
            /*粒恩心电测量*/
            case "goLienEcgMeasure":
                goLienEcgMeasure(call, result);
                break;
            /*粒恩心电浏览报告*/
            case "viewLienEcgReport":
                viewLienEcgReport(call, result);
                break;
            default:
                // Any unknown method name gets notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    }
}
