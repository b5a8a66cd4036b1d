/*
 * Keeps one channel's buffer of integer samples and draws it as a polyline on a Canvas, either as
 * a live trace that advances every frame or as a fixed offline page. setCoordinateValue has to run
 * first: it sets the channel's origin, baseline, scale and points per page, and drawLine does
 * nothing while that count is zero. Live samples come in through addPoint or addPoints. Each
 * drawLine call then moves endIndex on by one frame's worth of samples, turns to a new page when
 * the trace reaches the right edge, and drops samples from pages already drawn. Offline data comes
 * in whole through setPoints and is paged with setStartIndex instead.
 */
package com.torvovik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.annotation.IntRange;

import com.torvovik.util.PointUtil;

import java.util.List;
import java.util.Vector;

/**
 * 数据通道
 */
class Passage {

    private final String TAG = Passage.class.getSimpleName();

    /**
     * Pixel y at which a sample equal to the baseline value is drawn; setCoordinateValue derives
     * it from the channel's top, padding and vertical bias.
     */
    private float baseLineY;
    /**
     * 是否显示通道名称
     */
    private boolean IsShowPassageName;
    /**
     * Read on every draw; setAttribute replaces the whole object.
     */
    private PassageAttribute attribute;
    /**
     * 窗口的宽度
     */
    private float mGridWidth;

    /**
     * 窗口的高度
     */
    private float mGridHeight;

    /**
     * 每一个通道的高度
     */
    private float mPassageHeight;

    /**
     * 当前页能显示的心率点的数量
     */
    private int horizontalPointCount;

    /**
     * 内容显示区域中的X轴 - 操作开始X
     */
    private float originX;

    /**
     * 内容显示区域中的Y轴 - 操作开始Y
     */
    private float originY;

    /**
     * 每个点的水平距离
     */
    private float horizontalPointDistance;

    /**
     * 每个点的垂直系数
     */
    private float verticalPointCoefficient;

    /**
     * 数据的起点端点
     */
    private int startIndex;
    /**
     * 上一屏的起点。当它大于horizontalPointCount时，代表一屏的数据已绘制完毕，
     * 将之前所有绘制过的点数据全部删掉，以免内存占用过高
     */
    private int lastStartIndex;
    /**
     * 数据的终点端点
     */
    private int endIndex;
    /**
     * 采样率(每秒计算的点数)
     */
    private int sampling;
    /**
     * 帧率(每秒绘制次数)
     */
    private int fps;

    /**
     * ecg数据
     */
    private Vector<Integer> points;

    private Context mContext;

    /**
     * 画笔
     */
    private Paint mPaint;

    /**
     * 构造函数
     *
     * @param context
     */
    public Passage(Context context) {
        mContext = context;
        attribute = new PassageAttribute();
        path = new Path();
        // Initial capacity only; the buffer grows as samples are added.
        points = new Vector<>(15000);
        initPaint();
    }

    /**
     * 构造函数
     *
     * @param context
     */
    public Passage(Context context, String passageName) {
        mContext = context;
        attribute = new PassageAttribute();
        // This path stores the name without measuring its width, unlike setPassageName.
        attribute.setPassageName(passageName);
        path = new Path();
        points = new Vector<>(15000);
        initPaint();
    }

    /**
     * 绘制通道名
     *
     * @param canvas Canvas
     */
    public void drawPassageName(Canvas canvas) {
        // Drawn 3dp to the right of the channel's left edge and 10dp above its vertical middle,
        // with the red bold paint from initPaint.
        if (!TextUtils.isEmpty(attribute.getPassageName()) && IsShowPassageName)
            canvas.drawText(attribute.getPassageName(), originX + dp2px(3), originY + mPassageHeight / 2 - dp2px(10), mPaint);

    }

    /**
     * 通道名显示情况
     */
    public boolean isShowPassageName() {
        return IsShowPassageName;
    }

    /**
     * 设置通道名的显示情况
     *
     * @param showPassageName boolean
     */
    public void setShowPassageName(boolean showPassageName) {
        IsShowPassageName = showPassageName;
    }

    /**
     * 添加一个数据
     *
     * @param point 待添加数据
     */
    public void addPoint(int point) {
        // Offline channels take their data only through setPoints, so live samples are dropped
        // here.
        if (attribute.isOffLineMode()) {
            return;
        }
        points.add(point);
    }

