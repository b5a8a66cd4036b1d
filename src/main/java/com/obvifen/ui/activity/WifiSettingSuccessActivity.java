/*
 * Shows the final success screen. The title back arrow, the system back key and the single button
 * each report an event through TitleBarUtils and then close the screen.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.TitleBarUtils;

public class WifiSettingSuccessActivity extends BaseActivity {

    private ImageView iv_left;

    /**
     * title
     */
    private TextView tv_title_name;

    private ImageView iv_right;
    /**
     * right
     */
    private TextView tv_right;
    private Button bt_view_report;

    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);

        tv_title_name.setText(R.string.upload_data);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from the arrow reports code 3, the same code onBackPressed sends; the
                // button reports code 1.
                TitleBarUtils.reportEvent(WifiSettingSuccessActivity.this, 3);
                finish();
            }
        });
        iv_right.setVisibility(View.GONE);
        // Only the left icon and the title are passed, since this screen has no right-hand action.
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed() runs first, then the same code-3 event as the arrow is reported.
        TitleBarUtils.reportEvent(WifiSettingSuccessActivity.this, 3);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting_success);
        initTitleBar();
        bt_view_report = findViewById(R.id.bt_view_report);
        bt_view_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TitleBarUtils.reportEvent(WifiSettingSuccessActivity.this, 1);
                finish();
            }
        });
        // The label is set in code after the layout is inflated, so it replaces any text from the
        // layout.
        bt_view_report.setText("立即测量");
        TitleBarUtils.styleButton(bt_view_report);
    }

}
