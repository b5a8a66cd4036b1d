/*
 * Shows the profile of a user passed in under the intent extra "UserModel" (avatar, full name and
 * phone) and lets the current user type a verification note and send that person an add request.
 * onCreate reads the extra first, because init() fills the views straight from its fields. It then
 * wires the title bar, whose right-hand text acts as the send button. A tap on that text builds an
 * AddUserModel from the shown user plus the typed note and passes it to UserService.addFamilly.
 * The back icon only finishes the screen.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.model.AddUserModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class AddActivity extends BaseActivity implements View.OnClickListener {
    // 标题栏
    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;

    private ImageView iv_head;
    private TextView tv_name, tv_number;
    EditText et_verification;

    /**
     * The person being added. It is read once in onCreate and must not be null, since init() and
     * requestAdd() read its fields without checks.
     */
    private UserModel userModel;
    /**
     * Rebuilt from scratch on every send, so a retry after a failure picks up the current text of
     * the note field.
     */
    private AddUserModel addUserModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);

        // The caller must put a serializable UserModel under exactly this key; AddFamilyActivity
        // does so after a successful phone lookup.
        userModel = (UserModel) getIntent().getSerializableExtra("UserModel");

        iv_head = (ImageView) findViewById(R.id.iv_head);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_number = (TextView) findViewById(R.id.tv_number);
        et_verification = (EditText) findViewById(R.id.et_verification);

        init();

        initTitleBar();
        // The watcher is attached after initTitleBar(), so tv_right is already bound whenever the
        // callback below touches it.
        et_verification.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s == null) {
                    tv_right.setEnabled(false);
                } else {
                    tv_right.setEnabled(true);
                }

            }
        });
    }

    private void init() {
        if(!TextUtils.isEmpty(userModel.imagepath)) {
            // Uses the default head image while loading, for an empty URI and on failure, caches
            // in memory and on disk, and rounds the corners with a 120-pixel radius.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.mipmap.default_head_img)
                    .showImageForEmptyUri(R.mipmap.default_head_img)
                    .showImageOnFail(R.mipmap.default_head_img)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new RoundedBitmapDisplayer(120))
                    .build();
            String path = userModel.imagepath;
            Log.e("imageUrl====", path);
            // The stored imagepath is appended to BasicService.URL exactly as it is, with no
            // separator added, so it must already be a path relative to that base.
            ImageLoader.getInstance().displayImage(BasicService.URL + path, iv_head, options);
        } else {
            // A null or empty path skips the image loader and shows the default head image
            // directly.
            iv_head.setImageResource(R.mipmap.default_head_img);
        }

        tv_name.setText(userModel.fullName);
        tv_number.setText(userModel.phone);
    }

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);


        tv_title_name.setText(R.string.add_verification);
        iv_left.setOnClickListener(this);

        // The right slot changes from an icon into a text button labelled "send"; only the text
        // gets a click listener.
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.send);

        tv_right.setOnClickListener(this);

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
                requestAdd();
                break;
        }
    }

    private void requestAdd() {

        addUserModel = new AddUserModel();
        // String.valueOf turns the numeric id into its decimal text; this field names the account
        // that receives the request.
        addUserModel.targetAccountId = String.valueOf(userModel.id);
        addUserModel.phone = userModel.phone;
        addUserModel.fullName = userModel.fullName;
        // The note is sent exactly as typed and may be empty.
        addUserModel.verificationInfo = et_verification.getText().toString();
        // The screen closes only once the request succeeds; on a failure it stays open with the
        // typed note, so the user can send again.
        new UserService(AddActivity.this).addFamilly(addUserModel, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String error, Throwable t) {
                LogUtil.saveLog(AddActivity.class, null, "addFamilly", "fail because of:" + error);
                // Puts the server's error text before a fixed Chinese suffix meaning "failed to
                // add family member".
                Toast.makeText(AddActivity.this, error + ",添加家人失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Toast.makeText(AddActivity.this, R.string.add_family_success, Toast.LENGTH_SHORT).show();
                AddActivity.this.finish();
            }
        });
    }
}
