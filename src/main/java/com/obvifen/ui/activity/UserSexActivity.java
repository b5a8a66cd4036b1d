/*
 * Shows two rows whose check images mirror userSex. Tapping a row sets the code and redraws, and
 * readInput refuses to continue until one of the two codes is set. The starting value comes from
 * matching the caller's text against the app's localized male and female strings.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obvifen.R;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.ToastHelper;

/**
 * Chooses male or female and hands the choice back as the int "sex" result extra (1 male, 2
 * female); when userFlag is "1" it also sends it to the server before returning. The "user_sex"
 * extra is the text the caller shows, which preselects the matching row.
 */
public class UserSexActivity extends ProfileEditActivity {

    public static final String TAG = "UserSexActivity";

    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;

    private ImageView iv_male_check, iv_female_check;

    /**
     * Stays 0 until set: neither image is checked and readInput refuses.
     */
    int userSex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_sex_layout);

        initTitleBar(R.string.sex);
        iv_male_check = findViewById(R.id.iv_male_check);
        iv_female_check = findViewById(R.id.iv_female_check);
        findViewById(R.id.ll_male).setOnClickListener(this);
        findViewById(R.id.ll_female).setOnClickListener(this);

        Intent intent = getIntent();
        String sex = intent.getStringExtra("user_sex");
        userFlag = intent.getStringExtra("userFlag");
        // Compared with the app's own strings, so null or any other text leaves userSex at 0; for
        // example, passing the female string gives 2.
        if (getString(R.string.female).equals(sex)) {
            userSex = SEX_FEMALE;
        } else if (getString(R.string.male).equals(sex)) {
            userSex = SEX_MALE;
        }
        updateView();
    }

    /**
     * Called after every change, so at most one image is ever shown as checked.
     */
    final void updateView() {
        iv_male_check.setBackgroundResource(userSex == SEX_MALE ? R.mipmap.checked_true_img : R.mipmap.checked_false_img);
        iv_female_check.setBackgroundResource(userSex == SEX_FEMALE ? R.mipmap.checked_true_img : R.mipmap.checked_false_img);
    }

    @Override
    void updateAccount() {
        UserService userService = new UserService(this);
        userService.updateGender(userSex, updateCallback("updateGender", "性别", R.string.user_sex_update_success));
    }

    @Override
    void putResult(Intent intent) {
        intent.putExtra("sex", userSex);
    }

    @Override
    boolean readInput() {
        // Any value other than 1 or 2, including the starting 0, stops here with a toast.
        if (userSex != SEX_MALE && userSex != SEX_FEMALE) {
            ToastHelper.showToast(this, getString(R.string.user_sex_choose_toast));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_male:
                userSex = SEX_MALE;
                updateView();
                break;
            case R.id.ll_female:
                userSex = SEX_FEMALE;
                updateView();
                break;
            // Any other view is passed on to ProfileEditActivity's onClick.
            default:
                super.onClick(v);
        }
    }
}
