// Stand-in for SmartRefreshLayout 1.x's view (com.scwang.smartrefresh.layout.SmartRefreshLayout;
// the 1.x library is not served). It is the served 2.x kernel's SmartRefreshLayout
// (io.github.scwang90:refresh-layout-kernel), which does the pulling, the spinner and the
// callbacks; this class only answers to the 1.x api.RefreshLayout and its listeners, and gives
// the kernel a default header and footer (1.x shipped its own; here a plain spinner each), without
// which the kernel does not refresh.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.scwang.smart.refresh.layout.simple.SimpleComponent;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends com.scwang.smart.refresh.layout.SmartRefreshLayout implements RefreshLayout {

    static {
        setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @NonNull
            @Override
            public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull com.scwang.smart.refresh.layout.api.RefreshLayout layout) {
                // Unlike the 1.x library, whose default header and footer animate with the pull
                // and show its state, these default creators give a plain spinner that turns the
                // whole time it is visible and takes no notice of the pull distance or the refresh
                // state.
                return new SpinnerHeader(context);
            }
        });
        setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @NonNull
            @Override
            public RefreshFooter createRefreshFooter(@NonNull Context context, @NonNull com.scwang.smart.refresh.layout.api.RefreshLayout layout) {
                return new SpinnerFooter(context);
            }
        });
    }

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public SmartRefreshLayout setOnRefreshListener(final OnRefreshListener listener) {
        super.setOnRefreshListener(listener == null ? null : new com.scwang.smart.refresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull com.scwang.smart.refresh.layout.api.RefreshLayout layout) {
                listener.onRefresh(SmartRefreshLayout.this);
            }
        });
        return this;
    }

    @Override
    public SmartRefreshLayout setOnLoadMoreListener(final OnLoadMoreListener listener) {
        super.setOnLoadMoreListener(listener == null ? null : new com.scwang.smart.refresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull com.scwang.smart.refresh.layout.api.RefreshLayout layout) {
                listener.onLoadMore(SmartRefreshLayout.this);
            }
        });
        return this;
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed, boolean success, Boolean noMoreData) {
        super.finishRefresh(delayed, success, noMoreData);
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore(int delayed, boolean success, boolean noMoreData) {
        super.finishLoadMore(delayed, success, noMoreData);
        return this;
    }

    @Override
    public SmartRefreshLayout finishRefresh(boolean success) {
        super.finishRefresh(success);
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore(boolean success) {
        super.finishLoadMore(success);
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableNestedScroll(boolean enabled) {
        super.setEnableNestedScroll(enabled);
        return this;
    }

    /** A spinner in the middle of the header or footer area. */
    static class Spinner extends SimpleComponent {
        Spinner(Context context) {
            super(context, null, 0);
            setGravity(Gravity.CENTER);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            setPadding(0, padding, 0, padding);
            addView(new ProgressBar(context));
        }
    }

    static class SpinnerHeader extends Spinner implements RefreshHeader {
        SpinnerHeader(Context context) {
            super(context);
        }
    }

    static class SpinnerFooter extends Spinner implements RefreshFooter {
        SpinnerFooter(Context context) {
            super(context);
        }
    }
}
