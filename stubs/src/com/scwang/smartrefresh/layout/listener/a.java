// Stand-in for SmartRefreshLayout 1.x (not served): its coordinator-layout listener, under the
// short name the app's CoordinatorLayoutHelper uses; a(expanded, collapsed) reports the app bar.
package com.scwang.smartrefresh.layout.listener;

public interface a {
    void a(boolean enableRefresh, boolean enableLoadMore);
}
