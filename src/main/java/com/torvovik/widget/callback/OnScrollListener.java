package com.torvovik.widget.callback;

/**
 * Percents are ints, so positions finer than one percent are lost.
 */
public interface OnScrollListener {

    /**
     * @param startPercent position of the first shown point in the data, in percent
     * @param endPercent   position of the last shown point in the data, in percent
     * @param startIndex   index of the first shown point
     * @param passageNo    passage number, from 1
     */
    void onScroll(int startPercent, int endPercent, int startIndex, int passageNo);
}
