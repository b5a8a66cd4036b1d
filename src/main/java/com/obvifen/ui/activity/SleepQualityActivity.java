/*
 * Loads the server's sleep-quality options into a single-choice list and, on save, sends the
 * checked option's key and returns it. keys and names are parallel lists filled together in
 * getSleepQualityList's success callback, so one list position indexes both: the adapter shows
 * names, and save reads keys at the checked position. Nothing is sent until a row is checked, and
 * rows exist only after the list has loaded.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks how the user slept before a measurement is closed (the test screens start it for result 1
 * and close the test when it returns). The choices are the server's sleep-quality dictionary
 * ([{key, value}]); the chosen key is saved with putSleepQuality, and the screen finishes with
 * RESULT_OK and the key as the "sleep_quality" extra.
 */
public class SleepQualityActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "SleepQualityActivity";

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;
    private ListView lv_sleep_quality;

    /**
     * Parallel to names: entry i of each comes from the same JSON object, so the checked row's
     * position picks the key behind the text the user saw.
     */
    List<String> keys = new ArrayList<>();
    List<String> names = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_quality);
        initTitleBar();
        lv_sleep_quality = findViewById(R.id.lv_sleep_quality);
        // Single-choice mode makes getCheckedItemPosition in save return the one checked row, or
        // INVALID_POSITION when none is checked.
        lv_sleep_quality.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The adapter is built on the names list itself, so filling that list and then calling
        // notifyDataSetChanged is enough to show the options.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names);
        lv_sleep_quality.setAdapter(adapter);
        getSleepQualityList();
    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.sleep_quality_title);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setText(R.string.save);
        tv_right.setOnClickListener(this);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    private void getSleepQualityList() {
        // The dialog is hidden in both callbacks, and on success before the empty-body check, so
        // it never stays up after the reply.
        LoadingDialog.createLoadingDialog(this, getString(R.string.data_logining));
        new UserService(this).getSleepQulityList(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                LoadingDialog.hideLoadingDialog();
                LogUtil.saveLog(SleepQualityActivity.class, null, "getSleepQulityList", "fail because of:" + msg);
                ToastHelper.showToast(SleepQualityActivity.this, msg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                LoadingDialog.hideLoadingDialog();
                // An empty body leaves the list as it was (empty on the first load) and shows no
                // message.
                if (TextUtils.isEmpty(response.body)) {
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(response.body);
                    // Both lists are cleared together before the loop, so a reload replaces the
                    // rows instead of appending to them and the two lists stay aligned.
                    keys.clear();
                    names.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // getString throws JSONException when an item lacks "key" or "value"; the
                        // catch then only prints the trace and the adapter is not notified.
                        keys.add(jsonObject.getString("key"));
                        names.add(jsonObject.getString("value"));
                    }
                    // Needed because the list was changed directly and the adapter was not told.
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void save() {
        // For example, with three rows loaded and the second one tapped, position is 1 and
        // keys.get(1) is that row's key.
        int position = lv_sleep_quality.getCheckedItemPosition();
        if (position == ListView.INVALID_POSITION) {
            ToastHelper.showToast(this, getString(R.string.sleep_quality_choose_toast));
            return;
        }
        final String key = keys.get(position);
        // No loading dialog is shown here; on failure the screen stays open with the server's
        // message, so the user can press save again.
        new UserService(this).putSleepQuality(key, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                LogUtil.saveLog(SleepQualityActivity.class, null, "putSleepQuality", "fail because of:" + msg);
                ToastHelper.showToast(SleepQualityActivity.this, msg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                Log.d(TAG, "睡眠质量保存成功 " + key);
                Intent intent = new Intent();
                intent.putExtra("sleep_quality", key);
                // The result is set only after the server accepted the key; leaving through the
                // back arrow finishes without setResult, so the caller gets RESULT_CANCELED.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                save();
                break;
        }
    }
}
