/*
 * Lets the user scan for BLE devices, bind or unbind one from a list, and then moves on once a
 * bind succeeds. onCreate wires up the list and a broadcast receiver, then calls findDevice.
 * findDevice checks, in turn, that Bluetooth is on, GPS is on and location and Bluetooth
 * permissions are granted, and only then starts a scan whose results replace the list. Tapping a
 * row reads its status text to choose between bindBleDevice, which saves the address and connects,
 * and unBindBleDevice, which clears it. The flags isBinding, bindBeginTime and misConnectNew carry
 * a bind attempt from the tap, through the receiver's connection broadcasts, to the event-bus
 * handler.
 */
package com.norvotix.sdk.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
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

import com.norvotix.sdk.utils.JumpToActivityUtils;
import com.norvotix.sdk.utils.LienUserInformationUtils;
import com.obvifen.R;
import com.obvifen.ble.BleDevice2;
import com.obvifen.ble.BleManager2;
import com.obvifen.ble.ScanListener;
import com.obvifen.event.CloseMeasureEvent;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.activity.BaseActivity;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * API 23 is required because findDevice calls checkSelfPermission and requestPermissions directly.
 */
@RequiresApi(api = 23)
public class NorvoTixLienBindBleDeviceActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "BindDeviceActivity";

	private TextView tv_title_name, tv_empty;
	private ImageView iv_left, iv_right;
	private TextView tv_right;

	/**
	 * Request code for the enable-Bluetooth dialog, matched in onActivityResult; the permission
	 * request reuses the value 1 but is answered through permissionSuccess instead.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothManager bluetoothManager;
	private ListView deviceListView;
	private ListAdapter listAdapter;
	private Button findDeviceBtn;
	/**
	 * The adapter reads this list directly, so every change must be followed by checkScanResult or
	 * notifyDataSetChanged.
	 */
	List<BleDevice2> list_device;
	/**
	 * Set when a row is tapped to bind, read by bindBleDevice and by the receiver on success, and
	 * set back to null by unBindBleDevice.
	 */
	private BleDevice2 bindDevice = null;
	/**
	 * True from a bind tap until the receiver sees either a connection or a timeout; connection
	 * broadcasts are ignored while it is false.
	 */
	private boolean isBinding = false;
	private ConnectStateReceiver receiver;
	/**
	 * Reset on each bind tap; the receiver reports failure once more than 5000 ms have passed
	 * since that reset.
	 */
	private long bindBeginTime = System.currentTimeMillis();

	/**
	 * If an earlier address is saved and still connected, disconnects it and waits 600 ms before
	 * connecting the chosen device; the outcome arrives later through ConnectStateReceiver.
	 */
	private void bindBleDevice() {
		// 先解除上次绑定设备
		String lastAdress = PrefsHelper.getBleAddress(this);
		if (!TextUtils.isEmpty(lastAdress) && BleManager2.getInstance().isConnected()) {
			Log.e(TAG, "已绑定且已连接--" + lastAdress);
			BleManager2.getInstance().disconnectBle();
			try {
				Thread.sleep(600);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		// The name and address are saved before connecting. getView compares each row against the
		// saved address, and the failure path in ConnectStateReceiver clears both again.
		if (bindDevice != null) {
			String deviceName = bindDevice.deviceName;
			String deviceAddress = bindDevice.deviceAddress;
			Log.e(TAG, "连接设备--" + deviceName + ",address=" + deviceAddress);
			PrefsHelper.setBleName(this, deviceName);
			PrefsHelper.setBleAddress(this, deviceAddress);
			BleManager2.getInstance().connectByAddress(deviceAddress);
		} else {
			Log.e(TAG, "BleDevice is null,forbid connect ");
		}
	}

	/**
	 * Called after each change to list_device; hiding the list when it is empty leaves the
	 * tv_empty view showing.
	 */
	final void checkScanResult() {
		if (list_device == null || list_device.size() == 0) {
			deviceListView.setVisibility(View.GONE);
		} else {
			deviceListView.setVisibility(View.VISIBLE);
		}
		listAdapter.notifyDataSetChanged();
	}



	/**
	 * Becomes true only when the receiver confirms a bind, is reset in onDestroy, and gates both
	 * branches of onMessageEventMain.
	 */
	public boolean misConnectNew = false;
	/**
	 * Each blocking check hands off to another screen and comes back here: onActivityResult after
	 * the Bluetooth prompt, request code 4 after GPS settings, and permissionSuccess after the
	 * permission prompt. All checks therefore run again until every one passes.
	 */
	private void findDevice() {
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			if(isGPSEnable()){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					//检查是否拥有定位权限，适配 6.0 动态权限
					int checkCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
					int checkFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
					int checkBI = checkSelfPermission(Manifest.permission.BLUETOOTH);
					int checkBEI = checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
					// All four permissions must be granted; if even one is missing, all four are
					// requested again.
					if (checkCoarse == PackageManager.PERMISSION_GRANTED
							&& checkFine == PackageManager.PERMISSION_GRANTED
							&& checkBI == PackageManager.PERMISSION_GRANTED
							&& checkBEI == PackageManager.PERMISSION_GRANTED) {
						scanDevice();
					} else {
						Log.i(TAG,"findDevice request permission");
						requestPermissions(new String[]{Manifest.permission.BLUETOOTH,Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},1);
					}
				}else{
					scanDevice();
				}
			}else{
				checkGPSState();
			}


		}
	}


	/**
	 * Passes the "activity" extra to buildPluginData and closes the screen; it is reached only
	 * from onMessageEventMain after a bind succeeded here.
	 */
	private void goActivity() {
		String activity =getIntent().getStringExtra("activity");
		LienUserInformationUtils.buildPluginData(NorvoTixLienBindBleDeviceActivity.this,activity);
		finish();
	}

	private void initTitleBar() {
		iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);

		tv_title_name.setText(R.string.norvotix_bind_device_title);
		iv_left.setOnClickListener(this);
		iv_right.setVisibility(View.GONE);

		TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT) {
			// Cancelling the enable dialog closes the screen; any other result code is ignored.
			if (resultCode == Activity.RESULT_OK) {
				findDevice();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		}else if(requestCode == 4){
			// back from the GPS settings screen
			findDevice();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_left:
				finish();
				break;
			case R.id.find_device_btn:
				findDevice();
				break;
			default:
				break;
		}
	}

	/**
	 * Read from the "type" extra, default 0; when it is 10, onDestroy leaves the connection and
	 * polling running.
	 */
	private int mType =0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kangaroo_health_lien_bind_ble_device);
		initTitleBar();

		mType = getIntent().getIntExtra("type",0);
		deviceListView = (ListView) this.findViewById(R.id.device_list);
		tv_empty = (TextView) this.findViewById(R.id.tv_empty);
		findDeviceBtn = (Button) this.findViewById(R.id.find_device_btn);
		findDeviceBtn.setOnClickListener(this);

		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		list_device = new ArrayList<BleDevice2>();
		listAdapter = new ListAdapter();
		deviceListView.setAdapter(listAdapter);
		deviceListView.setOnItemClickListener(new ListItemClickListener());
		deviceListView.setEmptyView(tv_empty);
		findDevice();
		// Listens for the connection-state action and adapter state changes; it stays registered
		// from here until onDestroy.
		receiver = new ConnectStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sdk.bleDevice.connectedState");
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver, filter);
		// Polling starts with the screen, stops in onDestroy unless mType is 10, and is restarted
		// by the code-11 event.
		BleManager2.getInstance().startPolling();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if(mType!=10) {
			BleManager2.getInstance().disconnectBle();
			BleManager2.getInstance().stopPolling();
		}

		misConnectNew=false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void scanDevice() {
		// Puts the row click listener back, because a bind tap removes it and a new scan should
		// make rows tappable again.
		deviceListView.setOnItemClickListener(new ListItemClickListener());
		BleManager2.getInstance().startScan(new ScanListener() {
			@Override
			public void onScanResult(List<BleDevice2> bleDevices) {
				Log.i("ScanResult", "onScanResult bleDevices "+bleDevices.size());
				// The list is emptied and redrawn before the new results are assigned. From then
				// on, list_device refers to the list the scanner passed in, so the receiver's
				// later clear() acts on that same object.
				list_device.clear();
				checkScanResult();
				list_device = bleDevices;
				checkScanResult();
			}

			@Override
			public void onScanFailed(int errorCode) {

			}
		});
	}

	/**
	 * Stored records must be queried by the saved address before that address is cleared below;
	 * clearing first would look up the empty value instead.
	 */
	private void unBindBleDevice() {
		bindDevice = null;
		List<DBFitPatch> db_device = FitpatchDaoOpe.queryForMac(this,PrefsHelper.getBleAddress(this));
		FitpatchDaoOpe.deleteData(this,db_device);
		PrefsHelper.setBleAddress(this, "");
		PrefsHelper.setBleName(this, "");
		BleManager2.getInstance().disconnectBle();
		ToastHelper.showToast(this, getString(R.string.unbind_device_success));
		// The redraw makes getView compare each row against the now-cleared saved address.
		listAdapter.notifyDataSetChanged();
	}

	class ListAdapter extends BaseAdapter {

		public ListAdapter() {
		}

		@Override
		public int getCount() {
			// A null or empty list gives a count of 0, which lets setEmptyView show tv_empty.
			return (list_device == null || list_device.size() == 0) ? 0 : list_device.size();
		}

		@Override
		public Object getItem(int position) {
			return list_device.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(NorvoTixLienBindBleDeviceActivity.this).inflate(R.layout.bind_device_item_layout, null);
				holder.deviceNameMsg = (TextView) convertView.findViewById(R.id.device_name_msg);
				holder.deviceBindStateMsg = (TextView) convertView.findViewById(R.id.device_bind_state_msg);
				holder.serialnumber = (TextView) convertView.findViewById(R.id.serialnumber);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			BleDevice2 bleDevice = list_device.get(position);
			String deviceName = bleDevice.deviceName;

			String bindedAddress = PrefsHelper.getBleAddress(NorvoTixLienBindBleDeviceActivity.this);
			holder.deviceNameMsg.setText(deviceName);
			// A row counts as bound when its device address equals the saved address: patches of
			// one model share a name, so only the bound one shows the unbind text.
			if (bleDevice.deviceAddress.equals(bindedAddress)) {
				holder.deviceBindStateMsg.setText(getString(R.string.norvotix_unbind_device));
				holder.deviceBindStateMsg.setTextColor(getResources().getColor(R.color.unbind_color));
			} else {
				holder.deviceBindStateMsg.setText(getString(R.string.norvotix_bind_device));
				holder.deviceBindStateMsg.setTextColor(getResources().getColor(R.color.bind_color));
			}

			// The serial comes from the scan data, falling back to the stored record with the same
			// address. With no serial, the serial view is hidden and the name is drawn at 14sp;
			// otherwise the name shrinks to 12sp above the serial.
			String serialnumber = bleDevice.deviceId;
			if(TextUtils.isEmpty(serialnumber)){
				DBFitPatch db_device = FitpatchDaoOpe.queryByMac(bleDevice.deviceAddress);
				if(db_device!=null&&!TextUtils.isEmpty(db_device.serialNumber)){
					serialnumber = db_device.serialNumber;
				}
			}
			if (TextUtils.isEmpty(serialnumber)) {
				holder.serialnumber.setVisibility(View.GONE);
				holder.deviceNameMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			} else {
				holder.serialnumber.setVisibility(View.VISIBLE);
				holder.serialnumber.setText(serialnumber);
				holder.deviceNameMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}
			return convertView;
		}
	}

	private class ViewHolder {
		TextView deviceNameMsg;
		TextView deviceBindStateMsg;
		TextView serialnumber;
	}

	private class ListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's current status text decides the action: the bind string starts a bind, the
			// unbind string unbinds, and the in-progress string or empty text does nothing.
			// Matching goes through getString, so it follows the strings of the current locale.
			ViewHolder holder = (ViewHolder) view.getTag();
			String currentState = holder.deviceBindStateMsg.getText().toString();
			if(!TextUtils.isEmpty(currentState)){
				if (getString(R.string.norvotix_bind_device).equals(currentState)) {
					holder.deviceBindStateMsg.setText(R.string.norvotix_binding_device);
					if (!bluetoothAdapter.isEnabled()) {
						// Bluetooth is switched on here, followed by a 2000 ms pause before the
						// connect is attempted.
						bluetoothAdapter.enable();
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					isBinding = true;
					bindBeginTime = System.currentTimeMillis();
					bindDevice = list_device.get(position);
					Log.i(TAG, "绑定设备");
					bindBleDevice();
					// With no listener, further taps are ignored until the receiver restores it on
					// success or timeout, or scanDevice runs again.
					deviceListView.setOnItemClickListener(null);
				} else if (getString(R.string.norvotix_unbind_device).equals(currentState)) {
					Log.i(TAG, "解绑设备");
					unBindBleDevice();
					isBinding = false;
				}
			}
		}
	}

	/**
	 * While isBinding is set, each connection broadcast either completes the bind or checks the
	 * timeout. A connected state saves a DBFitPatch record, restores taps and sets misConnectNew.
	 * A disconnected state fails only after 5000 ms: for example, a broadcast at 3200 ms does
	 * nothing, and the next one at 5100 ms clears the saved name and address and shows the failure
	 * toast.
	 */
	class ConnectStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sdk.bleDevice.connectedState".equals(action)) {
				// The flag extra is only logged; the decision rests on isConnected().
				int flag = intent.getIntExtra("Flag", 0);
				Log.d(TAG, "Receive connected " + BleManager2.getInstance().isConnected() + ",flag=" + flag + ",isBinding=" + isBinding);
				if (isBinding) {
					if (BleManager2.getInstance().isConnected()) {
						Log.e(TAG, "成功连接蓝牙");
						String deviceName = bindDevice.deviceName;
						String deviceAddress = bindDevice.deviceAddress;
						isBinding = false;
						DBFitPatch data = new DBFitPatch();
						data.setDeviceName(deviceName);
						data.setDeviceAdress(deviceAddress);
						FitpatchDaoOpe.saveData(NorvoTixLienBindBleDeviceActivity.this, data);
						Log.e(TAG, "成功绑定设备--" + deviceName + ",address=" + deviceAddress);
						deviceListView.setOnItemClickListener(new ListItemClickListener());
						listAdapter.notifyDataSetChanged();
						misConnectNew = true;
						Toast.makeText(NorvoTixLienBindBleDeviceActivity.this, R.string.norvotix_bind_device_success, Toast.LENGTH_SHORT).show();
					} else {
						long d = System.currentTimeMillis() - bindBeginTime;
						Log.i(TAG, "绑定时长 " + d);
						if (d > 5000) {
							Log.e(TAG, "绑定失败！");
							isBinding = false;
							PrefsHelper.setBleAddress(NorvoTixLienBindBleDeviceActivity.this, "");
							PrefsHelper.setBleName(NorvoTixLienBindBleDeviceActivity.this, "");
							deviceListView.setOnItemClickListener(new ListItemClickListener());
							listAdapter.notifyDataSetChanged();
							Toast.makeText(NorvoTixLienBindBleDeviceActivity.this, R.string.norvotix_bind_device_fail, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			// Bluetooth switching off empties the list; other adapter states leave it as is.
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (state == BluetoothAdapter.STATE_OFF) {
					list_device.clear();
					checkScanResult();
				}
			}
		}
	}

	/**
	 * Acts only after this screen confirmed a bind: code 12 moves on through goActivity, and code
	 * 11 shows a toast, cancels the bind and restarts polling. Any other code is ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEventMain(CloseMeasureEvent event) {
		if(event.code==12){
			if(misConnectNew) {
				goActivity();
			}
		}else if(event.code==11){
			if(misConnectNew){
				ToastHelper.showToast(this, "绑定设备上传服务器失败，请重新绑定");
				JumpToActivityUtils.cancelBindDevice();
				BleManager2.getInstance().startPolling();
			}
		}
	}
	@Override
	public void permissionSuccess(int requestCode) {
		super.permissionSuccess(requestCode);
		if(requestCode ==1){
			Log.i(TAG," request permission permissionSuccess ");
			findDevice();
		}

	}


}
