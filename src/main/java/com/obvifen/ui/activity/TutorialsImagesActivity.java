package com.obvifen.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.TutorialsBigImageView;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import java.io.ByteArrayInputStream;

/**
 * Shows one long tutorial picture from the server's images, chosen by the int extra "type": 0 the
 * measurement tutorial (home banner), 1 the old charging stand's Wi-Fi setup, 2 the new stand's.
 * The picture is named tutorials&lt;type&gt;.jpg like the intro pictures; the button drawn at its
 * bottom closes the screen.
 */
public class TutorialsImagesActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_left, iv_right;
    private TextView tv_title_name;
    private TutorialsBigImageView iv_tutorials_image;

    int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorials_images);
        // Without the extra, type is 0, the measurement tutorial.
        type = getIntent().getIntExtra("type", 0);
        initTitleBar();
        iv_tutorials_image = findViewById(R.id.iv_tutorials_image);
        // The view calls the listener without a null check while scrolling, so it is set first.
        iv_tutorials_image.setLongImageListener(new TutorialsBigImageView.LongImageListener() {
            @Override
            public void top() {
            }

            @Override
            public void bottom() {
            }

            @Override
            public void click1() {
                finish();
            }
        });
        loadImage();
    }

    private void initTitleBar() {
        iv_left = findViewById(R.id.iv_left);
        tv_title_name = findViewById(R.id.tv_title_name);
        iv_right = findViewById(R.id.iv_right);
        // Every type other than 0 (1 and 2 alike) gets the Wi-Fi setup title.
        tv_title_name.setText(type == 0 ? R.string.tutorials_title : R.string.fitpatch_charging_stand_wifi_setting);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }

    final String imageUrl() {
        // For example, type 2 gives IMAGE_URL + "tutorials2.jpg".
        return BasicService.IMAGE_URL + "tutorials" + type + ".jpg";
    }

    private void loadImage() {
        AsynHttpClient.defaultInstance(this).GetBinary(imageUrl(), new ResponseCallback<byte[]>() {
            @Override
            public void onFailure(String msg, Throwable t) {
                LogUtil.saveLog(TutorialsImagesActivity.class, null, "loadImage", "fail because of:" + msg);
                ToastHelper.showToast(TutorialsImagesActivity.this, getString(R.string.lbl_loading_failed));
            }

            @Override
            public void onSuccess(byte[] data) {
                // A null or empty reply leaves the view blank without a toast. Only a failed
                // request tells the user.
                if (data != null && data.length > 0) {
                    iv_tutorials_image.setImage(new ByteArrayInputStream(data));
                }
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
