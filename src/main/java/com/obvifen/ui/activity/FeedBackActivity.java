/*
 * Reads the form and builds one LogModel with the current time and the stored account id. It sends
 * that model through LogService, and the screen closes only when the server accepts it. The send
 * text in the title bar is unclickable while the request runs and becomes clickable again only on
 * failure, so one tap yields one upload.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.model.LogModels;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.LogService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

/**
 * Feedback form: the text and a contact (prefilled with the phone of the "UserModel" extra). The
 * API has no feedback call, so the feedback goes to the server as one log line through the log
 * API (LogService.uploadSingleLog, POST /api/sys/log/saveJson) with the class name
 * "FeedBackActivity" and the message "contact:&lt;contact&gt;,feedback:&lt;text&gt;".
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;
    private EditText et_feedback, et_contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initTitleBar();
        et_feedback = findViewById(R.id.et_feedback);
        et_contact = findViewById(R.id.et_contact);
        // The extra is optional; without it, or without a phone, the contact field starts empty
        // and may still be sent empty.
        UserModel userModel = (UserModel) getIntent().getSerializableExtra("UserModel");
        if (userModel != null && userModel.phone != null) {
            et_contact.setText(userModel.phone);
        }
    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.feedback_title);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.send);
        tv_right.setOnClickListener(this);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    private void send() {
        // The text is trimmed, so whitespace-only feedback counts as empty and stops at the toast
        // without a request.
        String feedback = et_feedback.getText().toString().trim();
        if (TextUtils.isEmpty(feedback)) {
            ToastHelper.showToast(this, getString(R.string.feedback_empty));
            return;
        }
        LogModels.LogModel log = new LogModels.LogModel();
        log.time = TimeUtils.formatTime(System.currentTimeMillis());
        log.accountId = PrefsHelper.getAccountId(this);
        log.className = FeedBackActivity.class.getSimpleName();
        // Both parts go in as typed: contact "a" and feedback "b" give "contact:a,feedback:b", and
        // an empty contact gives "contact:,feedback:b".
        log.msg = "contact:" + et_contact.getText().toString().trim() + ",feedback:" + feedback;
        // Stops a second tap from sending the same feedback while the request runs.
        tv_right.setClickable(false);
        new LogService().uploadSingleLog(log, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                // Clickable again so the user can retry after reading the error toast.
                tv_right.setClickable(true);
                LogUtil.saveLog(FeedBackActivity.class, null, "uploadSingleLog", "fail because of:" + msg);
                ToastHelper.showToast(FeedBackActivity.this, msg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                ToastHelper.showToast(FeedBackActivity.this, getString(R.string.feedback_success));
                // Success ends the screen, so the send text is never re-enabled on this path.
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow and the send text are registered here; any other id falls through
        // and does nothing.
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                send();
                break;
        }
    }
}
