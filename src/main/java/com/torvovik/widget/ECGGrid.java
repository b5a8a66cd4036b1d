/*
 * Lays out and paints an ECG-style background grid onto a canvas. draw() first sizes the grid from
 * the canvas and padding, splitting the width into horizontalGridSize square cells and fitting as
 * many rows as the height allows. It then draws the rounded outer border, the lines every fifth
 * cell, the single-cell lines and optional dots, each behind its own show flag. Styling comes from
 * view attributes through setGridAttribute() or from the setters, and the position getters report
 * the rectangle computed by the last draw().
 */
package com.torvovik.widget;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;

import androidx.annotation.ColorInt;

import com.torvovik.blecore.R;

class ECGGrid {

    /**
     * Fallback colors applied by setGridAttribute() when the view attributes give none.
     */
    @ColorInt
    private final int OUTER_BORDER_COLOR = Color.parseColor("#f4f4f4"), MIDDLE_BORDER_COLOR = Color.parseColor("#f4f4f4"), INNER_BORDER_COLOR = Color.parseColor("#f4f4f4");

    /**
     * Fallback stroke widths, used as pixel values when the attributes leave a width unset.
     */
    private final float OUTER_BORDER_WIDTH = 3, MIDDLE_BORDER_WIDTH = 2, INNER_BORDER_WIDTH = 1;

    /**
     * Default cell count across the width; a multiple of 5, so the width splits into whole
     * five-cell blocks.
     */
    private final int HORIZONTAL_GRID_SIZE = 100;

    /**
     * 可绘制区域的高度和宽度
     */
    private float mWidth, mHeight;
    /**
     * 网格高度是否固定
     */
    private boolean fixHeight;
    /**
     * 绘制网格的画笔
     */
    private Paint outerBorderPaint, middleBorderPaint, innerBorderPaint;
    /**
     * 网格是否显示,以及各网格样式
     */
    private boolean showOuterBorder, showMiddleBorder, showInnerBorder, showGridDot;
    /**
     * 网格起始坐标以及网格绘图矩形
     */
    private RectF grid;
    /**
     * 圆角矩形的边框的圆角半径
     */
    private float outerBorderRadius;
    /**
     * 水平方向小网格数量
     */
    private int horizontalGridSize;
    /**
     * 垂直方向小网格数量
     */
    private int verticalGridSize;
    /**
     * 网格在垂直方向的对齐方式
     */
    private int mGravity;
    /**
     * 小方格的边长
     */
    private float smallGridLength;


    /**
     * Reused for every dot, so the dot loop creates no objects while drawing.
     */
    private RectF gridDot;
    private Paint gridDotPaint;

    ECGGrid() {
        initGridPaint();
    }

    /**
     * 计算网格以及网格内可绘制区域的长宽高
     *
     * @param canvas        画布
     * @param paddingLeft   左间距
     * @param paddingTop    上间距
     * @param paddingRight  右间距
     * @param paddingBottom 下间距
     */
    private void calculateLength(Canvas canvas, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        // Cells are square: their side comes from the width alone, and the height is then counted
        // in those cells. Example with a 1000 x 437 canvas, no padding and 100 cells: side 10, and
        // 43 rows fit.
        mWidth = canvas.getWidth() - paddingLeft - paddingRight;
        smallGridLength = mWidth / horizontalGridSize;
        // 根据是否固定高度计算网格高度
        if (fixHeight) {
            // With a fixed height the grid keeps all 43 rows and takes the whole 437 px, so the
            // last row may be partial.
            verticalGridSize = (int) ((canvas.getHeight() - paddingTop - paddingBottom) / smallGridLength);
            mHeight = canvas.getHeight() - paddingTop - paddingBottom;
        } else {
            verticalGridSize = (int) ((canvas.getHeight() - paddingTop - paddingBottom) / smallGridLength);
            //make vertical size be multiple of 5
            verticalGridSize = (verticalGridSize / 5) * 5;
            mHeight = verticalGridSize * smallGridLength;
        }
        //计算网格Y轴的偏移作图位置
        float rector = canvas.getHeight() - mHeight - paddingTop - paddingBottom;
        if (rector < 0) {
            rector = 0;
        }
        float baseLineOffset = paddingTop + (rector / 2);
        if (mGravity == Gravity.TOP) {
            baseLineOffset = paddingTop;
        } else if (mGravity == Gravity.BOTTOM) {
            baseLineOffset = paddingTop + rector;
        }
        grid.set(paddingLeft, baseLineOffset, mWidth + paddingLeft, mHeight + baseLineOffset);
    }

    /**
     * 在指定画布画上网格背景
     */
    private void drawGrid(Canvas gridCanvas) {
        // Skips drawing when the canvas has no height or the cell side is zero, as when padding
        // takes the full width.
        if (gridCanvas.getHeight() == 0 || smallGridLength == 0) {
            return;
        }
        // The order sets layering: border first, then heavier lines, lighter lines and dots on
        // top.
        drawLargerGrid(gridCanvas);
        drawMediumStroke(gridCanvas);
        drawSmallStroke(gridCanvas);
        drawGridDot(gridCanvas);
    }

