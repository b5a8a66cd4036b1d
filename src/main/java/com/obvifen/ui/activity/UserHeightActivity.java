package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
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
 * Edits the height in whole centimetres and hands it back as the "user_height" result extra (the
 * caller parses it as an integer); when userFlag is "1" it also sends the value to the server
 * before returning.
 */
public class UserHeightActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "UserHeightActivity";

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;//title区
    private ImageView deleteNameBtn;
    private EditText name;
    private TextView hintText;

    String userHeight;
    String userFlag;

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.user_height_tip);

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

        hintText.setText(R.string.user_height_unit);
        Intent intent = getIntent();
        String height = intent.getStringExtra("height");
        userFlag = intent.getStringExtra("userFlag");

        // Digits only: the caller reads the result with Integer.valueOf.
        name.setInputType(InputType.TYPE_CLASS_NUMBER);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        name.setHint(R.string.user_height_hint);
        if (height != null) {
            name.setText(height);
            name.setSelection(name.getText().length());
        }
    }

    private void updateAccount() {
        UserService userService = new UserService(this);
        userService.updateHeight(Integer.valueOf(userHeight), new ResponseCallback<AsynClient.HttpResponse>() {

            @Override
            public void onFailure(String error, Throwable requestError) {
                LogUtil.saveLog(UserHeightActivity.class, null, "updateHeight", "fail because of:" + error);
                Log.d(TAG, "更新身高失败");
                ToastHelper.showToast(UserHeightActivity.this, error + "," + getString(R.string.modify_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "更新身高成功");
                Toast.makeText(UserHeightActivity.this, R.string.user_height_update_success, Toast.LENGTH_SHORT).show();
                returnResult();
            }
        });
    }

    final void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("user_height", userHeight);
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
                userHeight = name.getText().toString();
                if (TextUtils.isEmpty(userHeight) || !TextUtils.isDigitsOnly(userHeight)) {
                    ToastHelper.showToast(this, getString(R.string.user_height_enter_toast));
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
