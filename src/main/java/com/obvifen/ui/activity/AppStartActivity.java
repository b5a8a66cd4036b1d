/*
 * Splash entry point. On a task-root launch it starts FitPatchService, warns on low-resolution
 * screens and creates storage folders, then routes after 2000 ms. First launch goes to
 * WelcomeActivity. A logged-in user whose token deadline is still ahead goes to MainActivity:
 * while online, only after getUser_2 fetches the user and caches the VIP and limit flags (Login on
 * failure); offline, directly. Any other case goes to LoginActivity. The ECG sign and shop URL are
 * fetched alongside and stored in PrefsHelper. onStop cancels the pending route and finishes, so
 * the splash never stays in the back stack.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.obvifen.R;
import com.obvifen.model.AppInfoModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient.HttpResponse;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.FitPatchService;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.OneButtonDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppStartActivity extends BaseActivity {
    private final String TAG = "AppStartActivity";

    UserModel userModel;

    private final Handler mHandler = new Handler();

    /**
     * Real metrics include the system bars. If either side is under 540 by 960 (for example 480 by
     * 854), a dialog appears whose only button ends the process with status 1.
     */
    private void getResulotion() {
        WindowManager manager = getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getRealMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        if (width < 540 || height < 960) {
            String remind = getString(R.string.remind);
            String reinfo = getString(R.string.low_resolution);
            String oktext = getString(R.string.I_know);
            OneButtonDialog onebuttondialog = new OneButtonDialog(this, remind,
                    reinfo, oktext);
            onebuttondialog.show();
            onebuttondialog
                    .setClicklistener(new OneButtonDialog.ClickListenerInterface() {

                        @Override
                        public void doConfirm() {
                            System.exit(1);
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not being task root means other activities already sit below in this task, for example
        // when the launcher icon is tapped while the app is running. The splash closes instead of
        // routing again.
        if (!isTaskRoot()) {
            Log.i(TAG, "TO isTaskRoot");
            finish();
            return;
        }

        setContentView(R.layout.activity_appstart);
        Log.i(TAG, "CREATE");

        // start fitpatch sevice
        Intent i = new Intent(this, FitPatchService.class);
        startService(i);

        getResulotion();

        createDir();

        // Marks tutorials as shown on every start, before any routing decision.
        PrefsHelper.setTutorialsShown(
                LienBaseApplication.getApplicationContext(), true);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // The ECG sign is requested on every delayed run, whichever screen is chosen next.
                getEcgSign();
                    if (PrefsHelper
                            .isFirstLaunch(LienBaseApplication
                                    .getApplicationContext())) {
                        // On first launch the report flag is reset to false before the welcome
                        // screen opens.
                        PrefsHelper
                                .setReportShown(
                                        LienBaseApplication
                                                .getApplicationContext(),
                                        false);
                        Intent intent = new Intent(AppStartActivity.this,
                                WelcomeActivity.class);
                        startActivity(intent);
                        Log.i(TAG, "TO WelCome Handler");
                    } else {
                        long deadlineTime = PrefsHelper
                                .getTokenDeadline(LienBaseApplication
                                        .getApplicationContext());
                        long currentTime = new Date().getTime();

                        Log.d(TAG, "deadlineTime======" + deadlineTime + "currentTime=====" + currentTime);

                        Log.d(TAG, "HasLogin="
                                + PrefsHelper.isLoggedIn(LienBaseApplication
                                .getApplicationContext()));
                        // Both conditions are required. A stored deadline at or before the current
                        // epoch milliseconds sends the user to Login, even when the logged-in flag
                        // is set.
                        if (PrefsHelper.isLoggedIn(LienBaseApplication
                                .getApplicationContext())
                                && (currentTime < deadlineTime)) {
                            if (NetworkUtils.isNetworkAvailable()) {
                                getUser_2();
                            } else {
                                Intent intent = new Intent(AppStartActivity.this,
                                        MainActivity.class);
                                startActivity(intent);
                                Log.i(TAG, "TO Main Handler");
                            }
                        } else {
                            Log.i(TAG, "TO Login");
                            Intent intent = new Intent(AppStartActivity.this,
                                    LoginActivity.class);
                            startActivity(intent);
                            Log.i(TAG, "TO Login Handler");
                        }
                    }
            }
        }, 2000);

        Intent mIntent = getIntent();
        Uri uri = mIntent.getData();
        // For a deep-link launch, the scheme, host and "src" parameter are assembled into a string
        // that is written to LogUtil and logcat; routing does not depend on it.
        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String schemeSpecificPart = uri.getQueryParameter("src");
            String mWebViewUrlString = scheme + "://" + host + "/src=" + schemeSpecificPart;
            LogUtil.saveLog(AppStartActivity.class, null, "ThirdPartyAppCall", "para=" + schemeSpecificPart);
            Log.w(TAG, "ThirdPartyAppCall:" + mWebViewUrlString);
        }
        // These requests start at once, not after the 2000 ms delay, so they run alongside the
        // routing.
        getAppInfo();
        getShopURL();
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
     * 创建文本目录
     */
    private void createDir() {
        // Creates ObviFen/test under external storage. mkdir creates one level only, hence the
        // parent first. Failures are ignored.
        File newpath = new File(Environment.getExternalStorageDirectory()
                .getPath() + File.separator + "ObviFen");
        if (!newpath.exists()) {
            newpath.mkdir();
        }

        File newtestpath = new File(newpath, "test");
        if (!newtestpath.exists()) {
            newtestpath.mkdir();
        }
    }


    /**
     * Finishing on stop removes the splash from the back stack once the next screen covers it. The
     * pending 2000 ms runnable is cancelled if the user leaves earlier.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacksAndMessages(null);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reached only when online with a live token. Failure routes to Login; success always routes
     * to Main after caching the user.
     */
    final void getUser_2() {
        UserService userService = new UserService(this);
        userService.getUserByAccountId(new ResponseCallback<HttpResponse>() {

            @Override
            public void onFailure(String strMsg, Throwable error) {
                LogUtil.saveLog(getClass(), null, "getUser", "fail because of:" + strMsg);
                Log.d(TAG, "getuser失败");
                Intent intent = new Intent(AppStartActivity.this,
                        LoginActivity.class);
                startActivity(intent);
                Log.i(TAG, "TO Login getUser Fail");
            }

            @Override
            public void onSuccess(HttpResponse response) {
                Log.d(TAG, "获取用户信息成功");
                userModel = (UserModel) response.toObject(UserModel.class);
                LienBaseApplication.getInstance().setUserModel(userModel);

                boolean isVip = false;
                // VIP requires a non-empty expirationTime in "yyyy-MM-dd HH:mm:ss" that lies after
                // now. An empty value, a value that fails to parse, or a past time all leave isVip
                // false.
                if(!TextUtils.isEmpty(userModel.expirationTime)){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date expirationDate = null;
                    try {
                        expirationDate = sdf.parse(userModel.expirationTime);
                        Date currenntDate = new Date(System.currentTimeMillis());
                        if (expirationDate.getTime() > currenntDate.getTime()) {
                            isVip = true;
                            Log.d(TAG, "该用户为VIP，到期日为" + userModel.expirationTime);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Written on every success, so a lapsed membership clears a previously stored
                // true.
                PrefsHelper.setVip(LienBaseApplication.getApplicationContext(), isVip);
                PrefsHelper.setLimitUserNum(LienBaseApplication.getApplicationContext(),userModel.limitUserNum);
                Log.i(TAG,"Sport isEmpty="+ TextUtils.isEmpty(userModel.sport) + " " + userModel.limitUserNum);
                Intent intent = new Intent(AppStartActivity.this,
                        MainActivity.class);
                startActivity(intent);
                Log.i(TAG, "TO Main getUser");
            }
        });
    }

    /**
     * On success, stores the response data string as the ECG sign. A failure is only logged, so
     * any earlier stored value remains.
     */
    final void getEcgSign() {
        EcgDataService ecgDataService = new EcgDataService(this);
        ecgDataService.getEcgSign(new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String strMsg, Throwable error) {
                LogUtil.saveLog(getClass(), null, "getEcgSign", "fail because of:" + strMsg);
            }

            @Override
            public void onSuccess(HttpResponse response) {
                String ecgSign = response.data.toString();
                PrefsHelper.setEcgSign(LienBaseApplication.getApplicationContext(), ecgSign);
                Log.e("getEcgSign  onSuccess", ecgSign);
            }
        });
    }

    private void getShopURL() {
        UserService userService = new UserService(this);
        userService.getAPPInfo(new ResponseCallback<HttpResponse>() {

            @Override
            public void onFailure(String strMsg, Throwable error) {
                LogUtil.saveLog(ShopActivity.class, null, "getShopURL", "fail because of:" + strMsg);
                Log.e("AppStartActivity", "获取商店地址失败 " + strMsg);
            }

            @Override
            public void onSuccess(HttpResponse response) {
                AppInfoModel appModel = (AppInfoModel) response.toObject(AppInfoModel.class);
                String url = appModel.storeUrl;
                // An empty URL is stored as "", replacing any earlier URL; a failed request leaves
                // the stored value unchanged.
                if (TextUtils.isEmpty(url)) {
                    Log.e("AppStartActivity", "!!!storeUrl is empty");
                    PrefsHelper.setShopUrl("");
                } else {
                    Log.i("AppStartActivity", "商店地址：" + url);
                    PrefsHelper.setShopUrl(url);
                }
            }
        });

    }
}
