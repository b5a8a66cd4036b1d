package com.torvovik.widget.callback;

/**
 * startIndex plus showSize is one past the passage's last point.
 */
public interface OnPassageDoubleClickListener {

    /**
     * @param startIndex index of the first point shown in the passage
     * @param showSize   number of points the passage shows
     * @param passageNo  passage number, from 1
     */
    void onPassageDoubleClick(int startIndex, int showSize, int passageNo);
}
