/*
 * Hosts the app's four main pages in a non-swipeable pager that is switched by a bottom navigation
 * bar. On creation it binds FitPatchService, starts periodic location uploads, fetches the alarm
 * settings and registers a receiver for Bluetooth adapter changes. The bound service, the
 * heart-rate limits and the alarm flag array are all stored on the application singleton for other
 * code to read. When the phone's Bluetooth turns off during an upload, a handler message starts a
 * reconnect to the saved device address. EventBus events can also switch pages, and the back key
 * either offers to end a running test or exits after a second press. onDestroy undoes the binding,
 * location client, log upload task and receiver registration made in onCreate.
 */
package com.obvifen.ui.activity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obvifen.R;
import com.obvifen.common.UploadState;
import com.obvifen.ble.BleManager2;
import com.obvifen.event.BluetoothStateEvent;
import com.obvifen.event.CloseMeasureEvent;
import com.obvifen.event.DeviceEventMessage;
import com.obvifen.event.MeasureEvent;
import com.obvifen.event.ModeChangeEvent;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.model.LocationModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.ViewPagerFixed;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.ui.fragment.FamilyFragment;
import com.obvifen.ui.fragment.HomeFragment;
import com.obvifen.ui.fragment.MineFragment;
import com.obvifen.ui.fragment.ReportFragment;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
	public static final String TAG = "MainActivity";
	/**
	 * Class-wide flag for exitBy2Click: true only during the two-second window after a first back
	 * press; the timer thread writes it back to false.
	 */
	static Boolean isExit = false;

	private List<Fragment> list;
	private FragmentManager fragmentManager;
	private ViewPagerAdapter viewPagerAdapter;
	public LogUtil logUtil;
	public ViewPagerFixed viewPager;

	public BottomNavigationView navigation;

	public FitPatchService fitPatchService;

	private HomeFragment homeFragment;
	private ReportFragment reportFragment;
	private FamilyFragment familyFragment;
	private MineFragment mineFragment;
	private LocationClient mClient;

	/**
	 * Holds the last accepted fix; it is only assigned for GPS, network or offline location types.
	 */
	BDLocation mLoca;

	/**
	 * Rejects any tab change while the application reports a lock or a test is running; returning
	 * false keeps the previous tab highlighted. The pager positions 0 to 3 match the order in
	 * which initFragment adds the fragments.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener =
			new BottomNavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(@NonNull MenuItem item) {

					if (LienBaseApplication.getInstance().isLock() || TestManager.getInstance().isTesting()
					) {
						return false;
					}

					switch (item.getItemId()) {
						case R.id.navigation_home:
							viewPager.setCurrentItem(0);
							return true;
						case R.id.navigation_report:
							viewPager.setCurrentItem(1);
							return true;
						case R.id.navigation_family:
							viewPager.setCurrentItem(2);
							return true;
						case R.id.navigation_mine:
							viewPager.setCurrentItem(3);
							return true;
					}
					// Any menu id not listed above is refused in the same way.
					return false;
				}
			};

	/**
	 * Publishes the bound service to the application singleton, so other code reaches it there
	 * rather than through this activity.
	 */
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e("MainActivity", "      绑定service失败！！！");
			LogUtil.saveLog(BaseActivity.class,null,"ServiceDisconnected",null);
			// Clearing both references on disconnect means readers of the singleton see null
			// instead of a dead service.
			fitPatchService = null;
			LienBaseApplication.getInstance().setFitPatchService(fitPatchService);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.saveLog(BaseActivity.class,null,"ServiceConnected",null);
			// The cast holds only if the service returns a FitPatchBinder; any other binder type
			// throws ClassCastException here.
			fitPatchService = ((FitPatchService.FitPatchBinder) (service)).getService();
			LienBaseApplication.getInstance().setFitPatchService(fitPatchService);
			Log.e("MainActivity", "绑定service成功--");
		}
	};

	private BDAbstractLocationListener mListener = new BDAbstractLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location == null)
				return;
			int locType = location.getLocType();
			Log.i(TAG, "LocType=" + locType);

			// Any other location type, including the failure codes, ends the callback without
			// touching mLoca and without uploading.
			if (locType != BDLocation.TypeGpsLocation &&
					locType != BDLocation.TypeNetWorkLocation &&
					locType != BDLocation.TypeOffLineLocation) {
				return;
			}

			mLoca = location;
			StringBuffer sb = new StringBuffer(256);
			sb.append("time : ");
			sb.append(location.getTime());
			sb.append("\nlocType : ");// 定位类型
			sb.append(location.getLocType());
			sb.append("\nlocType description : ");// *****对应的定位类型说明*****
			sb.append(location.getLocTypeDescription());
			sb.append("\nlatitude : ");// 纬度
			sb.append(location.getLatitude());
			sb.append("\nlontitude : ");// 经度
			sb.append(location.getLongitude());
			sb.append("\nradius : ");// 半径
			sb.append(location.getRadius());
			sb.append("\nCountryCode : ");// 国家码
			sb.append(location.getCountryCode());
			sb.append("\nCountry : ");// 国家名称
			sb.append(location.getCountry());
			sb.append("\ncitycode : ");// 城市编码
			sb.append(location.getCityCode());
			sb.append("\ncity : ");// 城市
			sb.append(location.getCity());
			sb.append("\nDistrict : ");// 区
			sb.append(location.getDistrict());
			sb.append("\nStreet : ");// 街道
			sb.append(location.getStreet());
			sb.append("\naddr : ");// 地址信息
			sb.append(location.getAddrStr());
			sb.append("\nUserIndoorState: ");// *****返回用户室内外判断结果*****
			sb.append(location.getUserIndoorState());
			sb.append("\nDirection(not all devices have value): ");
			sb.append(location.getDirection());// 方向
			sb.append("\nlocationdescribe: ");
			sb.append(location.getLocationDescribe());// 位置语义化信息
			sb.append("\nPoi: ");// POI信息
			if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
				for (int i = 0; i < location.getPoiList().size(); i++) {
					Poi poi = (Poi) location.getPoiList().get(i);
					sb.append(poi.getName() + ";");
				}
			}
			if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
				sb.append("\nspeed : ");
				sb.append(location.getSpeed());// 速度 单位：km/h
				sb.append("\nsatellite : ");
				sb.append(location.getSatelliteNumber());// 卫星数目
				sb.append("\nheight : ");
				sb.append(location.getAltitude());// 海拔高度 单位：米
				sb.append("\ngps status : ");
				sb.append(location.getGpsAccuracyStatus());// *****gps质量判断*****
				sb.append("\ndescribe : ");
				sb.append("gps定位成功");
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
				if (location.hasAltitude()) {// *****如果当前定位结果包含海拔信息，就会返回true*****
					sb.append("\nheight : ");
					sb.append(location.getAltitude());// 单位：米
				}
				sb.append("\noperationers : ");// 运营商信息
				sb.append(location.getOperators());
				sb.append("\ndescribe : ");
				sb.append("网络定位成功");
			} else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
				sb.append("\ndescribe : ");
				sb.append("离线定位成功，离线定位结果也是有效的");
			} else if (location.getLocType() == BDLocation.TypeServerError) {
				sb.append("\ndescribe : ");
				sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
			} else if (location.getLocType() == BDLocation.TypeNetWorkException) {
				sb.append("\ndescribe : ");
				sb.append("网络不同导致定位失败，请检查网络是否通畅");
			} else if (location.getLocType() == BDLocation.TypeCriteriaException) {
				sb.append("\ndescribe : ");
				sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
			}

			// Each accepted fix is uploaded with the stored account id; passing null as the
			// callback means the upload's result is not handled here.
			LocationModel locationModel = new LocationModel();
			locationModel.accountId = PrefsHelper.getAccountId(MainActivity.this);
			locationModel.latitude = location.getLatitude();
			locationModel.longitude = location.getLongitude();

			UserService userService = new UserService(MainActivity.this);
			userService.uploadLocation(locationModel, null);
		}
	};


	/**
	 * The only message code mHandler acts on; other message codes are ignored.
	 */
	private final int BLE_DISCONNECT =111;
	/**
	 * A Handler built without a Looper uses the looper of the thread that creates it, here the
	 * activity's main thread, so bleDisConnect runs there.
	 */
	private Handler mHandler =  new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == BLE_DISCONNECT){
				bleDisConnect();
			}
		}
	};

	/**
	 * Sets the current device's status to 0 if there is one, broadcasts the connect state, then
	 * tries to reconnect. The reconnect happens only when the adapter is enabled and a non-empty
	 * saved address exists; otherwise it just logs why it stopped.
	 */
	final void bleDisConnect() {
		if (BleManager2.getInstance().currentDevice != null) {
			BleManager2.getInstance().currentDevice.status = 0;
		}
		BleManager2.getInstance().broadcastConnectState();
		String address = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
		if(BleManager2.getInstance().isBluetoothEnabled()) {
			if(!TextUtils.isEmpty(address)) {
				BleManager2.getInstance().connectByAddress(address);
			} else {
				Log.d(TAG, "Connected ble auto,but address is invalid");
			}
		} else {
			Log.d(TAG, "Connected ble auto,but mobile bluetooth is disable");
		}
	}

	/**
	 * position must be a valid index into the menu (0 to 3 here); an out-of-range value makes
	 * getItem throw.
	 */
	private void changeBottomTabSelect(int position) {
		navigation.getMenu().getItem(position).setChecked(true);
	}

	/**
	 * The first press arms a 2000 ms window and shows a toast; a second press inside that window
	 * exits. For example, presses at 0 s and 1.5 s exit the app. Presses at 0 s and 2.5 s only
	 * re-arm the window, because the timer has already cleared the flag.
	 */
	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;

			Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
			// Each first press creates a new Timer, whose background thread later resets isExit.
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			};
			timer.schedule(task, 2000);
		} else {
			LogUtil.saveLog(MainActivity.class,null,"PressKeyBack","exit app");
			// These preference writes decide the state seen on the next launch: login shown, not
			// measuring, measure model 0.
			PrefsHelper.setLoginShown(true,MainActivity.this);
			PrefsHelper.setMeasuring(false);
			PrefsHelper.setMeasureModel(0);

			// The service is stopped explicitly because System.exit ends the process at once, and
			// lifecycle callbacks such as onDestroy are not reached after it.
			stopService(new Intent(MainActivity.this, FitPatchService.class));
			System.exit(1);

		}
	}

	/**
	 * The order of additions fixes the pager positions: home 0, report 1, family 2, mine 3.
	 * fragmentManager must already be assigned, which onCreate does just before calling this.
	 */
	private void initFragment() {
		list = new ArrayList<>();
		homeFragment = new HomeFragment();
		list.add(homeFragment);
		reportFragment = new ReportFragment();
		familyFragment = new FamilyFragment();
		list.add(reportFragment);
		list.add(familyFragment);
		mineFragment = new MineFragment();
		list.add(mineFragment);
		viewPagerAdapter = new ViewPagerAdapter(fragmentManager, list);
		viewPager.setAdapter(viewPagerAdapter);
	}


	/**
	 * Configures the location client for a request every 5 * 60 * 1000 = 300000 ms, bd09ll
	 * coordinates, address data and GPS use. The listener is registered before start() so that
	 * results are delivered from the first fix on.
	 */
	private void initLocate() {
		mClient = new LocationClient(this);//创建定位对象
		//配置定位
		LocationClientOption option = new LocationClientOption();
		option.setScanSpan(5 * 60 * 1000);// 设置发起定位请求的间隔时间为5min
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		mClient.setLocOption(option);
		mClient.registerLocationListener(mListener);
		mClient.start();
	}

	/**
	 * Fetches the alarm settings and turns them into a model and a flag array. VIP users get 23
	 * flags and non-VIP users 7, and an empty response falls back to defaults. The heart-rate
	 * limits, the model and the array are then stored on the application singleton.
	 */
	private void requestAlarmSetting() {
		AlarmSettingService alarmSettingService = new AlarmSettingService(LienBaseApplication.getApplicationContext());
		alarmSettingService.getAlarmSetting(new ResponseCallback<AsynClient.HttpResponse>() {
			@Override
			public void onFailure(String message, Throwable e) {
				LogUtil.saveLog(MainActivity.class,null,"getAlarmSetting","fail");
				Log.e("MainActivity", "预警设置信息获取失败");
			}

			@Override
			public void onSuccess(AsynClient.HttpResponse data) {
				Log.e(MainActivity.this.getClass().getSimpleName(), "预警设置信息获取成功");
				boolean[] alarmSetLength = new boolean[7];             //非vip有效显示项
				boolean alarmSetLengthVip[] = new boolean[23];         //vip有效显示项
				AlarmSettingModel alarmSettingModel = null;

				// These defaults, max 100 and min 60, fill the non-VIP empty-response model; the
				// VIP empty branch sets the same numbers directly.
				int hr_max = 100;
				int hr_min = 60;
				if(PrefsHelper.isVip(LienBaseApplication.getApplicationContext())){
					// The default branch is taken only when data.data prints as an empty string.
					if(TextUtils.isEmpty(String.valueOf(data.data))){
						// VIP defaults: only the first two flags are on, matching asys and vfvta
						// set to true in the model, with tacVoice off.
						alarmSetLengthVip[0]=true;
						alarmSetLengthVip[1]=true;
						alarmSetLengthVip[2]=false;

						alarmSettingModel = new AlarmSettingModel();
						alarmSettingModel.asys = true;
						alarmSettingModel.vfvta = true;
						alarmSettingModel.tacVoice = false;
						alarmSettingModel.heartRateLimitMax = 100;
						alarmSettingModel.heartRateLimitMin = 60;
					}else{
						// The 23 indexes map to model fields in a fixed order, from asys at 0 to
						// stdalert at 22. Only cpt at index 9 is null-checked, and a null cpt
						// counts as false.
						alarmSettingModel = (AlarmSettingModel) data.parse(AlarmSettingModel.class);


						alarmSetLengthVip[0]=alarmSettingModel.asys;
						alarmSetLengthVip[1]=alarmSettingModel.vfvta;
						alarmSetLengthVip[2]=alarmSettingModel.tac;
						alarmSetLengthVip[3]=alarmSettingModel.brd;
						alarmSetLengthVip[4]=alarmSettingModel.vta;
						alarmSetLengthVip[5]=alarmSettingModel.vbrd;
						alarmSetLengthVip[6]=alarmSettingModel.nsvt;
						alarmSetLengthVip[7]=alarmSettingModel.vrt;
						alarmSetLengthVip[8]=alarmSettingModel.run;
						alarmSetLengthVip[9]=alarmSettingModel.cpt!=null?alarmSettingModel.cpt:false;
						alarmSetLengthVip[10]=alarmSettingModel.mti;
						alarmSetLengthVip[11]=alarmSettingModel.bgm;
						alarmSetLengthVip[12]=alarmSettingModel.tgm;
						alarmSetLengthVip[13]=alarmSettingModel.vpb;
						alarmSetLengthVip[14]=alarmSettingModel.ireg;
						alarmSetLengthVip[15]=alarmSettingModel.af;
						alarmSetLengthVip[16]=alarmSettingModel.pas;
						alarmSetLengthVip[17]=alarmSettingModel.mis;
						alarmSetLengthVip[18]=alarmSettingModel.pns;
						alarmSetLengthVip[19]=alarmSettingModel.pnp;
						alarmSetLengthVip[20]=alarmSettingModel.pnc;
						alarmSetLengthVip[21]=alarmSettingModel.stealert;
						alarmSetLengthVip[22]=alarmSettingModel.stdalert;


					}
				}else{
					// The non-VIP empty-response branch turns all seven flags off and keeps only
					// the default heart-rate limits.
					if(TextUtils.isEmpty(String.valueOf(data.data))){
						alarmSetLength[0]=false;
						alarmSetLength[1]=false;
						alarmSetLength[2]=false;
						alarmSetLength[3]=false;
						alarmSetLength[4]=false;
						alarmSetLength[5]=false;
						alarmSetLength[6]=false;

						alarmSettingModel = new AlarmSettingModel();
						alarmSettingModel.heartRateLimitMax = hr_max;
						alarmSettingModel.heartRateLimitMin = hr_min;
					}else{
						alarmSettingModel = (AlarmSettingModel) data.parse(AlarmSettingModel.class);

						// The non-VIP order differs from the VIP order. tac is index 0 here but
						// index 2 in the VIP array, so the two arrays are not interchangeable by
						// index.
						alarmSetLength[0]=alarmSettingModel.tac;
						alarmSetLength[1]=alarmSettingModel.brd;
						alarmSetLength[2]=alarmSettingModel.ireg;
						alarmSetLength[3]=alarmSettingModel.af;
						alarmSetLength[4]=alarmSettingModel.vpb;
						alarmSetLength[5]=alarmSettingModel.pas;
						alarmSetLength[6]=alarmSettingModel.mis;
					}
					// Replacing the reference makes setAlarmState receive the 7-entry array for
					// non-VIP users and the 23-entry array for VIP users.
					alarmSetLengthVip = alarmSetLength;
				}

				// Each of the four branches above assigns alarmSettingModel before it is read
				// here.
				int maxRate = alarmSettingModel.heartRateLimitMax;
				int minRate = alarmSettingModel.heartRateLimitMin;
				LienBaseApplication.getInstance().setHeartRateMax(maxRate);
				LienBaseApplication.getInstance().setHeartRateMin(minRate);
				LienBaseApplication.getInstance().setAlarmSettingModel(alarmSettingModel);
				LienBaseApplication.getInstance().setAlarmState(alarmSetLengthVip);
			}
		});

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity's window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main_lien260);

		getWindow().setFormat(PixelFormat.TRANSLUCENT); //让界面支持透明度
		viewPager = (ViewPagerFixed) findViewById(R.id.viewPager_main_activity);
		navigation = (BottomNavigationView) findViewById(R.id.navigation);
		// The listener must be attached after the views are found, since navigation is null before
		// findViewById.
		navigation.setOnNavigationItemSelectedListener(this.mOnNavigationItemSelectedListener);
		// A null tint list makes the bar draw its icons in their own colours instead of tinting
		// them.
		navigation.setItemIconTintList(null);

		// BIND_AUTO_CREATE starts the service if needed. Binding is asynchronous, so
		// fitPatchService stays null until onServiceConnected runs.
		bindService(new Intent(MainActivity.this, FitPatchService.class), conn, Service.BIND_AUTO_CREATE);

		initLocate();

		fragmentManager = getSupportFragmentManager();
		initFragment();

		// With swiping off, pages change only through setCurrentItem calls from the navigation
		// listener and from MeasureEvent.
		viewPager.setScrollable(false);

		logUtil = new LogUtil();
		// The upload task started here is stopped in onDestroy.
		logUtil.startUploadTask();

		this.requestAlarmSetting();
		this.checkAppForUpdate();
		this.checkGPSState();
		this.checkVIPExpire();

		// The receiver is registered on the application context, so it has to be unregistered on
		// that same context, as onDestroy does. onReceive reads only EXTRA_STATE, so the three
		// custom actions reach a real case only if they carry that extra.
		this.fitPatchBroadcastReciver = new BluetoothReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		iFilter.addAction("com.sdk.bleDevice.connectedState");
		iFilter.addAction("com.sdk.bleDevice.battery");
		iFilter.addAction("com.sdk.ble.testState");
		LienBaseApplication.getApplicationContext().registerReceiver(fitPatchBroadcastReciver,iFilter);
	}

	public void showExpireDialog() {
		BottomDialog.Builder build = new BottomDialog.Builder(this);
		build.setTipMessage(R.string.dialog_msg_vip_expire);
		build.setConfirmClickListener(R.string.I_know, new BottomDialog.OnConfirmClickListener() {
			@Override
			public void onClick(BottomDialog dialog) {
				dialog.dismiss();
			}
		});
		build.create().show();
	}

	/**
	 * days fills the placeholder in the expiring-message string resource.
	 */
	public void showExpiringDialog(Integer days) {
		BottomDialog.Builder build = new BottomDialog.Builder(this);
		build.setTipMessage(getString(R.string.dialog_msg_vip_expiring, days));
		build.setConfirmClickListener(R.string.I_know, new BottomDialog.OnConfirmClickListener() {
			@Override
			public void onClick(BottomDialog dialog) {
				dialog.dismiss();
			}
		});
		build.create().show();
	}

	/**
	 * Works out the whole days left until the VIP expiration time, rounded up. It shows the
	 * expiring dialog at 15, 10, 5, 3 or 1 days left and the expired dialog at 0. A dialog shows
	 * only if the stored notify time and user id do not already match the current ones. Both are
	 * stored at the moment a dialog is shown.
	 */
	public void checkVIPExpire(){
		UserModel user = LienBaseApplication.getInstance().mUserModel;
		if (user == null) {
			return;
		}

		String notifyTime = PrefsHelper.getNotifyTime();
		String curTime = TimeUtils.formatDate(System.currentTimeMillis());
		long userId = user.id;
		long notifyUserId = PrefsHelper.getNotifyUserId();
		// notifyState is true when a dialog was already shown for this same user at this same
		// formatted time, which suppresses both dialogs.
		boolean notifyState = notifyTime.equals(curTime) && userId == notifyUserId;
		Log.i(TAG, "notifyTime = " + notifyTime + ",curTime=" + curTime + ",userId=" + userId + ",notifyUserId=" + notifyUserId + ",isShowed = " + notifyState);
		if (!TextUtils.isEmpty(user.expirationTime)) {
			// expirationTime must match this pattern; otherwise the ParseException is caught, its
			// stack trace printed, and no dialog shows.
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date currentTime = new Date(System.currentTimeMillis());

			try {
				Date serverTime = sf.parse(user.expirationTime);

				// Milliseconds are converted to fractional days, then rounded up. For example, 2.3
				// days left gives 3 and shows the 3-day dialog. A value of -0.5 rounds up to 0 and
				// shows the expired dialog. A value of -1.2 gives -1, so nothing shows.
				float delta = (serverTime.getTime() - currentTime.getTime()) * 1.0f / 1000f / 3600f / 24f;
				int days = (int) Math.ceil(delta);

				Log.i(TAG,"计算剩余时间 " + delta +"天，服务到期剩余 "+days+" 天");

				if (days> 0 && days <= 15) {
					// Days between the listed values, such as 7, show nothing.
					if ((days == 15 || days == 10 || days == 5 || days == 3 || days == 1) && !notifyState) {
						PrefsHelper.setNotifyTime(curTime);
						PrefsHelper.setNotifyUserId(userId);
						showExpiringDialog(days);
					}
				}

				if (days == 0 && !notifyState) {
					PrefsHelper.setNotifyTime(curTime);
					PrefsHelper.setNotifyUserId(userId);
					showExpireDialog();

				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only STATE_OFF does more than log. It posts BluetoothStateEvent(1), and if an upload is in
	 * progress it also sets the MTU to 3 and queues a reconnect attempt.
	 */
	public class BluetoothReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields ERROR, which falls through to default and does nothing.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			switch (state) {
				case BluetoothAdapter.STATE_TURNING_ON:
				{
					Log.d("BluetoothReceiver", "STATE_TURNING_ON 手机蓝牙正在开启");

					break;
				}
				case BluetoothAdapter.STATE_ON:
				{
					Log.d("BluetoothReceiver", "STATE_ON 手机蓝牙开启");
					LogUtil.saveLog(MainActivity.class,null,"Bluetooth on",null);

					break;
				}
				case BluetoothAdapter.STATE_TURNING_OFF:
				{
					Log.d("BluetoothReceiver", "STATE_TURNING_OFF 手机蓝牙正在关闭");

					break;
				}
				case BluetoothAdapter.STATE_OFF:
				{
					Log.d("BluetoothReceiver", "STATE_OFF 手机蓝牙关闭");
					LogUtil.saveLog(MainActivity.class,null,"Bluetooth off",null);
					EventBus.getDefault().post(new BluetoothStateEvent(1));
					//手机蓝牙关闭
					if (UploadState.isUploading) {

						BleManager2.getInstance().setMtu(3);
						Log.e(TAG, " mtu change MainActivity BluetoothReceiver");
						// The message is queued on mHandler, so bleDisConnect runs after onReceive
						// has returned, not inside it.
						mHandler.sendEmptyMessage(BLE_DISCONNECT);
					}

					break;
				}
				default:
					break;
			}

		}
	}
	/**
	 * Assigned in onCreate; the null check in onDestroy guards against unregistering a receiver
	 * that was never registered.
	 */
	private BluetoothReceiver fitPatchBroadcastReciver;

	@Override
	protected void onDestroy() {
		// Tears down, in turn, the service binding, the location client, the log upload task and
		// the receiver from onCreate.
		super.onDestroy();
		if (conn != null) {
			unbindService(conn);
			// conn is nulled after unbinding, so the null check above skips any later unbind.
			conn = null;
		}

		mClient.disableLocInForeground(true);
		// Removing the listener before stopping the client means no further fixes reach the upload
		// code.
		mClient.unRegisterLocationListener(mListener);
		mClient.stop();
		if (logUtil != null) {
			logUtil.stopUploadTask();
		}
		if(fitPatchBroadcastReciver != null){
			LienBaseApplication.getApplicationContext().unregisterReceiver(fitPatchBroadcastReciver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogUtil.saveLog(MainActivity.class,null,"PressKeyBack","click");
			// Back opens the exit dialog only while a test is running with test mode 1. Any other
			// mode, or no test at all, goes to the double-press exit. Because of the
			// short-circuit, current is read only when a test is running.
			if (TestManager.getInstance().isTesting() && TestManager.getInstance().current.getTestMode() == 1) {
				showExitDialog();
			} else {
				exitBy2Click();
			}

		}
		return false;
	}

	/**
	 * event.page must be 0 to 3. This moves the pager and checks the tab directly. That does not
	 * pass through the navigation listener, so its lock and testing checks do not apply here.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEventMain(MeasureEvent event) {        //切换页面事件
		Log.i(MainActivity.class.getSimpleName(), "PageEvent " + event.page);
		viewPager.setCurrentItem(event.page);
		changeBottomTabSelect(event.page);

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEventMain(DeviceEventMessage event) {
		Log.e("ooooooooooooo", " envent = " + event.type + " , " + event.data);
		switch (event.type) {
			case 10:
				break;
			case 11:
				break;
			case 20:
				break;
			case 21:
				break;
			case 30:
				break;
			case 31:
				EventBus.getDefault().post(new ModeChangeEvent(10));
				break;
		}
	}

	/**
	 * Finish posts a CloseMeasureEvent carrying the current test mode, then closes the dialog.
	 * Continue closes the dialog and calls exitBy2Click, which after a fresh first press only arms
	 * the two-second window, so the app quits only on another back press.
	 */
	private void showExitDialog() {
		final View outerView = LayoutInflater.from(this).inflate(R.layout.exit_dialog, null);
		final PaceMakerDialog dialog = new PaceMakerDialog(this, outerView);
		TextView finishView = (TextView) outerView.findViewById(R.id.bt_finish);
		TextView exitView = (TextView) outerView.findViewById(R.id.bt_continue);
		finishView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG,"Click finish measure");
				EventBus eventBus = EventBus.getDefault();
				CloseMeasureEvent closeMeasureEvent = new CloseMeasureEvent(TestManager.getInstance().current.getTestMode());
				eventBus.post(closeMeasureEvent);
				dialog.dismiss();
			}
		});
		exitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				exitBy2Click();
			}
		});
		dialog.show();
		// With cancel turned off, back presses and outside touches cannot close the dialog; only
		// its two buttons do.
		dialog.setCancelable(false);
	}

}
