// Stand-in for SmartRefreshLayout 1.x (not served): the header type named by its listeners.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader {
}