    private void drawGridDot(Canvas canvas) {
        if (!showGridDot) return;
        for (int i = 1; i < horizontalGridSize; i++) {
            for (int j = 1; j < verticalGridSize; j++) {
                // Dots go only on inner intersections that are not on a five-cell line; each is a
                // square 0.4 cells wide centred on the point, 4 px for 10 px cells.
                if (i % 5 != 0 && j % 5 != 0) {
                    float x = grid.left + i * smallGridLength;
                    float y = grid.top + j * smallGridLength;
                    gridDot.set(x - 0.2f * smallGridLength, y - 0.2f * smallGridLength, x + 0.2f * smallGridLength, y + 0.2f * smallGridLength);
                    canvas.drawRect(gridDot, gridDotPaint);
                }
            }
        }
    }

    /**
     * 在指定画布绘制最大边框
     *
     * @param gridCanvas 绘图画布
     */
    private void drawLargerGrid(Canvas gridCanvas) {
        if (!showOuterBorder) return;
        gridCanvas.drawRoundRect(grid, outerBorderRadius, outerBorderRadius, outerBorderPaint);
    }

    /**
     * 在指定画布绘制中等宽度边框
     *
     * @param gridCanvas 绘图画布
     */
    private void drawMediumStroke(Canvas gridCanvas) {
        if (!showMiddleBorder) return;
        // Vertical heavy lines skip both edges: 100 columns give 100 / 5 - 1 = 19 lines, at 50,
        // 100, ... 950 px from the left for 10 px cells.
        int middleSize = horizontalGridSize / 5 - 1;
        float middleStep = smallGridLength * 5;
        for (int i = 0; i < middleSize; i++) {
            gridCanvas.drawLine(grid.left + middleStep * (i + 1), grid.top, grid.left + middleStep * (i + 1), grid.bottom, middleBorderPaint);
        }

        // Horizontal heavy lines start at the top edge: 40 rows give 40 / 5 + 1 = 9 lines, the
        // last on the bottom edge. With a fixed height of 43 rows the ninth line stays at 400 px,
        // above the bottom.
        for (int i = 0, reference = verticalGridSize / 5 + 1; i < reference; i++) {
            gridCanvas.drawLine(grid.left, grid.top + middleStep * i, grid.left + mWidth, grid.top + middleStep * i, middleBorderPaint);
        }
    }

    /**
     * 在指定画布绘制最小宽度边框
     *
     * @param gridCanvas 绘图画布
     */
    private void drawSmallStroke(Canvas gridCanvas) {
        if (!showInnerBorder) return;
        // Light lines go at every cell boundary except the edges and every fifth one, which the
        // border and heavy lines cover.
        for (int i = 1; i < horizontalGridSize; i++) {
            if (i % 5 != 0)
                gridCanvas.drawLine(grid.left + smallGridLength * i, grid.top, grid.left + smallGridLength * i, grid.top + mHeight, innerBorderPaint);
        }
        for (int j = 1; j < verticalGridSize; j++) {
            if (j % 5 != 0)
                gridCanvas.drawLine(grid.left, grid.top + smallGridLength * j, grid.left + mWidth, grid.top + smallGridLength * j, innerBorderPaint);
        }
    }

    private void initGridPaint() {
        // Only the outer paint is a stroke, so the rounded rectangle is drawn as an outline. The
        // paints must exist before setGridAttribute() or any color or width setter runs, which is
        // why the constructor creates them.
        outerBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerBorderPaint.setStyle(Paint.Style.STROKE);
        middleBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        middleBorderPaint.setStyle(Paint.Style.FILL);
        innerBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerBorderPaint.setStyle(Paint.Style.FILL);

        grid = new RectF();

        gridDot = new RectF();
        gridDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridDotPaint.setColor(Color.GRAY);
    }

    public void draw(Canvas canvas, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        // Layout is recomputed on every call, so changes to the canvas, padding or grid settings
        // take effect on the next draw.
        calculateLength(canvas, paddingLeft, paddingTop, paddingRight, paddingBottom);
        drawGrid(canvas);
    }

    /**
     * This and the other position getters report the rectangle from the last draw(); before the
     * first draw it is all zeros.
     */
    public float getBottom() {
        return grid.bottom;
    }

    public int getGravity() {
        return mGravity;
    }

    public float getHeight() {
        return mHeight;
    }

    public int getHorizontalGridSize() {
        return horizontalGridSize;
    }

    public float getLeft() {
        return grid.left;
    }

    public float getRight() {
        return grid.right;
    }

    public float getSmallGridLength() {
        return smallGridLength;
    }

    public float getTop() {
        return grid.top;
    }

