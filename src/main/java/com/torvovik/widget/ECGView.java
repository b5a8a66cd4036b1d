/*
 * Draws several ECG channels ("passages") on a SurfaceView over a grid and lets users scroll
 * through loaded data. XML attributes fill a list of per-channel PassageAttribute objects, and
 * setECGParams builds one Passage per channel from that list. The CycleThread built with this view
 * drives run(), and each frame draws the background, then the grid (which also feeds each passage
 * its coordinate scale), then the traces, then in offline mode a scrollbar. In live mode callers
 * stream samples through addPoint/addPoints. In offline mode setPoints loads data, the gesture
 * listener moves each passage's start index, and the offLineModeRefreshing and scrollEnd flags
 * decide whether a frame is drawn.
 */
package com.torvovik.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Interpolator;

import androidx.annotation.ColorInt;

import com.torvovik.blecore.R;
import com.torvovik.constant.Constant;
import com.torvovik.device.TorvovikDevice;
import com.torvovik.widget.callback.OnDoubleClickListener;
import com.torvovik.widget.callback.OnPassageClickListener;
import com.torvovik.widget.callback.OnPassageDoubleClickListener;
import com.torvovik.widget.callback.OnPassageLongClickListener;
import com.torvovik.widget.callback.OnScrollListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Desc: 用于显示ECG曲线绘制的控件
 */

