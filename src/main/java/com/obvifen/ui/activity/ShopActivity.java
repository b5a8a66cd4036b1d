package com.obvifen.ui.activity;

import android.os.Bundle;

import com.obvifen.R;
import com.obvifen.utils.PrefsHelper;

/**
 * The shop: the web page whose address AppStartActivity stores from the app info (storeUrl),
 * shown by the app's web page screen.
 */
public class ShopActivity extends AbnormalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Put on this screen's own intent before super.onCreate, as the same "name" and "URL"
        // extras that TutorialsActivity gives AbnormalActivity.
        getIntent().putExtra("name", getString(R.string.shop_title));
        getIntent().putExtra("URL", PrefsHelper.getShopUrl());
        super.onCreate(savedInstanceState);
    }
}
