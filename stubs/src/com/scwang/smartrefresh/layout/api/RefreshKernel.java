// Stand-in for SmartRefreshLayout 1.x (not served): the kernel handed to its helpers.
package com.scwang.smartrefresh.layout.api;

public interface RefreshKernel {
    RefreshLayout getRefreshLayout();
}
