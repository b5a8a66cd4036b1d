/*
 * Adapter that answers each OnMultiPurposeListener callback with an empty body, so a subclass
 * overrides only the header, footer, state, refresh or load-more events it cares about. No state
 * is kept and nothing is called back, so the methods may run in any order and any number of times.
 */
package com.scwang.smartrefresh.layout.listener;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * 多功能监听
 */
public class SimpleMultiPurposeListener implements OnMultiPurposeListener {

    //<editor-fold desc="OnMultiPurposeListener">

    @Override
    public void onHeaderMoving(RefreshHeader header, boolean isDragging,
                               float percent, int offset,
                               int headerHeight, int maxDragHeight) {
    }


    /**
     * Does nothing here; a subclass that overrides it receives the header's height and the maximum
     * drag height as ints.
     */
    @Override
    public void onHeaderReleased(RefreshHeader header, int headerHeight, int maxDragHeight) {
    }

    @Override
    public void onHeaderStartAnimator(RefreshHeader header, int headerHeight, int maxDragHeight) {
    }

    @Override
    public void onHeaderFinish(RefreshHeader header, boolean success) {

    }

    @Override
    public void onFooterReleased(RefreshFooter footer, int footerHeight, int maxDragHeight) {
    }

    @Override
    public void onFooterMoving(RefreshFooter footer, boolean isDragging,
                               float percent, int offset,
                               int footerHeight, int maxDragHeight) {
    }

    @Override
    public void onFooterStartAnimator(RefreshFooter footer, int headerHeight, int maxDragHeight) {

    }

    @Override
    public void onFooterFinish(RefreshFooter footer, boolean success) {

    }

    /**
     * Empty, so state transitions go unobserved unless a subclass overrides it; both state
     * arguments are declared non-null.
     */
    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {

    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {

    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {

    }

    //</editor-fold>
}