public class ECGView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private final String TAG = "ECGView";

    /**
     * 通道波形增益的默认值
     */
    private final float DEFAULT_GAIN = 10;

    /**
     * 支持展示的最大通道数量
     */
    private final int MAX_PASSAGE_NUMBER = 15;

    /**
     * Used when no ecg_lineColor attribute is set; the dot color also falls back to the line
     * color.
     */
    @ColorInt
    private final int DEFAULT_LINE_COLOR = Color.GREEN;

    /**
     * Scrollbar color used when no ecg_scrollBarColor attribute is set.
     */
    @ColorInt
    private final int DEFAULT_SCROLLBAR_COLOR = Color.parseColor("#cccccc");

    /**
     * 设备的默认采样率
     */
    private int sampling;

    /**
     * 设备的默认增益
     */
    private float gain;

    /**
     * 图标的默认速度
     */
    public static final float DEFAULT_CHART_SPEED = 25;

    /**
     * 图表速度
     */
    private float chartSpeed;

    /**
     * 显示的通道数
     */
    private int mShowPassageNumbers;

    /**
     * 设备的默认精度
     */
    private int adUnit;

    /**
     * 滚动条高度
     */
    private float scrollBarHeight;

    /**
     * 滚动条颜色
     */
    @ColorInt
    private int scrollBarColor;

    /**
     * 滚动条区域
     */
    private RectF scrollBar;

    /**
     * Created lazily by initScroll, so it stays null until offline mode is turned on or a
     * scrollbar color is set.
     */
    private Paint scrollBarPaint;

    /**
     * 系统为了看清楚滚动条，将最小滚动条的长度设为8dp
     */
    private float minScrollbarWidth;

    /**
     * 双击事件监听器
     */
    private OnDoubleClickListener doubleClickListener;

    /**
     * 长按监听事件
     */
    private OnPassageLongClickListener passageLongClickListener;

    /**
     * 通道被点击事件监听器
     */
    private OnPassageClickListener passageClickListener;

    /**
     * 通道被双击事件监听器
     */
    private OnPassageDoubleClickListener passageDoubleClickListener;

    /**
     * 控件背景图
     */
    private Drawable mBackground;

    /**
     * 存放所有通道属性的集合
     */
    private List<PassageAttribute> passageAttributes;

    /**
     * 存放所有通道数据的集合
     */
    private List<Passage> passages;

    /**
     * 滚动监听回调
     */
    private OnScrollListener scrollListener;

    /**
     * 滑动状态监听器
     */
    private GestureDetector mGestureDetector;

    /**
     * Kept as a field, apart from the detector, so the view can call cancleAnim and
     * setFlingInterpolator on it directly.
     */
    private ECGViewGestureListener mGestureListener;

    /**
     * 绘图线程
     */
    private CycleThread drawThread;

    /**
     * 画板的holder
     */
    private SurfaceHolder mHolder;

    /**
     * 默认为false，当 offlineMode 为 true时，画板上数据只会显示传入的 points的部分数据，不会动态绘制
     */
    private boolean offLineMode;

    /**
     * 通道名字
     */
    private String[] passageNameArrays;

    /**
     * 停止滚动后，延迟结束刷新状态的时间
     */
    private final long scrollDelay = 500;

    /**
     * A Handler built with no argument binds to the looper of the thread that creates the view, so
     * refreshRunnable runs on that thread and not on the draw thread.
     */
    private final Handler handler = new Handler();

    /**
     * True while a scroll or fling is in progress and for scrollDelay ms after its last update.
     * While it is set, offline frames keep redrawing, the scrollbar is shown, and taps, double
     * taps and long presses skip the channel hit test.
     */
    private boolean offLineModeRefreshing;

    /**
     * 滚动系数，通过实时调整该系数以达到更好的滚动效果。
     */
    private float scrollCoefficient = 0.01f;

    /**
     * ECG网格
     */
    private ECGGrid grid;

    /**
     * 离线模式下不在滚动时，标志最后一帧是否已绘制，若已绘制，则不再重复绘制
     */
    private boolean scrollEnd;

    /**
     * Posted again on every scroll step and fling frame after the pending copy is removed, so the
     * flag clears only 500 ms after the last movement.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            offLineModeRefreshing = false;
        }
    };


    /**
     * 是否显示通道名
     */
    private boolean showPassageName = false;

    /**
     * 信号线走了多远的距离
     */
    private float horizontalDistance = 0;

    /**
     * Delegates to the three-argument constructor, so every creation path runs initialization()
     * and then getAttr().
     */
    public ECGView(Context paramContext) {
        this(paramContext, null);
    }

    public ECGView(Context paramContext, AttributeSet attrs) {
        this(paramContext, attrs, 0);
    }

    /**
     * initialization() must run before getAttr() because getAttr() calls grid.setGridAttribute and
     * the holder callback must exist before the surface is created.
     */
    public ECGView(Context paramContext, AttributeSet attrs, int defStyle) {
        super(paramContext, attrs, defStyle);
        initialization();
        getAttr(attrs);

    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 1 dp at density
     * 1.5 gives 1.5 + 0.5 = 2.0, which becomes 2 px.
     */
    private int dp2px(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The background is drawn on the surface canvas each frame; its bounds come from
     * surfaceChanged.
     */
    private void drawBackground(Canvas canvas) {
        mBackground.draw(canvas);
    }

    /**
     * Besides drawing the grid, this works out the per-frame scale values and pushes them into
     * every shown passage, so drawPassages relies on it having run first in the same frame.
     */
    private void drawGrid(final Canvas canvas) {
        grid.draw(canvas, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        if (grid.getWidth() <= 0 || grid.getHeight() <= 0) {
            return;
        }

        // A zero sampling rate would make the 1/sampling step infinite and a zero adUnit would
        // break the scale division, so scaling is skipped until real values are set.
        if (sampling <= 0 || adUnit <= 0)
            return;

        // The fraction of a small grid that one sample spans horizontally. With chartSpeed 25 and
        // sampling 500 this is 0.05; with a 10 px small grid, adjustPixelDis becomes 0.5 px per
        // sample.
        float pixelSpeed = 1.0f / sampling * chartSpeed;
        float adjustPixelDis = pixelSpeed * grid.getSmallGridLength();

        // Pixels per AD unit vertically. With a 10 px small grid, gain 10 and adUnit 1000 this
        // gives 0.1 px.
        float scaleGray = grid.getSmallGridLength() * gain / adUnit;
        // Grows by one sample step on every frame drawn with a valid grid, whether or not new data
        // arrived; getHorizontalDistance returns the running total.
        horizontalDistance += adjustPixelDis;

        //每次轮询，根据当前网格的位置，进行调整，从而进行位置的矫正
        for (int i = 0; i < mShowPassageNumbers; i++) {
            // The passage position is 1-based (i + 1) out of mShowPassageNumbers, so each channel
            // can work out its own vertical band inside the grid.
            passages.get(i).setCoordinateValue(
                    grid.getWidth(), grid.getHeight(), i + 1,
                    mShowPassageNumbers, grid.getLeft(), grid.getTop(),
                    adjustPixelDis, scaleGray, sampling, getFps());
        }
    }

    /**
     * Uses the same guards as drawGrid, so traces are drawn only in frames where the coordinate
     * values were just pushed.
     */
    private void drawPassages(Canvas canvas) {
        if (passages == null)
            return;

        //网格无有效大小时不绘制
        if (grid.getWidth() <= 0 || grid.getHeight() <= 0) {
            return;
        }

        if (sampling <= 0 || adUnit <= 0) {
            return;
        }

        // The clip keeps lines, dots and channel names inside the grid and out of the padding;
        // save/restore undoes the clip before the scrollbar is drawn.
        canvas.save();
        canvas.clipRect(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());

        for (int i = 0; i < mShowPassageNumbers; i++) {
            passages.get(i).drawLine(canvas);
            //是否显示通道名，需要在信号线的上方绘制,
            passages.get(i).drawPassageName(canvas);
        }
        canvas.restore();
    }

    /**
     * The bar shows only in offline mode during an active scroll, using channel 1 as the reference
     * for every channel.
     */
    private void drawScrollbar(Canvas canvas) {
        if (!offLineMode || !offLineModeRefreshing || scrollBar == null || scrollEnd || passages == null || passages.size() == 0) {
            return;
        }

        // Visible share of the data. For example, 1000 visible points out of 5000 loaded gives
        // 0.2; a value of 1 or more means all the data fits, so no bar is drawn.
        float rate = (float) passages.get(0).getHorizontalPointCount() / passages.get(0).getPoints().size();
        if (rate >= 1) {
            return;
        }
        // For example, a start index of 2500 out of 5000 puts the bar start halfway across the
        // grid.
        float rateStartPoint = (float) passages.get(0).getStartIndex() / passages.get(0).getPoints().size();

        // With rate 0.2 and an 800 px grid the bar is 160 px wide, but it is never narrower than
        // minScrollbarWidth (8 dp).
        float barWidth = rate * grid.getWidth();
        barWidth = barWidth < minScrollbarWidth ? minScrollbarWidth : barWidth;

        float barStartX = grid.getLeft() + rateStartPoint * grid.getWidth();
        float barEndX = barStartX + barWidth;

        float barStartY = grid.getBottom() - scrollBarHeight;
        float barEndY = grid.getBottom();

        // When the bar reaches either edge it is pinned there at full width and any running fling
        // is stopped, so the data cannot scroll past its ends.
        if (barStartX <= grid.getLeft()) {
            barStartX = grid.getLeft();
            barEndX = barStartX + barWidth;
            mGestureListener.cancleAnim();
        }
        if (barEndX >= grid.getRight()) {
            barEndX = grid.getRight();
            barStartX = barEndX - barWidth;
            mGestureListener.cancleAnim();
        }
        scrollBar.set(barStartX, barStartY, barEndX, barEndY);

        canvas.drawRoundRect(scrollBar, 10, 10, scrollBarPaint);
    }

    /**
     * 根据通道索引，生成对应的通道属性，存入集合中
     *
     * @param passageIndex 通道索引
     */
    private void generateAttribute(int passageIndex) {
        // Channel indices are 1-based and capped at MAX_PASSAGE_NUMBER (15).
        if (passageIndex < 1) {
            throw new IllegalArgumentException("PassageIndex can't be less than 1");
        }
        if (passageIndex > MAX_PASSAGE_NUMBER) {
            throw new IllegalArgumentException("PassageIndex must less than " + MAX_PASSAGE_NUMBER);
        }

        // Makes sure slot 0 exists, because every other slot is cloned from it.
        if (passageAttributes == null || passageAttributes.isEmpty()) {
            passageAttributes = new ArrayList<>();
            PassageAttribute attribute = new PassageAttribute();
            passageAttributes.add(attribute);
        }

        // Grows the list up to passageIndex and never shrinks it. For example, with an empty list
        // and passageIndex 3, one fresh attribute is added and then cloned twice, giving size 3.
        // Clones copy whatever slot 0 holds at that moment.
        if (passageAttributes.size() < passageIndex) {
            for (int i = passageAttributes.size(); i < passageIndex; i++) {
                PassageAttribute attribute;
                try {
                    attribute = passageAttributes.get(0).clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    attribute = new PassageAttribute();
                }
                passageAttributes.add(attribute);
            }
        }
    }

    /**
     * 获取自定义的属性
     *
     * @param attributeSet 属性集
     */
    private void getAttr(AttributeSet attributeSet) {
        // Reads the view's styleable attributes; the TypedArray must be recycled once all reads
        // are done.
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.ECGView);

        sampling = typedArray.getInt(R.styleable.ECGView_ecg_sampling, 0);
        adUnit = typedArray.getInt(R.styleable.ECGView_ecg_adUnit, 0);
        chartSpeed = typedArray.getFloat(R.styleable.ECGView_ecg_chartSpeed, DEFAULT_CHART_SPEED);
        gain = typedArray.getFloat(R.styleable.ECGView_ecg_gain, DEFAULT_GAIN);

        // The 4 dp default is turned to pixels here, since getDimension returns pixels.
        scrollBarHeight = typedArray.getDimension(R.styleable.ECGView_ecg_scrollBarHeight, dp2px(4));
        scrollBarColor = typedArray.getColor(R.styleable.ECGView_ecg_scrollBarColor, DEFAULT_SCROLLBAR_COLOR);

        // Must come after scrollBarColor is read, because setOffLineMode calls initScroll, which
        // copies scrollBarColor into the paint.
        boolean offlineMode = typedArray.getBoolean(R.styleable.ECGView_ecg_offlineMode, false);
        setOffLineMode(offlineMode);

        mBackground = typedArray.getDrawable(R.styleable.ECGView_android_background);
        if (mBackground == null)
            mBackground = new ColorDrawable(Color.WHITE);

        // The grid and channel attributes share this TypedArray, so both must be read before the
        // recycle below.
        grid.setGridAttribute(typedArray);
        setPassageAttr(typedArray);

        typedArray.recycle();
    }

    private void initScroll() {
        // The null check makes this idempotent: calling it again keeps the existing paint and
        // color.
        if (scrollBarPaint == null) {
            scrollBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            scrollBarPaint.setColor(scrollBarColor);
            scrollBar = new RectF();

            minScrollbarWidth = dp2px(8);
        }
    }

    private void initialization() {
        mHolder = getHolder();
        mHolder.addCallback(this);

        drawThread = new CycleThread(this);
        grid = new ECGGrid();

        // Keeps the display on while this view is showing.
        setKeepScreenOn(true);

        mGestureListener = new ECGViewGestureListener();
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
    }

    /**
     * Each later padding form overrides the earlier one: the four side values first, then the
     * vertical and horizontal forms, then ecg_passagePadding for all four sides.
     */
    private void setPassageAttr(TypedArray typedArray) {
        float pl, pt, pr, pb;

        pl = typedArray.getDimension(R.styleable.ECGView_ecg_passagePaddingLeft, 0);
        pt = typedArray.getDimension(R.styleable.ECGView_ecg_passagePaddingTop, 0);
        pr = typedArray.getDimension(R.styleable.ECGView_ecg_passagePaddingRight, 0);
        pb = typedArray.getDimension(R.styleable.ECGView_ecg_passagePaddingBottom, 0);
        setPassagePadding(pl, pt, pr, pb);

        if (typedArray.hasValue(R.styleable.ECGView_ecg_passagePaddingVertical)) {
            float pv = typedArray.getDimension(R.styleable.ECGView_ecg_passagePaddingVertical, 0);
            setPassagePaddingVertical(pv);
        }

        if (typedArray.hasValue(R.styleable.ECGView_ecg_passagePaddingHorizontal)) {
            float ph = typedArray.getDimension(R.styleable.ECGView_ecg_passagePaddingHorizontal, 0);
            setPassagePaddingHorizontal(ph);
        }

        if (typedArray.hasValue(R.styleable.ECGView_ecg_passagePadding)) {
            float p = typedArray.getDimension(R.styleable.ECGView_ecg_passagePadding, 0);
            setPassagePadding(p, p, p, p);
        }

        int lineColor = typedArray.getColor(R.styleable.ECGView_ecg_lineColor, DEFAULT_LINE_COLOR);
        setLineColor(lineColor);
        // The dot color falls back to the resolved line color, not to the default green.
        int dotColor = typedArray.getColor(R.styleable.ECGView_ecg_dotColor, lineColor);
        setDotColor(dotColor);


        float lineWidth = typedArray.getDimension(R.styleable.ECGView_ecg_lineWidth, dp2px(1));
        setLineWidth(lineWidth);
        float dotRadius = typedArray.getDimension(R.styleable.ECGView_ecg_dotRadius, dp2px(2));
        setDotRadius(dotRadius);

        boolean reverse = typedArray.getBoolean(R.styleable.ECGView_ecg_reverse, false);
        setReverse(reverse);
        boolean showDot = typedArray.getBoolean(R.styleable.ECGView_ecg_showDot, true);
        setShowDot(showDot);

        int coverInterval = typedArray.getInt(R.styleable.ECGView_ecg_coverInterval, 0);
        setCoverInterval(coverInterval);
        int animationType = typedArray.getInt(R.styleable.ECGView_ecg_animationType, 1);
        setECGAnimationType(animationType);
        // Channel count from XML, default 1, is applied at the end together with the sampling and
        // adUnit values read earlier.
        mShowPassageNumbers = typedArray.getInt(R.styleable.ECGView_ecg_showPassgaeNumbers, 1);

        // Runs last so that new Passage objects are built from attributes already filled in above.
        setECGParams(sampling, adUnit, mShowPassageNumbers);
    }

    /**
     * 屏蔽对应通道
     *
     * @param showPassageNumbers 需要屏蔽的通道号（从1开始）
     */
    public void addBlockPassages(int... showPassageNumbers) {
        if (showPassageNumbers == null)
            return;
        // Sorting puts the highest channel number last, so one generateAttribute call covers all
        // of them. For example, (5, 2) becomes [2, 5]: slots up to 5 are created, then attributes
        // 2 and 5 (indices 1 and 4) are marked blocked.
        Arrays.sort(showPassageNumbers);
        generateAttribute(showPassageNumbers[showPassageNumbers.length - 1]);

        for (int index : showPassageNumbers) {
            passageAttributes.get(index - 1).setBlocked(true);
        }

    }

    /**
     * 对指定位置的通道添加点数据
     *
     * @param point         点数据
     * @param passageNumber 通道号（从1开始）
     */
    public void addPoint(int point, int passageNumber) {
        // passageNumber is 1-based; numbers above the created passages are ignored.
        if (passages == null || passages.size() < passageNumber) {
            return;
        }

        // Live samples are ignored in offline mode, where data arrives through setPoints instead,
        // and while the draw thread is paused.
        if (offLineMode)
            return;

        if (drawThread.isPaused()) {
            return;
        }
        passages.get(passageNumber - 1).addPoint(point);
    }

    /**
     * 对指定位置的通道添加若干数据
     *
     * @param points        数据点集合
     * @param passageNumber 通道号（从1开始）
     */
    public void addPoints(List<Integer> points, int passageNumber) {
        // Same rules as addPoint, applied to a batch of samples.
        if (passages == null || passages.size() < passageNumber) {
            return;
        }

        if (offLineMode)
            return;

        if (drawThread.isPaused()) {
            return;
        }
        passages.get(passageNumber - 1).addPoints(points);
    }

    /**
     * @return 用于将ADC值转换为电压的参数
     */
    public int getAdUnit() {
        return adUnit;
    }

    /**
     * @return 返回当前波形横轴每小格长度
     */
    public float getSmallGridLength() {
        return grid.getSmallGridLength();
    }

    /**
     * @return 返回设置的图标速度，默认25mm/s
     */
    public float getChartSpeed() {
        return chartSpeed;
    }

    /**
     * @return 返回设置的增益，默认为10mm/mV
     */
    public float getGain() {
        return gain;
    }

    /**
     * @return 当前的采样率
     */
    public int getSampling() {
        return sampling;
    }

    /**
     * @return ECGView的帧刷新率
     */
    public int getFps() {
        // Reads the rate from the draw thread; drawGrid passes it to each passage.
        return drawThread.getFps();
    }

    /**
     * 通过传入的 fps 来设置 ECGView 的帧刷新率
     *
     * @param fps 帧刷新率
     */
    public void setFps(int fps) {
        drawThread.setFps(fps);
    }

    public boolean isShowOuterBorder() {
        return grid.isShowOuterBorder();
    }

    public boolean isShowInnerBorder() {
        return grid.isShowInnerBorder();
    }

    public boolean isShowMiddleBorder() {
        return grid.isShowMiddleBorder();
    }

    public int getGridGravity() {
        return grid.getGravity();
    }

    public boolean isGridFixHeight() {
        return grid.isFixHeight();
    }

    public int getHorizontalGridSize() {
        return grid.getHorizontalGridSize();
    }

    public String[] getPassageNameArrays() {
        return passageNameArrays;
    }

    public boolean isShowPassageName() {
        return showPassageName;
    }

    public float getHorizontalDistance() {
        return horizontalDistance;
    }

    public boolean isOffLineMode() {
        return offLineMode;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the fling, drops pending refresh callbacks and closes the draw thread, then clears
        // all channels. mShowPassageNumbers is reset to 0, so addPoint and setPoints do nothing
        // until setECGParams builds passages again.
        mGestureListener.cancleAnim();
        handler.removeCallbacksAndMessages(null);
        drawThread.close();

        if (passages != null) {
            for (int i = 0; i < passages.size(); i++) {
                passages.get(i).onDetachedFromWindow();
            }
            passages.clear();
        }
        mShowPassageNumbers = 0;
        if (passageAttributes != null) {
            passageAttributes.clear();
        }
        super.onDetachedFromWindow();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        //通道未初始化时不响应触摸事件
        if (passages == null) {
            // Returning false before setup lets the event go to other handlers instead of being
            // consumed.
            return false;
        }

        return mGestureDetector.onTouchEvent(event);
    }

    protected void pause() {
        // Resetting scrollEnd means an offline view draws one more frame after it wakes. Live
        // channels drop their buffered data, while offline channels keep the loaded points.
        scrollEnd = false;
        drawThread.pause();
        mGestureListener.cancleAnim();
        if (passages != null) {
            if (!offLineMode)
                for (Passage passage : passages) {
                    passage.clear();
                }
        }
    }

    protected void resume() {
        drawThread.awake();
    }

    @Override
    public void run() {
        // When idle in offline mode, exactly one frame is drawn and scrollEnd is set; later calls
        // return early until a scroll, setPoints or pause clears scrollEnd.
        if (offLineMode && !offLineModeRefreshing) {
            if (scrollEnd) {
                return;
            } else {
                scrollEnd = true;
            }
        }

        // lockCanvas can return null when the surface is not ready, in which case the frame is
        // skipped.
        Canvas canvas = mHolder.lockCanvas();
        if (canvas == null)
            return;
        // Draw order matters: background, then grid (which also computes the coordinates), then
        // traces, then the scrollbar on top.
        try {
            drawBackground(canvas);
            drawGrid(canvas);
            drawPassages(canvas);

            if (offLineMode) {
                drawScrollbar(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The canvas is posted only while the surface is still valid, since the surface
                // can be destroyed on another thread during the draw.
                Surface surface = mHolder.getSurface();
                if (surface != null && surface.isValid()) {
                    mHolder.unlockCanvasAndPost(canvas);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The view stores this drawable and draws it itself on the surface canvas each frame; super is
     * not called. The old bounds are copied over because surfaceChanged sets them only when the
     * size changes.
     */
    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        if (background == mBackground)
            return;

        if (mBackground != null && background != null)
            background.setBounds(mBackground.getBounds());

        mBackground = background;
    }

    /**
     * @param chartSpeed 显示网格时，图标速度
     */
    public void setChartSpeed(float chartSpeed) {
        // Zero or negative speeds are rejected; drawGrid multiplies by this value when working out
        // each frame's horizontal step.
        if (chartSpeed <= 0) {
            throw new IllegalArgumentException("ChartSpeed can't less than 0");
        }

        this.chartSpeed = chartSpeed;
    }

    /**
     * @param dotColor 存入的所有通道将使用这种点坐标
     */
    public void setDotColor(@ColorInt int dotColor) {
        // generateAttribute(1) makes sure the list exists; every attribute slot already created,
        // including those beyond the shown channels, gets the new value.
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setDotColor(dotColor);
        }
    }

    /**
     * @param dotRadius 存入的所有通道将使用这种半径长度的点坐标
     */
    public void setDotRadius(float dotRadius) {
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setDotRadius(dotRadius);
        }
    }

    /**
     * 存入的所有通道将使用这种动画类型
     */
    public void setECGAnimationType(int animationType) {
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setEcgAnimationType(animationType);
        }
    }

    /**
     * 设置该ECG控件的属性值
     *
     * @param sampling         采样率
     * @param adUnit           每伏转换单元
     * @param showPassageCount 通道数
     */
    public void setECGParams(int sampling, int adUnit, int showPassageCount) {
        // Channel count is checked against the same limit of 15 that generateAttribute enforces.
        if (showPassageCount > 15) {
            throw new IllegalArgumentException("PassageNumber must be less than " + MAX_PASSAGE_NUMBER);
        }

        if (passages == null)
            passages = new ArrayList<>();

        generateAttribute(showPassageCount);

        mShowPassageNumbers = showPassageCount;

        // Passages are only ever added, never removed. A smaller count just lowers
        // mShowPassageNumbers, so the extra channels are kept but not drawn.
        if (passages.size() < showPassageCount) {
            for (int i = passages.size(); i < showPassageCount; i++) {
                Passage passage = new Passage(getContext());
                passage.setAttribute(passageAttributes.get(i));
                // New channels get a default name from Constant.PASSAGE_NAME_ARRAY by 0-based
                // index; setPassageNameArrays can replace it later.
                passage.setPassageName(Constant.PASSAGE_NAME_ARRAY[i]);
                passages.add(passage);
            }
        }
        // Stored after the passages exist; drawGrid and drawPassages stay idle while either value
        // is 0.
        this.sampling = sampling;
        this.adUnit = adUnit;
    }

    /**
     * 设置ECG控件的快速滚动，当手指离开屏幕时的插值器
     */
    public void setFlingInterpolator(Interpolator interpolator) {
        mGestureListener.setFlingInterpolator(interpolator);
    }

    /**
     * @param fixHeight 网格是否固定高度
     */
    public void setGridFixHeight(boolean fixHeight) {
        grid.setFixHeight(fixHeight);
    }

    /**
     * @param gain 增益，默认为10mm/mV
     */
    public void setGain(float gain) {
        // Zero or negative gain is rejected; drawGrid multiplies by gain to get the vertical
        // scale.
        if (gain <= 0) {
            throw new IllegalArgumentException("Gain can't less than 0");
        }
        this.gain = gain;
    }

    /**
     * 设置网格的对齐属性
     *
     * @param align 对齐属性
     */
    public void setGravity(int align) {
        grid.setGravity(align);
    }

    /**
     * 水平大格子由多少个小格组成
     */
    public void setHorizontalGridSize(int horizontalGridSize) {
        grid.setHorizontalGridSize(horizontalGridSize);
    }

    /**
     * 设置信号线的颜色，存入的所有通道将使用这种颜色
     *
     * @param lineColor 存入的所有通道的信号线颜色
     */
    public void setLineColor(@ColorInt int lineColor) {
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setLineColor(lineColor);
        }
    }

    /**
     * 设置信号线的宽度，存入的所有通道将使用这种宽度
     */
    public void setLineWidth(float lineWidth) {
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setLineWidth(lineWidth);
        }
    }

    /**
     * @param offLineMode 是否开启离线模式
     */
    public void setOffLineMode(boolean offLineMode) {
        // Setting the mode only turns scrolling on; switching back to live mode keeps the already
        // created scrollbar paint.
        this.offLineMode = offLineMode;
        if (offLineMode) {
            initScroll();
        }

        generateAttribute(1);
        for (int i = 0; i < passageAttributes.size(); i++) {
            passageAttributes.get(i).setOffLineMode(offLineMode);
        }
    }

    public void setOnDoubleClickListener(OnDoubleClickListener doubleClickListener) {
        this.doubleClickListener = doubleClickListener;
    }

    /**
     * 设置通道的单击事件回调
     *
     * @param clickListener 单击事件回调
     */
    public void setOnPassageClickListener(OnPassageClickListener clickListener) {
        this.passageClickListener = clickListener;
    }

    public void setOnPassageDoubleClickListener(OnPassageDoubleClickListener doubleClickListener) {
        this.passageDoubleClickListener = doubleClickListener;
    }

    /**
     * 设置通道的长按事件回调
     *
     * @param longClickListener 长按事件回调
     */
    public void setOnPassageLongClickListener(OnPassageLongClickListener longClickListener) {
        this.passageLongClickListener = longClickListener;
    }

    /**
     * Names are matched to passages by position starting at index 0, so the array must not be
     * longer than the number of created passages.
     */
    public void setPassageNameArrays(String... passageNames) {
        passageNameArrays = passageNames;
        if (passageNames == null) {
            throw new NullPointerException("passageName is Null");
        }
        for (int i = 0; i < passageNames.length; i++) {
            passages.get(i).setPassageName(passageNames[i]);
        }
    }

    /**
     * 以下用于设置每个通道的属性（存入的所有通道将使用这种属性）
     */
    public void setPassagePadding(float paddingLeft, float paddingTop, float paddingRight, float paddingBottom) {
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    public void setPassagePaddingHorizontal(float paddingHorizontal) {
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setPaddingHorizontal(paddingHorizontal);
        }
    }

    public void setPassagePaddingVertical(float paddingVertical) {
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setPaddingVertical(paddingVertical);
        }
    }

    /**
     * 直接通过设置坐标点的形式设置数据<br/>
     * 注意:在调用此方法前应当确保已通过 {@linkplain #setECGParams(int, int, int)} 设置采样率、adUnit 和通道数(使用默认值亦可)
     *
     * @param points         需要显示的加载数据
     * @param passageIndex   放置数据的通道索引，从1开始
     */
    public void setPoints(List<Integer> points, int passageIndex) {
        // Channel index is 1-based; indices above the created passages are ignored.
        if (passages == null || passages.size() < passageIndex)
            return;

        passages.get(passageIndex - 1).setPoints(points);

        // Clearing scrollEnd makes an idle offline view draw the new data on the next frame.
        scrollEnd = false;
    }

    /**
     * 设置所有通道是否反转
     */
    public void setReverse(boolean reverse) {
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setReverse(reverse);
        }
    }

    public void setShowDot(boolean showDot) {
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setShowDot(showDot);
        }
    }

    public void setShowGrid(boolean show) {
        grid.setShowGrid(show);
    }

    /**
     * 设置是否绘制内边界
     */
    public void setShowInnerBorder(boolean showInnerBorder) {
        grid.setShowInnerBorder(showInnerBorder);
    }

    public void setShowMiddleBorder(boolean showMiddleBorder) {
        grid.setShowMiddleBorder(showMiddleBorder);
    }

    public void setShowOuterBorder(boolean showOuterBorder) {
        grid.setShowOuterBorder(showOuterBorder);
    }

    /**
     * 是否显示通道名，设置后生效
     */
    public void setShowPassageName(boolean showPassageName) {
        this.showPassageName = showPassageName;
        // Applied straight to the existing passages, so it has no effect on passages created later
        // by setECGParams.
        for (int i = 0; i < passages.size(); i++) {
            passages.get(i).setShowPassageName(showPassageName);
        }
    }

    /**
     * 设置显示的通道数，数值大小不能超过初始化时设置的通道数
     */
    public void setShowPassageNumbers(int showPassageNumbers) {
        // The count can only go up to the passages already created by setECGParams; larger values
        // are silently ignored.
        if (showPassageNumbers > passages.size())
            return;
        mShowPassageNumbers = showPassageNumbers;
    }

    /**
     * 存入的所有通道将使用这种属性
     *
     * @param verticalBias 通道的垂直偏移
     */
    public void setVerticalBias(float verticalBias) {
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setVerticalBias(verticalBias);
        }
    }

    /**
     * The per-channel setters grow the attribute list up to passageNumber (1 to 15) and change
     * only that slot.
     */
    public void setDotColor(@ColorInt int dotColor, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setDotColor(dotColor);
    }

    public void setDotRadius(float dotRadius, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setDotRadius(dotRadius);
    }

    public void setECGAnimationType(int animationType, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setEcgAnimationType(animationType);
    }

    public void setLineColor(@ColorInt int lineColor, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setLineColor(lineColor);
    }

    public void setLineWidth(float lineWidth, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setLineWidth(lineWidth);
    }

    public void setPassagePadding(float paddingLeft, float paddingTop, float paddingRight, float paddingBottom, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void setPassagePaddingHorizontal(float paddingHorizontal, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setPaddingHorizontal(paddingHorizontal);
    }

    public void setPassagePaddingVertical(float paddingVertical, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setPaddingVertical(paddingVertical);
    }

    public void setReverse(boolean reverse, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setReverse(reverse);
    }

    public void setShowDot(boolean showDot, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setShowDot(showDot);
    }

    public void setVerticalBias(float verticalBias, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setVerticalBias(verticalBias);
    }

    public void setInnerBorderColor(@ColorInt int color) {
        grid.setInnerBorderColor(color);
    }

    public void setInnerBorderWidth(float width) {
        grid.setInnerBorderWidth(width);
    }

    public void setMiddleBorderColor(@ColorInt int color) {
        grid.setMiddleBorderColor(color);
    }

    /**
     * 设置网格中间边界线的宽度
     */
    public void setMiddleBorderWidth(float width) {
        grid.setMiddleBorderWidth(width);
    }

    /**
     * 设置网格最外层边界的颜色
     */
    public void setOuterBorderColor(@ColorInt int color) {
        grid.setOuterBorderColor(color);
    }

    /**
     * 设置网格最外层边界线的圆角属性
     */
    public void setOuterBorderRadius(float radius) {
        grid.setOuterBorderRadius(radius);
    }

    /**
     * 设置网格最外层边界的宽度（线粗）
     */
    public void setOuterBorderWidth(float width) {
        grid.setOuterBorderWidth(width);
    }

    /**
     * 覆盖效果，指定通道按照设置的间隔进行绘制
     *
     * @param interval      间隔块
     * @param passageNumber 通道号，从1开始
     */
    public void setCoverInterval(int interval, int passageNumber) {
        generateAttribute(passageNumber);
        passageAttributes.get(passageNumber - 1).setCoverInterval(interval);
    }


    /**
     * 覆盖效果，所有的通道按照设置的间隔进行绘制
     *
     * @param interval 间隔块
     */
    public void setCoverInterval(int interval) {
        generateAttribute(1);
        int size = passageAttributes.size();
        for (int i = 0; i < size; i++) {
            passageAttributes.get(i).setCoverInterval(interval);
        }
    }

    /**
     * 设置滚动条的颜色
     */
    public void setScrollBarColor(@ColorInt int scrollBarColor) {
        // Makes sure the paint exists, so a color can be set even while not in offline mode.
        initScroll();

        this.scrollBarColor = scrollBarColor;
        scrollBarPaint.setColor(scrollBarColor);
    }

    /**
     * 设置滚动条的高度
     */
    public void setScrollBarHeight(float scrollBarHeight) {
        this.scrollBarHeight = scrollBarHeight;
    }

    /**
     * 设置滚动系数，滚动系数越大，滑动相同距离时数据移动越多。
     */
    public void setScrollCoefficient(float scrollCoefficient) {
        this.scrollCoefficient = scrollCoefficient;
    }

    /**
     * 监听在离线模式下，滚动出的数据索引及信号线占比大小
     */
    public void setScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * 画板创建后启动绘图线程
     */
    @Override
    public void surfaceCreated(SurfaceHolder paramSurfaceHolder) {
        // The draw thread starts once the surface exists, so run() always has a surface to lock.
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder paramSurfaceHolder, int paramInt1, int paramInt2, int paramInt3) {
        // The width and height of the new surface become the background bounds.
        mBackground.setBounds(0, 0, paramInt2, paramInt3);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder paramSurfaceHolder) {
        // Pausing here stops drawing on a surface that is going away and, in live mode, drops
        // buffered samples.
        pause();
    }

    public void setECGParams(TorvovikDevice device) {
        if (device == null)
            return;

        // Copies the device's sampling rate, AD unit and channel count, then applies its reverse
        // flag to every attribute slot.
        setECGParams(device.getSampling(), device.getADUnit(), device.getPassageNumbers());
        setReverse(device.isReverse());
    }

    /**
     * 监听滑动事件
     */
    private class ECGViewGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Animates the fling velocity from its start value down to 0; each update moves every
         * passage's start index.
         */
        private final ValueAnimator mFlingAnimator;

        private float velocityX;

        private boolean onFling;

        /**
         * Per-frame pixel distance: the velocity divided by the fps saved in onDown. For example,
         * 3000 px/s at 60 fps gives 50 px.
         */
        private float flingPixelDistanceEachFrame;

        ECGViewGestureListener() {
            mFlingAnimator = new ValueAnimator();
            mFlingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animator is stopped here, at its next update, instead of in cancleAnim,
                    // so a cancel from any thread only needs to clear the flag.
                    if (!onFling) {
                        animation.cancel();

                        handler.removeCallbacks(refreshRunnable);
                        handler.postDelayed(refreshRunnable, scrollDelay);
                        return;
                    }

                    velocityX = (float) animation.getAnimatedValue();

                    handler.removeCallbacks(refreshRunnable);
                    handler.postDelayed(refreshRunnable, scrollDelay);

                    // With 50 px per frame, sampling 500 and coefficient 0.01, the start index
                    // moves back by 250 samples per frame. A positive (rightward) velocity moves
                    // toward earlier data.
                    flingPixelDistanceEachFrame = velocityX / fps;
                    for (int i = 0; i < passages.size(); i++) {
                        // Checked inside the loop too, so a cancel raised during the update stops
                        // the remaining channels from moving.
                        if (!onFling) {
                            return;
                        }

                        int startIndex = (int) (passages.get(i).getStartIndex() - flingPixelDistanceEachFrame * sampling * scrollCoefficient);
                        passages.get(i).setStartIndex(startIndex);
                    }
                }
            });
        }

        /**
         * Only clears the flag; the animator notices it on its next update and cancels itself.
         */
        void cancleAnim() {
            if (onFling) {
                onFling = false;
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            //通道双击
            if (passageDoubleClickListener != null) {
                if (passages != null) {
                    for (int i = 0; i < passages.size() && !offLineModeRefreshing; i++) {
                        if (passages.get(i).inRange(e.getX(), e.getY())) {
                            passageDoubleClickListener.onPassageDoubleClick(passages.get(i).getStartIndex(), passages.get(i).getPassageShowSize(), i + 1);
                            return true;
                        }
                    }
                    return doubleClickListener != null ? doubleClickListener.onDoubleClick() : false;
                }
                return doubleClickListener != null ? doubleClickListener.onDoubleClick() : false;
            }
            return doubleClickListener != null ? doubleClickListener.onDoubleClick() : false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Touching down stops any fling and saves the current frame rate for the fling maths.
            onFling = false;
            fps = drawThread.getFps();
            return true;
        }

        private int fps;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!offLineMode)
                return false;

            onFling = true;
            offLineModeRefreshing = true;
            mFlingAnimator.cancel();
            // Duration in ms is the speed divided by the view width, times 1000. For example, 3000
            // px/s on a 1000 px wide view gives a 3000 ms fling.
            mFlingAnimator.setDuration((long) (Math.abs(velocityX) / getWidth() * 1000));
            mFlingAnimator.setFloatValues(velocityX, 0);
            mFlingAnimator.start();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Without a channel listener, or when no channel is hit or a scroll is still settling,
            // the standard long-click handling runs.
            if (passageLongClickListener == null) {
                performLongClick();
            } else {
                boolean hasCall = false;
                if (passages != null) {
                    for (int i = 0; i < passages.size() && !offLineModeRefreshing; i++) {
                        if (passages.get(i).inRange(e.getX(), e.getY())) {
                            passageLongClickListener.onPassageLongClick(passages.get(i).getStartIndex(), passages.get(i).getPassageShowSize(), i + 1);
                            hasCall = true;
                            break;
                        }
                    }
                }
                if (!hasCall)
                    performLongClick();
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!offLineMode)
                return false;

            // Only drags that start inside the grid area (padding plus grid size) scroll the data.
            if (e1.getX() < getPaddingLeft()
                    || e1.getX() > getPaddingLeft() + grid.getWidth()
                    || e1.getY() < getPaddingTop()
                    || e1.getY() > getPaddingTop() + grid.getHeight()) {
                return false;
            }

            scrollEnd = false;
            offLineModeRefreshing = true;

            for (int i = 0; i < passages.size(); i++) {
                Passage passage = passages.get(i);

                // GestureDetector reports distanceX as the previous x minus the current x, so
                // dragging left gives a positive value and moves toward later data. For example,
                // 20 px with sampling 500 and coefficient 0.01 moves the start index by 100
                // samples.
                passage.setStartIndex((int) (passage.getStartIndex() + sampling * distanceX * scrollCoefficient));
                //数据滑动监听
                if (scrollListener != null)
                    scrollListener.onScroll(passage.getStartPercent(), passage.getEndPercent(), passage.getStartIndex(), i + 1);
            }
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, scrollDelay);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            //通道单击
            if (passageClickListener == null) {
                return performClick();
            }
            if (passages != null) {
                for (int i = 0; i < passages.size() && !offLineModeRefreshing; i++) {
                    if (passages.get(i).inRange(e.getX(), e.getY())) {
                        passageClickListener.onPassageClick(passages.get(i).getStartIndex(), passages.get(i).getPassageShowSize(), i + 1);
                        return true;
                    }
                }
                return performClick();
            }
            return performClick();
        }

        void setFlingInterpolator(Interpolator interpolator) {
            mFlingAnimator.setInterpolator(interpolator);
        }
    }
}
