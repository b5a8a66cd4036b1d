/*
 * Walks the user through sending WiFi credentials to a charging stand, using one of two paths
 * chosen by the "new_wifi_set" intent extra. When that extra is 0, the dropdown lists networks
 * from the phone's own scan, and saving sends the name and password over WifiSender once the phone
 * is joined to the stand's "FitPatch-H1" network. When the extra is nonzero, the dropdown asks the
 * device for its network list through DeviceCommander, and saving writes the credentials as
 * 15-byte packets and then runs a connection test. Device and background callbacks only post codes
 * to the main-thread handler, which shows the toasts and moves on to the next step.
 */
package com.obvifen.ui.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.ListPopupWindow;

import com.fingerth.supdialogutils.b;
import com.obvifen.R;
import com.obvifen.device.DeviceCommand;
import com.obvifen.device.DeviceCommander;
import com.obvifen.device.DeviceResponse;
import com.obvifen.device.ResponseCallback;
import com.obvifen.event.BluetoothStateEvent;
import com.obvifen.wificonfig.WifiSender;
import com.obvifen.service.ws.BasicService;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Each click goes through onClick, which picks the path from isNew; results from DeviceCommander
 * come back as handler messages.
 */
public class WifiSetting3Activity extends BaseActivity implements View.OnClickListener {


    private EditText wifiPassword;
    /**
     * Set in onResume, so save() and the arrow click read the value fetched on each resume.
     */
    private WifiManager wifiManager;
    private NetworkInfo wifiNetworkInfo;
    EditText wifiName;
    private ImageView iv_arrow;

    ListPopupWindow listPopupWindow;
    ArrayAdapter wifiAdapter;
    /**
     * Backing list of wifiAdapter. The arrow click adds to it or clears it, and a device list
     * response replaces it.
     */
    ArrayList<String> wifiNameList = new ArrayList<>();
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private Button saveBtn;
    private TextView tv_step4;
    /**
     * Codes 1 to 6 carry device responses to the handler; codes 7 to 12 only report whether a
     * command write succeeded.
     */
    private final int SET_PARA_SUCCESS = 1;
    private final int SET_PARA_FAIL = 2;
    private final int CONN_TEST_SUCCESS = 3;
    private final int CONN_TEST_FAIL = 4;
    private final int GET_WIFI_LIST_SUCCESS = 5;
    private final int GET_WIFI_LIST_FAIL = 6;
    private final int WRITE_GET_WIFI_LIST_SUCCESS = 7;
    private final int WRITE_GET_WIFI_LIST_FAIL = 8;
    private final int WRITE_SET_PARA_SUCCESS = 9;
    private final int WRITE_SET_PARA_FAIL = 10;
    private final int WRITE_CONN_TEST_SUCCESS = 11;
    private final int WRITE_CONN_TEST_FAIL = 12;

    /**
     * Set by any set-parameter response, success or failure; the 60-second check in setPara reads
     * it to decide whether to toast a timeout.
     */
    boolean isSuccess;
    /**
     * Counts successful packet writes in multi-packet sends; WRITE_SET_PARA_SUCCESS is posted only
     * once it equals the packet count.
     */
    int setParaFlag;
    ValueAnimator valueAnimator;
    /**
     * The "new_wifi_set" extra: 0 selects the phone-scan and WifiSender path, and any other value
     * selects the DeviceCommander path.
     */
    private int isNew;

