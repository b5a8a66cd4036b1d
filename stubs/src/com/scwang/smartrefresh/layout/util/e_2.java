// Stand-in for SmartRefreshLayout 1.x (not served): its SmartUtil, under the short name the app's
// ScrollChecker uses. b(view) tells whether a view scrolls its own content; the served 2.x
// kernel's SmartUtil.isContentView does the work.
package com.scwang.smartrefresh.layout.util;

import android.view.View;

import com.scwang.smart.refresh.layout.util.SmartUtil;

public class e_2 {
    public static boolean b(View view) {
        return SmartUtil.isContentView(view);
    }
}
