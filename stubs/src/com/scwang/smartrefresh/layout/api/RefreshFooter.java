// Stand-in for SmartRefreshLayout 1.x (not served): the footer type named by its listeners.
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter {
}
