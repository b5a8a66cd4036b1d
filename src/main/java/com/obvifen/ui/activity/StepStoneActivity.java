/*
 * Reads an activation code, requires it to be non-empty and the network to be up, posts it with
 * postActiviteInfo, and on success moves to the next screen and closes itself. The reply body,
 * when present, is parsed into a UserModel only to read its expiration date. On failure the screen
 * stays open with a fixed message, so the user can correct the code and try again.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

/**
 * Activates a service with an activation (authorization) code. On success the account's new
 * expirationTime from the reply goes to ChoiceDoctorActivity, which has the user choose a
 * hospital and then shows ActivateResultActivity.
 */
public class StepStoneActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "StepStoneActivity";

    private ImageView iv_left, iv_right;
    private TextView tv_title_name;
    private EditText et_activate_code;
    private Button bt_activate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_stone);
        initTitleBar();
        et_activate_code = findViewById(R.id.et_activate_code);
        bt_activate = findViewById(R.id.bt_activate);
        bt_activate.setOnClickListener(this);
    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.lbl_activate);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    private void activate() {
        // Trimmed, so a code made only of spaces counts as empty and surrounding spaces are not
        // sent.
        String code = et_activate_code.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastHelper.showToast(this, getString(R.string.activate_code_empty));
            return;
        }
        // Checked before the loading dialog is created, so an offline tap returns without leaving
        // a dialog open.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastHelper.showToast(this, getString(R.string.neterror_check_appversion_fail));
            return;
        }
        LoadingDialog.createLoadingDialog(this, getString(R.string.data_logining));
        new UserService(this).postActiviteInfo(code, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                LoadingDialog.hideLoadingDialog();
                LogUtil.saveLog(StepStoneActivity.class, null, "postActiviteInfo", "fail because of:" + msg);
                // The server's message goes only to the log; the user sees the fixed
                // activation-failed text.
                ToastHelper.showToast(StepStoneActivity.this, getString(R.string.activate_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                LoadingDialog.hideLoadingDialog();
                // An empty body still counts as success: activated and expirationTime are then
                // null, and the null extra is passed on all the same.
                UserModel activated = TextUtils.isEmpty(response.body) ? null : response.toModel(UserModel.class);
                String expirationTime = activated == null ? null : activated.expirationTime;
                Log.d(TAG, "激活成功，到期日为" + expirationTime);
                Intent intent = new Intent(StepStoneActivity.this, ChoiceDoctorActivity.class);
                intent.putExtra("expirationTime", expirationTime);
                startActivity(intent);
                // Finishing after the start removes this screen, so going back from the next one
                // skips the code entry.
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow and the activate button are registered with this listener.
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.bt_activate:
                activate();
                break;
        }
    }
}
