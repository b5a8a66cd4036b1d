/*
 * Lets the user type a phone number and looks up the matching account through
 * UserService.getUserByPhone. A non-empty reply body is parsed with Gson into a UserModel, which
 * is handed to AddActivity under the "UserModel" key, and this screen then finishes. An empty body
 * or a failed request posts a message to handler, which shows tv_empty. A successful lookup posts
 * a message that hides it before moving on. The MSG_ constants are the message codes that handler
 * switches on.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;

public class AddFamilyActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "AddFamilyActivity";


    //标题栏
    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;

    private EditText et_phone;
    private Button bt_add_request;
    TextView tv_empty;// 显示没有数据的textview

    /**
     * In handleMessage, SHOW_EMPTY and REQUEST_FAILDE both show tv_empty and HIDE_EMPTY hides it;
     * any other code changes nothing.
     */
    public static final int MSG_SHOW_EMPTY = 1;
    public static final int MSG_HIDE_EMPTY = 2;
    public static final int MSG_REQUEST_FAILDE = 3;
    public static final int MSG_REQUEST_FORBIDE = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_familly);

        initView();
    }

    private void initView() {
        et_phone = (EditText) findViewById(R.id.et_phone);
        bt_add_request = (Button) findViewById(R.id.bt_add_request);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        // Only this button starts a lookup; the title bar's right text has no listener set in this
        // class.
        bt_add_request.setOnClickListener(this);
        initTitleBar();
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.add_family);
        iv_left.setOnClickListener(this);
        // The right icon is hidden, so its click case below never fires from a visible control.
        iv_right.setVisibility(View.GONE);

        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    /**
     * 请求家人信息
     */
    private void requestUser() {
        final String phone = et_phone.getText().toString();
        // An empty number shows a tip toast and sends no request.
        if (!TextUtils.isEmpty(phone)) {
            // The service is built with the application context rather than the activity.
            new UserService(getApplicationContext()).getUserByPhone(phone, new ResponseCallback<AsynClient.HttpResponse>() {

                @Override
                public void onFailure(String error, Throwable t) {
                    LogUtil.saveLog(AddFamilyActivity.class, null, "getUserByPhone", "fail because of:" + error);
                    Log.e(TAG, "获取家人信息失败");
                    // A failed lookup shows the same empty view that an empty reply shows.
                    handler.sendEmptyMessage(MSG_REQUEST_FAILDE);
                    t.printStackTrace();
                }

                @Override
                public void onSuccess(AsynClient.HttpResponse response) {
                    // Any non-empty body counts as a found user; no field of the parsed model is
                    // checked.
                    if (!TextUtils.isEmpty(response.body.toString())) {
                        Log.d(TAG, "成功获取家人信息");

                        String body = response.body.toString();
                        JsonObject jsonObject = new JsonParser().parse(body).getAsJsonObject();
                        Gson gson = new Gson();
                        // Gson fills UserModel fields by matching JSON names; fields missing from
                        // the body keep their default values.
                        UserModel userModel = gson.fromJson(body, UserModel.class);

                        handler.sendEmptyMessage(MSG_HIDE_EMPTY);
                        Intent intent = new Intent(AddFamilyActivity.this, AddActivity.class);
                        // This key must match the one AddActivity reads with getSerializableExtra.
                        intent.putExtra("UserModel", userModel);
                        startActivity(intent);
                        // Finishing here means pressing back in AddActivity does not return to
                        // this lookup screen.
                        finish();
                    } else {
                        Log.e(TAG, "获取家人信息为空");
                        handler.sendEmptyMessage(MSG_SHOW_EMPTY);
                    }
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), R.string.number_empty_tip, Toast.LENGTH_SHORT).show();
        }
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
            case R.id.bt_add_request:
                requestUser();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this activity, which
     * is the main thread, so the visibility changes below run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_EMPTY:
                    tv_empty.setVisibility(View.VISIBLE);
                    break;
                case MSG_HIDE_EMPTY:
                    tv_empty.setVisibility(View.GONE);
                    break;

                case MSG_REQUEST_FAILDE:
                    tv_empty.setVisibility(View.VISIBLE);
                    break;

            }
        }
    };


}
