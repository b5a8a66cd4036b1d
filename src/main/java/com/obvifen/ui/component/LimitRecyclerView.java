package com.obvifen.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that grows with its rows up to a maximum height (set with setMaxHeight) and
 * scrolls beyond it. A maximum of 0 or less means no limit.
 */
public class LimitRecyclerView extends RecyclerView {
    private int maxHeight;

    public LimitRecyclerView(Context context) {
        super(context);
    }

    public LimitRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // Measures again so a new limit shows without waiting for the next layout pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // UNSPECIFIED (for example inside a ScrollView) would let the list grow to all its rows.
        // Replacing it, or any larger size, with AT_MOST maxHeight lets short content wrap but
        // stops at the limit. A smaller size is left as given.
        if (maxHeight > 0) {
            int mode = MeasureSpec.getMode(heightSpec);
            int size = MeasureSpec.getSize(heightSpec);
            if (mode == MeasureSpec.UNSPECIFIED || size > maxHeight) {
                heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