    /**
     * Runs every step that touches the UI; callbacks from other threads only send it a code and an
     * optional Bundle.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // onDestroy nulls listPopupWindow, so any message that arrives after destruction is
            // dropped here before touching views.
            if (listPopupWindow == null) return;
            switch (msg.what) {
                case WRITE_CONN_TEST_SUCCESS:
                    Toast.makeText(WifiSetting3Activity.this, "连接网络测试指令写入成功", Toast.LENGTH_SHORT).show();
                    break;
                case WRITE_CONN_TEST_FAIL:
                    Toast.makeText(WifiSetting3Activity.this, "连接网络测试指令写入失败", Toast.LENGTH_SHORT).show();
                    break;
                case WRITE_SET_PARA_SUCCESS:
                    Toast.makeText(WifiSetting3Activity.this, "设置参数指令写入成功", Toast.LENGTH_SHORT).show();
                    break;
                case WRITE_SET_PARA_FAIL:
                    Toast.makeText(WifiSetting3Activity.this, "设置参数指令写入失败", Toast.LENGTH_SHORT).show();
                    break;

                case WRITE_GET_WIFI_LIST_SUCCESS:
                    Toast.makeText(WifiSetting3Activity.this, "扫描WiFi列表指令写入成功", Toast.LENGTH_SHORT).show();
                    break;
                case WRITE_GET_WIFI_LIST_FAIL:
                    Toast.makeText(WifiSetting3Activity.this, "扫描WiFi列表指令写入失败", Toast.LENGTH_SHORT).show();
                    break;
                // A successful set-parameter response starts the second step, the connection test,
                // on the main thread.
                case SET_PARA_SUCCESS:
                    sendConn();
                    break;
                case SET_PARA_FAIL:
                    endLoad();
                    // The multi-packet path sends the response bytes under "data". The
                    // single-packet path sends an empty message, so bytes is null and the timeout
                    // toast is shown.
                    byte[] bytes = msg.getData().getByteArray("data");
                    if (bytes == null) {
                        Toast.makeText(WifiSetting3Activity.this, "设置超时", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The first response byte selects the message: 1 hardware error, 2 wrong
                    // password, 3 target WiFi not found, 4 no IP, 5 server connection failed, 6
                    // backend connection failed, and anything else a generic failure.
                    if (bytes[0] == 1) {
                        Toast.makeText(WifiSetting3Activity.this, "硬件错误", Toast.LENGTH_SHORT).show();
                    } else if (bytes[0] == 2) {
                        Toast.makeText(WifiSetting3Activity.this, "密码错误，请重试", Toast.LENGTH_SHORT).show();
                    } else if (bytes[0] == 3) {
                        Toast.makeText(WifiSetting3Activity.this, "搜索不到目标WiFi", Toast.LENGTH_SHORT).show();
                    } else if (bytes[0] == 4) {
                        Toast.makeText(WifiSetting3Activity.this, "不能获取ip", Toast.LENGTH_SHORT).show();
                    } else if (bytes[0] == 5) {
                        Toast.makeText(WifiSetting3Activity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                    } else if (bytes[0] == 6) {
                        Toast.makeText(WifiSetting3Activity.this, "连接后台失败", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(WifiSetting3Activity.this, "设置参数失败，请重试", Toast.LENGTH_SHORT).show();
                    }

                    break;
                case CONN_TEST_SUCCESS:
                    endLoad();
                    // Clears the commander's pending flag before this activity finishes and the
                    // success screen opens.
                    DeviceCommander.getInstance().pending = false;
                    Toast.makeText(WifiSetting3Activity.this, "充电座WiFi设置成功", Toast.LENGTH_SHORT).show();
                    finish();
                    Intent intent = new Intent(WifiSetting3Activity.this, WifiSettingSuccessActivity.class);
                    startActivity(intent);
                    break;
                // Reads the same first-byte error table as SET_PARA_FAIL, from the bytes that
                // sendConn's fail callback stores under "connResult".
                case CONN_TEST_FAIL:
                    endLoad();
                    byte[] result = msg.getData().getByteArray("connResult");
                    if (result[0] == 1) {
                        Toast.makeText(WifiSetting3Activity.this, "硬件错误", Toast.LENGTH_SHORT).show();
                    } else if (result[0] == 2) {
                        Toast.makeText(WifiSetting3Activity.this, "密码错误，请重试", Toast.LENGTH_SHORT).show();
                    } else if (result[0] == 3) {
                        Toast.makeText(WifiSetting3Activity.this, "搜索不到目标WiFi", Toast.LENGTH_SHORT).show();
                    } else if (result[0] == 4) {
                        Toast.makeText(WifiSetting3Activity.this, "不能获取ip", Toast.LENGTH_SHORT).show();
                    } else if (result[0] == 5) {
                        Toast.makeText(WifiSetting3Activity.this, "连接服务器失败", Toast.LENGTH_SHORT).show();
                    } else if (result[0] == 6) {
                        Toast.makeText(WifiSetting3Activity.this, "连接后台失败", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(WifiSetting3Activity.this, "连接测试失败，请重试", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case GET_WIFI_LIST_SUCCESS:
                    endLoad();
                    Bundle data = msg.getData();
                    // Takes the merged name list built in getWifiList's response callback, then
                    // shows the popup now that the list can be non-empty.
                    wifiNameList = data.getStringArrayList("nameList");
                    showListPopup();
                    wifiAdapter.notifyDataSetChanged();
                    Toast.makeText(WifiSetting3Activity.this, "WiFi列表刷新成功", Toast.LENGTH_SHORT).show();
                    break;
                case GET_WIFI_LIST_FAIL:
                    endLoad();
                    Toast.makeText(WifiSetting3Activity.this, "WiFi列表刷新失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called on every terminal result, success or failure, to end what startLoading began through
     * b.a.
     */
    final void endLoad() {
        b.c();
    }

