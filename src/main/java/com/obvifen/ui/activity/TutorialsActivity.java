package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.service.ws.UserService;

import java.util.ArrayList;
import java.util.List;

/**
 * The tutorial articles (news of category 3): a list of their titles; a tap opens the article's
 * page ("url") in AbnormalActivity, the app's web page screen.
 */
public class TutorialsActivity extends ServerListActivity {

    /**
     * Parallel to rows: open(position) reads both lists at the same index, so every row added must
     * add exactly one url.
     */
    List<String> urls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList(R.layout.activity_tutorials, R.string.tutorials_title, R.id.lv_tutorials);
        new UserService(this).getTutoriialsList(loadRows("getTutoriialsList"));
    }

    @Override
    void open(int position) {
        Intent intent = new Intent(this, AbnormalActivity.class);
        intent.putExtra("name", rows.get(position));
        intent.putExtra("URL", urls.get(position));
        startActivity(intent);
    }

    @Override
    void addRows(JsonArray array) {
        // Refilled on each load, in step with the rows added below.
        urls.clear();
        for (JsonElement element : array) {
            JsonObject item = element.getAsJsonObject();
            // Articles without a page are not listed.
            if (!item.has("url") || item.get("url").isJsonNull()) {
                continue;
            }
            // A missing or null title shows as an empty row, but the row still opens its page.
            rows.add(item.has("title") && !item.get("title").isJsonNull() ? item.get("title").getAsString() : "");
            urls.add(item.get("url").getAsString());
        }
    }
}
