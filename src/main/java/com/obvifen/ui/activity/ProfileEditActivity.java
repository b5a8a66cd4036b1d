package com.obvifen.ui.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

/**
 * The part the profile editor screens share: a title bar with a back arrow and a save text, the
 * text field of user_name_layout with its delete button (on the screens that use it), and saving:
 * when userFlag is "1" the value goes to the server first and the screen returns only once the
 * server accepts it, otherwise it returns at once with RESULT_OK and the value's extras.
 */
public abstract class ProfileEditActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;//title区
    EditText name;

    /**
     * Only the exact string "1" sends the value through the server. Null or any other value
     * returns it locally at once.
     */
    String userFlag;

    final void initTitleBar(int titleId) {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(titleId);

        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);

        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);

        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    /** Reads the value to save; false, after telling the user, when there is none. */
    abstract boolean readInput();

    /** Puts the value under the keys the caller reads. */
    abstract void putResult(Intent intent);

    /** Sends the value to the server with {@link #updateCallback}; screens without a server call return at once. */
    void updateAccount() {
        // This is the default for screens without a server call. Screens that have one override
        // this and pass updateCallback(...) to the call.
        returnResult();
    }

    /** The server call's answer: on success the toast and the result, on failure the log and a toast. */
    final ResponseCallback<AsynClient.HttpResponse> updateCallback(final String method, final String what, final int successId) {
        final String tag = getClass().getSimpleName();
        return new ResponseCallback<AsynClient.HttpResponse>() {

            @Override
            public void onFailure(String error, Throwable requestError) {
                LogUtil.saveLog(ProfileEditActivity.this.getClass(), null, method, "fail because of:" + error);
                Log.d(tag, "更新" + what + "失败");
                // The screen stays open with the user's input, so save can be pressed again.
                ToastHelper.showToast(ProfileEditActivity.this, error + "," + getString(R.string.modify_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(tag, "更新" + what + "成功");
                Toast.makeText(ProfileEditActivity.this, successId, Toast.LENGTH_SHORT).show();
                // On the server path the result goes back only after the server accepts the value,
                // so the caller is not handed a rejected value.
                returnResult();
            }
        };
    }

    final void returnResult() {
        Intent intent = new Intent();
        // putResult must run before setResult so that the extras are in the intent the caller
        // receives.
        putResult(intent);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // Back finishes without setResult, so the caller gets RESULT_CANCELED and no
                // extras.
                this.finish();
                break;
            case R.id.delete_name_btn:
                // This is reached only on screens that register this button, and those must have
                // set name first.
                name.setText("");
                break;
            case R.id.tv_right:
                // readInput has already told the user what is wrong, so nothing more is shown
                // here.
                if (!readInput()) {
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
