/*
 * Scans for BLE devices, lists them, and lets the user bind or unbind one by tapping its row.
 * onCreate builds the list and calls findDevice, which requires Bluetooth on, location on and
 * runtime permissions before it scans; the enable-Bluetooth result and permissionSuccess each call
 * findDevice again. Scan results replace list_device and refresh the adapter. The address stored
 * through PrefsHelper is the shared state: the adapter compares each row's address with it to pick
 * the bind or unbind label, a tap acts on that label, and ConnectStateReceiver finishes or fails a
 * pending bind using isBinding and bindBeginTime.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.obvifen.R;
import com.obvifen.ble.BleDevice2;
import com.obvifen.ble.BleManager2;
import com.obvifen.ble.ScanListener;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 绑定设备
 */
@RequiresApi(api = 23)
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BindDeviceActivity";
    /**
     * Request code for the enable-Bluetooth intent, matched in onActivityResult; permission
     * requests also use the value 1, but those results reach permissionSuccess instead.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;

    private ListView deviceListView;
    private TextView tv_empty;
    private Button findDeviceBtn;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The scan callback replaces this reference with the scanner's own list, so the adapter and
     * click listener must read the field each time rather than keep a copy.
     */
    List<BleDevice2> list_device;
    private ListAdapter listAdapter;
    /**
     * 目标绑定设备
     */
    private BleDevice2 bindDevice = null;
    /**
     * 标记是否正在绑定设备
     */
    private boolean isBinding = false;

    /**
     * 绑定标记时间
     */
    private long bindBeginTime = System.currentTimeMillis();

    /**
     * Registered at the end of onCreate and unregistered in onDestroy; the null check there covers
     * a create that failed before registration.
     */
    private ConnectStateReceiver receiver;

    /**
     * 连接设备
     */
    private void bindBleDevice() {
        //已绑定且已连接，绑定其它设备连接前需断开原绑定设备连接
        String bindedAddress = PrefsHelper.getBleAddress(this);
        // The old link is dropped only when an address is stored and a connection is live; the 600
        // ms sleep blocks the calling thread, the UI thread on a row tap, so the disconnect can
        // start before the new connect.
        if (!TextUtils.isEmpty(bindedAddress) && BleManager2.getInstance().isConnected()) {
            Log.e(TAG, "已绑定且已连接--" + bindedAddress);
            //断开连接
            BleManager2.getInstance().disconnectBle();
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (null != bindDevice) {
            String name = bindDevice.deviceName;
            String address = bindDevice.deviceAddress;
            Log.e(TAG, "连接设备--" + name + ",address=" + address);
            //本地记录当前绑定设备
            PrefsHelper.setBleName(this, name);
            PrefsHelper.setBleAddress(this, address);
            BleManager2.getInstance().connectByAddress(address);
        } else {
            Log.e(TAG, "BleDevice is null,forbid connect ");
        }
    }


    /**
     * 检测搜索结果
     */
    final void checkScanResult() {
        // Runs after every change to list_device, since swapping or clearing the list does not
        // refresh the ListView by itself.
        if (null == list_device || list_device.size() == 0) {
            deviceListView.setVisibility(View.GONE);
        } else {
            deviceListView.setVisibility(View.VISIBLE);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * 查找设备
     */
    private void findDevice() {
        // Checks run in a fixed order: Bluetooth, then location, then permissions. Each branch
        // that is not ready returns here, and the user's answer re-enters findDevice, so a scan
        // starts only after all three pass.
        if (!bluetoothAdapter.isEnabled()) {
            //蓝牙未打开，打开蓝牙
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, REQUEST_ENABLE_BT);
        } else if (!isGPSEnable()) {
            checkGPSState();
        } else {
            // The class already requires API 23, so the else branch that scans without a
            // permission check is reached only on older systems.
            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                if (checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    scanDevice();
                } else {
                    Log.i(TAG, "findDevice request permission");
                    // Request code 1 is the one permissionSuccess checks before it calls
                    // findDevice again.
                    requestPermissions(permissions, 1);
                }
            } else {
                scanDevice();
            }
        }

    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.fitpatch_bind);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    /**
     * 扫描设备
     */
    private void scanDevice() {
        // Reinstalling the listener here means a new scan re-enables row taps even while a bind
        // has them switched off.
        deviceListView.setOnItemClickListener(new ListItemClickListener());
        BleManager2.getInstance().startScan(new ScanListener() {
            @Override
            public void onScanResult(List<BleDevice2> bleDevices) {
                Log.i("ScanResult", "onScanResult bleDevices " + bleDevices.size());
                // The old list is emptied and shown before the field takes the new one. From then
                // on the adapter reads the exact list the scanner delivered.
                list_device.clear();
                checkScanResult();
                list_device = bleDevices;
                checkScanResult();
            }

            // Scan failures are ignored, so the list keeps whatever the last result showed.
            @Override
            public void onScanFailed(int errCode) {
            }
        });
    }

    /**
     * 取消绑定
     */
    private void unBindBleDevice() {
        bindDevice = null;
        // The DB rows are looked up by the stored address, so this must run before the address is
        // cleared just below.
        List<DBFitPatch> dbFitPatch = FitpatchDaoOpe.queryForMac(this, PrefsHelper.getBleAddress(this));
        FitpatchDaoOpe.deleteData(this, dbFitPatch);
        PrefsHelper.setBleAddress(this, "");
        PrefsHelper.setBleName(this, "");

        // Disconnect happens after the stored address is emptied, so a connection broadcast caused
        // by it finds no stored bind.
        BleManager2.getInstance().disconnectBle();
        ToastHelper.showToast(this, getString(R.string.unbind_device_success));
        // With the stored address now empty, the refresh shows the former device's row as bindable.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user declines to enable Bluetooth the screen closes; accepting re-runs
        // findDevice, which moves on to the location and permission checks.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                findDevice();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 4) {
            findDevice();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_left) {
            finish();
        } else if (id == R.id.find_device_btn) {
            findDevice();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_device_layout);
        //初始化标题栏
        initTitleBar();
        deviceListView = (ListView) findViewById(R.id.device_list);
        tv_empty = (TextView) this.findViewById(R.id.tv_empty);
        findDeviceBtn = (Button) findViewById(R.id.find_device_btn);
        findDeviceBtn.setOnClickListener(this);
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        list_device = new ArrayList<>();
        listAdapter = new ListAdapter();
        deviceListView.setAdapter(listAdapter);
        // The click listener is set here and again at each scan, because a bind removes it.
        deviceListView.setOnItemClickListener(new ListItemClickListener());
        deviceListView.setEmptyView(tv_empty);
        // findDevice is called before the receiver is registered, so a Bluetooth state change
        // during that call is not seen here.
        findDevice();
        receiver = new ConnectStateReceiver();
        IntentFilter filter = new IntentFilter();
        // Custom broadcast whose int extra "Flag" carries a connection state; the receiver logs it
        // but decides on BleManager2's isConnected.
        filter.addAction("com.sdk.bleDevice.connectedState");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != receiver) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        if (requestCode == 1) {
            Log.i(TAG, " request permission permissionSuccess ");
            findDevice();
        }
    }

    class ListAdapter extends BaseAdapter {

        public ListAdapter() {
            super();
        }

        public int getCount() {
            // A null or empty list yields 0 rows, which lets setEmptyView show tv_empty.
            if (null == list_device || list_device.size() == 0) {
                return 0;
            }
            return list_device.size();
        }

        public Object getItem(int position) {
            return list_device.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            View v = null;
            // Standard view recycling: a fresh row is inflated once and its TextViews cached in a
            // ViewHolder tag, which the click listener reads back later.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                v = LayoutInflater.from(BindDeviceActivity.this).inflate(R.layout.bind_device_item_layout, null);
                viewHolder.deviceNameMsg = (TextView) v.findViewById(R.id.device_name_msg);
                viewHolder.deviceBindStateMsg = (TextView) v.findViewById(R.id.device_bind_state_msg);
                viewHolder.serialnumber = (TextView) v.findViewById(R.id.serialnumber);
                v.setTag(viewHolder);
            } else {
                v = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }
            BleDevice2 ble = list_device.get(position);
            String name = ble.deviceName;
            // The stored address is empty after unbind or a failed bind, so no row matches and all
            // show the bind action.
            String bindedAddress = PrefsHelper.getBleAddress(BindDeviceActivity.this);
            viewHolder.deviceNameMsg.setText(name);
            // A row counts as bound when its address equals the stored bind address, so of two
            // devices sharing a name only the bound one shows as bound.
            if (ble.deviceAddress.equals(bindedAddress)) {
                viewHolder.deviceBindStateMsg.setText(getString(R.string.unbind_device));
                viewHolder.deviceBindStateMsg.setTextColor(getResources().getColor(R.color.unbind_color));
            } else {
                viewHolder.deviceBindStateMsg.setText(getString(R.string.bind_device));
                viewHolder.deviceBindStateMsg.setTextColor(getResources().getColor(R.color.bind_color));
            }

            // Serial number comes from the scanned deviceId, or else from the saved DB record for
            // this MAC. If neither exists the serial line is hidden and the name uses 14sp; if one
            // is found the name shrinks to 12sp to fit above it.
            String serialnumber = ble.deviceId;
            if (TextUtils.isEmpty(serialnumber)) {
                DBFitPatch dbFitPatch=  FitpatchDaoOpe.queryByMac(ble.deviceAddress);
                if (null!=dbFitPatch&&!TextUtils.isEmpty(dbFitPatch.serialNumber)){
                    serialnumber=  dbFitPatch.serialNumber;
                }
            }
            if (TextUtils.isEmpty(serialnumber)) {
                viewHolder.serialnumber.setVisibility(View.GONE);
                viewHolder.deviceNameMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                viewHolder.serialnumber.setVisibility(View.VISIBLE);
                viewHolder.serialnumber.setText(serialnumber);
                viewHolder.deviceNameMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }

            return v;
        }
    }


    private class ViewHolder {
        TextView deviceNameMsg;
        TextView deviceBindStateMsg;
        TextView serialnumber;
    }

    /**
     * 列表点击事件
     */
    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The action is chosen from the text the row shows, not from device state. A row
            // showing the binding label matches neither string resource, so tapping it does
            // nothing.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            String bindStateMsg = viewHolder.deviceBindStateMsg.getText().toString();
            if (TextUtils.isEmpty(bindStateMsg)) {
                return;
            }
            if (getString(R.string.bind_device).equals(bindStateMsg)) {
                viewHolder.deviceBindStateMsg.setText(R.string.binding_device);
                //打开蓝牙
                if (!bluetoothAdapter.isEnabled()) {
                    // enable() is asynchronous; the 2000 ms sleep on the UI thread gives the
                    // adapter time to turn on before the connect attempt.
                    bluetoothAdapter.enable();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                isBinding = true;
                // Start time for the receiver's 5-second timeout, which is measured from this tap.
                bindBeginTime = System.currentTimeMillis();
                bindDevice = list_device.get(position);

                Log.i(TAG, "绑定设备");
                bindBleDevice();
                // Taps stay disabled until the receiver reinstalls the listener on success or
                // timeout, or a new scan does.
                deviceListView.setOnItemClickListener(null);//绑定期间禁止再弹起绑定连接
            } else if (getString(R.string.unbind_device).equals(bindStateMsg)) {
                Log.i(TAG, "解绑设备");
                unBindBleDevice();
                // Clears any pending bind so later connection broadcasts are not treated as a bind
                // result.
                isBinding = false;
            }
        }
    }


    class ConnectStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sdk.bleDevice.connectedState".equals(action)) {
                int flag = intent.getIntExtra("Flag", BluetoothProfile.STATE_DISCONNECTED);
                Log.d(TAG, "Receive connected " + BleManager2.getInstance().isConnected()
                        + ",flag=" + flag + ",isBinding=" + isBinding);
                // Connection broadcasts that arrive while no bind is pending are ignored.
                if (isBinding) {
                    if (BleManager2.getInstance().isConnected()) {//连接成功
                        Log.e(TAG, "成功连接蓝牙");
                        // bindDevice was set in the same tap that set isBinding, before
                        // bindBleDevice started the connect.
                        String name = bindDevice.deviceName;
                        String address = bindDevice.deviceAddress;
                        isBinding = false;
                        //绑定成功
                        DBFitPatch dbFitPatch=  new DBFitPatch();
                        dbFitPatch.setDeviceName(name);
                        dbFitPatch.setDeviceAdress(address);
                        FitpatchDaoOpe.saveData(BindDeviceActivity.this,dbFitPatch);
                        Log.e(TAG, "成功绑定设备--" + name + ",address=" + address);
                        deviceListView.setOnItemClickListener(new ListItemClickListener());

                        listAdapter.notifyDataSetChanged();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 2000);

                        Toast.makeText(BindDeviceActivity.this, R.string.bind_device_success, Toast.LENGTH_SHORT).show();
                    } else {
                        // The timeout is checked only when a not-connected broadcast arrives.
                        // Example: a broadcast 3000 ms after the tap leaves the bind pending, and
                        // one at 6000 ms fails it. With no broadcast at all, the bind stays
                        // pending and taps stay disabled.
                        long bindTime =  System.currentTimeMillis() - bindBeginTime;
                        Log.i(TAG, "绑定时长 " + bindTime);
                        if (bindTime > 5*1000) {//绑定超时
                            Log.e(TAG, "绑定失败！");
                            isBinding = false;
                            // Clearing the stored address makes the refresh below show the bind
                            // label on every row again.
                            PrefsHelper.setBleAddress(BindDeviceActivity.this, "");
                            PrefsHelper.setBleName(BindDeviceActivity.this, "");

                            deviceListView.setOnItemClickListener(new ListItemClickListener());

                            listAdapter.notifyDataSetChanged();
                            Toast.makeText(BindDeviceActivity.this, R.string.bind_device_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            // A Bluetooth-off event empties the list, since the scanned devices can no longer be
            // reached.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        //关闭蓝牙后清理list
                        list_device.clear();
                        checkScanResult();
                        break;
                }
            }
        }
    }

}
