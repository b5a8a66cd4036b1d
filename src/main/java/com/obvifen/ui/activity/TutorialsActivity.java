package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The tutorial articles (news of category 3): a list of their titles; a tap opens the article's
 * page ("url") in AbnormalActivity, the app's web page screen.
 */
public class TutorialsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left, iv_right;
    private TextView tv_title_name;
    private ListView lv_tutorials;

    List<String> titles = new ArrayList<>();
    List<String> urls = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorials);
        initTitleBar();
        lv_tutorials = findViewById(R.id.lv_tutorials);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles);
        lv_tutorials.setAdapter(adapter);
        lv_tutorials.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TutorialsActivity.this, AbnormalActivity.class);
                intent.putExtra("name", titles.get(position));
                intent.putExtra("URL", urls.get(position));
                startActivity(intent);
            }
        });
        getTutorials();
    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.tutorials_title);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    private void getTutorials() {
        LoadingDialog.createLoadingDialog(this, getString(R.string.data_logining));
        new UserService(this).getTutoriialsList(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                LoadingDialog.hideLoadingDialog();
                LogUtil.saveLog(TutorialsActivity.class, null, "getTutoriialsList", "fail because of:" + msg);
                ToastHelper.showToast(TutorialsActivity.this, msg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                LoadingDialog.hideLoadingDialog();
                if (TextUtils.isEmpty(response.body)) {
                    return;
                }
                JsonArray array = new JsonParser().parse(response.body).getAsJsonArray();
                titles.clear();
                urls.clear();
                for (JsonElement element : array) {
                    JsonObject item = element.getAsJsonObject();
                    // Articles without a page are not listed.
                    if (!item.has("url") || item.get("url").isJsonNull()) {
                        continue;
                    }
                    titles.add(item.has("title") && !item.get("title").isJsonNull() ? item.get("title").getAsString() : "");
                    urls.add(item.get("url").getAsString());
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_left) {
            finish();
        }
    }
}
