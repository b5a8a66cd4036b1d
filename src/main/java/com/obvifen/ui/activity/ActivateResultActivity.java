/*
 * Confirms that a service activation succeeded and shows its validity period, taken from the
 * launching intent's "expirationTime" extra. Both the measure button and the left title icon
 * simply finish the activity.
 */
package com.obvifen.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.utils.TitleBarUtils;

public class ActivateResultActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_title_name;
	private ImageView iv_left;
	private ImageView iv_right;
	private Button bt_to_measure;
	private String validity_period;
	private TextView tv_validity_period;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activate_result);
		validity_period = getIntent().getStringExtra("expirationTime");

		tv_validity_period = (TextView) findViewById(R.id.tv_validity_period);
		initTitleBar();
		// The extra must be present. Only the text before its first space is shown: a value "A B"
		// displays "A", and a value with no space displays whole.
		String[] split = validity_period.split(" ");
		String substring1 = getString(R.string.validity_period)+split[0];
		tv_validity_period.setText(substring1);
		bt_to_measure = (Button) findViewById(R.id.bt_to_measure);
		bt_to_measure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initTitleBar() {
		iv_left = (ImageView) findViewById(R.id.iv_left);
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		iv_right = (ImageView) findViewById(R.id.iv_right);
		tv_title_name.setText(R.string.activate_server_success);
		iv_left.setOnClickListener(this);
		// The right icon is hidden, so onClick handles only iv_left.
		iv_right.setVisibility(View.GONE);
		TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			finish();
			break;

		default:
			break;
		}
	}
}
