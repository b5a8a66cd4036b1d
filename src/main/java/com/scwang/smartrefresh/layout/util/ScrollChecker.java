/*
 * Decides from a touch point whether a view tree sits at its top edge, or whether it can scroll no
 * further down. Each isTopAtPoint overload first asks the target itself whether it can still
 * scroll. It then uses hitTestChild to find a visible child under the point, shifts the point into
 * that child's coordinates, recurses, and shifts it back so the caller's PointF ends unchanged. A
 * child tagged "fixed" under the point ends the search with false.
 */
package com.scwang.smartrefresh.layout.util;

import android.graphics.PointF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.util.e_2;

/**
 * 滚动检测工具类
 *
 */
public class ScrollChecker {

    /**
     * 根据指定点的位置检测是否已经顶部
     */
    public static boolean isTopAtPoint(@NonNull View target, PointF point) {
        // A visible target that can still scroll up is not at its top; an invisible one falls
        // through to its children.
        if (canScrollUp(target) && (target.getVisibility() == View.VISIBLE)) return false;
        if (target instanceof ViewGroup && point != null) {
            ViewGroup vp = (ViewGroup) target;
            // Children are scanned from last to first, so the topmost drawn child under the point
            // is followed; only the first hit is examined.
            for (int i = vp.getChildCount(); i > 0; i--) {
                View child = vp.getChildAt(i - 1);
                PointF pointF = new PointF();
                if (hitTestChild(vp, child, point.x, point.y, pointF)) {
                    if ("fixed".equals(child.getTag()))return false;
                    // The same PointF travels down the recursion, so the offset added here must be
                    // undone after the call returns.
                    point.offset(pointF.x, pointF.y);
                    boolean isTopAtPoint = isTopAtPoint(child, point);
                    point.offset(-pointF.x, -pointF.y);
                    return isTopAtPoint;
                }
            }
        }
        // A non-group, a null point or no child under the point all count as being at the top.
        return true;
    }

    /**
     * 是否能够向上滚动
     */
    public static boolean canScrollUp(@NonNull View target) {
        // canScrollVertically is used from API 14 on. Below that, a list counts as scrolled when
        // its first visible position is past 0 or its first child's top sits above the top
        // padding, and other views use scrollY.
        if (android.os.Build.VERSION.SDK_INT < 14) {
            if (target instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) target;
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0
                        || absListView.getChildAt(0)
                        .getTop() < absListView.getPaddingTop());
            } else {
                return target.getScrollY() > 0;
            }
        } else {
            return target.canScrollVertically(-1);
        }
    }

    /**
     * 根据指定点的位置检测是否已经底部
     */
    public static boolean isTopAtPoint(@NonNull View target, PointF point, boolean allowEdge) {
        boolean isTopAtPoint;
        // A visible target that can still scroll down is not at its bottom.
        if (canScrollDown(target) && (target.getVisibility() == View.VISIBLE))return false;
        if (target instanceof ViewGroup && point != null) {
            ViewGroup vp = (ViewGroup) target;
            // Children are searched only when e_2.b(target) is false; otherwise the decision falls
            // to the final edge test.
            if (!e_2.b(target)) {
                // Unlike the top check, children are scanned first to last, so the earliest child
                // under the point is followed.
                for (int i = 0, l = vp.getChildCount(); i < l; i++) {
                    View child = vp.getChildAt(i);
                    PointF pointF = new PointF();
                    if (hitTestChild(vp, child, point.x, point.y, pointF)) {
                        if ("fixed".equals(child.getTag()))return false;
                        point.offset(pointF.x, pointF.y);
                        isTopAtPoint = isTopAtPoint(child, point, allowEdge);
                        point.offset(-pointF.x, -pointF.y);
                        return isTopAtPoint;
                    }
                }
            }
        }
        // With no child followed, allowEdge true reports the edge reached; otherwise the result is
        // whether the target can scroll up. E.g. a short list that scrolls neither way returns
        // false when allowEdge is false.
        isTopAtPoint = allowEdge || canScrollUp(target);
        return isTopAtPoint;
    }


    /**
     * 是否能够向下方向
     */
    public static boolean canScrollDown(@NonNull View target) {
        if (Build.VERSION.SDK_INT < 14) {
            if (target instanceof AbsListView) {
                AbsListView absListView = (AbsListView) target;
                int childCount = absListView.getChildCount();
                return childCount > 0
                        && (absListView.getLastVisiblePosition() < childCount - 1
                        || absListView.getChildAt(childCount - 1).getBottom() > absListView.getPaddingBottom());
            } else {
                // Below API 14, a view that is not a list reports downward scrolling only when its
                // scrollY is negative.
                return (target.getScrollY() < 0);
            }
        } else {
            return target.canScrollVertically(1);
        }
    }

    /**
     * 检测点是否落在可见子视图内，命中时输出该点相对子视图的偏移
     */
    public static boolean hitTestChild(@NonNull View view, @NonNull View child, float x, float y, PointF outPoint) {
        // Invisible or gone children are never hit, so they cannot capture the point.
        if (child.getVisibility() != View.VISIBLE) return false;
        float[] point = {x, y};
        // Converts parent coordinates to child-local ones by adding the parent's scroll and
        // subtracting the child's left and top. E.g. x=50, scrollX=0 and child left 30 give local
        // x 20.
        int offX = view.getScrollX() - child.getLeft();
        int offY = view.getScrollY() - child.getTop();
        point[0] += offX;
        point[1] += offY;
        // Left and top edges are inclusive, right and bottom exclusive; a local x of 20 hits only
        // if the child is wider than 20.
        final boolean isHitTest = (point[0] >= 0 && point[1] >= 0 && point[0] < child.getWidth() && point[1] < child.getHeight());
        if (isHitTest && outPoint != null) {
            // outPoint gets local minus original, which equals offX and offY; callers add it to
            // move their point into child space.
            outPoint.set(point[0] - x, point[1] - y);
        }
        return isHitTest;
    }
}
