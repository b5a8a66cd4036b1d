package com.torvovik.widget.callback;

/**
 * It has a single method, so a lambda can implement it.
 */
public interface OnDoubleClickListener {

    /**
     * @return true when the double tap was handled
     */
    boolean onDoubleClick();
}
