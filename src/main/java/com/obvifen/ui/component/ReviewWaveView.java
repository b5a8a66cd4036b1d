/*
 * Draws a scrollable, playable review of a recorded ECG on millimetre graph paper. onMeasure sizes
 * the view, and calSize turns display density into a px-per-mm scale, a grid size, a baseline and
 * the count of samples that fit across. setData loads a byte buffer and the visit's events. onDraw
 * then decodes the visible window of that buffer through makePoints and draws the grid, trace,
 * start time and optional event labels. One shared field, startOffset, is the playhead: a byte
 * offset into the buffer at two bytes per sample, which dragging, the play timer and the select
 * and seek methods move before calling postInvalidate to redraw.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.mivatia.ecg.EcgBytesReader;
import com.mivatia.ecg.OutPointsInfo;
import com.obvifen.R;
import com.obvifen.localdb.action.EcgEventOpe;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description: 波形 View
 */
public class ReviewWaveView extends View {
    private Context mContext;
    String TAG = "ReviewWaveView";
    /**
     * Paper speed in mm/s; with collect it gives the samples per millimetre in calSize, and it
     * turns x distance into time in drawWave and drawEvent.
     */
    private int speed = 25;
    /**
     * Millimetres per inch, used to turn the display's dpi into pixels per millimetre.
     */
    private float iUnit = 25.4f;
    private Paint eventPaint, ecg_paint, small_grid_paint, big_grid_paint, text_paint, ruler_paint, eventRectPaint;
    private float disX;

    private float mWidth, mHeight;//实际宽度 mm
    private int densityDpi;
    private float screenWidth, screenHeight;
    /**
     * Pixels per millimetre on screen, set by calSize; every grid, trace and marker position is a
     * count of millimetres times this value.
     */
    private float pxInMM;
    private int realWidth, realHeight;
    private int defaultWidth, defaultHeight;
    private int measureWidth, measureHeight;
    /**
     * Counts of grid lines including both edges, one per millimetre: 20 big cells give 20 * 5 + 1
     * = 101 lines.
     */
    private int verticalLines;
    private int horizontalLines;
    /**
     * Offsets that centre the grid of whole 5 mm cells inside the measured view, splitting the
     * leftover fraction of a cell between both sides.
     */
    private float gridMarginTop, gridMarginLeft;
    private float baseLine;//波形基线，单位为px
    private int collect = 125;//采集频率（采集的点数/s）
    private int mvUnit = 10;
    /**
     * Built once at construction from the initial speed value.
     */
    private String text_zengyi = "增益X1.0 走速" + speed + ".0" + "mm/s";//"增益X1.0 走速25.0mm/s"
    private int points;//显示点的个数
    private float space;//相邻两点之间的间距
    /**
     * Units are bytes: at two bytes per sample and 125 samples/s, 250 bytes are one second, and
     * screen positions, event times in ms and the clock text are all derived from this value.
     */
    private long startOffset;//正常数据和显示数据之间的偏移量
    /**
     * Decoded samples for the current window, refilled by makePoints on each draw and read by
     * drawWave.
     */
    private List<OutPointsInfo> pointsInfos = new ArrayList<>();
    private float downX, downY;
    /**
     * True once a drag passes the paging touch slop; while true, onTouchEvent consumes the events.
     */
    boolean isScrolling = true;
    private EcgDataModel ecgDataModel;
    /**
     * Raw ECG bytes taken from the application in setData; null until then, in which case
     * makePoints leaves pointsInfos as it was.
     */
    private byte[] sources;
    private UserModel userModel;
    private boolean isPacer = false;
    private boolean showEventText = false;//是否显示事件
    private boolean showShadow = false;//是否显示事件区域


    //文字边界
    private Rect bounds;
    private String startTime;
    private OnPlayListener onPlayListener;
    private OnEventChangeListener onEventChangeListener;

    private int moveLen;//移动的距离 点数