    public float getWidth() {
        return mWidth;
    }

    public boolean isFixHeight() {
        return fixHeight;
    }

    public boolean isShowInnerBorder() {
        return showInnerBorder;
    }

    public boolean isShowMiddleBorder() {
        return showMiddleBorder;
    }

    public boolean isShowOuterBorder() {
        return showOuterBorder;
    }

    public void setFixHeight(boolean fixHeight) {
        this.fixHeight = fixHeight;
    }

    public void setGravity(int mGravity) {
        this.mGravity = mGravity;
    }

    public void setGridAttribute(TypedArray attributes) {
        outerBorderPaint.setColor(attributes.getColor(R.styleable.ECGView_ecg_outerBorderColor, OUTER_BORDER_COLOR));
        middleBorderPaint.setColor(attributes.getColor(R.styleable.ECGView_ecg_middleBorderColor, MIDDLE_BORDER_COLOR));
        innerBorderPaint.setColor(attributes.getColor(R.styleable.ECGView_ecg_innerBorderColor, INNER_BORDER_COLOR));
        outerBorderPaint.setStrokeWidth(attributes.getDimension(R.styleable.ECGView_ecg_outerBorderWidth, OUTER_BORDER_WIDTH));
        middleBorderPaint.setStrokeWidth(attributes.getDimension(R.styleable.ECGView_ecg_middleBorderWidth, MIDDLE_BORDER_WIDTH));
        innerBorderPaint.setStrokeWidth(attributes.getDimension(R.styleable.ECGView_ecg_innerBorderWidth, INNER_BORDER_WIDTH));
        outerBorderRadius = attributes.getDimension(R.styleable.ECGView_ecg_outerBorderRadius, 0);
        horizontalGridSize = attributes.getInt(R.styleable.ECGView_ecg_horizontalGridSize, HORIZONTAL_GRID_SIZE);
        fixHeight = attributes.getBoolean(R.styleable.ECGView_ecg_gridFixHeight, false);
        mGravity = attributes.getInt(R.styleable.ECGView_ecg_gridGravity, Gravity.CENTER_VERTICAL);
        showOuterBorder = attributes.getBoolean(R.styleable.ECGView_ecg_showOuterBorder, true);
        showMiddleBorder = attributes.getBoolean(R.styleable.ECGView_ecg_showMiddleBorder, true);
        showInnerBorder = attributes.getBoolean(R.styleable.ECGView_ecg_showInnerBorder, true);

        // Dots replace the light lines, so enabling them hides the inner lines.
        showGridDot = attributes.getBoolean(R.styleable.ECGView_ecg_showGridDot, false);
        if (showGridDot) {
            showInnerBorder = false;
        }

        // An explicit showGrid value overrides all three line flags, and true turns the inner
        // lines back on even when dots are shown.
        if (attributes.hasValue(R.styleable.ECGView_ecg_showGrid)) {
            showInnerBorder = showMiddleBorder = showOuterBorder = attributes.getBoolean(R.styleable.ECGView_ecg_showGrid, true);
        }
    }

    public void setHorizontalGridSize(int horizontalGridSize) {
        // Values not divisible by 5 are rejected, so the width splits into whole five-cell blocks
        // that the heavy lines mark.
        if (horizontalGridSize % 5 == 0) {
            this.horizontalGridSize = horizontalGridSize;
        } else {
            throw new IllegalArgumentException("horizontalGridSize must be a multiple of 5");
        }
    }

    public void setInnerBorderColor(@ColorInt int color) {
        innerBorderPaint.setColor(color);
    }

    public void setInnerBorderWidth(float width) {
        innerBorderPaint.setStrokeWidth(width);
    }

    public void setMiddleBorderColor(@ColorInt int color) {
        middleBorderPaint.setColor(color);
    }

    public void setMiddleBorderWidth(float width) {
        middleBorderPaint.setStrokeWidth(width);
    }

    public void setOuterBorderColor(@ColorInt int color) {
        outerBorderPaint.setColor(color);
    }

    public void setOuterBorderRadius(float radius) {
        // Negative radii are clamped to 0, a square corner.
        this.outerBorderRadius = radius < 0 ? 0 : radius;
    }

    public void setOuterBorderWidth(float width) {
        outerBorderPaint.setStrokeWidth(width);
    }

    public void setShowGrid(boolean showGrid) {
        // Sets all three line flags together; the dot flag is left as it is.
        showOuterBorder = showMiddleBorder = showInnerBorder = showGrid;
    }

    public void setShowInnerBorder(boolean showInnerBorder) {
        this.showInnerBorder = showInnerBorder;
    }

    public void setShowMiddleBorder(boolean showMiddleBorder) {
        this.showMiddleBorder = showMiddleBorder;
    }

    public void setShowOuterBorder(boolean showOuterBorder) {
        this.showOuterBorder = showOuterBorder;
    }
}
