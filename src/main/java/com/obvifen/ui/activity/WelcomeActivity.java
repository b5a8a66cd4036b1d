/*
 * Runs the first-run guide. initViewPager builds one full-screen ImageView per entry of
 * imageIdArray and gives them to GuidePageAdapter. initPoint then adds one indicator dot per page,
 * so it must run after viewList exists. onPageSelected keeps the dots and the enter button in step
 * with the current page, and back leaves without opening login.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obvifen.R;
import com.obvifen.ui.adapter.GuidePageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run guide that pages through three images; the enter button appears only on the last page
 * and leads on to login.
 */
public class WelcomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager vp;
    private List<View> viewList;
    /**
     * Reused as a loop temporary in initPoint; ivPointArray holds the dots.
     */
    private ImageView iv_point;//适配小白点
    /**
     * Indexed like viewList and imageIdArray, so dot i marks page i.
     */
    private ImageView[] ivPointArray;
    private int[] imageIdArray;
    private TextView enter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        enter=findViewById(R.id.enter);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                finish();
            }
        });
        initViewPager();

        initPoint();

    }

    private void initViewPager() {
        vp = findViewById(R.id.guide_vp);
        //引导页图片
        imageIdArray = new int[]{
                R.drawable.bg_guide1,
                R.drawable.bg_guide2,
                R.drawable.bg_guide3};

        //将引导页图片加载到ViewPager当中去
        viewList = new ArrayList<View>();

        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);


        // Loops over resource ids, not indexes, and each id becomes the background of a new page.
        for (int i : imageIdArray) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(mParams);
            imageView.setBackgroundResource(i);
            viewList.add(imageView);
        }


        vp.setAdapter(new GuidePageAdapter(viewList));
        vp.setOnPageChangeListener(this);
    }

    private void initPoint() {
        ViewGroup points = findViewById(R.id.guide_ll_point);
        ivPointArray = new ImageView[viewList.size()];
        for (int i = 0; i < viewList.size(); i++) {
            //循环加入点点图片组
            iv_point = new ImageView(this);
            // Dots are 30 px squares with 30 px margins on every side. These are raw pixels, not
            // dp.
            ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(30, 30);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mParams);
            layoutParams.setMargins(30, 30, 30, 30);
            // Each dot goes into the row under the pages.
            iv_point.setLayoutParams(layoutParams);
            ivPointArray[i] = iv_point;
            points.addView(iv_point);

            if (i == 0) {
                //初始进入页图片为选中状态
                ivPointArray[i].setBackgroundResource(R.drawable.image_indicator_focus);
            } else {
                ivPointArray[i].setBackgroundResource(R.drawable.image_indicator);
            }

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event finishes the screen; repeats from holding the key fall through
        // to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK&&event.getRepeatCount() == 0){
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {

        // Each pass marks the current dot as focused and resets dot i to plain unless it is the
        // current one. For example, position 1 of 3 ends with dots 0 and 2 plain and dot 1
        // focused.
        for ( int i = 0; i < imageIdArray.length; i ++ ) {
            ivPointArray[position].setBackgroundResource(R.drawable.image_indicator_focus);
            //不是当前选中的page，其小圆点设置为未选中的状态
            if (position != i) {

                ivPointArray[i].setBackgroundResource(R.drawable.image_indicator);
            }
        }
        // The enter button shows only on the last page (index 2 with three images) and hides again
        // when the user pages back.
        if(position == imageIdArray.length-1){
            enter.setVisibility(View.VISIBLE);
        }else{
            enter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