    public ReviewWaveView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ReviewWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ReviewWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        initPaint();
    }

    /**
     * Creates the paints once. The grid and text colours and the text size come from resources,
     * and the event shade uses alpha 60 so the trace stays visible through it.
     */
    private void initPaint() {
        ecg_paint = new Paint();
        ecg_paint.setStyle(Paint.Style.STROKE);
        ecg_paint.setStrokeWidth(2f);
        ecg_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ecg_paint.setColor(Color.BLACK);

        ruler_paint = new Paint();
        ruler_paint.setStyle(Paint.Style.STROKE);
        ruler_paint.setStrokeWidth(4f);
        ruler_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ruler_paint.setColor(Color.BLACK);

        int text_color = mContext.getResources().getColor(R.color.wave_review_text_color);
        text_paint = new Paint();
        text_paint.setTextSize(mContext.getResources().getDimension(R.dimen.review_wave_text_size));
        text_paint.setStrokeWidth(2f);
        text_paint.setColor(text_color);
        text_paint.setTextAlign(Paint.Align.LEFT);
        bounds = new Rect();

        int grid_color = mContext.getResources().getColor(R.color.grid_color);
        small_grid_paint = new Paint();
        small_grid_paint.setStyle(Paint.Style.STROKE);
        small_grid_paint.setStrokeWidth(1f);
        small_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        small_grid_paint.setColor(grid_color);
        big_grid_paint = new Paint();
        big_grid_paint.setStyle(Paint.Style.STROKE);
        big_grid_paint.setStrokeWidth(3f);
        big_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        big_grid_paint.setColor(grid_color);

        eventPaint = new Paint();
        eventPaint.setStyle(Paint.Style.FILL);
        eventPaint.setStrokeWidth(2f);
        eventPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        eventPaint.setColor(Color.GREEN);
        eventPaint.setTextSize(60f);

        eventRectPaint = new Paint();
        eventRectPaint.setStyle(Paint.Style.FILL);
        eventRectPaint.setStrokeWidth(2f);
        eventRectPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        eventRectPaint.setColor(Color.parseColor("#CCCCCC"));//亮灰色
        eventRectPaint.setAlpha(60);
    }

    /**
     * Derives the paper scale from the default display and the measured size: pixels per
     * millimetre, the view's size in mm, a grid of whole 5 mm cells, the baseline and the sample
     * count. It needs measureWidth and measureHeight already set, which onMeasure does first;
     * without a window service every value keeps its previous state.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void calSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);//获取window窗口信息
        if (wm != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            int widthPixels = metrics.widthPixels;//宽度像素 px
            int heightPixels = metrics.heightPixels;//高度像素 px
            densityDpi = metrics.densityDpi;//屏幕密度 dpi
            float density = metrics.density;//逻辑密度 dpi/160
            float scaledDensity = metrics.scaledDensity;//字体大小的缩放系数
            Log.i(TAG, "widthPixels = " + widthPixels + " px,"
                    + "heightPixels = " + heightPixels + " px\n,"
                    + "densityDpi = " + densityDpi + " px/inch\n,"
                    + "density = " + density + "," + "scaledDensity = " + scaledDensity);
            Log.i(TAG, "xdpi=" + metrics.xdpi + ",ydpi=" + metrics.ydpi);
            DisplayMetrics realMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(realMetrics);
            int RealWidthPixels = realMetrics.widthPixels;
            int RealHeightPixels = realMetrics.heightPixels;
            Log.i(TAG, "RealWidthPixels = " + RealWidthPixels + "," + "RealHeightPixels = " + RealHeightPixels);
            //屏幕尺寸
            int PhysicalWidth, PhysicalHeight;
            Display display = wm.getDefaultDisplay();
            // From API 24 the display mode reports the panel's physical pixels. Below that, the
            // real pixel sizes are used with width and height swapped, which makes scaleRate come
            // out as exactly 1.
            if (Build.VERSION.SDK_INT > 23) {
                PhysicalWidth = display.getMode().getPhysicalWidth();//仅API 23及以上可用
                PhysicalHeight = display.getMode().getPhysicalHeight();
            } else {
                PhysicalWidth = RealHeightPixels;
                PhysicalHeight = RealWidthPixels;
            }
            Log.i(TAG, "PhysicalWidth=" + PhysicalWidth + ",PhysicalHeight=" + PhysicalHeight);
            //实际像素与物理像素的比例
            float scaleRate = RealWidthPixels * 1.f / PhysicalHeight;
            Log.i(TAG, "scaleRate = " + scaleRate);
            // Example: ydpi 320 and scaleRate 1 give 320 / 25.4 ≈ 12.6 px per mm.
            pxInMM = metrics.ydpi / iUnit * scaleRate;
            Log.i(TAG, "pxInMM = " + pxInMM + " px/mm");
            Log.i(TAG, "keyBordHeight = " + (RealWidthPixels - widthPixels) * scaleRate);
            screenWidth = PhysicalHeight * iUnit / metrics.ydpi;
            screenHeight = PhysicalWidth * iUnit / metrics.xdpi;
            Log.i(TAG, "screenWidth = " + screenWidth + " mm,screenHeight = " + screenHeight + " mm");
            // Example: a 1260 px wide view at ydpi 320 and scaleRate 1 is about 100 mm, so
            // bigHorizontalCell is 20.
            mWidth = (measureWidth / scaleRate) * iUnit / metrics.ydpi;
            mHeight = (measureHeight / scaleRate) * iUnit / metrics.xdpi;
            Log.i(TAG, "mWidth = " + mWidth + " mm,mHeight = " + mHeight + " mm");
            // Only whole 5 mm cells are kept; the remaining fraction becomes the margins below.
            int bigVerticalCell = (int) (mHeight / 5);
            int bigHorizontalCell = (int) (mWidth / 5);
            Log.i(TAG, "bigVerticalCell = " + bigVerticalCell + ", " + "bigHorizontalCell = " + bigHorizontalCell);
            horizontalLines = bigVerticalCell * 5 + 1;
            verticalLines = bigHorizontalCell * 5 + 1;
            Log.i(TAG, "horizontalLines = " + horizontalLines + ", " + "verticalLines = " + verticalLines);
            realWidth = (int) (bigHorizontalCell * 5 * pxInMM);
            realHeight = (int) (bigVerticalCell * 5 * pxInMM);
            Log.i(TAG, "realWidth = " + realWidth + " px,realHeight = " + realHeight + " px");
            gridMarginTop = (mHeight * pxInMM - realHeight) / 2;
            gridMarginLeft = (mWidth * pxInMM - realWidth) / 2;
            Log.i(TAG, "MarginTop " + gridMarginTop + "," + "MarginLeft " + gridMarginLeft);
            //基线取网格中间的大格线
            double Cell = Math.ceil(bigVerticalCell * 1f / 2);
            Log.i(TAG, "Cell =" + Cell);
            baseLine = (float) (Cell * 5 * pxInMM) + gridMarginTop;
            Log.i(TAG, "Final base line " + baseLine);
            // Samples per millimetre, 125 / 25 = 5 in integer division. 20 big cells then hold 20
            // * 5 * 5 = 500 samples, and a 1259 px grid gives about 2.52 px between samples.
            int P = (int) (collect / speed);
            points = bigHorizontalCell * 5 * P;
            space = 1.f * realWidth / points;
            Log.i(TAG, "P = " + P + "," + "points = " + points + "," + "space = " + space);
        }
    }

    /**
     * Writes the label of each event that overlaps the window at half the baseline height. Window
     * bounds convert bytes to ms at 250 bytes per second. A label's x is the event start minus the
     * window start, in seconds, times speed and pxInMM, plus half the text width. Example:
     * startOffset 2500 is 10 s, so an event at 11,000 ms lands 25 mm in.
     */
    private void drawEvent(Canvas canvas) {
        long startTime = (startOffset * 1000) / 250;
        long endTime = ((startOffset + points * 2) * 1000) / 250;
        for (EcgEvent evt : ecgEvents) {
            long e_start = evt.getInitoffset();
            long e_end = evt.getTermoffset();
            // Overlap test with open ends: an event ending exactly at the window start is skipped.
            if (startTime < e_end && endTime > e_start) {
                String abnormal_text = EcgTextUtils.getAbnormalText(LienBaseApplication.getApplicationContext(), evt.getEventtype());
                eventPaint.getTextBounds(abnormal_text, 0, abnormal_text.length(), bounds);
                float height = bounds.height();
                float width = bounds.width();
                canvas.drawText(abnormal_text, ((e_start * 1.f / 1000f - startOffset * 1.f / 2 / collect) * speed * pxInMM + width / 2), baseLine / 2, eventPaint);
            }
        }
    }


    /**
     * Draws one line per millimetre in each direction, every fifth with the heavier paint. It then
     * draws a calibration pulse on the baseline: 1 mm flat, a 10 mm rise, 2 mm across the top, the
     * drop and 1 mm flat, so its height matches the 10 mm per mV used for the trace.
     */
    private void drawGrid(Canvas canvas) {
        //绘制横线
        for (int i = 0; i < horizontalLines; i++) {//横线 每毫米一条
            if (i % 5 == 0) {
                canvas.drawLine(gridMarginLeft, i * pxInMM + gridMarginTop, realWidth + gridMarginLeft, gridMarginTop + i * pxInMM, big_grid_paint);
            } else {
                canvas.drawLine(gridMarginLeft, gridMarginTop + i * pxInMM, gridMarginLeft + realWidth, gridMarginTop + i * pxInMM, small_grid_paint);
            }
        }
        canvas.drawLine(gridMarginLeft, gridMarginTop + realHeight, realWidth + gridMarginLeft, gridMarginTop + realHeight, big_grid_paint);//底边
        //绘制竖线
        for (int i = 0; i < verticalLines; i++) {//竖线 每毫米一条
            if (i % 5 == 0) {
                canvas.drawLine(gridMarginLeft + i * pxInMM, gridMarginTop, gridMarginLeft + i * pxInMM, gridMarginTop + realHeight, big_grid_paint);
            } else {
                canvas.drawLine(gridMarginLeft + i * pxInMM, gridMarginTop, gridMarginLeft + i * pxInMM, gridMarginTop + realHeight, small_grid_paint);
            }
        }
        canvas.drawLine(gridMarginLeft + realWidth, gridMarginTop, gridMarginLeft + realWidth, gridMarginTop + realHeight, big_grid_paint);//右边
        //绘制定标标识
        canvas.drawLine(gridMarginLeft + pxInMM * 5, baseLine, gridMarginLeft + pxInMM * 6, baseLine, ruler_paint);//走带标识横线
        canvas.drawLine(gridMarginLeft + pxInMM * 6, baseLine - pxInMM * 10, gridMarginLeft + pxInMM * 6, baseLine, ruler_paint);//走带标识竖线
        canvas.drawLine(gridMarginLeft + pxInMM * 6, baseLine - pxInMM * 10, gridMarginLeft + pxInMM * 6 + pxInMM * 2, baseLine - pxInMM * 10, ruler_paint);//矩形上边
        canvas.drawLine(gridMarginLeft + pxInMM * 6 + pxInMM * 2, baseLine - pxInMM * 10, gridMarginLeft + pxInMM * 6 + pxInMM * 2, baseLine, ruler_paint);//矩形右边
        canvas.drawLine(gridMarginLeft + pxInMM * 6 + pxInMM * 2, baseLine, gridMarginLeft + pxInMM * 6 + pxInMM * 2 + pxInMM, baseLine, ruler_paint);//矩形底边
    }

    /**
     * Draws the wall-clock time of the window's left edge, which is ecgDataModel.timebegin plus
     * startOffset / 250 seconds, then the gain and speed label to its right. Example: startOffset
     * 2500 adds 10,000 ms.
     */
    private void drawTime(Canvas canvas) {
        float recvSpace = collect * 2;
        long offTime = (long) (startOffset / recvSpace * 1000);
        long realTime = TimeUtils.parseTime(ecgDataModel.timebegin) + offTime;
        String time = TimeUtils.formatTime(realTime);
        text_paint.getTextBounds(time, 0, time.length(), bounds);
        float height = bounds.height();
        float width = bounds.width();
        float left_margin = mContext.getResources().getDimension(R.dimen.review_wave_text_ml);
        canvas.drawText(time, left_margin, gridMarginTop + pxInMM * 2, text_paint);
        //绘制增益
        text_paint.getTextBounds(text_zengyi, 0, text_zengyi.length(), bounds);
        // Uses the time text's width copied above, because bounds now holds the size of the gain
        // label.
        float left_margin2 = left_margin + width + mContext.getResources().getDimension(R.dimen.review_wave_text_mr);
        canvas.drawText(text_zengyi, left_margin2, gridMarginTop + pxInMM * 2, text_paint);
    }

    //画波形
    private void drawWave(Canvas canvas) {
        // Draws the window as connected segments, one sample per space px from gridMarginLeft. A
        // sample whose pnSQA flag is 1 is drawn on the baseline; otherwise a pace mark is drawn
        // when both the sample and the user are flagged. A segment is red when its time falls
        // inside an event and either no type is selected or the event has the selected type.
        float YStartPos;
        ecg_paint.setColor(Color.BLACK);
        for (int i = 0; i < pointsInfos.size(); i++) {
            //点值换算为 mV
            float point_value = (float) ((float) pointsInfos.get(i).ecgPoint[0] * 4.8828 / 1000);
            YStartPos = baseLine - point_value * 10 * pxInMM;
            //pnSQA 为 1 时画在基线上
            if (pointsInfos.get(i).pnSQA[0] == 1) {
                YStartPos = baseLine;
            } else {
                if (pointsInfos.get(i).nIsPACE && userModel.isPaceMaker) {//绘制起搏标记
                    Rect r = new Rect();
                    // The pace mark is 2 px wide at i * space and spans 5 to 10 mm below the grid
                    // top; ecg_paint's stroke style draws it as an outline.
                    r.left = (int) (i * space);
                    r.right = (int) (i * space + 2);
                    r.top = (int) (gridMarginTop + pxInMM * 5);
                    r.bottom = (int) (gridMarginTop + pxInMM * 10);
                    canvas.drawRect(r, ecg_paint);
                }
            }
            // Reset for each sample so the red of an event segment does not carry over to the next
            // one.
            ecg_paint.setColor(Color.BLACK);
            float sx = gridMarginLeft + i * space;
            float ex = gridMarginLeft + (i + 1) * space;
            if (ecgEvents.size() > 0) {
                float recvSpace = collect * 2;
                // Time of this segment in ms: the window start (startOffset / 250 s) plus its x
                // distance in mm divided by speed. Example: startOffset 2500 and 50 mm in give
                // 10,000 + 2,000 = 12,000 ms.
                int realOffTime = (int) (startOffset / recvSpace * 1000 + (sx - gridMarginLeft) * 1000 / pxInMM / speed);// 1秒=1000ms
                for (EcgEvent evt : ecgEvents) {
                    short e_type = evt.getEventtype();
                    long e_start = evt.getInitoffset();
                    long e_end = evt.getTermoffset();
                    // Both bounds are inclusive here, unlike the overlap test in drawEvent.
                    if (realOffTime >= e_start && realOffTime <= e_end) {
                        if (selectedEventType == -1) {
                            ecg_paint.setColor(Color.RED);
                        } else {
                            if (selectedEventType == e_type) {
                                ecg_paint.setColor(Color.RED);
                            }
                        }
                        // The shade covers from baseLine / 2 down to the baseline for any event
                        // hit, whatever its type.
                        if (showShadow) {
                            canvas.drawRect(sx, baseLine / 2, ex, baseLine, eventRectPaint);//事件区域阴影
                        }
                    }
                }
            }
            // Each segment starts at the previous point's y; the first segment of a frame starts
            // from its own point.
            canvas.drawLine(sx, i == 0 ? YStartPos : lastPointY, ex, YStartPos, ecg_paint);
            lastPointY = YStartPos;
        }
    }

    /**
     * Events of the loaded visit. Their start and end offsets are in milliseconds from the
     * recording start, as each comparison with startOffset * 1000 / 250 shows.
     */
    List<EcgEvent> ecgEvents = new ArrayList<>();

    /**
     * Replaces the event list with the physiological events stored for the given visit id.
     */
    private void getEvents(long visitid) {
        ecgEvents.clear();
        List<EcgEvent> phEvents = EcgEventOpe.queryPhysiologicalEvents(visitid);
        for (EcgEvent ph : phEvents) {
            ecgEvents.add(ph);
        }
    }

    /**
     * Takes the parent's size for EXACTLY and AT_MOST and the default for UNSPECIFIED, then
     * recalculates the paper scale. calSize reads the measured size, so it must run after both are
     * set.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureWidth = measureSize(widthMeasureSpec, defaultWidth);
        measureHeight = measureSize(heightMeasureSpec, defaultHeight);
        setMeasuredDimension(measureWidth, measureHeight);
        Log.d(TAG, "measureWidth = " + measureWidth + ",measureHeight = " + measureHeight);
        calSize();
    }

    //测量大小
    private int measureSize(int measureSpec, int defaultSize) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST:
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                result = defaultSize;
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            default:
                result = defaultSize;
                break;
        }
        return result;
    }

    /**
     * The grid is drawn first so the trace and text paint over it; with no data set, only the
     * empty grid shows. Once data is set, makePoints runs on each draw and decodes the window at
     * the current startOffset.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);//先绘制图表背景
        if (ecgDataModel != null) {
            makePoints((int) startOffset);
            drawWave(canvas);
            drawTime(canvas);
            if (this.showEventText) {
                drawEvent(canvas);
            }
        }
    }

    /**
     * Horizontal drags move the window, consuming only whole samples. moveLen is the drag distance
     * divided by space, and downX advances by that many samples so the remainder carries into the
     * next move. Dragging right lowers startOffset and shows earlier data.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float currentX = event.getX();
        float currentY = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                downX = currentX;
                downY = currentY;
                isScrolling = false;
                break;

            case MotionEvent.ACTION_MOVE:

                disX = currentX - downX;
                // Scrolling begins once either axis passes the paging touch slop; from then on
                // events are consumed instead of passed to View.
                boolean scrollX = Math.abs(currentX - downX) >= ViewConfiguration.get(mContext).getScaledPagingTouchSlop();
                boolean scrollY = Math.abs(currentY - downY) >= ViewConfiguration.get(mContext).getScaledPagingTouchSlop();
                if (!(scrollX || scrollY)) {
                    isScrolling = false;
                } else {
                    isScrolling = true;
                }

                // Example: with space 2.52 px, a 10 px drag is 3 samples, so startOffset drops by
                // 6 bytes and downX advances 7.56 px.
                moveLen = (int) ((disX) / space);
                startOffset -= moveLen * 2;
                downX += moveLen * space;
                if (startOffset <= 0) {
                    startOffset = 0;
                    if (limitListener != null) {
                        limitListener.onStartLimit();
                    }
                }

                if (sources != null) {
                    // This is the last start that still leaves a full window of points * 2 bytes.
                    // When the recording is shorter than a window it is negative, and makePoints
                    // then reads from 0.
                    int end = sources.length - points * 2;
                    if (startOffset > end) {
                        startOffset = end;
                        if (limitListener != null) {
                            limitListener.onEndLimit();
                        }
                    }
                }
                postInvalidate();

                break;
            // Clears the drag origin; the next ACTION_DOWN sets it again.
            case MotionEvent.ACTION_UP:
                downX = 0;
                downY = 0;
                isScrolling = false;
                break;
        }
        if (isScrolling) {//拖动时消费事件
            return true;
        }
        return super.onTouchEvent(event);
    }

    //生成 OutPoint
    private List<OutPointsInfo> makePoints(int offset) {
        // Decodes up to points * 2 bytes from offset into OutPointsInfo records, reading until the
        // reader reports none left.
        if (sources == null) {
            Log.e(TAG, "sources data is null");
            return pointsInfos;
        }
        // The list is cleared only past the null check, so without sources the previous window
        // stays.
        pointsInfos.clear();
        int len = points * 2;
        if (offset < 0) {
            offset = 0;
        }
        // Example: with 1000 bytes in sources, offset 800 and points 500 trim len from 1000 to
        // 200.
        if (offset + len >= sources.length) {
            len = sources.length - offset;
        }
        // An offset at or past the end leaves an empty list, so drawWave draws nothing.
        if (len <= 0) {
            Log.e(TAG, " 无需生成数据点，len=" + len);
            return pointsInfos;
        }
        byte[] _sources = new byte[len];
        System.arraycopy(sources, offset, _sources, 0, len);

        EcgBytesReader reader = new EcgBytesReader(_sources, 1);
        while (reader.readAvailable(OutPointsInfo.class)) {
            OutPointsInfo outPointsInfo = reader.readEcgPoint();
            pointsInfos.add(outPointsInfo);
        }

        return pointsInfos;
    }

    /**
     * 设置当前数据
     *
     * @param model
     */
    public void setData(EcgDataModel model) {
        // Takes the bytes and the user from the application instance rather than from model, loads
        // this visit's events and restarts at the beginning. model must be non-null, since its
        // timebegin and id are read directly.
        this.ecgDataModel = model;
        this.sources = LienBaseApplication.getInstance().getEcgSources();
        this.startTime = ecgDataModel.timebegin;
        this.userModel = LienBaseApplication.getInstance().getUserModel();
        getEvents(this.ecgDataModel.id);
        startOffset = 0;
        postInvalidate();
    }

    /**
     * Event type to highlight; -1 means none, in which case drawWave colours segments of every
     * event.
     */
    private int selectedEventType = -1;

    /**
     * Keeps the events of the given type, makes the first one current and jumps to it. If no event
     * matches, the offset and the current event stay as they were.
     */
    public void selectEvents(short type) {
        selectedEventType = type;
        curSelectEcgEvents.clear();
        for (int i = 0; i < ecgEvents.size(); i++) {
            EcgEvent evt = ecgEvents.get(i);
            if (evt.getEventtype() == type) {
                curSelectEcgEvents.add(evt);
            }
        }
        if (curSelectEcgEvents.size() > 0) {
            curSelectEcgEvent = curSelectEcgEvents.get(0);
            long e_start = curSelectEcgEvent.getInitoffset();
            // The / 2 * 2 keeps a two-byte sample boundary. Example: a start of 10,003 ms is 2,500
            // bytes, and minus 50 bytes (0.2 s) gives 2,450.
            startOffset = (e_start * 250 / 1000) / 2 * 2 - 50;
            if (startOffset <= 0) {
                startOffset = 0;
            }
            postInvalidate();
        }
    }

    /**
     * Both are recreated on every play, because a cancelled Timer or TimerTask cannot schedule
     * again.
     */
    DrawTimeTask task;
    Timer timer;

    /**
     * 暂停
     */
    public void pause() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Y of the last drawn sample, kept across calls so each segment in drawWave starts where the
     * previous one ended.
     */
    float lastPointY;

    /**
     * 开始
     */
    public void play() {
        // Cancels any running timer, then advances the window every 56 ms on a background Timer
        // thread; onPlaying fires at once on the caller's thread.
        pause();
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null) {
            task = new DrawTimeTask();
        }
        // 14 bytes every 56 ms is 250 bytes per second, the same rate used to convert startOffset
        // to time, so playback runs in real time.
        timer.schedule(task, 56L, 56L);//任务，延迟开始，间隔时间
        if (onPlayListener != null) {
            onPlayListener.onPlaying();
        }
    }

    /**
     * 回放
     */
    public void replay() {
        // Restarts from the beginning, then reapplies the selected type, which jumps to its first
        // event when one matches, before starting the timer as play does.
        startOffset = 0;
        selectEvents((short) selectedEventType);
        pause();
        if (timer == null) {
            timer = new Timer();
        }
        if (task == null) {
            task = new DrawTimeTask();
        }
        timer.schedule(task, 56L, 56L);
        if (onPlayListener != null) {
            onPlayListener.onPlaying();
        }
    }


    //定时推进播放位置
    class DrawTimeTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread, which is why it redraws through postInvalidate. On
            // reaching the last full window it clamps, cancels only this task and calls
            // onPlayFinish on that thread; the Timer stays until pause.
            startOffset += 14;
            if (startOffset <= 0) {
                startOffset = 0;
            }

            int end = sources.length - points * 2;
            if (startOffset > end) {
                startOffset = end;
                cancel();
                if (onPlayListener != null) {
                    onPlayListener.onPlayFinish();
                }
            }
            postInvalidate();
        }
    }

    /**
     * Events of the selected type in list order; curSelectEcgEvent is the one last jumped to, and
     * the seek methods step through them.
     */
    private List<EcgEvent> curSelectEcgEvents = new ArrayList<>();

    private EcgEvent curSelectEcgEvent;

    public void seekToNextEvent() {
        if (sources == null || sources.length == 0) {
            return;
        }
        // Right edge of the window in ms. The next event is the first selected one starting after
        // it, so events already visible are passed over.
        long offset = ((startOffset + points * 2) * 1000) / 250;//可见区域内的右边界
        if (selectedEventType > 0) {//选择了事件类型的下一个事件
            int index = curSelectEcgEvents.indexOf(curSelectEcgEvent);
            // indexOf gives -1 when the current event is not in the list; with an empty list that
            // equals size - 1, so the end callback fires.
            if (index == curSelectEcgEvents.size() - 1) {
                Log.i(TAG, "往下事件没有了 " + index);
                if (onEventChangeListener != null) {
                    onEventChangeListener.onEventChangeEnd();
                }
                return;
            }
            for (int i = 0; i < curSelectEcgEvents.size(); i++) {
                EcgEvent evt = curSelectEcgEvents.get(i);
                long e_start = evt.getInitoffset();
                if (e_start > offset) {
                    curSelectEcgEvent = evt;
                    // Lands 100 bytes, 0.4 s, before the event start, on a sample boundary.
                    startOffset = (e_start * 250 / 1000) / 2 * 2 - 100;
                    int end = sources.length - points * 2;
                    if (startOffset > end) {
                        startOffset = end;
                        if (limitListener != null) {
                            limitListener.onEndLimit();
                        }
                    }
                    postInvalidate();
                    break;
                }
            }
        } else {
            // With no type selected, or a type of 0 or below, this pages forward by one full
            // window.
            startOffset += points * 2;
            int end = sources.length - points * 2;
            if (startOffset > end) {
                startOffset = end;
                if (limitListener != null) {
                    limitListener.onEndLimit();
                }
            }
            postInvalidate();
        }

    }

    public void seekToPreEvent() {
        if (sources == null || sources.length == 0) {
            return;
        }
        // Left edge of the window in ms; the previous event is the last selected one that starts
        // before it.
        long _startOffset = (startOffset * 1000) / 250;//可见区域内的左边界
        if (selectedEventType > 0) {//选择了事件类型的上一个事件
            int index = curSelectEcgEvents.indexOf(curSelectEcgEvent);
            if (index == 0) {
                Log.i(TAG, "往上事件没有了 " + index);
                if (onEventChangeListener != null) {
                    onEventChangeListener.onEventChangeBegin();
                }
                return;
            }
            for (int i = curSelectEcgEvents.size() - 1; i >= 0; i--) {
                EcgEvent evt = curSelectEcgEvents.get(i);
                if (evt.getEventtype() == selectedEventType) {
                    long e_start = evt.getInitoffset();
                    if (e_start < _startOffset) {
                        curSelectEcgEvent = evt;
                        startOffset = (e_start * 250 / 1000) / 2 * 2 - 100;
                        if (startOffset <= 0) {
                            startOffset = 0;
                            if (limitListener != null) {
                                limitListener.onStartLimit();
                            }
                        }
                        postInvalidate();
                        break;
                    }
                }
            }
        } else {
            // Pages back one full window and stops at the start.
            startOffset -= points * 2;
            if (startOffset <= 0) {
                startOffset = 0;
                if (limitListener != null) {
                    limitListener.onStartLimit();
                }
            }
            postInvalidate();
        }
    }

    /**
     * onPlaying fires from play and replay on the caller's thread; onPlayFinish fires from the
     * timer task on the Timer thread.
     */
    public interface OnPlayListener {
        void onPlaying();

        void onPlayFinish();
    }

    public void setOnPlayListener(OnPlayListener onPlayListener) {
        this.onPlayListener = onPlayListener;
    }

    /**
     * 是否显示事件文字
     *
     * @param show
     */
    public void showEvent(boolean show) {
        this.showEventText = show;
    }

    /**
     * 是否显示事件区域阴影
     *
     * @param show
     */
    public void showShadow(boolean show) {
        this.showShadow = show;
    }

    private OnLimitListener limitListener;

    /**
     * Told when a drag or seek is clamped at the first or last full window; selectEvents and the
     * play timer clamp without calling it.
     */
    public interface OnLimitListener {
        void onStartLimit();

        void onEndLimit();
    }

    public void setLimitListener(OnLimitListener limitListener) {
        this.limitListener = limitListener;
    }

    /**
     * onEventChangeBegin and onEventChangeEnd fire when the current selected event is already the
     * first or last of its type.
     */
    public interface OnEventChangeListener {
        void onEventChangeBegin();

        void onEventChangeEnd();
    }

    public void setOnEventChangeListener(OnEventChangeListener onEventChangeListener) {
        this.onEventChangeListener = onEventChangeListener;
    }
}
