/*
 * Shows the signed-in user's profile and settings menu: name, avatar, service expiry, VIP badge,
 * the bound patch's name, and entries that open other screens. On each resume it loads the user
 * from the server when the network is up, or else reuses the model cached on the application, and
 * then renders it through initUserInfo. It also fetches the user's service cards to decide whether
 * the share-service entry is shown. initUserInfo and checkVIPExpire read the view fields that
 * initView assigns, and they write the VIP flag and agent code to PrefsHelper for other screens to
 * read. Taps on the menu rows are routed through onClick by view id.
 */
package com.obvifen.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.common.UploadState;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.Hospital;
import com.obvifen.model.ServiceCardModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.AboutOurActivity;
import com.obvifen.ui.activity.ActivateResultActivity;
import com.obvifen.ui.activity.AlarmSettingActivity;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.BleUploadActivity;
import com.obvifen.ui.activity.FeedBackActivity;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ShareServiceActivity;
import com.obvifen.ui.activity.ShopActivity;
import com.obvifen.ui.activity.TutorialsActivity;
import com.obvifen.ui.activity.UserMessageActivity;
import com.obvifen.ui.activity.WifiSetting1Activity;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass. Use the {@link MineFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Log tag for this fragment's info messages; other log calls build their tag from the class's
     * simple name instead.
     */
    public static final String TAG = "MineFragment";
    private LinearLayout ll_fitPatchBind;
    private LinearLayout ll_wifi_setting;
    private LinearLayout ll_warning;
    private LinearLayout ll_clear;
    private LinearLayout ll_mall;
    private LinearLayout ll_tutorial;
    private LinearLayout ll_feedback;
    private LinearLayout ll_about_us;
    private Button logoutBtn;
    /**
     * Root view inflated in initView; every child view field below is looked up from it.
     */
    private View mView;
    private ImageView iv_head;
    private TextView tv_name;
    private TextView expiration_time_msg;
    private LinearLayout user_msg_layout;
    /**
     * Replaced as a whole by each successful service-card response; here only its size is used, to
     * show or hide the share-service entry.
     */
    List<ServiceCardModel> cards = new ArrayList<>();
    LinearLayout ll_share_service;
    private LinearLayout doctor_layout;
    private ImageView vip_img;
    private View wifi_setting_line;
    /**
     * Set either from the server response in getUser or from the application's cached model in
     * onResume. initUserInfo, checkVIPExpire and the expiry-tip listener read its fields directly,
     * so it must be assigned before they run; the offline path in onResume checks it for null
     * first.
     */
    UserModel userModel;
    /**
     * These four values are filled only when the service period is still running and the model
     * carries organization data.
     */
    String doctorName;
    String doctorId;
    String hospitalName;
    String hospitalId;
    private TextView bleName;
    private TextView tv_expire_tip;
    private LinearLayout ll_ble_upload;
    /**
     * Host activity cast in onResume, so the host must be a MainActivity; the expiry tip uses it
     * to show the expiring or expired dialogs.
     */
    MainActivity mainActivity;

    /**
     * Plain factory with no argument bundle; all data is loaded later, in onResume.
     */
    public static MineFragment newInstance() {

        MineFragment fragment = new MineFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Runs on every resume, so the profile is refreshed each time the fragment comes back. Online,
     * getUser renders later, when the response arrives; offline, the cached model is rendered at
     * once, and if there is none the views keep whatever they last showed. Service cards are
     * requested in both cases, and a failed request is only logged.
     */
    @Override
    public void onResume() {
        super.onResume();
        mainActivity = (MainActivity) getActivity();
        if(NetworkUtils.isNetworkAvailable()){
            getUser();
        }else {
            userModel = LienBaseApplication.getInstance().mUserModel;
            if (userModel != null) {
                initUserInfo();
            }
        }
        getServiceCards();
    }

    /**
     * Nothing is deferred here; all loading happens in onResume.
     */
    @Override
    public void onLazyLoad() {

    }

    /**
     * Sends taps on these views to onClick; the expiry tip gets its own listener in initUserInfo
     * instead.
     */
    @Override
    public void initEvent() {
        ll_fitPatchBind.setOnClickListener(this);
        ll_wifi_setting.setOnClickListener(this);
        ll_warning.setOnClickListener(this);
        ll_clear.setOnClickListener(this);
        ll_mall.setOnClickListener(this);
        ll_tutorial.setOnClickListener(this);
        ll_feedback.setOnClickListener(this);
        ll_about_us.setOnClickListener(this);
        logoutBtn.setOnClickListener(this);
        iv_head.setOnClickListener(this);
        user_msg_layout.setOnClickListener(this);
        ll_share_service.setOnClickListener(this);
        ll_ble_upload.setOnClickListener(this);
    }

    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        mView = inflater.inflate(R.layout.fragment_mine, container, false);

        ll_fitPatchBind = (LinearLayout) mView.findViewById(R.id.ll_fitpatch_bind);
        ll_wifi_setting = (LinearLayout) mView.findViewById(R.id.ll_wifi_setting);
        ll_warning = (LinearLayout) mView.findViewById(R.id.ll_warning);
        ll_clear = (LinearLayout) mView.findViewById(R.id.ll_clear);
        ll_mall = (LinearLayout) mView.findViewById(R.id.ll_mall);
        doctor_layout = (LinearLayout) mView.findViewById(R.id.doctor_layout);
        ll_tutorial = (LinearLayout) mView.findViewById(R.id.ll_tutorial);
        ll_feedback = (LinearLayout) mView.findViewById(R.id.ll_feedback);
        ll_about_us = (LinearLayout) mView.findViewById(R.id.ll_about_us);
        logoutBtn = (Button) mView.findViewById(R.id.logout_btn);
        expiration_time_msg = (TextView) mView.findViewById(R.id.expiration_time_msg);
        iv_head = (ImageView) mView.findViewById(R.id.iv_head);
        tv_name = (TextView) mView.findViewById(R.id.username_msg);
        user_msg_layout = (LinearLayout) mView.findViewById(R.id.user_msg_layout);
        vip_img = (ImageView) mView.findViewById(R.id.vip_img);
        wifi_setting_line = (View) mView.findViewById(R.id.wifi_setting_line);
        ll_share_service = (LinearLayout) mView.findViewById(R.id.ll_share_service);
        bleName = (TextView) mView.findViewById(R.id.tv_fitpatch_name);
        tv_expire_tip = (TextView) mView.findViewById(R.id.tv_expire_tip);
        // The mall row is shown only when a shop URL is stored. This is checked once, when the
        // view is created, so a URL saved later appears only after the view is rebuilt.
        if(TextUtils.isEmpty(PrefsHelper.getShopUrl())){
            ll_mall.setVisibility(View.GONE);
        }else{
            ll_mall.setVisibility(View.VISIBLE);
        }
        ll_ble_upload = (LinearLayout) mView.findViewById(R.id.ll_ble_upload);
        return mView;
    }

    /**
     * Asks the user service for the account's auth-code list. The body is expected to be a JSON
     * array, and each element is mapped to a ServiceCardModel.
     */
    private void getServiceCards() {
        new UserService(LienBaseApplication.getApplicationContext()).getUserAuthCodeList(
                new ResponseCallback<AsynClient.HttpResponse>() {

                    @Override
                    public void onFailure(String content, Throwable error) {
                        Log.e(MineFragment.class.getSimpleName(), "getUserAuthCodeList fail " +error.getMessage());
                    }

                    @Override
                    public void onSuccess(AsynClient.HttpResponse res) {
                        Log.d(MineFragment.class.getSimpleName(), "getUserAuthCodeList success");
                        String jsonStr = res.body.toString();
                        JsonParser parser = new JsonParser();  //创建JSON解析器
                        // Gson's getAsJsonArray throws IllegalStateException when the parsed body
                        // is not a JSON array.
                        JsonArray array = parser.parse(jsonStr).getAsJsonArray();
                        Gson json = new Gson();
                        // Cleared before refilling so repeated resumes do not pile up entries; two
                        // resumes that each return 3 cards leave 3 in the list, not 6.
                        cards.clear();
                        for (JsonElement bean : array) {
                            ServiceCardModel model = json.fromJson(bean, ServiceCardModel.class);//使用GSON，直接转成Bean对象
                            cards.add(model);
                        }
                        Log.d(MineFragment.class.getSimpleName(), "UserAuthCodeList size " + cards.size());
                        // An empty array hides the entry; one or more cards show it.
                        if(cards != null && cards.size() > 0){
                            ll_share_service.setVisibility(View.VISIBLE);
                        }else{
                            ll_share_service.setVisibility(View.GONE);
                        }
                    }
                });
    }
    /**
     * Fetches the current account's user, caches it on the application, stores the VIP flag and
     * user limit in prefs, then renders it.
     */
    private void getUser() {
        new UserService(LienBaseApplication.getApplicationContext()).getUserByAccountId(
                new ResponseCallback<AsynClient.HttpResponse>() {

                    @Override
                    public void onFailure(String content, Throwable error) {
                        Log.e("MineFragment", "Request user info fail " + error.getMessage());
                        LogUtil.saveLog(MineFragment.class, null, "Request user info fail", "");
                    }

                    @Override
                    public void onSuccess(AsynClient.HttpResponse res) {
                        userModel = (UserModel) res.parseBody(UserModel.class);
                        // Publishing the model lets a later offline resume render from the same
                        // data.
                        LienBaseApplication.getInstance().setUserModel(userModel);
                        // The expiry string must match yyyy-MM-dd HH:mm:ss. If parsing fails, this
                        // block leaves the stored VIP flag as it was, and initUserInfo then sets
                        // it again.
                        if(!TextUtils.isEmpty(userModel.expirationTime)) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date curDate = new Date(System.currentTimeMillis());

                                Date serverDate = sdf.parse(userModel.expirationTime);
                                // VIP only while the expiry is strictly later than now; for
                                // example, an expiry one hour ahead gives true, and an expiry
                                // equal to the current millisecond gives false.
                                if (serverDate.getTime() > curDate.getTime()) {
                                    PrefsHelper.setVip(LienBaseApplication.getApplicationContext(), true);
                                    Log.d(ActivateResultActivity.class.getSimpleName(), "激活成功，到期日为" + userModel.expirationTime);
                                } else {
                                    PrefsHelper.setVip(LienBaseApplication.getApplicationContext(), false);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        PrefsHelper.setLimitUserNum(LienBaseApplication.getApplicationContext(), userModel.limitUserNum);
                        initUserInfo();
                    }
                });
    }

    /**
     * Both the online and the offline path end here. It fills the name, avatar, expiry text and
     * patch name, toggles the service-related rows, rewrites the VIP flag, and sets up the expiry
     * tip.
     */
    final void initUserInfo() {
        // When the full name is empty, the phone number is shown instead.
        if (!TextUtils.isEmpty(userModel.fullName)) {
            tv_name.setText(userModel.fullName);
        }else{
            tv_name.setText(String.valueOf(userModel.phone));
        }
        // The stored agent code is overwritten only when the model has one, so a missing code
        // keeps the value saved earlier.
        if(userModel.agentCode != null){
            PrefsHelper.setAgentCode(LienBaseApplication.getApplicationContext(), userModel.agentCode);
        }
        // The avatar path is relative and gets appended to BasicService.URL. The image is cached
        // in memory and on disk and drawn with a corner radius of 120.
        if (!TextUtils.isEmpty(userModel.imagepath)) {
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)  //设置下载的图片是否缓存在内存中
                    .cacheOnDisk(true)  //设置下载的图片是否缓存在SD卡中
                    .displayer(new RoundedBitmapDisplayer(120))  //是否设置为圆角，弧度为多少
                    .build();

            String imagepath = userModel.imagepath;
            Log.e("imageUrl====", imagepath);
            ImageLoader.getInstance().displayImage(BasicService.URL + imagepath, iv_head, options);
        }

        // Only the part before the first space is displayed, so the date part of yyyy-MM-dd
        // HH:mm:ss is shown without the time.
        String ddl = userModel.expirationTime;
        if (ddl != null) {
            String curDdl = ddl.split(" ")[0];
            expiration_time_msg
                    .setText(LienBaseApplication.getApplicationContext().getResources().getString(R.string.service_period) + curDdl);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            Date serverDate = null;
            try {
                serverDate = sdf.parse(userModel.expirationTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The Wi-Fi setting row and its divider show for any user who has an expiry time,
            // whether it has passed or not; they are hidden only when the expiry is null.
            ll_wifi_setting.setVisibility(View.VISIBLE);
            wifi_setting_line.setVisibility(View.VISIBLE);
            Log.i(TAG, "serverDate=" + serverDate + ",curDate=" + curDate);
                // Compares epoch milliseconds, using the same strict later-than-now rule as
                // getUser.
                if (serverDate.getTime() > curDate.getTime()) {
                    vip_img.setVisibility(View.VISIBLE);
                    expiration_time_msg.setVisibility(View.VISIBLE);
                    doctor_layout.setVisibility(View.GONE);
                    Hospital hospital = userModel.organization;
                    if(hospital != null){
                        hospitalName = hospital.name;
                        hospitalId = hospital.id;
                    }
                    if(userModel.organizationUser != null){
                        // First and last names are joined with no separator between them.
                        doctorName = userModel.organizationUser.firstName + userModel.organizationUser.lastName;
                        doctorId = userModel.organizationUser.id;
                    }
                    // The VIP flag is written here as well, so an offline render also updates it
                    // from the cached model.
                    PrefsHelper.setVip(LienBaseApplication.getApplicationContext(), true);
                } else {
                    Log.i(TAG, "非VIP用户");
                    vip_img.setVisibility(View.GONE);
                    expiration_time_msg.setVisibility(View.VISIBLE);
                    doctor_layout.setVisibility(View.GONE);
                    PrefsHelper.setVip(LienBaseApplication.getApplicationContext(), false);
                }
        } else {
            // No expiry time means no service at all: the badge, expiry text, Wi-Fi row and
            // divider are hidden, and the VIP flag is cleared.
            vip_img.setVisibility(View.GONE);
            expiration_time_msg.setVisibility(View.GONE);
            ll_wifi_setting.setVisibility(View.GONE);
            wifi_setting_line.setVisibility(View.GONE);
            doctor_layout.setVisibility(View.GONE);
            PrefsHelper.setVip(LienBaseApplication.getApplicationContext(), false);
        }

            // Looks up the local record for the saved BLE MAC address. Its serial number is shown
            // when present; otherwise the stored BLE name is shown.
            DBFitPatch dbFitPatch = FitpatchDaoOpe
                    .queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
            if (dbFitPatch != null && !TextUtils.isEmpty(dbFitPatch.serialNumber)) {
                bleName.setText(dbFitPatch.serialNumber);
            } else {
                bleName.setText(PrefsHelper.getBleName(getContext()));
            }

        // The tip's visibility is set first, then a fresh click listener replaces the one from the
        // previous render.
        checkVIPExpire();
        tv_expire_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user with no expiry time gets the expired dialog straight away.
                if(userModel.expirationTime == null) {
                    mainActivity.showExpireDialog();
                }else{
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date curDate = new Date(System.currentTimeMillis());
                    Date serverDate = null;
                    try {
                        serverDate = sdf.parse(userModel.expirationTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The millisecond difference divided by 86,400,000 gives the days left as a
                    // float. For example, 36 hours left gives 1.5, and ceil makes it 2; half a day
                    // past the expiry gives -0.5, which ceils to 0 and leads to the expired
                    // dialog.
                    float countDown = (serverDate.getTime() - curDate.getTime()) * 1.0f / 1000 / 3600 / 24;
                    int remain = (int) Math.ceil(countDown);
                    Log.i(TAG, "计算剩余时间 " + countDown + "天，服务到期剩余 " + remain + " 天");
                    if (remain > 0) {
                        mainActivity.showExpiringDialog(remain);
                    } else {
                        mainActivity.showExpireDialog();
                    }
                }
            }
        });
    }

    /**
     * Decides whether the expiry tip shows and with which text, based on the whole days left until
     * the stored expiry.
     */
    private void checkVIPExpire() {
        if(userModel.expirationTime == null){
            tv_expire_tip.setVisibility(View.GONE);
            return;
        }else {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date curDate = new Date(System.currentTimeMillis());
                Date serverDate = sdf.parse(userModel.expirationTime);
                // Uses the same day count as the tip's click handler, so the tip text and the
                // dialog it opens agree.
                float countDown = (serverDate.getTime() - curDate.getTime()) * 1.0f / 1000 / 3600 / 24;
                int remain = (int) Math.ceil(countDown);
                Log.i(TAG, "计算剩余时间 " + countDown + "天，服务到期剩余 " + remain + " 天");


                // Three ranges. More than 15 days hides the tip, 1 to 15 days shows the countdown,
                // and 0 or less shows the expired text. For example, 15.2 days ceils to 16 and is
                // hidden, while 14.1 ceils to 15 and shows 15.
                if (remain > 15) {
                    tv_expire_tip.setVisibility(View.GONE);
                } else {
                    if (remain > 0 && remain <= 15) {
                        tv_expire_tip.setVisibility(View.VISIBLE);
                        tv_expire_tip.setText(getString(R.string.vip_expiring,remain));
                    } else {
                        tv_expire_tip.setVisibility(View.VISIBLE);
                        tv_expire_tip.setText(R.string.vip_expire);
                    }
                }
            } catch (ParseException e) {
                // When parsing fails, the tip keeps the visibility and text it already had.
                e.printStackTrace();
            }

        }
    }

    /**
     * Logout confirmation. Cancel only closes the dialog; confirm clears the logged-in flag, opens
     * the login screen and finishes the host activity.
     */
    public void newDialog(){
        CommonDialog dialog = new CommonDialog(getActivity(), getString(R.string.remind),
                getString(R.string.sure_exit), getString(R.string.exit),
                getString(R.string.cancel));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doCancel() {
                dialog.dismiss();
            }

            @Override
            public void doConfirm() {
                dialog.dismiss();
                // The flag is cleared before the login screen starts.
                PrefsHelper.setLoggedIn(false, getContext());
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();

            }
        });
    }

    /**
     * Dispatches by view id. The share-service, alarm, mall, tutorial and feedback entries need
     * the network and show a message instead when it is down; the other entries open directly.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_share_service:
                if(!NetworkUtils.isNetworkAvailable()){
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail),Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent03 = new Intent(getActivity(), ShareServiceActivity.class);
                startActivity(intent03);
                break;
            case R.id.user_msg_layout:
                Intent intent02 = new Intent(getActivity(), UserMessageActivity.class);
                intent02.putExtra("userModel", userModel);
                intent02.putExtra("userFlag", "1");
                startActivity(intent02);
                break;
            // Reuses the same listener switch for the binding row.
            case R.id.ll_fitpatch_bind:
                // Opening device binding is allowed only while UploadState.testingState is 0. Otherwise
                // the tap does nothing.
                if (UploadState.testingState == 0) {
                    Intent intent = new Intent(getActivity(), BindDeviceActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.ll_wifi_setting:

                Intent intent7 = new Intent(getActivity(), WifiSetting1Activity.class);
                startActivity(intent7);


                break;
            case R.id.ll_feedback:
                if (NetworkUtils.isNetworkAvailable()) {
                    Intent intent05 = new Intent(getActivity(), FeedBackActivity.class);
                    // This extra uses the key "UserModel", while the profile screen above uses
                    // "userModel"; a receiver must read the exact key.
                    intent05.putExtra("UserModel",userModel );
                    startActivity(intent05);
                } else {
                    ToastHelper.showToast(getContext(), getString(R.string.net_connect_error));
                }
                break;
            case R.id.ll_about_us:
                Intent intent06 = new Intent(getActivity(), AboutOurActivity.class);
                startActivity(intent06);
                break;
            case R.id.ll_warning:
                if(!NetworkUtils.isNetworkAvailable()){
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail),Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent01 = new Intent(getActivity(), AlarmSettingActivity.class);
                startActivity(intent01);
                break;
            case R.id.ll_clear:
                // A loading dialog is shown, and a worker thread clears the ECG cache off the main
                // thread. It then waits three seconds, hides the dialog and posts a toast, so the
                // dialog stays up at least three seconds even when clearing is quick.
                LoadingDialog.createLoadingDialog(getContext(), getString(R.string.clear_cache_ing));
                // Kept here: the fragment may be detached by the time the worker finishes.
                final Activity activity = getActivity();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EcgFileUtils.clearCache();
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            LoadingDialog.hideLoadingDialog();
                            // The toast is posted to the main thread through the activity captured
                            // earlier, not through the fragment.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showToast(activity, activity.getString(R.string.clear_cache_finished));
                                }
                            });
                        }
                    }).start();

                break;
            case R.id.ll_mall:
                if(!NetworkUtils.isNetworkAvailable()){
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail),Toast.LENGTH_SHORT).show();
                    break;
                }
                gotoShop();
                break;
            case R.id.ll_tutorial:
                if(!NetworkUtils.isNetworkAvailable()){
                    Toast.makeText(getActivity(), getString(R.string.neterror_check_appversion_fail),Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent04 = new Intent(getContext(), TutorialsActivity.class);
                startActivity(intent04);
                break;
            case R.id.logout_btn:
                newDialog();
                break;
            // This case has no break of its own and falls into default, which only breaks.
            case R.id.ll_ble_upload:
                Intent intent11 = new Intent(getContext(), BleUploadActivity.class);
                startActivity(intent11);
            default:
                break;
        }
    }
    /**
     * Opens the shop screen; the network check is done by the caller in onClick.
     */
    private void gotoShop() {
        Intent intent = new Intent(getContext(), ShopActivity.class);
        startActivity(intent);
    }
}
