/*
 * Draws a divider after each RecyclerView item, either from a drawable (the theme's listDivider or
 * a given resource) or as a rectangle filled with a given color. getItemOffsets reserves
 * dividerHeight pixels after each child, and onDraw paints into that space for every attached
 * child. With VERTICAL a strip is painted to the right of each child, spanning the parent's padded
 * height. With HORIZONTAL a strip is painted below each child, spanning the padded width. The
 * drawable and the paint are drawn independently, so the color constructor still draws any theme
 * divider first.
 */
package com.obvifen.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearDividerDecoration extends RecyclerView.ItemDecoration {

    private final static int[] THEME_ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;
    private Paint dividerPaint;
    /**
     * Default gap used by the two-argument constructor; the theme drawable is stretched into
     * bounds of this size regardless of its own height.
     */
    private int dividerHeight = 2;
    //分割线方向
    private int orientation;

    public LinearDividerDecoration(Context context, int orientation) {
        // Only the two LinearLayoutManager constants are accepted; anything else throws before the
        // theme is read.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;
        // divider may come back null when the theme defines no listDivider, which both draw
        // methods check for.
        final TypedArray ta = context.obtainStyledAttributes(THEME_ATTRS);
        this.divider = ta.getDrawable(0);
        ta.recycle();
    }

    public LinearDividerDecoration(Context context, int orientation, int drawableId) {
        this(context, orientation);
        divider = ContextCompat.getDrawable(context, drawableId);
        // The gap follows the resource drawable's intrinsic height in either orientation.
        dividerHeight = divider.getIntrinsicHeight();
    }

    public LinearDividerDecoration(Context context, int orientation, int dividerHeight, int dividerColor) {
        this(context, orientation);
        this.dividerHeight = dividerHeight;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The gap is left where onDraw draws: right of each item for vertical divider lines,
        // under it for horizontal ones.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, dividerHeight, 0);
        } else {
            outRect.set(0, 0, 0, dividerHeight);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // VERTICAL uses drawHorizontal, which draws at the right edge to match the right-side gap
        // reserved in getItemOffsets.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Example: child right 100, rightMargin 8, dividerHeight 2 gives a strip from x 108 to
            // 110.
            int left = child.getRight() + params.rightMargin;
            int right = left + dividerHeight;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (dividerPaint != null) {
                c.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Example: child bottom 300, bottomMargin 4, dividerHeight 2 gives a strip from y 304
            // to 306.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerHeight;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (dividerPaint != null) {
                c.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }

}
