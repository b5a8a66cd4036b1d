/*
 * Shares the layout with the height editor but hides its hint line, pre-fills the old name with
 * the cursor at the end, and lets readInput trim and check the text before updateAccount or
 * putResult uses userName.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.ToastHelper;

/**
 * Edits the user's name and hands it back as the "user_name" result extra; when userFlag is "1"
 * it also sends the name to the server before returning.
 */
public class UserNameActivity extends ProfileEditActivity {

    public static final String TAG = "UserNameActivity";

    private ImageView deleteNameBtn;
    private TextView hintText;

    String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_name_layout);

        initTitleBar(R.string.name);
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
            // oldName.length() equals the field's length because setText has just set it, so the
            // cursor lands after the last character and typing appends.
            name.setSelection(oldName.length());
        }
    }

    @Override
    void updateAccount() {
        UserService userService = new UserService(this);
        // Sends the trimmed name set by readInput, not the raw field text.
        userService.updateUserName(userName, updateCallback("updateUserName", "姓名", R.string.user_name_update_success));
    }

    @Override
    void putResult(Intent intent) {
        intent.putExtra("user_name", userName);
    }

    @Override
    boolean readInput() {
        // "  Ann " becomes "Ann"; a name made only of spaces trims to empty and is refused with
        // the prompt text.
        userName = name.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            ToastHelper.showToast(this, getString(R.string.enter_name));
            return false;
        }
        return true;
    }
}
