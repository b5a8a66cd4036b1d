/*
 * A ViewPager whose swiping can be turned off. While isScrollable is false, both touch hooks
 * return false, so the pager neither intercepts nor handles touches and leaves them to its
 * children. setCurrentItem still changes pages from code.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerFixed extends ViewPager {

    private boolean isScrollable = true;

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPagerFixed(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isScrollable) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isScrollable) {
            return super.onTouchEvent(ev);
        }

        return false;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * Passing true enables swiping and false disables it, starting with the next touch event.
     */
    public void setScrollable(boolean isLocked) {
        isScrollable = isLocked;
    }

    /**
     * 重写方法
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }
}
