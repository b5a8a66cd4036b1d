/*
 * Shows an incoming add request carried in the intent extra "AddUserModel": the requester's
 * avatar, name, phone and verification note. It lets the user accept that request. As soon as the
 * screen opens, it reports the request as read to the server, whether or not the user later
 * agrees. Tapping agree sends the request's accountId to UserService.agreeAddRequest. On success a
 * toast appears and the screen closes; on failure the server's error is shown and the screen stays
 * open so the user can tap again.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class AgreeActivity extends BaseActivity implements View.OnClickListener {
    // 标题栏
    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;

    private ImageView iv_head;
    private TextView tv_name,tv_number, tv_verification;
    private Button bt_agree;

    private AddUserModel addUserModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree);

        // The extra must be present, because its fields are read directly on the following lines.
        addUserModel = (AddUserModel) getIntent().getSerializableExtra("AddUserModel");

        // Sent before any view is bound; the outcome is only logged and never changes the screen.
        updateReadFlag(addUserModel.id);

        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_name = (TextView) findViewById(R.id.tv_name);

        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_verification = (TextView) findViewById(R.id.tv_verification);
        bt_agree = (Button) findViewById(R.id.bt_agree);

        tv_name.setText(addUserModel.fullName);
        tv_number.setText(addUserModel.phone);
        // Shows the note the sender typed in AddActivity, as plain read-only text.
        tv_verification.setText(addUserModel.verificationInfo);
        if(!TextUtils.isEmpty(addUserModel.imagepath)) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img)
                    .showImageForEmptyUri(R.mipmap.default_head_img)
                    .showImageOnFail(R.mipmap.default_head_img)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();
            String path = addUserModel.imagepath;
            Log.e("imageUrl====", path);
            // Builds the avatar URL the same way AddActivity does: the stored path is appended
            // directly to BasicService.URL.
            ImageLoader.getInstance().displayImage( BasicService.URL+path, iv_head, options);
        } else {
            iv_head.setImageResource(R.mipmap.default_head_img);
        }
        initTitleBar();
        // bt_agree is the only control here that triggers a network call on a tap.
        bt_agree.setOnClickListener(this);
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.new_familly);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);

        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_right:
                break;
            case R.id.tv_right:
                break;
            case R.id.bt_agree:
                agreeRequest();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    private void agreeRequest(){
        // Agreement is sent with accountId, a different field from the id used to mark the request
        // read.
        new UserService(AgreeActivity.this).agreeAddRequest(addUserModel.accountId, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String error, Throwable t) {
                LogUtil.saveLog(AgreeActivity.class, null, "agreeAddRequest", "fail because of:" + error);
                // Only the server's error text is shown; the screen stays open, so another tap
                // sends the request again.
                Toast.makeText(AgreeActivity.this, error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Toast.makeText(AgreeActivity.this, R.string.agree_add_success, Toast.LENGTH_SHORT).show();
                AgreeActivity.this.finish();
            }
        });
    }

    /**
     * Marks the notification with this id as read. Failures go to LogUtil and success only to the
     * log, so neither result changes the screen.
     */
    private void updateReadFlag(String id) {
        new UserService(this).updateReadFlag(id, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String error, Throwable t) {
                LogUtil.saveLog(AgreeActivity.class, null, "readNotification", "fail because of:" + error);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.e("readNotification", "读取通知成功");
            }
        });

    }

}
