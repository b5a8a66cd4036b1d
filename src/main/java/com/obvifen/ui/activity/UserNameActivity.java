package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

/**
 * Edits the user's name and hands it back as the "user_name" result extra; when userFlag is "1"
 * it also sends the name to the server before returning.
 */
public class UserNameActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "UserNameActivity";

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;//title区
    private ImageView deleteNameBtn;
    private EditText name;
    private TextView hintText;

    String userName;
    String userFlag;

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.name);

        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);

        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);

        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_name_layout);

        initTitleBar();
        deleteNameBtn = findViewById(R.id.delete_name_btn);
        name = findViewById(R.id.name);
        hintText = findViewById(R.id.hint_text);
        deleteNameBtn.setOnClickListener(this);
        hintText.setVisibility(View.GONE);

        Intent intent = getIntent();
        String oldName = intent.getStringExtra("name");
        userFlag = intent.getStringExtra("userFlag");

        name.setHint(R.string.enter_name);
        if (oldName != null) {
            name.setText(oldName);
            name.setSelection(oldName.length());
        }
    }

    private void updateAccount() {
        UserService userService = new UserService(this);
        userService.updateUserName(userName, new ResponseCallback<AsynClient.HttpResponse>() {

            @Override
            public void onFailure(String error, Throwable requestError) {
                LogUtil.saveLog(UserNameActivity.class, null, "updateUserName", "fail because of:" + error);
                Log.d(TAG, "更新姓名失败");
                ToastHelper.showToast(UserNameActivity.this, error + "," + getString(R.string.modify_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "更新姓名成功");
                Toast.makeText(UserNameActivity.this, R.string.user_name_update_success, Toast.LENGTH_SHORT).show();
                returnResult();
            }
        });
    }

    final void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("user_name", userName);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                this.finish();
                break;
            case R.id.delete_name_btn:
                name.setText("");
                break;
            case R.id.tv_right:
                userName = name.getText().toString().trim();
                if (TextUtils.isEmpty(userName)) {
                    ToastHelper.showToast(this, getString(R.string.enter_name));
                    return;
                }
                if ("1".equals(userFlag)) {
                    updateAccount();
                } else {
                    returnResult();
                }
                break;
        }
    }
}
