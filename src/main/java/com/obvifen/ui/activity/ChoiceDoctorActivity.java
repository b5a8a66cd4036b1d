/*
 * Lets the user choose a hospital and save it to their account. On creation it starts the hospital
 * list request and fills the rows and ids from launch extras. Tapping the hospital row sets
 * selectHospitalOrDoctor to 1 and opens a dialog whose HospitalAdapter shows hospitals or doctors
 * according to that flag. The save button in the title bar needs hospitalId, then sends it through
 * updateAccount, with doctorId when set. When launched with an expirationTime, back is blocked and
 * a successful save opens ActivateResultActivity before this screen closes.
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvifen.R;
import com.obvifen.model.Doctor;
import com.obvifen.model.Hospital;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class ChoiceDoctorActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "ChoiceDoctorActivity";

	private ImageView iv_left;
	private TextView tv_title_name;
	private ImageView iv_right;
	private TextView tv_right;

	/**
	 * Holds the name text and checkmark of one dialog row; it is stored as the row view's tag.
	 */
	public class ViewHolder {
		TextView hospitalNameMsg;
		ImageView hospitalCheckedImg;
	}

	private FrameLayout hospitalLayout;// 医院

	private FrameLayout doctorLayout;// 医生

	TextView hospitalNameMsg;
	TextView doctorNameMsg;
	String hospitalName;
	String doctorName;
	/**
	 * The chosen hospital: sent by updateAccount, required by save, and used to mark the checked
	 * row in the dialog.
	 */
	String hospitalId;
	String doctorId;
	/**
	 * The intent fields keep the values passed at launch; onCreate copies the ids into hospitalId
	 * and doctorId only when they are non-empty.
	 */
	String intentHospitalName;
	String intentDoctorName;
	String intentHospitalId;
	String intentDoctorId;
	/**
	 * When non-empty, back is blocked and a successful save opens ActivateResultActivity.
	 */
	String expirationTime;
	

	/**
	 * Read by the adapter and the row checks; a successful load swaps in a newly parsed list.
	 */
	List<Hospital> hospitalList = new ArrayList<Hospital>();// 医院列表

	List<Doctor> doctorList = new ArrayList<Doctor>(); // 医生列表

	/**
	 * 1 shows hospitals and 2 shows doctors in HospitalAdapter; it starts at 0, for which counts
	 * and items come from doctorList.
	 */
	private int selectHospitalOrDoctor; // 选择哪个标示

	PaceMakerDialog hospitalDialog; // 选择医院Dialog

	PaceMakerDialog doctorDialog; // 选择医生Dialog

	Doctor selectDoctor;
	Hospital selectHospital;
	/**
	 * Shared by both dialogs; each dialog creation replaces it with a new adapter.
	 */
	HospitalAdapter hospitalAdapter;

	// 选择医院
	private void createHispitalDialog() {
		// The adapter reads selectHospitalOrDoctor, so it must be 1 before this is called, as
		// onClick sets it. A fresh view, adapter and dialog are built on each call.
		LayoutInflater inflater = LayoutInflater.from(this);

		View view = inflater.inflate(R.layout.hospital_layout, null);

		ListView hopitalListView = (ListView) view.findViewById(R.id.hospital_list);

		TextView confirmBtn = (TextView) view.findViewById(R.id.hospital_confirm_btn);

		TextView cancelBtn = (TextView) view.findViewById(R.id.hospital_cancel_btn);

		// 创建Dialog
		hospitalDialog = new PaceMakerDialog(this, view);

		hospitalAdapter = new HospitalAdapter(this);

		hopitalListView.setAdapter(hospitalAdapter);

		hopitalListView.setOnItemClickListener(new HospitalItemClickListener(this));

		confirmBtn.setOnClickListener(new HospitalConfirmListener(this));

		cancelBtn.setOnClickListener(new HospitalCancelListener(this));

		hospitalDialog.show();

	}

	// 选择医生
	private void createDoctorDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);

		// Reuses the hospital dialog layout and adapter; the rows show doctors only because
		// onClick sets selectHospitalOrDoctor to 2 first.
		View view = inflater.inflate(R.layout.hospital_layout, null);

		ListView hopitalListView = (ListView) view.findViewById(R.id.hospital_list);

		TextView confirmBtn = (TextView) view.findViewById(R.id.hospital_confirm_btn);

		TextView cancelBtn = (TextView) view.findViewById(R.id.hospital_cancel_btn);

		// 创建Dialog
		doctorDialog = new PaceMakerDialog(this, view);

		hospitalAdapter = new HospitalAdapter(this);

		hopitalListView.setAdapter(hospitalAdapter);

		hopitalListView.setOnItemClickListener(new DoctorItemClickListener(this));

		confirmBtn.setOnClickListener(new DoctorConfirmListener(this));

		cancelBtn.setOnClickListener(new DoctorCancelListener(this));

		doctorDialog.show();

	}

	public class HospitalAdapter extends BaseAdapter {

		private Context context;

		public HospitalAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// The count follows the flag: with the flag at 1 and 12 hospitals loaded, the list
			// shows 12 rows.
			if (selectHospitalOrDoctor == 1) {
				return hospitalList.size();
			} else {
				return doctorList.size();
			}

		}

		@Override
		public Object getItem(int position) {
			if (selectHospitalOrDoctor == 1) {
				return hospitalList.get(position);
			} else {
				return doctorList.get(position);
			}

		}

		@Override
		public long getItemId(int position) {
			// Ids are not used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Reuses a recycled row when one is given, reading its holder back from the tag;
			// otherwise inflates a new row and stores its holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.hospital_item_layout, null);
				holder = new ViewHolder();
				holder.hospitalNameMsg = (TextView) convertView.findViewById(R.id.hospital_name_msg);
				holder.hospitalCheckedImg = (ImageView) convertView.findViewById(R.id.hospital_checked_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Shows the checkmark when the row's hospital id equals hospitalId; while no hospital
			// is chosen hospitalId is null, equals gives false, and no row is checked.
			if (hospitalList.get(position).id.equals(hospitalId)) {
				holder.hospitalCheckedImg.setVisibility(View.VISIBLE);
			} else {
				holder.hospitalCheckedImg.setVisibility(View.GONE);
			}

			// With the flag at neither 1 nor 2 the text is not set, and a recycled row keeps its
			// old name.
			if (selectHospitalOrDoctor == 1) {
				holder.hospitalNameMsg.setText(hospitalList.get(position).name);
			} else if (selectHospitalOrDoctor == 2) {
				holder.hospitalNameMsg.setText(doctorList.get(position).organizationUserName);
			}

			return convertView;
		}

	}

	/**
	 * 获取医院列表
	 */
	private void getHospitalList() {
		UserService service = new UserService(this);
		// The request completes through this callback; only onSuccess changes the list, and it
		// hands the view refresh to the main thread.
		service.getHispitalList(new ResponseCallback<AsynClient.HttpResponse>() {

			@Override
			public void onFailure(String msg, Throwable throwable) {
				// On failure it only logs, so hospitalList keeps its earlier contents.
				LogUtil.saveLog(ChoiceDoctorActivity.class,
						null, "getHispitalList", "fail because of:" + msg);
				Log.d(TAG, "获取医院列表失败----");
			}

			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				Log.d(TAG, "获取医院列表成功----");
				String result = response.body.toString();
				hospitalList.clear();
				Gson gson = new Gson();
				// Replaces the list object, so anything holding the old reference still sees the
				// cleared list; a JSON body of null leaves an empty list.
				hospitalList = gson.fromJson(result, new HospitalListTypeToken(ChoiceDoctorActivity.this).getType());
				if (hospitalList == null) {
					hospitalList = new ArrayList<Hospital>();
				}
				// Views may only be changed on the main thread; runOnUiThread posts the refresh
				// there, or runs it at once if already on it.
				runOnUiThread(new HospitalListRefreshTask(ChoiceDoctorActivity.this));
			}
		});
	}

	/**
	 * 获取医生列表
	 */
	private void getDoctorList(String organizationId) {
		UserService service = new UserService(this);
		service.getDoctorList(organizationId, new ResponseCallback<AsynClient.HttpResponse>() {

			@Override
			public void onFailure(String msg, Throwable throwable) {
				LogUtil.saveLog(ChoiceDoctorActivity.class,
						null, "getDoctorList", "fail because of:" + msg);
				Log.d(TAG, "医生列表获取失败----");
			}

			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				Log.d(TAG, "医生列表获取成功----");
				String result = response.body.toString();
				// The null check is needed because Gson parses a JSON null body to null, which
				// would leave doctorList null after an earlier load; onClick also checks for null.
				if (doctorList != null) {
					doctorList.clear();
				}
				Gson gson = new Gson();
				doctorList = gson.fromJson(result, new DoctorListTypeToken(ChoiceDoctorActivity.this).getType());
				runOnUiThread(new DoctorListRefreshTask(ChoiceDoctorActivity.this));

			}
		});
	}

	private void initTitleBar() {
		iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_right = (TextView) findViewById(R.id.tv_right);

		// The back icon is hidden and the right-hand text becomes the save button, whose clicks go
		// to onClick.
		tv_title_name.setText(R.string.title_select_hospital);

		iv_left.setVisibility(View.GONE);
		iv_right.setVisibility(View.GONE);
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setText(R.string.save);
		
		tv_right.setOnClickListener(this);
		
		TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
	}

	private void updateAccount() {
		UserService service = new UserService(this);
		// Only organizationId is always set; the doctor id is added when non-empty, and the other
		// fields stay at their defaults.
		UserModel user = new UserModel();
		user.organizationId = hospitalId;
		if (!TextUtils.isEmpty(doctorId)) {
			user.organizationUserId = doctorId;
		}
		service.updateUserInfo(user, new ResponseCallback<AsynClient.HttpResponse>() {

			@Override
			public void onFailure(String e, Throwable throwable) {
				LogUtil.saveLog(ChoiceDoctorActivity.class,
						null, "updateUserInfo", "fail because of:" + e);
				Log.d(TAG, "保存信息失败");
				// The failure is told. It also closes the screen, unless opened with an expiration
				// time: the hospital is still required, so the user stays to save again.
				ToastHelper.showToast(ChoiceDoctorActivity.this, getString(R.string.modify_fail));
				if (TextUtils.isEmpty(expirationTime)) {
					ChoiceDoctorActivity.this.finish();
				}
			}

			@Override
			public void onSuccess(AsynClient.HttpResponse response) {
				Log.d(TAG, "保存信息成功");
				// Updates the hospital cached in the application's user model to match what was
				// saved; if that model has no organization, nothing is changed there.
				Hospital hospital = LienBaseApplication.getInstance().getUserModel().organization;
				if(hospital != null){
					hospital.name = hospitalName;
					hospital.id = hospitalId;
				}

				// With an expiration time the result screen is opened first; this screen closes
				// either way.
				if(!TextUtils.isEmpty(expirationTime)){
					Intent intent = new Intent(ChoiceDoctorActivity.this,  ActivateResultActivity.class);
					intent.putExtra("expirationTime", expirationTime);
					startActivity(intent);
				}
				ChoiceDoctorActivity.this.finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choice_doctor_layout);
		initTitleBar();
		
		hospitalLayout = (FrameLayout) findViewById(R.id.hospital_layout);

		doctorLayout = (FrameLayout) findViewById(R.id.doctor_layout);

		hospitalNameMsg = (TextView) findViewById(R.id.hospital_name_msg);

		doctorNameMsg = (TextView) findViewById(R.id.doctor_name_msg);

		hospitalLayout.setOnClickListener(this);
		doctorLayout.setOnClickListener(this);

		getHospitalList();

		Intent intent = getIntent();
		intentDoctorName = intent.getStringExtra("doctorName");
		intentHospitalName = intent.getStringExtra("hospitalName");
		intentDoctorId = intent.getStringExtra("doctorId");
		intentHospitalId = intent.getStringExtra("hospitalId");
		expirationTime = intent.getStringExtra("expirationTime");

		if (!TextUtils.isEmpty(intentDoctorName)) {
			doctorNameMsg.setText(intentDoctorName);
		}
		if (!TextUtils.isEmpty(intentHospitalName)) {
			hospitalNameMsg.setText(intentHospitalName);
		}
		if (!TextUtils.isEmpty(intentDoctorId)) {
			doctorId = intentDoctorId;
		}
		// hospitalName is taken together with the id, so a later save writes a matching name into
		// the cached user model; e.g. extras hospitalId "7" and hospitalName "A" set both fields
		// to those values.
		if (!TextUtils.isEmpty(intentHospitalId)) {
			hospitalId = intentHospitalId;
			hospitalName = intentHospitalName;
		}

		doctorLayout.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.iv_left:
			ChoiceDoctorActivity.this.finish();
			break;
		case R.id.tv_right:
			// Saving needs a hospital; without one a prompt is shown and nothing is sent.
			if (TextUtils.isEmpty(hospitalId)) {// 没选医院
				// 提示
				ToastHelper.showToast(ChoiceDoctorActivity.this, getString(R.string.select_hospital));
			} else {

				updateAccount();

			}

			break;
		case R.id.hospital_layout:
			// The flag is set before the dialog is built because the adapter reads it; the shown
			// doctor name is cleared back to its hint.
			selectHospitalOrDoctor = 1;
			doctorNameMsg.setHint(R.string.select_doctor);
			doctorNameMsg.setText("");
			createHispitalDialog();
			break;
		case R.id.doctor_layout:
			// The doctor dialog opens only when a doctor list has been loaded and is not empty.
			if (doctorList == null || doctorList.size() == 0) {
				ToastHelper.showToast(ChoiceDoctorActivity.this, getString(R.string.select_doctor_empty));
			} else {
				selectHospitalOrDoctor = 2;
				createDoctorDialog();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
    /**
     * With an expiration time, back is always consumed, even when a hospital is chosen; if none is
     * chosen the user is also reminded to pick one. Otherwise the default key handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 带有效期进入时屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && !TextUtils.isEmpty(expirationTime)) {
			if(TextUtils.isEmpty(hospitalId)){
				ToastHelper.showToast(this, getString(R.string.select_hospital));
			}
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
