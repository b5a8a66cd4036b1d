/*
 * Lets the user edit a whole-number weight, starting from the "weight" extra, and hands it back to
 * the caller as the "user_weight" string extra with RESULT_OK. When the "userFlag" extra is "1",
 * the value is first sent through UserService, and the result is set only after the server call
 * succeeds; otherwise it is returned at once. The save text, the back arrow and the clear button
 * all go through onClick, which checks the text before either path runs.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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

import java.util.regex.Pattern;

public class UserWeightActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "UserWeightActivity";

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;//title区
    private ImageView deleteNameBtn;
    private EditText name;
    private TextView hintText;

    /**
     * Set from the field on each save click, then read by updateAccount and by its success
     * callback when building the result intent.
     */
    String userWeight;
    /**
     * Copied from the "userFlag" extra. Only the exact string "1" sends the weight to the server
     * on save; null or any other value returns it directly.
     */
    String userFlag;


    /**
     * Sets up the shared title bar: the left icon closes the screen, the right icon is hidden, and
     * the right text becomes the save action. Both clicks land in onClick.
     */
    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.user_weight_tip);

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
        setContentView(R.layout.user_name_layout);

        initTitleBar();
        deleteNameBtn = findViewById(R.id.delete_name_btn);
        name = findViewById(R.id.name);
        hintText = findViewById(R.id.hint_text);
        deleteNameBtn.setOnClickListener(this);

        hintText.setText(R.string.user_weight_unit);
        //获取所有传滴值
        Intent intent = getIntent();
        String weight = intent.getStringExtra("weight");
        userFlag = intent.getStringExtra("userFlag");

        //体重输入类型为数字，并设置提示内容
        name.setInputType(InputType.TYPE_CLASS_NUMBER);
        name.setHint(R.string.user_weight_hint);

        name.setText(weight);
        // Puts the cursor after the prefilled value so that typing appends to it.
        name.setSelection(weight.length());
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence src, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // Rejects the whole inserted chunk if it holds any character other than a digit
                // (the weight is whole kilograms, read with Integer.valueOf), so a paste with one
                // bad character inserts nothing; returning null keeps the input as typed.
                if (Pattern.compile("[^0-9]").matcher(src).find()) {
                    return "";
                }
                return null;
            }
        };
        // setFilters replaces any filters set earlier, for example from the layout, so this digit
        // filter is the only one on the field.
        name.setFilters(new InputFilter[]{inputFilter});
    }

    /**
     * Sends the checked weight to the server as an Integer. Only onSuccess sets the result and
     * finishes; on failure the screen stays open with a toast, so the user can save again.
     */
    private void updateAccount() {
        UserService userService = new UserService(this);
        userService.updateWeight(Integer.valueOf(userWeight), new ResponseCallback<AsynClient.HttpResponse>() {

            @Override
            public void onFailure(String error, Throwable requestError) {
                LogUtil.saveLog(UserWeightActivity.class, null, "updateHeight", "fail because of:" + error);
                Log.d(TAG,"更新体重失败");
                ToastHelper.showToast(UserWeightActivity.this, error + ",修改失败");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG,"更新体重成功");
                Toast.makeText(UserWeightActivity.this, R.string.user_weight_update_success, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("user_weight", userWeight);
                setResult(RESULT_OK, intent);
                UserWeightActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                this.finish();
                break;
            case R.id.delete_name_btn:
                name.setText("");
                break;
            case R.id.tv_right:
                // Emptiness and the number format are checked here, for both paths: the caller
                // reads the result with Integer.valueOf too.
                userWeight = name.getText().toString();
                if (TextUtils.isEmpty(userWeight)) {
                    ToastHelper.showToast(this, getString(R.string.user_weight_enter_toast));
                    return;
                }
                try {
                    // Parsed only to test the format. Digits that overflow int, for example
                    // "99999999999", throw here and show the same prompt instead of failing later
                    // in updateAccount.
                    Integer.valueOf(userWeight);
                } catch (NumberFormatException e) {
                    ToastHelper.showToast(this, getString(R.string.user_weight_enter_toast));
                    return;
                }
                //直接调用
                if ("1".equals(userFlag)) {
                    updateAccount();
                } else {
                    // Local path: the string is returned exactly as typed, so "070" stays "070"
                    // and the caller parses it itself.
                    Intent intent = new Intent();
                    intent.putExtra("user_weight", userWeight);
                    setResult(RESULT_OK, intent);
                    this.finish();
                }
                break;
        }
    }

}
