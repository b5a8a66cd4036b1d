/*
 * Drives registration in two requests, each started by a tap. getCode asks RegisterService for an
 * SMS code using the phone and the captcha, and register sends the phone, SMS code, name and
 * password. Both call getValue first, so the string fields hold the form as it was at the tap,
 * then validate locally and stop with a toast at the first bad field. A TimeCount shared by
 * getCode, its own ticks and onDestroy decides when the code button can be pressed again. The back
 * arrow, system back and a successful registration all leave through backToLogin.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.RegisterService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.util.regex.Pattern;

/**
 * Account registration. The picture captcha (URL_PICTURE_CODE) is typed in to ask for the SMS code;
 * phone, SMS code, name and password are then sent together. LoginActivity finishes when it opens
 * this screen, so leaving it (back, or after registering) opens the login screen again.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag for the debug line written when an SMS code is sent.
     */
    private final String TAG = RegisterActivity.class.getSimpleName();
    private ImageView iv_left, iv_right;
    private TextView tv_title_name;
    private EditText et_register_phone, et_captcha, et_verification_code, et_register_name, et_register_pwd;
    private ImageView iv_captcha;
    private TextView tv_getcode, tv_register;

    /**
     * These start empty rather than null and are overwritten by getValue before each check.
     */
    private String phone = "";
    private String captcha = "";
    private String code = "";
    private String name = "";
    private String password = "";

    /**
     * Null until the first SMS code is sent; only one countdown is kept here, and each later
     * success replaces it.
     */
    private TimeCount timeCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);
        initTitleBar();
        et_register_phone = (EditText) findViewById(R.id.et_register_phone);
        et_captcha = (EditText) findViewById(R.id.et_captcha);
        iv_captcha = (ImageView) findViewById(R.id.iv_captcha);
        et_verification_code = (EditText) findViewById(R.id.et_verification_code);
        et_register_name = (EditText) findViewById(R.id.et_register_name);
        et_register_pwd = (EditText) findViewById(R.id.et_register_pwd);
        tv_getcode = (TextView) findViewById(R.id.tv_getcode);
        tv_register = (TextView) findViewById(R.id.tv_register);
        iv_captcha.setOnClickListener(this);
        tv_getcode.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        // Fetched at once so a picture is there before the user has to type its text.
        loadCaptcha();
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.lbl_register);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    /**
     * Fetches a new captcha picture; a tap on the picture fetches another.
     */
    final void loadCaptcha() {
        // A failure is only logged; the previous picture, if any, stays on screen.
        AsynHttpClient.defaultInstance(this).GetBinary(BasicService.URL_PICTURE_CODE, new ResponseCallback<byte[]>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                LogUtil.saveLog(RegisterActivity.class, null, "loadCaptcha", "fail because of:" + msg);
            }

            @Override
            public void onSuccess(byte[] data) {
                // decodeByteArray returns null for bytes it cannot decode, so empty or broken data
                // also leaves the old picture.
                Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    iv_captcha.setImageBitmap(bitmap);
                }
            }
        });
    }

    public void getValue() {
        phone = et_register_phone.getText().toString().trim();
        captcha = et_captcha.getText().toString().trim();
        code = et_verification_code.getText().toString().trim();
        name = et_register_name.getText().toString().trim();
        // The password is not trimmed, so spaces typed around it stay and are then refused by the
        // letters-and-digits check.
        password = et_register_pwd.getText().toString();
    }

    private boolean checkPhone() {
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, getString(R.string.phonenumber_hint), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Eleven digits starting with 1: "12345678901" passes, while ten digits or a leading 2
        // fail.
        if (!Pattern.matches("^1\\d{10}$", phone)) {
            Toast.makeText(this, getString(R.string.input_right_phonenumber), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void getCode() {
        getValue();
        if (!checkPhone()) {
            return;
        }
        // Only presence is checked here; whether the captcha text is right is left to the server.
        if (TextUtils.isEmpty(captcha)) {
            Toast.makeText(this, getString(R.string.register_captcha_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled before the request so repeated taps send one request; failure re-enables it,
        // while success leaves it to the countdown.
        tv_getcode.setClickable(false);
        new RegisterService(this).getRegisterVerifyCode(phone, captcha, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                LogUtil.saveLog(RegisterActivity.class, null, "getRegisterVerifyCode", "fail because of:" + msg);
                new ErrorService(RegisterActivity.this).registerError(msg);
                // A used or wrong captcha is replaced, and the button can be pressed again.
                loadCaptcha();
                tv_getcode.setText(R.string.getverficode_again);
                tv_getcode.setClickable(true);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "验证码获取成功");
                // Any running countdown is stopped first so two timers never write to the same
                // button.
                if (timeCount != null) {
                    timeCount.cancel();
                }
                // 60000 ms with 1000 ms ticks gives about sixty ticks, then onFinish restores the
                // button.
                timeCount = new TimeCount(60000, 1000);
                timeCount.start();
            }
        });
    }

    /**
     * The captcha is not checked here; only the SMS code obtained with it is sent.
     */
    private void register() {
        getValue();
        if (!checkPhone()) {
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, getString(R.string.register_verification_code), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, getString(R.string.enter_name), Toast.LENGTH_SHORT).show();
            return;
        }
        // Length is tested before characters so the toast names the right problem: "abc" gets the
        // length message, and "abc!1" gets the letters-and-digits one.
        if (password.length() < 4 || password.length() > 12) {
            Toast.makeText(this, getString(R.string.input_4_12_phonenumber), Toast.LENGTH_SHORT).show();
            return;
        }
        // The same 4 to 12 bound again, now also limited to ASCII letters and digits.
        if (!Pattern.matches("^[a-zA-Z0-9]{4,12}$", password)) {
            Toast.makeText(this, getString(R.string.password_numbers_letters), Toast.LENGTH_SHORT).show();
            return;
        }
        new RegisterService(this).register(phone, code, name, password, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                LogUtil.saveLog(RegisterActivity.class, null, "register", "fail because of:" + msg);
                new ErrorService(RegisterActivity.this).registerError(msg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                ToastHelper.showToast(RegisterActivity.this, getString(R.string.register_success));
                // On success the screen leaves through backToLogin, the same as the back actions.
                backToLogin();
            }
        });
    }

    final void backToLogin() {
        // The login screen is started before this one finishes, so a login screen takes this one's
        // place.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * 60 s countdown on the code button after a code was sent.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Puts back the retry text and makes the button clickable once the countdown ends.
            tv_getcode.setText(R.string.getverficode_again);
            tv_getcode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Set again on each tick so the button stays disabled for the whole countdown.
            tv_getcode.setClickable(false);
            // Whole seconds left, rounded down: 45800 ms left shows 45 followed by the resource
            // suffix.
            tv_getcode.setText(millisUntilFinished / 1000 + getString(R.string.getverficode_again_time));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                backToLogin();
                break;
            case R.id.iv_captcha:
                loadCaptcha();
                break;
            case R.id.tv_getcode:
                getCode();
                break;
            case R.id.tv_register:
                register();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // System back is routed the same way as the back arrow instead of the default finish.
        backToLogin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its callbacks do not touch the views of a destroyed screen.
        if (timeCount != null) {
            timeCount.cancel();
        }
    }
}
