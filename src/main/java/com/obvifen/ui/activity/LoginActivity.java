/*
 * Runs the sign-in screen. The login button stays enabled only while both the phone and password
 * fields hold text. The field watchers cut over-long input and strip spaces, and an input filter
 * drops punctuation from the password before the credentials go to the login service. A successful
 * login saves the token, its deadline, the account id, the code and the device limit in
 * preferences, then fetches the profile to set the VIP flag and open either the identity form or
 * the main screen. A global layout listener on the window detects the soft keyboard and scrolls
 * the root layout so the password field stays visible.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.LoginResultModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.LoginService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.HintTextStyler;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastHelper;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    private final String TAG = "LoginActivity";

    ArrayList<UserModel> userList = new ArrayList<>();
    /**
     * Phone number field; its watcher caps it at NUMBER_MAX_LEN characters and keeps iv_del and
     * isUserNameEmpty in step with its contents.
     */
    private EditText et_login_user;
    private EditText et_login_pwd;
    //loginbtn
    private Button bt_login;
    //忘记密码按钮
    private TextView forget_password_txt;
    //注册账户按钮
    private TextView register_account_txt;
    /**
     * Tapping it flips isPWDShow and switches the password field between masked and plain display
     * in onClick.
     */
    private ImageView iv_pwd_show_hide;
    /**
     * Clear button for the phone field, shown only while that field holds any text.
     */
    private ImageView iv_del;
    //密码框是否为明文
    private boolean isPWDShow = false;
    //账号是否为空
    private boolean isUserNameEmpty = true;
    //密码是否为空
    private boolean isPWDEmpty = true;
    //输入的手机号的最大限制
    private int NUMBER_MAX_LEN = 11;
    //输入的密码的最大限制
    private int PWD_MAX_LEN = 12;
    private ImageView iv_logo;
    /**
     * Layout that onGlobalLayout scrolls up while the keyboard covers the password field, and back
     * to zero when the keyboard hides.
     */
    private LinearLayout ll_root;
    private ScrollView sv;
    /**
     * Window decor view, used both to register the layout listener and to measure the visible
     * frame against the full root height.
     */
    private View rootView;

    int code;
    /**
     * Phone number read by the latest login() call, kept as a field while the password stays local
     * to that call.
     */
    String user;
    /**
     * Profile from the most recent successful getUserInfo() call, also published to the
     * application instance.
     */
    UserModel userModel;

    /**
     * 获取用户性息
     * 获取用户是否为VIP
     * 获取该用户激活设备的上线
     */
     final void getUserInfo() {
        // Runs from login()'s success callback, after the token and account id have been written
        // to preferences. On failure it only logs, so the user stays on this screen.
        new UserService(this).getUserByAccountId(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errMsg, Throwable e) {
                LogUtil.saveLog(LoginActivity.class,null,"getUser","fail because of:");
                Log.d(TAG, "getuser失败");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "获取用户信息成功");
                // The profile is stored on the application instance before any navigation, so it
                // is already set when the next screen opens.
                userModel = response.toModel(UserModel.class);
                LienBaseApplication.getInstance().setUserModel(userModel);


                // VIP starts false and becomes true only when expirationTime is present, parses,
                // and lies strictly after the current time; an empty value leaves it false.
                boolean isVip = false;
                if (!TextUtils.isEmpty(userModel.expirationTime)) {
                    try {
                        // The expiry text must be in year-month-day hour:minute:second form, and
                        // it is read in the device's default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                        Date expirationTime = sdf.parse(userModel.expirationTime);
                        if (expirationTime.getTime() > curDate.getTime()) {
                            isVip = true;
                            Log.d(TAG, "该用户为VIP，到期日为" + userModel.expirationTime);
                        }
                    } catch (ParseException e) {
                        // A parse failure is only printed; the user is stored as non-VIP and
                        // navigation still goes ahead.
                        e.printStackTrace();
                    }
                }
                //设置是否是VIP
                PrefsHelper.setVip(LienBaseApplication.getApplicationContext(), isVip);
                //设置激活的上限
                PrefsHelper.setLimitUserNum(LienBaseApplication.getApplicationContext(), userModel.limitUserNum);

                // A missing full name means identity details have not been submitted, so the user
                // goes to the identity form with the profile and flag "2". Otherwise the user goes
                // straight to the main screen. Both paths finish this activity, so back does not
                // return to login.
                if (TextUtils.isEmpty(userModel.fullName)) {
                    //跳转到提交身份信息的界面
                    Intent intent = new Intent(LoginActivity.this, UserMessageActivity.class);
                    intent.putExtra("userModel", userModel);
                    intent.putExtra("userFlag", "2");
                    startActivity(intent);
                    finish();
                    //已经提交了身份信息
                } else {
                    //跳转到主界面
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void init() {
        //获取各组件
        ll_root = findViewById(R.id.ll_root);
        sv = findViewById(R.id.sv);
        et_login_user = findViewById(R.id.et_login_user);
        et_login_pwd = findViewById(R.id.et_login_pwd);

        bt_login = findViewById(R.id.bt_login);
        forget_password_txt = findViewById(R.id.forget_password_txt);
        register_account_txt = findViewById(R.id.register_account_txt);
        iv_pwd_show_hide = findViewById(R.id.iv_pwd_show_hide);
        iv_del = findViewById(R.id.iv_del);

        //设置et光标颜色
        et_login_user.setHighlightColor(this.getResources().getColor(R.color.gray_6));
        et_login_pwd.setHighlightColor(this.getResources().getColor(R.color.gray_6));
        //设置电话号码和密码提示字体颜色
        HintTextStyler hintText_phone = new HintTextStyler(et_login_user, getResources().getColor(R.color.gray_6), 16);
        HintTextStyler hintText_pwd = new HintTextStyler(et_login_pwd, getResources().getColor(R.color.gray_6), 16);
        hintText_phone.applyHintStyle();
        hintText_pwd.applyHintStyle();
        //设置click
        bt_login.setOnClickListener(this);
        forget_password_txt.setOnClickListener(this);
        register_account_txt.setOnClickListener(this);
        iv_pwd_show_hide.setOnClickListener(this);
        iv_del.setOnClickListener(this);

        // Marks the first launch as done once the login screen has been set up.
        PrefsHelper.setFirstLaunch(this, false);
        //设置输入监听
        et_login_user.addTextChangedListener(new PhoneEditChangedListener());
        et_login_pwd.addTextChangedListener(new PWDEditChangedListener());
        //获取之前输入的手机号并回显  如果之前输入了的话
        String userInputFromPrefs = PrefsHelper.getUserNumber();
        // The phone watcher is already attached, so setText here runs it, showing the clear button
        // and setting isUserNameEmpty for the prefilled number.
        if (!TextUtils.isEmpty(userInputFromPrefs)) {
            et_login_user.setText(userInputFromPrefs);
            et_login_user.setSelection(userInputFromPrefs.length());//焦点调整到末尾
        }
        // Rejects any inserted chunk that contains one of the listed ASCII or full-width
        // punctuation marks or whitespace. Returning "" replaces the whole insertion, so pasting
        // "ab!c" inserts nothing, while returning null accepts the text unchanged.
        et_login_pwd.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String speChat = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\\s]";
                Pattern pattern = Pattern.compile(speChat);
                Matcher matcher = pattern.matcher(source);
                if (matcher.find()) {
                    return "";
                }
                return null;
            }
        }
        });
    }


    byte[] change(String hex) {
        //一个byte为8位，可用两个十六进制字符来表示
        byte[] bytes = new byte[hex.length() / 2];
        byte temp;
        for (int i = 0; i < hex.length() / 2; i++) {//遍历16进制字符串
            //每2位转换一次，通过这种方式来生成byte
            temp = (byte) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16));
            bytes[i] = (byte) (0x000000ff & temp);//取低8位成为byte
        }
        return bytes;
    }

    /**
     * 用户登录函数
     */
    private void login() {
        user = et_login_user.getText().toString();
        String password = et_login_pwd.getText().toString();
        Log.d("loginservice====", user);
        // Empty input returns with only a log entry and no message to the user.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            Log.e(TAG, "Account or password is empty");
            return;
        }
        //保存用户输入过的手机号
        PrefsHelper.setUserNumber(user);
        // The number is saved before the network check, so it is restored on the next visit even
        // when the login never reaches the server.
        if (!NetworkUtils.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.neterror_check_appversion_fail), Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is hidden in the success path below and in onDestroy.
        LoadingDialog.createLoadingDialog(this, getString(R.string.logining));

        new LoginService(this).login(user, password, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String errMsg, Throwable tr) {
                LogUtil.saveLog(LoginActivity.class,null,"login","fail because of:"+errMsg);
                tr.printStackTrace();
                new ErrorService(LoginActivity.this).loginError(errMsg);
            }

            //登录成功
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "登录成功");
                LoginResultModel loginResultModel = response.toModel(LoginResultModel.class);
                // expired is a lifetime in seconds, added to the current time in milliseconds. For
                // example, expired = 7200 gives a deadline 7,200,000 ms from now; the 1000L keeps
                // the product in long arithmetic.
                long tokenDeadLine = new Date().getTime() + loginResultModel.expired * 1000L;
                long accountId = loginResultModel.accountId;
                int limitNum = loginResultModel.limitUserNum;

                // Session values are all written before the logged-in flag is set and
                // getUserInfo() starts.
                PrefsHelper.setTokenDeadline(LoginActivity.this, tokenDeadLine);
                PrefsHelper.setToken(LoginActivity.this, loginResultModel.token);
                PrefsHelper.setAccountId(LoginActivity.this, String.valueOf(accountId));
                int code = loginResultModel.code;
                PrefsHelper.setCode(LoginActivity.this, String.valueOf(code));
                PrefsHelper.setLimitUserNum(LoginActivity.this, limitNum);

                LoadingDialog.hideLoadingDialog();
                //保存登录的情况
                PrefsHelper.setLoggedIn(true, LoginActivity.this);
                // The loading dialog is already hidden, so no indicator shows during the profile
                // request.
                getUserInfo();
                Log.i(TAG, limitNum + ",limitUserNum=" + PrefsHelper.getLimitUserNum(LoginActivity.this));
            }
        });
    }

    /**
     * 更新登陆按钮的背景
     * 如果手机或密码没有输入的话，背景变为正常背景
     * 相反，背景变为可点击的背景
     */
    private void updateLoginButtonBg() {
        //账号和密码都不为空
        if (!isUserNameEmpty && !isPWDEmpty) {
            // setClickable(false) stops clicks from reaching onClick, so login() cannot be
            // triggered by a tap while either field is empty.
            bt_login.setClickable(true);
            bt_login.setBackgroundResource(R.drawable.bt_login_selector);
        } else {
            bt_login.setClickable(false);
            bt_login.setBackgroundResource(R.drawable.bt_normal);
        }

    }

    /**
     * 监测et_login_user输入是否为空
     */
    class PhoneEditChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The length test runs on the trimmed text, so leading and trailing spaces are not
            // counted and are lost when the text is cut. For example, pasting a 12-digit number
            // leaves its first 11 digits.
            String changeUserNumber = et_login_user.getText().toString().trim();
            if (changeUserNumber.length() > NUMBER_MAX_LEN) {
                ToastHelper.showThrottledToast(LoginActivity.this, getString(R.string.input_too_much));
                // setText below runs this watcher again, but the text is then exactly
                // NUMBER_MAX_LEN long, so the branch is not entered a second time.
                String substring = changeUserNumber.substring(0, NUMBER_MAX_LEN);
                //更新editText的text
                et_login_user.setText(substring);
                //更新光标的位置
                et_login_user.setSelection(substring.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            //电话号码为空
            if (TextUtils.isEmpty(et_login_user.getText().toString())) {
                // The flag and clear button follow the untrimmed text, so a field holding only
                // spaces counts as filled.
                isUserNameEmpty = true;
                iv_del.setVisibility(View.GONE);

            } else {
                isUserNameEmpty = false;
                iv_del.setVisibility(View.VISIBLE);
            }
            updateLoginButtonBg();//更新登陆布局
        }
    }

    /**
     * Password counterpart of PhoneEditChangedListener: it caps length at PWD_MAX_LEN, removes
     * spaces and keeps isPWDEmpty in step with the field.
     */
    class PWDEditChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same trimmed truncation as the phone field with a 12-character cap; a 13-character
            // paste keeps its first 12.
            String changePWD = et_login_pwd.getText().toString().trim();
            if (changePWD.length() > PWD_MAX_LEN) {
                ToastHelper.showThrottledToast(LoginActivity.this, getString(R.string.input_too_much));

                String substring = changePWD.substring(0, PWD_MAX_LEN);
                et_login_pwd.setText(substring);//更新text
                et_login_pwd.setSelection(substring.length());//更新光标位置
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Spaces are removed by splitting on a single space and joining the pieces, so "ab c
            // d" becomes "abcd". setText runs this method again, but the new text has no spaces,
            // so it stops after one pass.
            if (s.toString().contains(" ")) {
                String[] str = s.toString().split(" ");
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < str.length; i++) {
                    // 剔除密码中的空格
                    sb.append(str[i]);
                }
                et_login_pwd.setText(sb.toString());
                et_login_pwd.setSelection(sb.toString().length());
            }
            //密码为空
            if (TextUtils.isEmpty(et_login_pwd.getText().toString())) {
                isPWDEmpty = true;
            } else {
                isPWDEmpty = false;
            }
            updateLoginButtonBg();//更新登陆布局
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The login button only receives clicks while both fields hold text, as set by
        // updateLoginButtonBg.
        if (id == R.id.bt_login) {
            login();
        } else if (id == R.id.forget_password_txt) {
            // Forgot-password keeps this screen on the back stack, while registration finishes it.
            startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
        } else if (id == R.id.register_account_txt) {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            finish();
        } else if (id == R.id.iv_pwd_show_hide) {
            // HideReturnsTransformationMethod shows the password as plain text, and
            // PasswordTransformationMethod masks it again.
            if (isPWDShow) {
                et_login_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                iv_pwd_show_hide.setImageResource(R.drawable.pwd_hide);
                isPWDShow = false;
            } else {
                et_login_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                iv_pwd_show_hide.setImageResource(R.drawable.pwd_visible);
                isPWDShow = true;
            }
            // Puts the cursor back at the end of the password after the transformation swap.
            et_login_pwd.setSelection(et_login_pwd.getText().length());
        } else if (id == R.id.iv_del) {
            // Clearing the field runs the phone watcher, which hides this button and disables
            // login.
            et_login_user.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
        code = 11;
        //动态获取权限 定位和存储
        requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
        //检查更新
        checkAppForUpdate();

        Math.round(QMUIDisplayHelper.dp2px(this, 100));
        // The decor view's layout listener fires after every layout pass, including keyboard show
        // and hide, and that drives onGlobalLayout.
        rootView = getWindow().getDecorView();//获取根视图
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);//设置监听
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog still showing from a pending login so it does not outlive the
        // activity.
        LoadingDialog.hideLoadingDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onGlobalLayout() {
        //获取当前根视图在屏幕上显示的大小
        Rect r = new Rect();
        // The visible frame excludes the area covered by the soft keyboard, so its difference from
        // the full root height gives the keyboard height.
        rootView.getWindowVisibleDisplayFrame(r);
        //获取根视图的高度
        int screenHeight = rootView.getRootView().getHeight();
        //计算出键盘的高度
        int keyboardHeight = screenHeight - r.height();

        // Differences up to 100dp are not treated as a keyboard.
        boolean isKeyboardShowing = keyboardHeight > Math.round(QMUIDisplayHelper.dp2px(this, 100));//键盘高度是否超过阈值

        if (isKeyboardShowing) {//如果键盘在显示
            int[] location = new int[2];

            // 获取输入焦点文本框在屏幕中的位置
            et_login_pwd.getLocationOnScreen(location);
            // This is how many pixels the password field's bottom sits below the visible frame.
            // For example, a field top at 1150 with height 120 and a visible bottom at 1200 gives
            // 70, so the layout scrolls up 70 px; zero or less means the field is already visible.
            int editTextBottom = location[1] - r.bottom + et_login_pwd.getHeight();

            //如果输入框在键盘下面。向下滚动一段距离
            if (editTextBottom > 0) {
                ll_root.scrollTo(0, editTextBottom);
            }

        } else {//键盘没有显示
            // With the keyboard hidden, the layout returns to its unscrolled position.
            ll_root.scrollTo(0, 0);
        }
    }
}
