package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.ScrollerNumberPicker;
import com.obvifen.utils.TitleBarUtils;

import java.util.ArrayList;

/**
 * Picks one heart-rate alarm threshold. Opened with the marker extra "HeartRateLimitMax" it edits
 * the maximum, with "HeartRateLimitMin" the minimum; "maxValue" and "minValue" are the current
 * limits. The picked value goes back under the marker's key, and the choices keep the maximum
 * above the minimum.
 */
public class HeartRateLimitMaxActivity extends BaseActivity implements View.OnClickListener {

    public static final String KEY_MAX = "HeartRateLimitMax";
    public static final String KEY_MIN = "HeartRateLimitMin";
    /** Lowest minimum and highest maximum offered, in beats per minute. */
    public static final int LOWEST = 30;
    public static final int HIGHEST = 200;

    private ImageView iv_left, iv_right;
    private TextView tv_title_name, tv_right;
    private TextView tv_limit_tip;
    private ScrollerNumberPicker np_heart_rate;

    boolean isMax;

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        tv_right = findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.set_warning);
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
        setContentView(R.layout.heart_rate_limit_layout);
        initTitleBar();
        tv_limit_tip = findViewById(R.id.tv_limit_tip);
        np_heart_rate = findViewById(R.id.np_heart_rate);

        Intent intent = getIntent();
        isMax = intent.getStringExtra(KEY_MAX) != null;
        int max = toInt(intent.getStringExtra("maxValue"), HIGHEST);
        int min = toInt(intent.getStringExtra("minValue"), LOWEST);

        int from = isMax ? min + 1 : LOWEST;
        int to = isMax ? HIGHEST : max - 1;
        int current = isMax ? max : min;
        tv_limit_tip.setText(isMax ? R.string.heart_rate_limit_max : R.string.heart_rate_limit_min);

        ArrayList<String> values = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            values.add(String.valueOf(i));
        }
        np_heart_rate.setData(values);
        if (current >= from && current <= to) {
            np_heart_rate.setDefault(current - from);
        }
    }

    private static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_right:
                String value = np_heart_rate.getSelectedText();
                if (value.isEmpty()) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra(isMax ? KEY_MAX : KEY_MIN, value);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }
}
