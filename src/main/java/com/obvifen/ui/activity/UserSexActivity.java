package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
 * Chooses male or female and hands the choice back as the int "sex" result extra (1 male, 2
 * female); when userFlag is "1" it also sends it to the server before returning. The "user_sex"
 * extra is the text the caller shows, which preselects the matching row.
 */
public class UserSexActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "UserSexActivity";

    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;//title区
    private ImageView iv_male_check, iv_female_check;

    int userSex;
    String userFlag;

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.sex);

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
        setContentView(R.layout.user_sex_layout);

        initTitleBar();
        iv_male_check = findViewById(R.id.iv_male_check);
        iv_female_check = findViewById(R.id.iv_female_check);
        findViewById(R.id.ll_male).setOnClickListener(this);
        findViewById(R.id.ll_female).setOnClickListener(this);

        Intent intent = getIntent();
        String sex = intent.getStringExtra("user_sex");
        userFlag = intent.getStringExtra("userFlag");
        if (getString(R.string.female).equals(sex)) {
            userSex = SEX_FEMALE;
        } else if (getString(R.string.male).equals(sex)) {
            userSex = SEX_MALE;
        }
        updateView();
    }

    final void updateView() {
        iv_male_check.setBackgroundResource(userSex == SEX_MALE ? R.mipmap.checked_true_img : R.mipmap.checked_false_img);
        iv_female_check.setBackgroundResource(userSex == SEX_FEMALE ? R.mipmap.checked_true_img : R.mipmap.checked_false_img);
    }

    private void updateAccount() {
        UserService userService = new UserService(this);
        userService.updateGender(userSex, new ResponseCallback<AsynClient.HttpResponse>() {

            @Override
            public void onFailure(String error, Throwable requestError) {
                LogUtil.saveLog(UserSexActivity.class, null, "updateGender", "fail because of:" + error);
                Log.d(TAG, "更新性别失败");
                ToastHelper.showToast(UserSexActivity.this, error + "," + getString(R.string.modify_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "更新性别成功");
                Toast.makeText(UserSexActivity.this, R.string.user_sex_update_success, Toast.LENGTH_SHORT).show();
                returnResult();
            }
        });
    }

    final void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("sex", userSex);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                this.finish();
                break;
            case R.id.ll_male:
                userSex = SEX_MALE;
                updateView();
                break;
            case R.id.ll_female:
                userSex = SEX_FEMALE;
                updateView();
                break;
            case R.id.tv_right:
                if (userSex != SEX_MALE && userSex != SEX_FEMALE) {
                    ToastHelper.showToast(this, getString(R.string.user_sex_choose_toast));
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
