/*
 * Loads the user's alarm settings from AlarmSettingService, shows them as a list of on/off flags,
 * lets the user edit the high and low heart-rate thresholds, and sends everything back when
 * leaving the screen. onCreate builds the title bar and calls getAlarmSetting. Its asynchronous
 * success callback fills isOff, copies the thresholds and model into the LienBaseApplication
 * singleton, and only then builds the list in initAlarmSettingView. The isOff layout depends on
 * PrefsHelper.isVip: 23 entries for VIP users, 7 for others. setAlarmSettingInfo reads isOff back
 * in that same layout, so load and save must agree on both index order and VIP status.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.obvifen.R;
import com.obvifen.model.AlarmSettingModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.AlarmSettingService;
import com.obvifen.ui.adapter.AlarmAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

/**
 * @desc 心电预警设置
 */
public class AlarmSettingActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = "AlarmSettingActivity";

	private TextView tv_title_name;
	private ImageView iv_left;
	private ImageView iv_right;
	private TextView tv_right;

	/**
	 * Created only in initAlarmSettingView, so it stays null until a load has succeeded.
	 */
	private AlarmAdapter alarmAdapter;
	/**
	 * Thresholds are kept as strings because they travel as string extras to and from the
	 * threshold editor. They are parsed back to integers only when saving.
	 */
	String heartRateLimitMax = "100";
	String heartRateLimitMin = "60";
	/**
	 * Request codes for startActivityForResult. onActivityResult uses them to tell which threshold
	 * came back.
	 */
	private static final int HEART_RATE_MAX = 21;
	private static final int HEART_RATE_MIN = 22;
	/**
	 * Holds one flag per list row, in a VIP-dependent order. It stays null until getAlarmSetting
	 * succeeds, and setAlarmSettingInfo treats null as nothing to save.
	 */
	boolean[] isOff;

	/**
	 * 获取心电预警信息
	 */
	final void getAlarmSetting() {
		// With no network the method returns before any request, so isOff and the list are never
		// built.
		if (!NetworkUtils.isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog is hidden in both callbacks, so every request that starts also closes it.
		LoadingDialog.createLoadingDialog(this, getString(R.string.data_logining));

		AlarmSettingService alarmSettingService = new AlarmSettingService(this);
		alarmSettingService.getAlarmSetting(new ResponseCallback<AsynClient.HttpResponse>() {
			@Override
			public void onFailure(String errorMsg, Throwable throwable) {
				LogUtil.saveLog(AlarmSettingActivity.class, null, "getAlarmSetting", "fail because of:" + errorMsg);
				Log.d(TAG, "\u9884\u8b66\u8bbe\u7f6e\u4fe1\u606f\u83b7\u53d6\u5931\u8d25");
				LoadingDialog.hideLoadingDialog();
				ToastHelper.showToast(AlarmSettingActivity.this, errorMsg);
			}

			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				LoadingDialog.hideLoadingDialog();
				Log.d(TAG, "\u9884\u8b66\u8bbe\u7f6e\u4fe1\u606f\u83b7\u53d6\u6210\u529f");

				AlarmSettingModel alarmSettingModel;
				if (PrefsHelper.isVip(AlarmSettingActivity.this)) {// VIP用户
					// VIP layout: index 0 is asys and index 1 is vfvta, both forced true. Indices
					// 2 to 22 follow the model fields in the order setAlarmSettingInfo writes them
					// back.
					isOff = new boolean[23];

					// An empty body means the user has no stored settings. The VIP defaults give
					// [true, true, false, …] over 23 entries and thresholds of 100 and 60.
					if (TextUtils.isEmpty(String.valueOf(response.body))) {// 无预警设置时使用默认值
						// 前两个位置默认为true
						isOff[0] = true;
						isOff[1] = true;
						isOff[2] = false;
						alarmSettingModel = new AlarmSettingModel();
						alarmSettingModel.asys = true;
						alarmSettingModel.vfvta = true;
						alarmSettingModel.tacVoice = false;
						alarmSettingModel.heartRateLimitMax = 100;// 心电预警阈值设置最大值
						alarmSettingModel.heartRateLimitMin = 60;// 心电预警阈值设置最小值
					} else {
						alarmSettingModel = (AlarmSettingModel) response.parse(AlarmSettingModel.class);
						isOff[0] = true;
						isOff[1] = true;
						isOff[2] = alarmSettingModel.tac;
						isOff[3] = alarmSettingModel.brd;
						isOff[4] = alarmSettingModel.vta;
						isOff[5] = alarmSettingModel.vbrd;
						isOff[6] = alarmSettingModel.nsvt;
						isOff[7] = alarmSettingModel.vrt;
						isOff[8] = alarmSettingModel.run;
						isOff[9] = alarmSettingModel.cpt;
						isOff[10] = alarmSettingModel.mti;
						isOff[11] = alarmSettingModel.bgm;
						isOff[12] = alarmSettingModel.tgm;
						isOff[13] = alarmSettingModel.vpb;
						isOff[14] = alarmSettingModel.ireg;
						isOff[15] = alarmSettingModel.af;
						isOff[16] = alarmSettingModel.pas;
						isOff[17] = alarmSettingModel.mis;
						isOff[18] = alarmSettingModel.pns;
						isOff[19] = alarmSettingModel.pnp;
						isOff[20] = alarmSettingModel.pnc;
						isOff[21] = alarmSettingModel.stealert;
						isOff[22] = alarmSettingModel.stdalert;
					}
				} else {//非VIP用户
					// Non-VIP layout has 7 entries: tac, brd, ireg, af, vpb, pas, mis. In the
					// defaults every entry is false.
					isOff = new boolean[7];
					if (TextUtils.isEmpty(String.valueOf(response.body))) {// 无预警设置时使用默认值
						isOff[0] = false;
						isOff[1] = false;
						isOff[2] = false;
						isOff[3] = false;
						isOff[4] = false;
						isOff[5] = false;
						isOff[6] = false;
						alarmSettingModel = new AlarmSettingModel();
						alarmSettingModel.heartRateLimitMax = 100;
						alarmSettingModel.heartRateLimitMin = 60;
					} else {
						alarmSettingModel = (AlarmSettingModel) response.parse(AlarmSettingModel.class);
						isOff[0] = alarmSettingModel.tac;
						isOff[1] = alarmSettingModel.brd;
						isOff[2] = alarmSettingModel.ireg;
						isOff[3] = alarmSettingModel.af;
						isOff[4] = alarmSettingModel.vpb;
						isOff[5] = alarmSettingModel.pas;
						isOff[6] = alarmSettingModel.mis;
					}
				}

				// The thresholds come from the model, so parsed settings override the field
				// defaults. The default model gives "100" and "60".
				heartRateLimitMax = String.valueOf(alarmSettingModel.heartRateLimitMax);
				heartRateLimitMin = String.valueOf(alarmSettingModel.heartRateLimitMin);
				// The application singleton keeps the thresholds, the model and the flag array.
				// setAlarmSettingInfo later edits that stored model in place.
				LienBaseApplication.getInstance().setHeartRateMax(alarmSettingModel.heartRateLimitMax);
				LienBaseApplication.getInstance().setHeartRateMin(alarmSettingModel.heartRateLimitMin);
				LienBaseApplication.getInstance().setAlarmSettingModel(alarmSettingModel);

				LienBaseApplication.getInstance().setAlarmState(isOff);
				Log.d(TAG, "get heartRateLimitMax ====== " + heartRateLimitMax);
				Log.d(TAG, "get heartRateLimitMin ====== " + heartRateLimitMin);

				// The list is built only here, after isOff exists, so the adapter never receives a
				// null array from this path.
				initAlarmSettingView();
			}
		});
	}

	/**
	 * 初始化预警列表
	 */
	final void initAlarmSettingView() {
		// Falls back to 100 and 60 if either threshold string is empty.
		if (TextUtils.isEmpty(heartRateLimitMax)) {
			heartRateLimitMax = "100";
		}
		if (TextUtils.isEmpty(heartRateLimitMin)) {
			heartRateLimitMin = "60";
		}
		ListView alarmList = (ListView) findViewById(R.id.alarm_list);
		// The adapter gets the same isOff array that setAlarmSettingInfo later reads when saving.
		alarmAdapter = new AlarmAdapter(this, isOff);
		alarmList.setAdapter(alarmAdapter);
		alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (PrefsHelper.isVip(AlarmSettingActivity.this)) {// VIP用户
					// In the VIP layout rows 2 and 3 are tac and brd. They open the max and min
					// editors only while their flag is on; tapping an off row does nothing here.
					if (position == 2 && isOff[2]) {
						Intent intent = new Intent(AlarmSettingActivity.this, HeartRateLimitMaxActivity.class);
						intent.putExtra("HeartRateLimitMax", "HeartRateLimitMax");
						intent.putExtra("maxValue", heartRateLimitMax);
						intent.putExtra("minValue", heartRateLimitMin);
						startActivityForResult(intent, HEART_RATE_MAX);
					}
					if (position == 3 && isOff[3]) {
						Intent intent = new Intent(AlarmSettingActivity.this, HeartRateLimitMaxActivity.class);
						intent.putExtra("HeartRateLimitMin", "HeartRateLimitMin");
						intent.putExtra("minValue", heartRateLimitMin);
						intent.putExtra("maxValue", heartRateLimitMax);
						startActivityForResult(intent, HEART_RATE_MIN);
					}
				} else {//非VIP用户
					// In the non-VIP layout tac and brd are rows 0 and 1. For example, tapping row
					// 0 while isOff[0] is true starts the editor with request code 21.
					if (position == 0 && isOff[0]) {
						Intent intent = new Intent(AlarmSettingActivity.this, HeartRateLimitMaxActivity.class);
						intent.putExtra("HeartRateLimitMax", "HeartRateLimitMax");
						intent.putExtra("maxValue", heartRateLimitMax);
						intent.putExtra("minValue", heartRateLimitMin);
						startActivityForResult(intent, HEART_RATE_MAX);
					}
					if (position == 1 && isOff[1]) {
						Intent intent = new Intent(AlarmSettingActivity.this, HeartRateLimitMaxActivity.class);
						intent.putExtra("HeartRateLimitMin", "HeartRateLimitMin");
						intent.putExtra("minValue", heartRateLimitMin);
						intent.putExtra("maxValue", heartRateLimitMax);
						startActivityForResult(intent, HEART_RATE_MIN);
					}
				}
			}
		});
	}

	/**
	 * 导航栏
	 */
	private void initTitleBar() {
		iv_left = findViewById(R.id.iv_left);
		tv_title_name = findViewById(R.id.tv_title_name);
		iv_right = findViewById(R.id.iv_right);
		tv_right = findViewById(R.id.tv_right);

		tv_title_name.setText(R.string.set_warning);

		iv_left.setOnClickListener(this);
		iv_right.setVisibility(View.GONE);

		TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
	}

	/**
	 * 更新预警信息
	 */
	private void setAlarmSettingInfo() {
		// The stored model comes from the last successful load and is edited in place before being
		// sent.
		AlarmSettingService alarmSettingService = new AlarmSettingService(this);
		AlarmSettingModel alarmSettingModel = LienBaseApplication.getInstance().getAlarmSettingModel();
		// With no loaded flags there is nothing to write back, so the screen just closes.
		if (isOff == null) {
			finish();
			return;
		}

		// These indices must match the VIP read order in getAlarmSetting, for example index 14 to
		// ireg and index 15 to af.
		if (PrefsHelper.isVip(this)) { // VIP用户
			alarmSettingModel.asys = isOff[0];
			alarmSettingModel.vfvta = isOff[1];
			alarmSettingModel.tac = isOff[2];
			alarmSettingModel.brd = isOff[3];
			alarmSettingModel.vta = isOff[4];
			alarmSettingModel.vbrd = isOff[5];
			alarmSettingModel.nsvt = isOff[6];
			alarmSettingModel.vrt = isOff[7];
			alarmSettingModel.run = isOff[8];
			alarmSettingModel.cpt = isOff[9];
			alarmSettingModel.mti = isOff[10];
			alarmSettingModel.bgm = isOff[11];
			alarmSettingModel.tgm = isOff[12];
			alarmSettingModel.vpb = isOff[13];
			alarmSettingModel.ireg = isOff[14];
			alarmSettingModel.af = isOff[15];
			alarmSettingModel.pas = isOff[16];
			alarmSettingModel.mis = isOff[17];
			alarmSettingModel.pns = isOff[18];
			alarmSettingModel.pnp = isOff[19];
			alarmSettingModel.pnc = isOff[20];
			alarmSettingModel.stealert = isOff[21];
			alarmSettingModel.stdalert = isOff[22];
			// These flags have no row in either list layout and are sent as false in both
			// branches.
			alarmSettingModel.etac = false;
			alarmSettingModel.ebrd = false;
			alarmSettingModel.svta = false;
			alarmSettingModel.svcpt = false;
			alarmSettingModel.svbgm = false;
			alarmSettingModel.svtgm = false;
			alarmSettingModel.svpb = false;
			alarmSettingModel.pvcs = false;
			alarmSettingModel.potront = false;
		} else {//非VIP用户
			// Non-VIP rows map back in the order tac, brd, ireg, af, vpb, pas, mis. Every VIP-only
			// flag is sent as false.
			alarmSettingModel.tac = isOff[0];
			alarmSettingModel.brd = isOff[1];
			alarmSettingModel.ireg = isOff[2];
			alarmSettingModel.af = isOff[3];
			alarmSettingModel.asys = false;
			alarmSettingModel.vfvta = false;
			alarmSettingModel.vta = false;
			alarmSettingModel.vbrd = false;
			alarmSettingModel.nsvt = false;
			alarmSettingModel.vrt = false;
			alarmSettingModel.run = false;
			alarmSettingModel.cpt = false;
			alarmSettingModel.mti = false;
			alarmSettingModel.bgm = false;
			alarmSettingModel.tgm = false;
			alarmSettingModel.vpb = isOff[4];
			alarmSettingModel.pas = isOff[5];
			alarmSettingModel.mis = isOff[6];
			alarmSettingModel.pns = false;
			alarmSettingModel.pnp = false;
			alarmSettingModel.pnc = false;
			alarmSettingModel.stealert = false;
			alarmSettingModel.stdalert = false;
			alarmSettingModel.etac = false;
			alarmSettingModel.ebrd = false;
			alarmSettingModel.svta = false;
			alarmSettingModel.svcpt = false;
			alarmSettingModel.svbgm = false;
			alarmSettingModel.svtgm = false;
			alarmSettingModel.svpb = false;
			alarmSettingModel.pvcs = false;
			alarmSettingModel.potront = false;
		}

		// Both strings must parse as integers. They hold either loaded values, the 100 and 60
		// defaults, or extras returned by the editor.
		alarmSettingModel.heartRateLimitMax = Integer.valueOf(heartRateLimitMax);
		alarmSettingModel.heartRateLimitMin = Integer.valueOf(heartRateLimitMin);
		// The screen closes in both callbacks, so leaving does not wait on a successful save.
		alarmSettingService.updateAlarmSetting(alarmSettingModel, new ResponseCallback<AsynClient.HttpResponse>() {
			@Override
			public void onFailure(String errorMsg, Throwable throwable) {
				LogUtil.saveLog(AlarmSettingActivity.class, null, "updateAlarmSetting", "fail because of:" + errorMsg);
				Log.d(TAG, "\u8bbe\u7f6e\u5fc3\u7535\u9884\u8b66\u5931\u8d25");
				ToastHelper.showToast(AlarmSettingActivity.this, errorMsg);
				finish();
			}

			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				Log.d(TAG, "\u8bbe\u7f6e\u5fc3\u7535\u9884\u8b66\u6210\u529f");
				// On success the settings are fetched again, so the application singleton holds
				// what the service now stores.
				getAlarmSetting();
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0 is Activity.RESULT_CANCELED, so a dismissed editor leaves both thresholds unchanged.
		if (resultCode == 0) {
			Log.d(TAG, "RESULT_CANCELED==========");
			return;
		}

		switch (requestCode) {
		case HEART_RATE_MAX:
			if (resultCode == RESULT_OK) {
				// The editor returns the new value under the same key that opened it. The
				// application copy is updated right away, and the list is redrawn so rows showing
				// the threshold refresh.
				heartRateLimitMax = data.getStringExtra("HeartRateLimitMax");
				LienBaseApplication.getInstance().setHeartRateMax(Integer.valueOf(heartRateLimitMax));
				alarmAdapter.notifyDataSetChanged();
				Log.d("Max=======", heartRateLimitMax);
			}
			break;
		case HEART_RATE_MIN:
			if (resultCode == RESULT_OK) {
				heartRateLimitMin = data.getStringExtra("HeartRateLimitMin");
				LienBaseApplication.getInstance().setHeartRateMin(Integer.valueOf(heartRateLimitMin));
				alarmAdapter.notifyDataSetChanged();
				Log.d("Min=========", heartRateLimitMin);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The left title-bar icon saves and closes, just like the back key. The right icon is
		// hidden in initTitleBar and does nothing here.
		switch (v.getId()) {
		case R.id.iv_left:
			setAlarmSettingInfo();
			break;
		case R.id.iv_right:
			break;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_setting_layout);
		initTitleBar();
		// Loading is asynchronous, so the list stays empty until the success callback builds it.
		getAlarmSetting();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event saves. Repeats from a held key go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// 返回键时先保存预警设置
			setAlarmSettingInfo();
			// Consuming the key skips the default back behaviour; the screen is closed by the save
			// path instead.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "=====onResume=====");
	}
}
