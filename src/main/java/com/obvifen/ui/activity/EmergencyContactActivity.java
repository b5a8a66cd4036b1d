/*
 * Lets the user edit an emergency contact's name and number, prefilled from the "Name" and
 * "Number" intent extras, and hands the trimmed values back to the caller as a RESULT_OK intent
 * under the same keys. The title bar's right-hand text acts as the save button, and saving runs
 * updateContacts, which validates both fields. When the "userFlag" extra is "1", the change is
 * first sent through UserService and the result is returned only after the server reports success.
 * Otherwise the result is returned at once.
 */
package com.obvifen.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.util.regex.Pattern;

public class EmergencyContactActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;

    private String emergencyName, emergencyNumber;
    private EditText et_emergency_name, et_emergency_number;
    private UserModel userModel;
    /**
     * Turns the right-hand title icon into a text save action and routes both the back icon and
     * that text to onClick; it looks views up, so it must run after setContentView.
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.emergency_contact);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout),
                iv_left, tv_title_name);
    }
/**
 * Read once from the intent in onCreate; only the exact string "1" sends the save to the server,
 * while null or any other value just returns the result locally.
 */
String userFlag;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_contact);

        initTitleBar();
        emergencyName = getIntent().getStringExtra("Name");
        emergencyNumber = getIntent().getStringExtra("Number");
        userFlag= getIntent().getStringExtra("userFlag");
        et_emergency_name = findViewById(R.id.et_emergency_name);
        et_emergency_number = findViewById(R.id.et_emergency_number);
        et_emergency_name.setText(emergencyName);
        et_emergency_number.setText(emergencyNumber);
        // Moves the cursor to the end of the prefilled text so typing appends to it; this is done
        // only when a name was passed in.
        if (emergencyName != null) {
            et_emergency_name.setSelection(emergencyName.length());
            et_emergency_number.setSelection(emergencyNumber.length());
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                updateContacts();
                break;
        }
    }
    /**
     * Reads and trims the fields again rather than taking values from updateContacts; with the
     * same trimming the returned strings match what was validated. Finishing here closes the
     * screen after the result is set.
     */
    final void sendResult(){
        Intent data = new Intent();
        data.putExtra("Name", et_emergency_name.getText().toString().trim());
        data.putExtra("Number", et_emergency_number.getText().toString().trim());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
    /**
     * Checks run in order (empty name, empty number, number format), and only the first failing
     * check shows a toast. Because of the trim, a whitespace-only field counts as empty.
     */
    private void updateContacts() {
        String name = et_emergency_name.getText().toString().trim();
        String number = et_emergency_number.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.emergency_name_empty_toast, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(number)) {
            Toast.makeText(this, R.string.emergency_number_empty_toast, Toast.LENGTH_SHORT).show();
        } else if (!Pattern.matches("^1\\d{10}$", number)) {
            ToastHelper.showToast(this, this.getString(R.string.input_right_phonenumber));
        } else {
            if("1".equals(userFlag)) {
            new UserService(this).updateEmergencyContacts(name,
                    number, new ResponseCallback<AsynClient.HttpResponse>() {
                        @Override
                        public void onSuccess(AsynClient.HttpResponse response) {
                            // The success toast is posted through runOnUiThread, and sendResult
                            // then sets the result and finishes the screen.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showToast(EmergencyContactActivity.this,
                                            EmergencyContactActivity.this
                                                    .getResources().getString(R.string.contact_modify_success));
                                }
                            });
                            sendResult();
                        }

                        @Override
                        public void onFailure(String message, Throwable t) {

                            // On failure the screen stays open with the entries intact so the user
                            // can retry; the server message is shown with a fixed suffix and also
                            // written to the log.
                            ToastHelper.showToast(EmergencyContactActivity.this, message + ",修改失败");
                            LogUtil.saveLog(EmergencyContactActivity.class, null, "updateEmergencyContacts", "fail because of:" + message);
                        }
                    });
            }else{
                // Without the server flag, the validated values go straight back to the caller.
                sendResult();
            }
        }

    }
}
