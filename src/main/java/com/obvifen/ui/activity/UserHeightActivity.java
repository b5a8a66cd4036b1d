/*
 * Reuses the name layout as a height field: numeric keyboard, at most three characters, and the
 * unit in the hint line. readInput stores and checks the text, updateAccount sends it as an int,
 * and putResult returns the same string.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.ToastHelper;

/**
 * Edits the height in whole centimetres and hands it back as the "user_height" result extra (the
 * caller parses it as an integer); when userFlag is "1" it also sends the value to the server
 * before returning.
 */
public class UserHeightActivity extends ProfileEditActivity {

    public static final String TAG = "UserHeightActivity";

    private ImageView deleteNameBtn;
    private TextView hintText;

    String userHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_name_layout);

        initTitleBar(R.string.user_height_tip);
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
        // Three characters cap the value at 999, so Integer.valueOf in updateAccount cannot
        // overflow.
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        name.setHint(R.string.user_height_hint);
        // Without a "height" extra the field starts empty and shows the hint; with one, the cursor
        // is put after the last digit.
        if (height != null) {
            name.setText(height);
            name.setSelection(name.getText().length());
        }
    }

    @Override
    void updateAccount() {
        UserService userService = new UserService(this);
        // userHeight has passed readInput, so it is non-empty digits and parses: "175" becomes
        // 175, while "075" is sent as 75 even though putResult returns "075".
        userService.updateHeight(Integer.valueOf(userHeight), updateCallback("updateHeight", "身高", R.string.user_height_update_success));
    }

    @Override
    void putResult(Intent intent) {
        intent.putExtra("user_height", userHeight);
    }

    @Override
    boolean readInput() {
        userHeight = name.getText().toString();
        // The input type only selects the keyboard, so the text is checked for digits again here;
        // an empty field is refused with the same toast.
        if (TextUtils.isEmpty(userHeight) || !TextUtils.isDigitsOnly(userHeight)) {
            ToastHelper.showToast(this, getString(R.string.user_height_enter_toast));
            return false;
        }
        return true;
    }
}
