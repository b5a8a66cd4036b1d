/*
 * Requests the auth code list with a callback from loadRows, which parses a non-empty reply into a
 * JSON array and passes it to addRows. cards and the inherited rows are filled together, one card
 * per row at the same index, and open depends on that pairing.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.obvifen.R;
import com.obvifen.model.ServiceCardModel;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's service cards (activation codes) to share: each row shows a code and its expiry, and a
 * tap opens CarDetailActivity with the card as the "CardModel" extra.
 */
public class ShareServiceActivity extends ServerListActivity {

    List<ServiceCardModel> cards = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList(R.layout.activity_share_service, R.string.share_service_title, R.id.lv_cards);
        new UserService(this).getUserAuthCodeList(loadRows("getUserAuthCodeList"));
    }

    @Override
    void open(int position) {
        Intent intent = new Intent(this, CarDetailActivity.class);
        intent.putExtra("CardModel", cards.get(position));
        startActivity(intent);
    }

    @Override
    void addRows(JsonArray array) {
        Gson gson = new Gson();
        // Cleared here because the base class clears only rows; without this, cards would run
        // ahead of rows after a reload.
        cards.clear();
        for (JsonElement bean : array) {
            ServiceCardModel card = gson.fromJson(bean, ServiceCardModel.class);
            cards.add(card);
            // The row text is the code, a line break, then the expiry formatted by TimeUtils
            // inside share_expire_time.
            rows.add(card.authCode + "\n" + getString(R.string.share_expire_time, TimeUtils.formatTime(card.expireTime)));
        }
    }
}