    private String[] scoreText = {".  ", ".. ", "..."};

    /**
     * Counts received response chunks for the device list; it is reset to 0 once a full list has
     * been parsed. setPara's local packNum shadows this field.
     */
    int packNum = 0;
    /**
     * Collects device list chunks across callbacks; it is reset after each full list so the next
     * request starts empty.
     */
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    List<byte[]> result;

    /**
     * Set by the first response chunk; the 5-second check in getWifiList reads it to decide
     * whether to report failure.
     */
    boolean isReturnWifiList;

    boolean flag = true;

    /**
     * Snapshot of everything buffered in bos so far, taken again after each chunk.
     */
    byte[] wifiList;

    /**
     * Requests the device's visible networks and sets up a 5-second failure timeout. The response
     * callback buffers chunks until the expected count arrives, then splits names on zero bytes
     * and merges them into wifiNameList.
     */
    final void getWifiList() {
        isReturnWifiList = false;

        // Posts GET_WIFI_LIST_FAIL after 5000 ms unless a response chunk has arrived by then.
        handler.postDelayed(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void run() {
                if (!isReturnWifiList) {
                    handler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
                }
            }
        }, 5000);
        DeviceCommand wifiCmd = new DeviceCommand();
        wifiCmd.setWifiListRequest();
        DeviceCommander.getInstance().send(wifiCmd, new DeviceCommander.CommandCallback() {
            @Override
            public void success() {
                handler.sendEmptyMessage(WRITE_GET_WIFI_LIST_SUCCESS);
            }

            @Override
            public void fail() {
                handler.sendEmptyMessage(WRITE_GET_WIFI_LIST_FAIL);
            }
        }, new ResponseCallback() {
            @RequiresApi(api = Build.VERSION_CODES.O)
            @Override
            public void success(DeviceResponse receiveData) {
                // Set on the first chunk, so a reply that is only partly received still cancels
                // the 5-second failure.
                isReturnWifiList = true;
                byte[] data = receiveData.getData();
                bos.write(data, 0, data.length);
                wifiList = bos.toByteArray();
                packNum++;

                Log.e("wifi wifiCmd--", "packNum==" + packNum + "---receiveData.getDatapackLen()==" + receiveData.getDataPackLen());
                // getDataPackLen gives the expected chunk count; parsing starts only when the
                // local count reaches it. For example, with 3 expected, the first two chunks are
                // only buffered.
                if (packNum >= receiveData.getDataPackLen()) {
                    packNum = 0;
                    result = new ArrayList<>();
                    // WiFi名称之间以0分隔
                    int start = 0;
                    // Each zero byte ends a name. For example, bytes 'A','B',0,'C',0 give "AB" and
                    // "C"; any bytes after the last zero are not added.
                    for (int i = 0; i < wifiList.length; i++) {
                        if (wifiList[i] == 0) {
                            byte[] bytes = new byte[i - start];
                            System.arraycopy(wifiList, start, bytes, 0, bytes.length);
                            result.add(bytes);
                            start = i + 1;
                            EcgTextUtils.bytesToHex(bytes);
                        }
                    }
                    for (byte[] bytess : result) {
                        String s = new String(bytess);
                        // Skips duplicates, a single space, and the empty name that two zero bytes
                        // in a row produce. new String uses the platform default charset.
                        if (!wifiNameList.contains(s) && !" ".equals(s) && !"".equals(s)) {
                            wifiNameList.add(s);
                        }
                    }

                    // Clears the buffer so the next list request does not get the old names
                    // prepended.
                    bos.reset();
                    Log.e("wifi wifiCmd--", "success--" + Arrays.toString(wifiNameList.toArray()));

                    Message naMessage = new Message();
                    naMessage.what = GET_WIFI_LIST_SUCCESS;
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("nameList", wifiNameList);
                    naMessage.setData(bundle);
                    handler.sendMessage(naMessage);
                }
            }

            @Override
            public void fail(DeviceResponse receiveData) {
                handler.sendEmptyMessage(GET_WIFI_LIST_FAIL);
                Log.e("wifi wifiCmd--", "fail");
            }
        });
    }

    /**
     * Creates the dropdown once, in onCreate. It is anchored to the name field and shares
     * wifiNameList with its adapter, so notifyDataSetChanged shows edits made to that list.
     */
    private void initListPopup() {
        listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.wifi_drop_dow_list_bg));
        wifiAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, wifiNameList);
        listPopupWindow.setAdapter(wifiAdapter);

        listPopupWindow.setHeight((int) getResources().getDimension(R.dimen.wifi_pop_height));

        //锚点，弹出窗口在哪个控件附近显示
        listPopupWindow.setAnchorView(wifiName);
        //获得焦点
        listPopupWindow.setModal(true);
        // A negative offset moves the popup up by the wifi_popup_list_margin_top dimension,
        // relative to the anchor.
        listPopupWindow.setVerticalOffset(-(int) getResources().getDimension(R.dimen.wifi_popup_list_margin_top));
        //点击事件
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Copies the tapped name into the name field; the password stays as typed.
                wifiName.setText(wifiNameList.get(position));
                listPopupWindow.dismiss();
            }
        });

    }

    /**
     * Hides the right icon and makes the left icon finish the activity through onClick.
     */
    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.fitpatch_charging_stand_wifi_setting);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name, tv_right);
    }

    String wifiNameMsg;
    String wifiPasswordMsg;

    /**
     * The save path for isNew == 0. It checks that both fields are filled and that the phone is on
     * "FitPatch-H1", then sends the credentials on a background thread.
     */
    private void save() {
        wifiNameMsg = wifiName.getText().toString();
        wifiPasswordMsg = wifiPassword.getText().toString();
        if (TextUtils.isEmpty(wifiNameMsg)) {
            ToastHelper.showToast(this, "请填写WiFi名称");
            return;
        }
        if (TextUtils.isEmpty(wifiPasswordMsg)) {
            ToastHelper.showToast(this, "请填写WiFi密码");
            return;
        }
        // getSSID returns the name inside double quotes, so they are removed before the name is
        // compared.
        String s = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        Log.i("SetWifi", "当前连接的WiFi名称======" + s);
        if (TextUtils.isEmpty(s) || !s.equals("FitPatch-H1")) {
            ToastHelper.showToast(this, "请设置WiFi为“FitPatch-H1”");
            return;
        }

        // Runs on a new single-thread executor; the callbacks switch to the UI thread with
        // runOnUiThread before showing toasts.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                WifiSender wifiSender = new WifiSender();
                // The system property obvifen.stand (host:port) points this at another stand, e.g. a
                // stand-in on this machine; without it, the stand's own address on its hotspot.
                String stand = System.getProperty("obvifen.stand", "192.168.99.1:6099");
                wifiSender.sendConfig(stand.substring(0, stand.lastIndexOf(':')), Integer.parseInt(stand.substring(stand.lastIndexOf(':') + 1)), wifiNameMsg, wifiPasswordMsg, new WifiSender.ResultCallback() {
                    @Override
                    public void onSuccess(String userId) {

                        WifiSetting3Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showToast(WifiSetting3Activity.this, getString(R.string.wifi_set_ok));

                                Intent intent = new Intent(WifiSetting3Activity.this, WifiSettingSuccessActivity.class);
                                startActivity(intent);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {

                        WifiSetting3Activity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showToast(WifiSetting3Activity.this, getString(R.string.wifi_set_error));

                            }
                        });


                        // Called outside the runOnUiThread block, so it runs on the callback's
                        // thread right after the toast is queued.
                        finish();

                    }
                });
            }
        });
    }

    /**
     * The first step for isNew != 0. It builds the text
     * "SSID:<name>,KEY:<password>,DOMAIN:<BASEURL_Stream1>,PORT:80" as bytes and writes it in
     * 15-byte packets. Its response then leads to sendConn through the handler.
     */
    final void setPara() {
        setParaFlag = 0;
        // Only toasts a timeout if no response has set isSuccess within 60 s; it does not cancel
        // the writes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isSuccess) {
                    Toast.makeText(WifiSetting3Activity.this, "指令发送超时", Toast.LENGTH_LONG).show();
                }
            }
        }, 60000);
        List<byte[]> list = new ArrayList<>();
        String address = BasicService.BASEURL_Stream1;
        String ssidStr = wifiNameMsg;
        String keyStr = wifiPasswordMsg;
        String infoStr = ",KEY:" + keyStr + ",DOMAIN:" + address + ",PORT:" + 80;
        // The array length is the total byte length of the three parts, each encoded with the
        // default charset, so multi-byte characters in the SSID or key take more than one byte
        // each.
        byte[] infoBy = new byte["SSID:".getBytes().length + ssidStr.getBytes().length + infoStr.getBytes().length];
        int bytenum = 0;
        for (int i = 0; i < "SSID:".getBytes().length; i++) {
            infoBy[bytenum] = "SSID:".getBytes()[i];
            bytenum++;
        }
        for (int i = 0; i < ssidStr.getBytes().length; i++) {
            infoBy[bytenum] = ssidStr.getBytes()[i];
            bytenum++;
        }
        for (int i = 0; i < infoStr.getBytes().length; i++) {
            infoBy[bytenum] = infoStr.getBytes()[i];
            bytenum++;
        }

        // 按每包15字节分包发送
        int packNum;
        if (infoBy.length <= 15) {
            packNum = 1;
        } else {
            // For example, 40 bytes gives 40/15+1 = 3 packets: 15, 15 and 10 bytes.
            packNum = infoBy.length / 15 + 1;
        }
        Log.e("wifi info++++++++++", "infoBy.length=========" + infoBy.length + "++++++packNum---" + packNum);
        if (packNum > 1) {
            for (int i = 0; i < packNum; i++) {
                byte[] sendBy = new byte[15];
                // The last packet gets only the bytes that remain; the rest of the 15-byte array
                // is left as zeros.
                if ((infoBy.length - (i * 15)) < 15) {
                    System.arraycopy(infoBy, i * 15, sendBy, 0, infoBy.length - (i * 15));
                } else {
                    System.arraycopy(infoBy, i * 15, sendBy, 0, 15);
                }
                list.add(sendBy);
            }
            for (int i = 0; i < list.size(); i++) {
                DeviceCommand wifiCmd = new DeviceCommand();
                wifiCmd.setPacket(packNum, list.get(i), i);
                try {
                    // Spaces packet writes 200 ms apart. setPara is posted from a main-thread
                    // Handler, so this pause runs on the UI thread.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DeviceCommander.getInstance().send(wifiCmd, new DeviceCommander.CommandCallback() {
                    @Override
                    public void success() {
                        // Runs once per packet write; the local packNum is captured, so the check
                        // compares against this send's packet count.
                        setParaFlag++;
                        if (setParaFlag == packNum) {
                            handler.sendEmptyMessage(WRITE_SET_PARA_SUCCESS);
                        }
                    }

                    @Override
                    public void fail() {
                        handler.sendEmptyMessage(WRITE_SET_PARA_FAIL);
                    }
                }, new ResponseCallback() {
                    @Override
                    public void success(DeviceResponse receiveData) {
                        // Each packet has its own response callback; any response is taken as the
                        // device's reply to the whole set-parameter command.
                        isSuccess = true;
                        handler.sendEmptyMessage(SET_PARA_SUCCESS);
                        Log.e("wifi info******", "success---");
                    }

                    @Override
                    public void fail(DeviceResponse receiveData) {
                        isSuccess = true;
                        byte[] bytes = receiveData.getData();
                        Message message = new Message();
                        message.what = SET_PARA_FAIL;
                        Bundle data = new Bundle();
                        data.putByteArray("data", bytes);
                        message.setData(data);
                        handler.sendMessage(message);
                        Log.e("wifi info******", "fail---");
                    }
                });
            }
        } else {
            // A single packet is sent whole, with index 0 and no padding to 15 bytes.
            DeviceCommand wifiCmd = new DeviceCommand();
            wifiCmd.setPacket(packNum, infoBy, 0);
            DeviceCommander.getInstance().send(wifiCmd, new DeviceCommander.CommandCallback() {
                @Override
                public void success() {
                    handler.sendEmptyMessage(WRITE_SET_PARA_SUCCESS);
                }

                @Override
                public void fail() {
                    handler.sendEmptyMessage(WRITE_SET_PARA_FAIL);
                }
            }, new ResponseCallback() {
                @Override
                public void success(DeviceResponse receiveData) {
                    isSuccess = true;
                    handler.sendEmptyMessage(SET_PARA_SUCCESS);

                    Log.e("wifi info******", "success---");
                }

                @Override
                public void fail(DeviceResponse receiveData) {
                    isSuccess = true;
                    // Sends no Bundle, so the handler finds bytes null and shows its timeout text.
                    handler.sendEmptyMessage(SET_PARA_FAIL);
                    Log.e("wifi info******", "fail---");
                }
            });
        }
    }

    /**
     * The second step, started by SET_PARA_SUCCESS. It asks the device to test the new network.
     * Success leads to CONN_TEST_SUCCESS and the success screen; failure passes the device's
     * result bytes on for the error table.
     */
    final void sendConn() {
        DeviceCommand connCmd = new DeviceCommand();
        connCmd.setConnTestRequest();
        DeviceCommander.getInstance().send(connCmd, new DeviceCommander.CommandCallback() {
            @Override
            public void success() {
                handler.sendEmptyMessage(WRITE_CONN_TEST_SUCCESS);
            }

            @Override
            public void fail() {
                handler.sendEmptyMessage(WRITE_CONN_TEST_FAIL);
            }
        }, new ResponseCallback() {
            @Override
            public void success(DeviceResponse receiveData) {
                // The stand is disconnected as soon as the connection test succeeds, before the UI
                // is notified.
                DeviceCommander.getInstance().disconnect();
                handler.sendEmptyMessage(CONN_TEST_SUCCESS);
                Log.e("wifi ******", "sendConnectNetwork success---");
            }

            @Override
            public void fail(DeviceResponse receiveData) {
                // The device's result bytes go to the handler under "connResult", where the first
                // byte picks the message.
                byte[] data = receiveData.getData();
                Message message = new Message();
                message.what = CONN_TEST_FAIL;
                Bundle data1 = new Bundle();
                data1.putByteArray("connResult", data);
                message.setData(data1);
                handler.sendMessage(message);
                Log.e("wifi ******", "sendConnectNetwork  fail---");
            }
        });
    }

    /**
     * Does nothing while the list is empty, so on the device path, where the arrow click clears
     * the list, the popup first opens when GET_WIFI_LIST_SUCCESS arrives.
     */
    final void showListPopup() {
        if (listPopupWindow != null && wifiNameList != null && wifiNameList.size() > 0) {
            listPopupWindow.show();
        }
    }

    /**
     * The argument s is not used; b.a is always given the fixed text "加载中...".
     */
    private void startLoading(String s) {

        // The lambda passed to b.a removes queued result and write messages, so none of them reach
        // the handler once it runs.
        b.a(this, b.g_2.IosType, "加载中...", false, () -> {
            handler.removeMessages(SET_PARA_SUCCESS);
            handler.removeMessages(SET_PARA_FAIL);
            handler.removeMessages(CONN_TEST_SUCCESS);
            handler.removeMessages(CONN_TEST_FAIL);
            handler.removeMessages(GET_WIFI_LIST_SUCCESS);
            handler.removeMessages(GET_WIFI_LIST_FAIL);
            handler.removeMessages(WRITE_GET_WIFI_LIST_FAIL);
            handler.removeMessages(WRITE_GET_WIFI_LIST_SUCCESS);
            handler.removeMessages(WRITE_CONN_TEST_FAIL);
            handler.removeMessages(WRITE_CONN_TEST_SUCCESS);
        });


    }

    //收起软键盘
    public void hideSoftKeyboard(View v) {
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Handles the back icon, the dropdown arrow and the save button; the arrow and save behave
     * differently depending on isNew.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_arrow:
                // Phone-scan path: merges the system scan results into the list and removes names
                // that are empty or already present.
                if (isNew == 0) {
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    Log.i("", "getScanResults().size()=======" + scanResults.size());
                    for (ScanResult sr : scanResults) {
                        String replace = sr.SSID.replace("\"", "");
                        if (!TextUtils.isEmpty(replace) && !wifiNameList.contains(replace)) {
                            wifiNameList.add(replace);
                        }
                    }
                    for (String s : wifiNameList) {
                        Log.e("wifiNameList", "name---" + s);
                    }
                    // Removes the stand's own hotspot name, so it cannot be chosen as the network
                    // to configure.
                    if (wifiNameList.contains("FitPatch-H1")) {
                        wifiNameList.remove("FitPatch-H1");
                    }
                    wifiAdapter.notifyDataSetChanged();
                } else {
                    // Device path: clears old names and requests a fresh list after 100 ms; the
                    // popup is shown later by the handler.
                    wifiNameList.clear();
                    startLoading("正在获取WiFi列表");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getWifiList();
                        }
                    }, 100);
                }
                // The keyboard is hidden before the popup opens, so it does not cover the list
                // anchored to the name field.
                hideSoftKeyboard(wifiName);
                showListPopup();
                break;
            case R.id.save_btn:
                // The device path checks the password length here, unlike save(). It shows the
                // loading indicator, then starts setPara after a 1000 ms delay.
                if (isNew != 0) {
                    wifiNameMsg = wifiName.getText().toString();
                    wifiPasswordMsg = wifiPassword.getText().toString();
                    if (TextUtils.isEmpty(wifiNameMsg)) {
                        ToastHelper.showToast(this, "请填写WiFi名称");
                        return;
                    }
                    if (TextUtils.isEmpty(wifiPasswordMsg)) {
                        ToastHelper.showToast(this, "请填写WiFi密码");
                    } else if (wifiPasswordMsg.length() < 8) {
                        ToastHelper.showToast(this, "密码不能少于8位");
                    } else {
                        startLoading("正在配置");
                        new Handler().postDelayed(new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                            @Override
                            public void run() {
                                setPara();
                            }
                        }, 1000);
                    }
                } else {
                    // Phone path: save() does its own checks for empty fields and for the current
                    // network.
                    save();
                }
                break;
        }
    }

    /**
     * Binds the views and reads isNew, which chooses the step text and every later path. It
     * finishes at once if isGPSEnable reports false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_setting3_layout);
        wifiName = findViewById(R.id.wifi_name);

        wifiPassword = findViewById(R.id.wifi_password);
        iv_arrow = findViewById(R.id.iv_arrow);
        tv_step4 = findViewById(R.id.tv_step4);

        saveBtn = findViewById(R.id.save_btn);
        saveBtn.setOnClickListener(this);

        iv_arrow.setOnClickListener(this);
        isNew = getIntent().getIntExtra("new_wifi_set", 0);
        tv_step4.setText(isNew != 0?R.string.wifi_setting4_1:R.string.wifi_setting4);
        initTitleBar();
        initListPopup();

        // finish() only queues the close; initialization has already completed above.
        if (!isGPSEnable()){
            ToastHelper.showToast(this,"打开GPS之后，可正常使用此功能");
            finish();
        }

    }

    /**
     * Removes all twelve message codes, nulls the popup so the handler ignores later messages, and
     * disconnects the commander.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(SET_PARA_SUCCESS);
        handler.removeMessages(SET_PARA_FAIL);
        handler.removeMessages(CONN_TEST_SUCCESS);
        handler.removeMessages(CONN_TEST_FAIL);
        handler.removeMessages(GET_WIFI_LIST_SUCCESS);
        handler.removeMessages(GET_WIFI_LIST_FAIL);
        handler.removeMessages(WRITE_GET_WIFI_LIST_FAIL);
        handler.removeMessages(WRITE_GET_WIFI_LIST_SUCCESS);
        handler.removeMessages(WRITE_CONN_TEST_FAIL);
        handler.removeMessages(WRITE_CONN_TEST_SUCCESS);
        handler.removeMessages(WRITE_SET_PARA_SUCCESS);
        handler.removeMessages(WRITE_SET_PARA_FAIL);
        // Works with the null check at the top of handleMessage; it also stops showListPopup from
        // opening anything.
        listPopupWindow = null;
        DeviceCommander.getInstance().disconnect();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the application context, so the WifiManager is not tied to this activity's
        // lifetime.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * keyCode 0 is KeyEvent.KEYCODE_UNKNOWN and finishes the activity; every key, including that
     * one, is still passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case 0:
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Delivered on the main thread by EventBus, so it can show a toast and call finish directly.
     */
    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void onMessageEventMain(BluetoothStateEvent state){
        switch (state.state){
            // State 1 closes the screen only on the device path (isNew != 0); the phone path
            // ignores it.
            case 1:
                if(isNew !=0){
                    ToastHelper.showToast(this, "蓝牙已断开");
                    finish();
                }
                break;
        }
    }


}
