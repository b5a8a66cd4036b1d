package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.ScrollerNumberPicker;

import java.util.ArrayList;

/**
 * Picks one heart-rate alarm threshold. Opened with the marker extra "HeartRateLimitMax" it edits
 * the maximum, with "HeartRateLimitMin" the minimum; "maxValue" and "minValue" are the current
 * limits. The picked value goes back under the marker's key, and the choices keep the maximum
 * above the minimum.
 */
public class HeartRateLimitMaxActivity extends ProfileEditActivity {

    public static final String KEY_MAX = "HeartRateLimitMax";
    public static final String KEY_MIN = "HeartRateLimitMin";
    /** Lowest minimum and highest maximum offered, in beats per minute. */
    public static final int LOWEST = 30;
    public static final int HIGHEST = 200;

    private TextView tv_limit_tip;
    private ScrollerNumberPicker np_heart_rate;

    boolean isMax;
    String value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.heart_rate_limit_layout);
        initTitleBar(R.string.set_warning);
        tv_limit_tip = findViewById(R.id.tv_limit_tip);
        np_heart_rate = findViewById(R.id.np_heart_rate);

        Intent intent = getIntent();
        // Only whether the max key is present decides the mode; its value is never read.
        isMax = intent.getStringExtra(KEY_MAX) != null;
        // parseInt throws NumberFormatException on null or on text that is not a number. A missing
        // limit then falls back to the outer bound.
        int max = toInt(intent.getStringExtra("maxValue"), HIGHEST);
        int min = toInt(intent.getStringExtra("minValue"), LOWEST);

        // Example: with min 50 and max 120, editing the max offers 51..200 and editing the min
        // offers 30..119, so the two cannot meet.
        int from = isMax ? min + 1 : LOWEST;
        int to = isMax ? HIGHEST : max - 1;
        int current = isMax ? max : min;
        tv_limit_tip.setText(isMax ? R.string.heart_rate_limit_max : R.string.heart_rate_limit_min);

        ArrayList<String> values = new ArrayList<>();
        // When from is above to (for example, editing the max with a min of 200), the list stays
        // empty.
        for (int i = from; i <= to; i++) {
            values.add(String.valueOf(i));
        }
        np_heart_rate.setData(values);
        // A current value outside the offered range leaves the picker at its own default position.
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
    boolean readInput() {
        value = np_heart_rate.getSelectedText();
        return !value.isEmpty();
    }

    @Override
    void putResult(Intent intent) {
        // The caller tells the two results apart by which key is present.
        intent.putExtra(isMax ? KEY_MAX : KEY_MIN, value);
    }
}
