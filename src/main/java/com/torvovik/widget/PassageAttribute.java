/*
 * Holds one channel's drawing settings, which Passage reads on every draw: the stroke and dot
 * paints, padding, vertical bias, animation type, flags for blocking, reversing and offline mode,
 * the cover gap and the channel name. Colors and line width are set directly on the current Paint
 * objects, so replacing a paint with setLinePaint or setDotPaint drops the color set earlier on
 * that paint. clone copies both paints so the copy can be restyled without changing the original.
 */
package com.torvovik.widget;

import android.graphics.Paint;

import androidx.annotation.ColorInt;

/**
 * 信道属性
 */
class PassageAttribute implements Cloneable {
    /**
     * 垂直偏移
     */
    private float verticalBias = 0.5f;
    /**
     * 是否屏蔽
     */
    private boolean blocked;
    /**
     * 线画笔
     */
    private Paint linePaint;
    /**
     * 点的画笔
     */
    private Paint dotPaint;
    /**
     * 心电动画类型
     * - 1: 清屏
     * - 2: 覆盖
     */
    private int ecgAnimationType = 1;
    /**
     * 是否翻转线
     */
    private boolean reverse;
    /**
     * 是否离线模式
     */
    private boolean offLineMode;
    /**
     * 点的半径
     */
    private float dotRadius;
    /**
     * 距离左边间距
     */
    private float paddingLeft;

    /**
     * 距离顶部的间距
     */
    private float paddingTop;

    /**
     * 距离右边的间距
     */
    private float paddingRight;

    /**
     * 距离底部间距
     */
    private float paddingBottom;
    /**
     * 是否显示点
     */
    private boolean showDot;
    /**
     * 覆盖间隔
     */
    private int coverInterval;
    /**
     * 心电通道名
     */
    private String passageName;

    /**
     * 通道名的宽度
     */
    private float passageNameWidth;

    /**
     * 生成线画笔
     *
     * @return Paint
     */
    private Paint generateLinePaint() {
        // Stroke style draws the path as a line instead of filling the area it encloses.
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        return linePaint;
    }

    /**
     * 生成点画笔
     *
     * @return Paint
     */
    private Paint generateDotPaint() {
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Fill-and-stroke makes the dot Passage draws a solid disc.
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        return linePaint;
    }

    public PassageAttribute() {
        // Both paints exist from construction, so the color and width setters can act on them
        // straight away.
        linePaint = generateLinePaint();
        dotPaint = generateDotPaint();
    }

    public Paint getDotPaint() {
        return dotPaint;
    }

    public void setDotPaint(Paint dotPaint) {
        this.dotPaint = dotPaint;
    }

    /**
     * Values are pixels as Passage uses them: left offsets point 0, left plus right shrink the
     * page width, and top and bottom bound the area the vertical bias is measured in.
     */
    public void setPadding(float left, float top, float right, float bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    public void setPaddingHorizontal(float horizontal) {
        this.paddingRight = this.paddingLeft = horizontal;
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public float getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
    }

    public float getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
    }

    public float getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public float getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingVertical(float vertical) {
        this.paddingTop = this.paddingBottom = vertical;
    }

    /**
     * 1 draws only the current page, 2 also keeps the old page's tail after a gap; Passage draws
     * nothing for any other value.
     */
    public int getEcgAnimationType() {
        return ecgAnimationType;
    }

    public void setEcgAnimationType(int ecgAnimationType) {
        this.ecgAnimationType = ecgAnimationType;
    }


    public float getDotRadius() {
        return dotRadius;
    }

    public void setDotRadius(float dotRadius) {
        this.dotRadius = dotRadius;
    }

    /**
     * Changes the paint in place, so anyone holding the object from getLinePaint sees the change
     * too.
     */
    public void setLineColor(@ColorInt int color) {
        linePaint.setColor(color);
    }

    @ColorInt
    public int getLineColor() {
        return linePaint.getColor();
    }

    public void setDotColor(@ColorInt int color) {
        dotPaint.setColor(color);
    }

    @ColorInt
    public int getDotColor() {
        return dotPaint.getColor();
    }

    public void setLineWidth(float width) {
        linePaint.setStrokeWidth(width);
    }

    public float getLineWidth() {
        return linePaint.getStrokeWidth();
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isReverse() {
        return reverse;
    }

    /**
     * In offline mode Passage ignores added samples and draws a fixed page from data passed to
     * setPoints.
     */
    public void setOffLineMode(boolean offLineMode) {
        this.offLineMode = offLineMode;
    }

    public boolean isOffLineMode() {
        return offLineMode;
    }

    /**
     * A blocked channel neither draws nor takes new geometry.
     */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isShowDot() {
        return showDot;
    }

    public void setShowDot(boolean showDot) {
        this.showDot = showDot;
    }

    /**
     * Zero or less makes Passage use a tenth of the sampling rate, in points, as the gap.
     */
    public int getCoverInterval() {
        return coverInterval;
    }

    public void setCoverInterval(int coverInterval) {
        this.coverInterval = coverInterval;
    }

    public Paint getLinePaint() {
        return linePaint;
    }

    public void setLinePaint(Paint linePaint) {
        this.linePaint = linePaint;
    }

    public void setVerticalBias(float verticalPointCoe) {
        // Clamped to 0..1: 0 puts the baseline at the top padding, 1 at the bottom padding and the
        // default 0.5 midway, before Passage's fixed 20dp lift.
        if (verticalPointCoe < 0) {
            verticalPointCoe = 0;
        }
        if (verticalPointCoe > 1) {
            verticalPointCoe = 1;
        }
        this.verticalBias = verticalPointCoe;
    }

    public float getVerticalBias() {
        return verticalBias;
    }

    public String getPassageName() {
        return passageName;
    }

    public void setPassageName(String passageName) {
        this.passageName = passageName;
    }

    public float getPassageNameWidth() {
        return passageNameWidth;
    }

    /**
     * Only Passage.setPassageName fills this in; setting the name alone leaves it unchanged.
     */
    public void setPassageNameWidth(float passageNameWidth) {
        this.passageNameWidth = passageNameWidth;
    }

    @Override
    public PassageAttribute clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so both paints are replaced by copies; the name
        // String is shared because Strings are immutable.
        PassageAttribute passageAttribute = (PassageAttribute) super.clone();
        passageAttribute.setDotPaint(new Paint(dotPaint));
        passageAttribute.setLinePaint(new Paint(linePaint));
        return passageAttribute;
    }
}
