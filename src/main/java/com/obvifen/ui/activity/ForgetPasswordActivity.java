/*
 * Lets a user reset a forgotten password using a phone number, an SMS verification code and a new
 * password. getValue copies the three inputs into fields before each action. getCode checks the
 * phone number and asks ForgetPasswordService for a code; on success, a 60-second countdown keeps
 * the get-code label unclickable. getChange checks all inputs in a fixed order and then calls
 * changePassword, which finishes the screen on success or passes the error to ErrorService. Text
 * watchers cut the phone field to 11 characters and the password to 12, strip spaces from the
 * password, and show the clear button only when there is a phone number.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.ForgetPasswordService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.util.regex.Pattern;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = ForgetPasswordActivity.class.getSimpleName();
    private TextView tv_title_name;
    private ImageView iv_left;
    private ImageView iv_right;
    private TextView tv_right;
    TextView tv_getcode;
    private TextView tv_sure_change;
    private EditText et_login_user;
    private EditText et_verification_code;
    private EditText et_login_pwd;
    private ImageView iv_pwd_show_hide;
    /**
     * Read by updateSureButtonBg; the confirm button stays unclickable while any of these is true.
     */
    private boolean isUserNameEmpty = true;
    private boolean isVerifiy_codeEmpty = true;
    private boolean isPWDEmpty = true;
    private boolean isPWDShow = false;
    private ImageView iv_del; //清空手机号

    /**
     * Filled by getValue. They start as empty strings, so the checks see "" rather than null
     * before the first read.
     */
    private String phone= "";
    private String code = "";
    private String newPassword = "";

    /**
     * 60000 ms in total with a tick every 100 ms; onTick converts the remaining time to whole
     * seconds for display.
     */
    private TimeCount time = new TimeCount(60000, 100);// 60s的倒计时

    //密码最大输入，手机号最大输入
    private int NUMBER_MAX_LEN = 11;
    /**
     * Matches the 4–12 length rule that getChange enforces.
     */
    private int PWD_MAX_LEN = 12;

    /**
     * Sends the captured phone, code and password. Failure logs the message and hands it to
     * ErrorService.forgetPasswordError; success shows a toast and closes the screen.
     */
    private void changePassword(){
        ForgetPasswordService service = new ForgetPasswordService(this);
        service.changePassword(phone,code,newPassword, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                LogUtil.saveLog(ForgetPasswordActivity.class, null, "changePassword", "fail because of:" + msg);
                ErrorService errorService = new ErrorService(ForgetPasswordActivity.this);
                errorService.forgetPasswordError(msg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                Toast.makeText(ForgetPasswordActivity.this, getString(R.string.change_success), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Checks run in a fixed order: phone empty, phone format, password length, password
     * characters, then code empty. The first failure shows its toast and returns, so the user sees
     * one message at a time and no request is sent.
     */
    private void getChange(){
        getValue();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.phonenumber_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        // Needs exactly 11 digits beginning with 1: "1" followed by ten digits passes, while a
        // 10-digit number or one starting with 2 fails.
        if (!Pattern.matches("^1\\d{10}$", phone)) {
            Toast.makeText(ForgetPasswordActivity.this,  getString(R.string.input_right_phonenumber), Toast.LENGTH_SHORT).show();
            return;
        }

        // Length is checked before the character rule so that, for example, "ab1" (3 chars) gets
        // the length message, while "abc!" (4 chars) passes here and then fails the
        // letters-and-digits check.
        if (newPassword.length() < 4 || newPassword.length() > 12) {
            Toast.makeText(this, getString(R.string.input_4_12_phonenumber), Toast.LENGTH_SHORT).show();
            return;
        }
        //密码字母数字组合
        if (!Pattern.matches("^[a-zA-Z0-9]{4,12}$", newPassword)) {
            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.password_numbers_letters), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.register_verification_code), Toast.LENGTH_SHORT).show();
            return;
        }
        changePassword();
    }

    /**
     * Checks only the phone number, since the code and password are not needed to request a code.
     */
    private void getCode(){
        // 验证码获取按钮
        getValue();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(ForgetPasswordActivity.this, getString(R.string.phonenumber_hint), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Pattern.matches("^1\\d{10}$", phone)) {
            Toast.makeText(this, getString(R.string.input_right_phonenumber), Toast.LENGTH_SHORT).show();
            return;
        }
        getVerifyCode();
    }

    //获取验证码
    private void getVerifyCode(){
        // Reads the phone straight from the field into a local variable that shadows the member
        // set by getValue.
        String phone = et_login_user.getText().toString();
        ForgetPasswordService service = new ForgetPasswordService(this);
        service.getForgetPasswordVerifyCode(phone, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse data) {
                Log.d(TAG,"验证码获取成功");
                // The countdown starts only after the server accepts the request, so a failed
                // request never locks the label.
                TimeCount tempTimer = new TimeCount(60000, 100);
                tempTimer.start();//开启计时器
            }

            @Override
            public void onFailure(String msg, Throwable t) {
                LogUtil.saveLog(ForgetPasswordActivity.class, null, "getVerifyCode", "fail because of:" + msg);
                ToastHelper.showToast(ForgetPasswordActivity.this, msg);
                // On failure the label goes straight back to its retry text and becomes clickable
                // again.
                tv_getcode.setText(R.string.getverficode_again);
                tv_getcode.setClickable(true);
            }
        });
    }

    /**
     * 计时器
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            tv_getcode.setText(R.string.getverficode_again);
            tv_getcode.setClickable(true);
        }

        @Override
        public void onTick(long  millisUntilFinished) {// 计时过程显示
            tv_getcode.setClickable(false);
            // Integer division drops the fraction: 59,950 ms left shows 59, and anything under
            // 1000 ms shows 0, followed by the suffix string.
            tv_getcode.setText(millisUntilFinished / 1000+getString(R.string.getverficode_again_time));
        }
    }

    /**
     * Must follow setContentView. Only the phone and password fields get watchers here; each
     * listener set here routes to onClick.
     */
    private void init() {
        initTitleBar();
        tv_sure_change = (TextView) findViewById(R.id.tv_sure_change);
        tv_getcode = (TextView) findViewById(R.id.tv_getcode);
        et_login_user = (EditText) findViewById(R.id.et_login_user);
        et_verification_code = (EditText) findViewById(R.id.et_verification_code);
        et_login_pwd = (EditText) findViewById(R.id.et_login_pwd);
        iv_pwd_show_hide = (ImageView) findViewById(R.id.iv_pwd_show_hide);
        iv_del = (ImageView) findViewById(R.id.iv_del);
        tv_getcode.setOnClickListener(this);
        tv_sure_change.setOnClickListener(this);
        iv_pwd_show_hide.setOnClickListener(this);
        iv_del.setOnClickListener(this);
        et_login_user.addTextChangedListener(new PhoneEditChangedListener());
        et_login_pwd.addTextChangedListener(new PWDEditChangedListener());
    }
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.title_forget_pwd);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    /**
     * 手机号输入框内容变更监听
     */
    class PhoneEditChangedListener implements TextWatcher {
        public PhoneEditChangedListener() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field itself and trims it. If a paste makes it longer than 11 characters
            // (say 13 digits), it keeps the first 11 and moves the cursor to the end. The setText
            // call fires this watcher again, but the new text is within the limit, so it stops
            // there.
            String temp = et_login_user.getText().toString().trim();
            if (temp.length() > NUMBER_MAX_LEN) {
                ToastHelper.showThrottledToast(ForgetPasswordActivity.this, getString(R.string.input_too_much));
                temp = temp.substring(0, NUMBER_MAX_LEN);
                et_login_user.setText(temp);
                et_login_user.setSelection(temp.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear icon is shown only while the phone field has text.
            if (TextUtils.isEmpty(et_login_user.getText().toString())) {
                iv_del.setVisibility(View.GONE);
            } else {
                iv_del.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * 密码输入框内容变更监听
     */
    class PWDEditChangedListener implements TextWatcher {
        private CharSequence temp;

        public PWDEditChangedListener() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same cut-and-rewrite rule as the phone field, with a 12-character limit.
            String temp = et_login_pwd.getText().toString().trim();
            if (temp.length() > PWD_MAX_LEN) {
                ToastHelper.showThrottledToast(ForgetPasswordActivity.this, getString(R.string.input_too_much));
                temp = temp.substring(0, PWD_MAX_LEN);
                et_login_pwd.setText(temp);
                et_login_pwd.setSelection(temp.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Removes every space by splitting on " " and joining the pieces: "ab c d" becomes
            // "abcd". The rewrite fires the watcher again, but the new text has no spaces, so it
            // does not loop.
            if(s.toString().contains(" ")){
                String[] str = s.toString().split(" ");
                StringBuffer stringBuffer = new StringBuffer();
                for (int i=0;i<str.length;i++) {
                    stringBuffer.append(str[i]);
                }
                et_login_pwd.setText(stringBuffer.toString());
                et_login_pwd.setSelection(stringBuffer.toString().length());
            }

        }
    }

    /**
     * 验证码输入框内容变更监听
     */
    class VerifyCodeEditTextChange implements TextWatcher {
        CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // An empty code sets the flag and disables the confirm button; updateSureButtonBg then
            // rechecks all three flags.
            if (TextUtils.isEmpty(et_verification_code.getText().toString())) {
                isVerifiy_codeEmpty = true;
                tv_sure_change.setEnabled(false);
            } else {
                isVerifiy_codeEmpty = false;
                tv_sure_change.setEnabled(true);
            }
            updateSureButtonBg();
        }
    }

    /**
     * 更新确定按钮的点击可用情况
     */
    private void updateSureButtonBg() {
        // Any one empty input makes the button unclickable.
        if (isUserNameEmpty || isVerifiy_codeEmpty || isPWDEmpty) {
            tv_sure_change.setClickable(false);
        } else {
            tv_sure_change.setClickable(true);
        }
    }

    //获取输入数据
    public void getValue(){
        // Takes the raw text without trimming, so the checks in getCode and getChange see exactly
        // what was typed.
        phone = et_login_user.getText().toString();
        code = et_verification_code.getText().toString();
        newPassword = et_login_pwd.getText().toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_getcode:
                getCode();
                break;
            case R.id.tv_sure_change:
                getChange();
                break;
            case R.id.iv_pwd_show_hide:
                // Switches between masked and plain display and swaps the eye icon to match.
                if (isPWDShow) {
                    et_login_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    iv_pwd_show_hide.setImageResource(R.drawable.pwd_hide);
                    isPWDShow = false;
                } else {
                    et_login_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    iv_pwd_show_hide.setImageResource(R.drawable.pwd_visible);
                    isPWDShow = true;
                }
                // Puts the cursor back at the end after the display mode changes.
                et_login_pwd.setSelection(et_login_pwd.getText().length());
                break;
            case R.id.iv_del:
                // Clearing the text fires the phone watcher, which then hides the clear icon.
                et_login_user.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init looks up its views.
        setContentView(R.layout.forget_password_layout);
        init();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

}
