package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

/**
 * Edits smoking, drinking and the sport level. The result carries the booleans "smoke" and
 * "drink", and the sport level as its text ("sport") and its key ("sport_key"); when userFlag is
 * "1" the three values are sent to the server (sport as its key) before returning. The "sport"
 * extra preselects the level whose key or text it equals.
 */
public class UserLifeStyleActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "UserLifeStyleActivity";

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;//title区
    private CheckBox cb_smoke, cb_drink;
    private ListView lv_sport;

    String[] sportNames;
    String[] sportKeys;
    String userFlag;

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.user_life_style_tip);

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
        setContentView(R.layout.user_life_style_layout);

        initTitleBar();
        cb_smoke = findViewById(R.id.cb_smoke);
        cb_drink = findViewById(R.id.cb_drink);
        lv_sport = findViewById(R.id.lv_sport);

        sportNames = getResources().getStringArray(R.array.sport_names);
        sportKeys = getResources().getStringArray(R.array.sport_keys);
        lv_sport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv_sport.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, sportNames));

        // smoke and drink come as Boolean objects and may be absent; absent counts as false.
        Intent intent = getIntent();
        cb_smoke.setChecked(intent.getBooleanExtra("smoke", false));
        cb_drink.setChecked(intent.getBooleanExtra("drink", false));
        String sport = intent.getStringExtra("sport");
        userFlag = intent.getStringExtra("userFlag");
        for (int i = 0; sport != null && i < sportKeys.length; i++) {
            if (sport.equals(sportKeys[i]) || sport.equals(sportNames[i])) {
                lv_sport.setItemChecked(i, true);
            }
        }
    }

    private void updateAccount(final boolean smoke, final boolean drink, final int sport) {
        UserService userService = new UserService(this);
        userService.updateLife(smoke, drink, sportKeys[sport], new ResponseCallback<AsynClient.HttpResponse>() {

            @Override
            public void onFailure(String error, Throwable requestError) {
                LogUtil.saveLog(UserLifeStyleActivity.class, null, "updateLife", "fail because of:" + error);
                Log.d(TAG, "更新生活习惯失败");
                ToastHelper.showToast(UserLifeStyleActivity.this, error + "," + getString(R.string.modify_fail));
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "更新生活习惯成功");
                Toast.makeText(UserLifeStyleActivity.this, R.string.user_life_style_update_success, Toast.LENGTH_SHORT).show();
                returnResult(smoke, drink, sport);
            }
        });
    }

    final void returnResult(boolean smoke, boolean drink, int sport) {
        Intent intent = new Intent();
        intent.putExtra("smoke", smoke);
        intent.putExtra("drink", drink);
        intent.putExtra("sport", sportNames[sport]);
        intent.putExtra("sport_key", sportKeys[sport]);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                this.finish();
                break;
            case R.id.tv_right:
                int sport = lv_sport.getCheckedItemPosition();
                if (sport == ListView.INVALID_POSITION) {
                    ToastHelper.showToast(this, getString(R.string.user_sport_choose_toast));
                    return;
                }
                if ("1".equals(userFlag)) {
                    updateAccount(cb_smoke.isChecked(), cb_drink.isChecked(), sport);
                } else {
                    returnResult(cb_smoke.isChecked(), cb_drink.isChecked(), sport);
                }
                break;
        }
    }
}
