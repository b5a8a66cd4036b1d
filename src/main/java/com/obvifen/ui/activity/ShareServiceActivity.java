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

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.ServiceCardModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's service cards (activation codes) to share: each row shows a code and its expiry, and a
 * tap opens CarDetailActivity with the card as the "CardModel" extra.
 */
public class ShareServiceActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left, iv_right;
    private TextView tv_title_name;
    private ListView lv_cards;

    List<ServiceCardModel> cards = new ArrayList<>();
    List<String> rows = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_service);
        initTitleBar();
        lv_cards = findViewById(R.id.lv_cards);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        lv_cards.setAdapter(adapter);
        lv_cards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ShareServiceActivity.this, CarDetailActivity.class);
                intent.putExtra("CardModel", cards.get(position));
                startActivity(intent);
            }
        });
        getServiceCards();
    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_title_name.setText(R.string.share_service_title);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    private void getServiceCards() {
        LoadingDialog.createLoadingDialog(this, getString(R.string.data_logining));
        new UserService(this).getUserAuthCodeList(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                LoadingDialog.hideLoadingDialog();
                LogUtil.saveLog(ShareServiceActivity.class, null, "getUserAuthCodeList", "fail because of:" + msg);
                ToastHelper.showToast(ShareServiceActivity.this, msg);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                LoadingDialog.hideLoadingDialog();
                if (TextUtils.isEmpty(response.body)) {
                    return;
                }
                JsonArray array = new JsonParser().parse(response.body).getAsJsonArray();
                Gson gson = new Gson();
                cards.clear();
                rows.clear();
                for (JsonElement bean : array) {
                    ServiceCardModel card = gson.fromJson(bean, ServiceCardModel.class);
                    cards.add(card);
                    rows.add(card.authCode + "\n" + getString(R.string.share_expire_time, TimeUtils.formatTime(card.expireTime)));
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
