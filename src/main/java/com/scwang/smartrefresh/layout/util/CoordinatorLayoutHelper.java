/*
 * Links a refresh layout to the app bars inside it when the given view is a CoordinatorLayout.
 * Nested scrolling is switched off on the kernel's layout, and each direct AppBarLayout child gets
 * an offset listener that reports two flags to the supplied listener on every offset change.
 */
package com.scwang.smartrefresh.layout.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.listener.a;

public class CoordinatorLayoutHelper {
    public static void bindCoordinatorLayout(View refreshLayout, RefreshKernel refreshKernel, final a listener) {
        // Any Throwable from the cast, the kernel call or adding listeners is swallowed, leaving
        // the layout unbound without error.
        try {
            if (refreshLayout instanceof CoordinatorLayout) {
                refreshKernel.getRefreshLayout().setEnableNestedScroll(false);
                attachAppBarListeners((ViewGroup) refreshLayout, listener);
            }
        } catch (Throwable ignored) {}
    }

    private static void attachAppBarListeners(ViewGroup layout, final a listener) {
        // Only direct children are scanned, from last to first; every AppBarLayout found gets its
        // own listener.
        for (int i = layout.getChildCount() - 1; i >= 0; --i) {
            View view = layout.getChildAt(i);
            if (view instanceof AppBarLayout) {
                ((AppBarLayout) view).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // First flag is true when the offset is 0 or more, i.e. fully expanded.
                        // Second is true when scroll range plus offset is 0 or less, e.g. range
                        // 200 and offset -200 gives true, i.e. fully collapsed.
                        listener.a(verticalOffset >= 0, appBarLayout.getTotalScrollRange() + verticalOffset <= 0);
                    }
                });
            }
        }
    }
}