    /**
     * 添加数据
     *
     * @param value 待添加数据
     */
    public void addPoints(List<Integer> value) {
        if (attribute.isOffLineMode()) {
            return;
        }
        points.addAll(value);
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setColor(Color.RED);//给画笔设置颜色
        mPaint.setTextSize(dp2px(10));//设置文字的大小
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    }
    /**
     * dp 转 px
     *
     * @param dp dp值
     * @return px值
     */
    private int dp2px(float dp) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; e.g. density 2.0 turns 10dp
        // into 20px, and 2.75 turns 10dp into 28px.
        return (int) (dp * scale + 0.5f);
    }
    /**
     * 清空数据
     */
    public void clear() {
        // Moves paging back to the start and makes the next offline draw recompute its baseline.
        points.clear();
        startIndex = 0;
        lastStartIndex = 0;
        endIndex = 0;
        needCalcOffLineBaseLine = true;
    }

    /**
     * 绘制路径
     */
    private final Path path;

    /**
     * on detach
     */
    public void onDetachedFromWindow() {
        // After this, the channel holds no data until new points are added or setPoints()
        // supplies new data.
        clear();
    }

    /**
     * 绘制线
     *
     * @param canvas 画布
     */
    public void drawLine(Canvas canvas) {
        // Nothing is drawn until samples exist and setCoordinateValue has given a page width of at
        // least one point.
        if (points.size() <= 0 || horizontalPointCount <= 0) {
            return;
        }
        if (attribute.isBlocked()) {
            return;
        }
        // The one Path is reused every frame, so it must be emptied before new segments are added.
        path.rewind();
        if (attribute.isOffLineMode()) {
            if (needCalcOffLineBaseLine) {
                // Computed once per data set by PointUtil.getAverage with sampling * 3, then kept
                // until clear or setPoints sets the flag again.
                offLineModeBaseLine = PointUtil.getAverage(points, sampling * 3);
                needCalcOffLineBaseLine = false;
            }
            drawOffLineMode(canvas);
        } else {
            // Type 1 draws only the current page; type 2 also keeps the older part of the previous
            // page next to it; any other value draws nothing.
            switch (attribute.getEcgAnimationType()) {
                case 1:
                    drawClearScreenLine(canvas);
                    break;
                case 2:
                    drawCoverLine(canvas);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sample value used as the baseline by every offline redraw.
     */
    private int offLineModeBaseLine;
    private boolean needCalcOffLineBaseLine = true;

    /**
     * 绘制离线模式
     *
     * @param canvas
     */
    private void drawOffLineMode(Canvas canvas) {
        int startIndex = this.startIndex;
        // Moves the start back so a full page fits. E.g. with 1000 points, 500 per page and
        // startIndex 800, the start becomes 500. With only 300 points the start goes to 0 and the
        // page ends at 300.
        if (startIndex + horizontalPointCount > points.size()) {
            startIndex = points.size() - horizontalPointCount;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }
        // The clamped start is written back so the percent getters report the page actually shown.
        this.startIndex = startIndex;
        endIndex = startIndex + horizontalPointCount;
        if (endIndex > points.size()) {
            endIndex = points.size();
        }
        int baseLine = offLineModeBaseLine;
        for (int index = startIndex; index < endIndex; index++) {
            if (index == startIndex) {
                path.moveTo(getX(index - startIndex), getY(points.get(index), baseLine));
            } else {
                path.lineTo(getX(index - startIndex), getY(points.get(index), baseLine));
            }
        }
        canvas.drawPath(path, attribute.getLinePaint());
    }

    /**
     * 绘制清屏效果
     *
     * @param canvas
     */
    private void drawClearScreenLine(Canvas canvas) {
        // drawX and drawY end on the newest point, which is where the optional dot goes.
        float drawX = 0, drawY = 0;
        calculateStartIndexAndEndIndex();
        for (int index = startIndex; index < endIndex; index++) {
            drawX = getX(index - startIndex);
            // The page's first sample is the baseline, so each page starts on baseLineY and pages
            // can sit at different levels.
            drawY = getY(points.get(index), points.get(startIndex));
            if (index == startIndex) {
                path.moveTo(drawX, drawY);
            } else {
                path.lineTo(drawX, drawY);
            }
        }
        canvas.drawPath(path, attribute.getLinePaint());
        if (attribute.isShowDot()) {
            canvas.drawCircle(drawX, drawY, attribute.getDotRadius(), attribute.getDotPaint());
        }
    }

    /**
     * 绘制覆盖效果
     *
     * @param canvas
     */
    private void drawCoverLine(Canvas canvas) {
        float drawX = 0, drawY = 0;
        // Draws the page the same way as clear-screen mode; drawCover then adds the older part of
        // the previous page after a gap.
        calculateStartIndexAndEndIndex();
        for (int index = startIndex; index < endIndex; index++) {
            drawX = getX(index - startIndex);
            drawY = getY(points.get(index), points.get(startIndex));
            if (index == startIndex) {
                path.moveTo(drawX, drawY);
            } else {
                path.lineTo(drawX, drawY);
            }
        }
        canvas.drawPath(path, attribute.getLinePaint());
        if (attribute.isShowDot()) {
            canvas.drawCircle(drawX, drawY, attribute.getDotRadius(), attribute.getDotPaint());
        }
        drawCover(canvas);
    }

    /**
     * 绘制线之前计算起点和终点
     */
    private void calculateStartIndexAndEndIndex() {
        //清除多余数据
        if (lastStartIndex > horizontalPointCount) {
            // Runs once the page before last has passed. E.g. with 500 per page and the start at
            // 1500, lastStartIndex is 1000: the first 1000 samples go, endIndex 1510 becomes 510
            // and the start becomes 500. Holding the Vector's own lock keeps the removal from
            // interleaving with adds made on it.
            synchronized (points) {
                points.subList(0, lastStartIndex).clear();
            }
            endIndex -= lastStartIndex;

            lastStartIndex = 0;
            startIndex = endIndex / horizontalPointCount * horizontalPointCount;
        }
        // One frame's share of a second of samples; e.g. sampling 250 at fps 25 moves 10 points
        // per frame.
        int startStep = sampling / fps;
        int endStep = startStep;
        // When more than a second of samples is waiting, the step becomes the backlog divided by
        // fps so the drawing catches up; e.g. 600 waiting at 25 fps gives 24 per frame. The
        // division is integer before 0.5 is added, so the step rounds down.
        if (points.size() - endIndex > sampling) {
            endStep = (int) ((points.size() - endIndex) / fps + 0.5f);
        }
        //获取终点
        endIndex += endStep;
        // The end never goes past the samples received.
        if (endIndex > points.size()) {
            endIndex = points.size();
        }

        // When the end crosses a page boundary, the start jumps to that boundary and the old start
        // is kept for the cover and the trim; e.g. 500 per page and endIndex 510 move the start
        // from 0 to 500. An end exactly on a boundary keeps the current page, which is then full.
        if (endIndex % horizontalPointCount > 0) {
            int newStart = endIndex / horizontalPointCount * horizontalPointCount;
            if (newStart != startIndex) {
                lastStartIndex = startIndex;
                startIndex = newStart;
            }
        }
    }

    /**
     * 绘制覆盖效果
     *
     * @param canvas
     */
    private void drawCover(Canvas canvas) {
        // Only once a previous page exists; before that there is nothing to show to the right of
        // the gap.
        if (startIndex >= horizontalPointCount) {
            int pointSize = endIndex - startIndex;
            int coverInterval = attribute.getCoverInterval();
            if (coverInterval <= 0) {
                // With no gap configured, a tenth of a second of samples is left blank; sampling
                // 250 gives 25 points.
                coverInterval = (int) (sampling * 0.1);
            }
            // Counts the old points that still fit. E.g. 500 per page, 100 new points and a gap of
            // 25 leave 375. These are the 375 samples just before startIndex, drawn at x positions
            // 125 to 499.
            int maxInterval = horizontalPointCount - pointSize - coverInterval;
            if (maxInterval > 0) {
                // The current page's path is already drawn, so the Path can be emptied for the old
                // segment.
                path.rewind();
                int newStart = startIndex - maxInterval, index = newStart;
                for (int newIndex = 0; index < startIndex; index++, newIndex++) {
                    if (index == newStart) {
                        // The old segment uses the previous page's first sample as its baseline,
                        // the same one that page was drawn with.
                        path.moveTo(getX(pointSize  + coverInterval + newIndex), getY(points.get(index), points.get(lastStartIndex)));
                    } else {
                        path.lineTo(getX(pointSize  + coverInterval + newIndex), getY(points.get(index), points.get(lastStartIndex)));
                    }
                }
                canvas.drawPath(path, attribute.getLinePaint());
            }
        }
    }

    /**
     * 设置当前滚动的起始点
     *
     * @param start 滚动的起始点
     */
    public void setStartIndex(int start) {
        // Clamped to 0..point count; an offline draw may pull it back further so that a full page
        // fits.
        if (start < 0) {
            start = 0;
        } else if (start > points.size()) {
            start = points.size();
        }
        startIndex = start;
    }

    /**
     * 开始点的位置
     *
     * @return int  开始点
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * 滚动点能显示的数量
     *
     * @return int  点的数量
     */
    public int getPassageShowSize() {
        // Number of points on the current page up to endIndex.
        return endIndex - startIndex;
    }

    /**
     * 根据点对应的值值和基线，获取点相对于这个窗口的位置
     *
     * @param value    点数据值
     * @param baseline 基线
     * @return float  垂直位置
     */
    private float getY(int value, float baseline) {
        // Scales the offset from the baseline to pixels; without reverse, larger values go up the
        // screen. E.g. coefficient 0.5, value 1100 and baseline 1000 put the point 50px above
        // baseLineY, or 50px below it when reversed.
        float vertical = verticalPointCoefficient * (value - baseline);
        return baseLineY - (attribute.isReverse() ? -1 : 1) * vertical;
    }

    /**
     * 根据点位置，获取点横向位置
     *
     * @param pointIndex int
     * @return float
     */
    private float getX(int pointIndex) {
        // Point 0 of a page sits at the left padding; e.g. originX 0, padding 10 and spacing 2 put
        // point 5 at x 20.
        return originX + attribute.getPaddingLeft() + (pointIndex) * horizontalPointDistance;
    }

    @IntRange(from = 0, to = 100)
    public int getStartPercent() {
        // This divides by the point count, so an empty buffer reports 0.
        if (points.size() == 0) {
            return 0;
        }
        // E.g. startIndex 250 of 1000 points gives 25.
        int percent = startIndex * 100 / points.size();
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        return percent;
    }

    @IntRange(from = 0, to = 100)
    public int getEndPercent() {
        // The end of the page can run past the data, so the result is clamped to 100. An empty
        // buffer reports 0.
        if (points.size() == 0) {
            return 0;
        }
        // The end is the start plus a full page; e.g. 250 plus 500 of 1000 points gives 75, and
        // 800 plus 500 gives 130, clamped to 100.
        int percent = (startIndex + horizontalPointCount) * 100 / points.size();
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        return percent;
    }

    /**
     * 设置属性
     *
     * @param attribute PassageAttribute
     */
    public void setAttribute(PassageAttribute attribute) {
        this.attribute = attribute;
    }

    /**
     * 获取每一页水平能显示的数据数量
     *
     * @return int 每一页水平能显示的数据数量
     */
    public int getHorizontalPointCount() {
        return horizontalPointCount;
    }


    /**
     * 计算坐标值
     *
     * @param bgWidth                 背景宽度
     * @param bgHeight                背景高度
     * @param passageIndex            通道位置
     * @param count                   配置的通道数
     * @param OriginX                 原点X
     * @param OriginY                 原点Y
     * @param horizontalPointDistance 每个点的水平距离
     * @param verticalPointCoe        每个点的垂直系数
     * @param sampling                采样率
     * @param fps                     帧率
     */
    public void setCoordinateValue(final float bgWidth, final float bgHeight, final int passageIndex, final int count, final float OriginX, final float OriginY, final float horizontalPointDistance, final float verticalPointCoe, final int sampling, final int fps) {
        // Blocked or empty channels keep their earlier geometry. For an empty channel
        // horizontalPointCount stays at its old value, zero at first, so drawLine stays idle until
        // data arrives and this is called again.
        if (attribute.isBlocked())
            return;
        if (points.size() == 0)
            return;
        mGridWidth = bgWidth;
        mGridHeight = bgHeight;
        //每个通道相对于画布的位置
        originX = OriginX;
        // Each channel gets an equal share of the height, and passageIndex counts from 1; e.g.
        // height 600, count 3 and index 2 put the channel at OriginY + 200. The baseline then sits
        // at the vertical bias inside the padded area, raised by 20dp. The page width is the
        // padded width over the point spacing, e.g. (1000 - 20 - 20) / 2 = 480 points.
        mPassageHeight = mGridHeight / count;
        this.originY = OriginY + mPassageHeight * (passageIndex - 1);
        this.horizontalPointDistance = horizontalPointDistance;
        this.verticalPointCoefficient = verticalPointCoe;
        this.sampling = sampling;
        this.fps = fps;
        //基线位置
        baseLineY = originY + attribute.getPaddingTop() + (mPassageHeight - attribute.getPaddingTop() - attribute.getPaddingBottom()) * attribute.getVerticalBias() - dp2px(20);
        //每一页能显示点的数量
        horizontalPointCount = (int) ((mGridWidth - attribute.getPaddingLeft() - attribute.getPaddingRight()) / horizontalPointDistance);
    }

    /**
     * 是否被点击
     *
     * @param downX 点击X
     * @param downY 点击Y
     * @return true 点中当前passage
     */
    public boolean inRange(float downX, float downY) {
        // Bounds are exclusive and cover the full grid width, not just the padded area.
        return downX > originX && downX < originX + mGridWidth &&
                downY > originY && downY < originY + mPassageHeight;
    }

    /**
     * Copies the list into a new Vector; paging restarts at 0 and the next offline draw recomputes
     * the baseline.
     */
    public void setPoints(List<Integer> points) {
        startIndex = 0;
        lastStartIndex = 0;
        needCalcOffLineBaseLine = true;
        this.points = new Vector<>(points);
    }

    public List<Integer> getPoints() {
        // Returns the live buffer itself, so callers see later trims and additions.
        return points;
    }

    public void setPassageName(String passageName) {
        attribute.setPassageName(passageName);
        // Measured with this channel's text paint, so the width reflects its dp-based text size.
        attribute.setPassageNameWidth(mPaint.measureText(passageName));
    }
}
