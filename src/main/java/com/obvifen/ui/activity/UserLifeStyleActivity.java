package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.obvifen.R;
import com.obvifen.service.ws.UserService;
import com.obvifen.utils.ToastHelper;

/**
 * Edits smoking, drinking and the sport level. The result carries the booleans "smoke" and
 * "drink", and the sport level as its text ("sport") and its key ("sport_key"); when userFlag is
 * "1" the three values are sent to the server (sport as its key) before returning. The "sport"
 * extra preselects the level whose key or text it equals.
 */
public class UserLifeStyleActivity extends ProfileEditActivity {

    public static final String TAG = "UserLifeStyleActivity";

    private CheckBox cb_smoke, cb_drink;
    private ListView lv_sport;

    String[] sportNames;
    String[] sportKeys;
    boolean smoke, drink;
    int sport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_life_style_layout);

        initTitleBar(R.string.user_life_style_tip);
        cb_smoke = findViewById(R.id.cb_smoke);
        cb_drink = findViewById(R.id.cb_drink);
        lv_sport = findViewById(R.id.lv_sport);

        sportNames = getResources().getStringArray(R.array.sport_names);
        // sportNames and sportKeys are parallel arrays, one entry per level. The loop below is
        // bounded by sportKeys.length but also indexes sportNames, so both arrays must have the
        // same length.
        sportKeys = getResources().getStringArray(R.array.sport_keys);
        lv_sport.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv_sport.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, sportNames));

        // smoke and drink come as Boolean objects and may be absent; absent counts as false.
        Intent intent = getIntent();
        cb_smoke.setChecked(intent.getBooleanExtra("smoke", false));
        cb_drink.setChecked(intent.getBooleanExtra("drink", false));
        String sport = intent.getStringExtra("sport");
        userFlag = intent.getStringExtra("userFlag");
        // A null "sport" leaves every row unchecked, so readInput asks the user to choose. A value
        // that matches no key or text does the same.
        for (int i = 0; sport != null && i < sportKeys.length; i++) {
            if (sport.equals(sportKeys[i]) || sport.equals(sportNames[i])) {
                lv_sport.setItemChecked(i, true);
            }
        }
    }

    @Override
    void updateAccount() {
        UserService userService = new UserService(this);
        // sport is the row index readInput stored. The server gets that level's key, while the
        // result carries both the key and the text.
        userService.updateLife(smoke, drink, sportKeys[sport], updateCallback("updateLife", "生活习惯", R.string.user_life_style_update_success));
    }

    @Override
    void putResult(Intent intent) {
        intent.putExtra("smoke", smoke);
        intent.putExtra("drink", drink);
        intent.putExtra("sport", sportNames[sport]);
        intent.putExtra("sport_key", sportKeys[sport]);
    }

    @Override
    boolean readInput() {
        int checked = lv_sport.getCheckedItemPosition();
        if (checked == ListView.INVALID_POSITION) {
            ToastHelper.showToast(this, getString(R.string.user_sport_choose_toast));
            return false;
        }
        // Stored only for a checked row, so it is always a valid index into both arrays.
        sport = checked;
        smoke = cb_smoke.isChecked();
        drink = cb_drink.isChecked();
        return true;
    }
}
