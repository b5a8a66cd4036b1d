/*
 * Draws a scrollable ECG strip on millimetre paper: a grid sized from the display's physical pixel
 * density, a 10 mm calibration ruler, the waveform decoded from a shared byte buffer, and a
 * caption with time, gain and speed. onMeasure calls calSize, which sets pxInMM, the grid size,
 * baseLine, the number of samples per screen (points) and the pixel gap per sample (space), so
 * drawing depends on measurement having run first. setData takes the sample buffer and user
 * settings from the application object and resets startOffset, the byte index of the first sample
 * on screen. Each onDraw decodes one screen of samples starting at startOffset through makePoints.
 * Drags and selectEvents only move startOffset and request a redraw, and drawWave paints samples
 * inside the selected event red.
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
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportWaveView extends View {
    String TAG = "ReportWaveView";
    //1 小格 1/25=0.04s
    //1 大格 0.04*5=0.2s
    private Paint ecg_paint;
    private Paint big_grid_paint;
    private Paint small_grid_paint;
    private Paint text_paint;
    private Paint ruler_paint;

    /**
     * Pixels per physical millimetre, set by calSize; every grid line, amplitude and sample gap is
     * a multiple of it.
     */
    private float pxInMM; //每毫米占用的像素
    private float iUnit = 25.4f; //一英寸
    private int densityDpi;

    /**
     * Eight big cells of 5 mm give a fixed strip height of 40 mm.
     */
    private int bigVerticalCell = 8; //可见的大格数
    private int horizontalLines;//小格横线数
    private int verticalLines;//小格竖线数

    private float gridMarginTop;//中间显示区域上边距
    private float gridMarginLeft;//中间显示区域，左边距

    private int measureWidth;//测量的宽度
    private int measureHeight;//测量的高度


    private int realWidth; //实际网格宽度，去掉左右边距
    private int realHeight; //实际网格高度，去掉上下边距

    /**
     * Byte index into sources of the first visible sample, two bytes per sample, so 250 bytes is
     * one second at 125 samples/s; drags keep it between 0 and sources.length - points*2.
     */
    private long startOffset;


    /**
     * Pixels between consecutive samples: realWidth/points, which works out to pxInMM/5, i.e. 0.2
     * mm per sample.
     */
    private float space;
    private int speed = 25; //走速默认25mmps
    private int collect = 125; //采样率默认125
    private int points;//单位屏幕宽度上，可以画的点

    private float baseLine;
    /**
     * Millimetres of height per unit of the scaled sample value, so a value of 1 rises 10 mm, the
     * same height as the ruler pulse.
     */
    private int mvUnit = 10; //1mv,

    private String text_zengyi = "增益X1.0 走速25.0mm/s";

    /**
     * Whole recording as raw bytes, two per sample, supplied by setData.
     */
    private byte[] sources;

    /**
     * Samples for the current screen; makePoints clears and refills this same list on every draw.
     */
    private List<OutPointsInfo> pointsInfos = new ArrayList<>();

    private EcgDataModel ecgDataModel;
    private UserModel userModel;

    private String startTime;
    private float disX;
    private float downX;
    private float downY;
    private float lastMoveX;
    private int moveLen;

    boolean isScrolling = true;
    private Rect bounds;
    private Context mContext;
    private boolean isPacer = false;
    private List<EcgEvent> ecgEvents = new ArrayList<>();
    /**
     * Y of the previous sample, carried across drawWave iterations so each segment starts where
     * the last ended; it is 0 at construction because baseLine is still 0 when fields initialise.
     */
    float lastPointY = baseLine;

    /**
     * Its start and end offsets are compared in drawWave with a time in milliseconds to choose the
     * red span.
     */
    private EcgEvent selectEvent;

    private ReviewWaveView.OnLimitListener limitListener;

    /**
     * Each constructor only stores the context and builds the paints; all sizes are computed later
     * from onMeasure.
     */
    public ReportWaveView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public ReportWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public ReportWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }


    /**
     * Converts the reported ydpi into pixels per physical millimetre and derives the whole layout
     * from it; it reads measureWidth, so onMeasure sets that first. Example: ydpi 400 with
     * scaleRate 1 gives pxInMM ≈ 15.75; a 1080 px width is 68.6 mm, so 13 whole big cells,
     * realWidth 65 mm ≈ 1023 px and a left margin of 28 px.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void calSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            //一英寸(inch)有多少像素px
            this.densityDpi = displayMetrics.densityDpi;
            float density = displayMetrics.density;
            float scaledDensity = displayMetrics.scaledDensity;

            //densityDpi 确实是可以获得正确的像素密度值，但是，通过densityDpi算出来的pxInMM 并不准确，因为densityDpi是scaled 后的像素密度值

            //1、实际的像素密度，通过 1英寸多少像素（dpi），除以实际的英寸值，就可以计算出px/mm的值
            //2、操作系统获取到的实际分辨率与缩放比例记得被操作系统修正为可操作分辨率
            Log.i(TAG, "widthPixels = " + widthPixels + " px,heightPixels = " + heightPixels + " px\n" +
                    ",densityDpi = " + densityDpi + " px/inch\n" +
                    ",density = " + density + ",scaledDensity = " + scaledDensity);

            Log.i(TAG, "xdpi=" + displayMetrics.xdpi + ",ydpi=" + displayMetrics.ydpi);
            int realWidthPixels, realHeightPixels;
            //分辨率
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(dm);
            realWidthPixels = dm.widthPixels;
            realHeightPixels = dm.heightPixels;

            Log.i(TAG, "RealWidthPixels = " + realWidthPixels + ",RealHeightPixels = " + realHeightPixels);

            Display display = wm.getDefaultDisplay();
            int PhysicalWidth, PhysicalHeight;
            // getMode() is used only above API 23; on API 23 the real pixel size is used as the
            // physical size, which makes scaleRate 1.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                PhysicalWidth = display.getMode().getPhysicalWidth();
                PhysicalHeight = display.getMode().getPhysicalHeight();
            } else {
                PhysicalWidth = realWidthPixels;
                PhysicalHeight = realHeightPixels;
            }
            Log.i(TAG, "PhysicalWidth=" + PhysicalWidth + ",PhysicalHeight=" + PhysicalHeight);

            // Ratio of the current real resolution to the display mode's size, e.g. real 2280
            // against a 3040 mode gives 0.75, and pxInMM is scaled down by that factor.
            float scaleRate = 1.0f * Math.max(realWidthPixels, realHeightPixels) / Math.max(PhysicalWidth, PhysicalHeight);
            Log.i(TAG, "scaleRate = " + scaleRate);
            //ydpi*realHeightPixels/PhysicalHeight = 实际的液晶像素密度
            pxInMM = displayMetrics.ydpi / iUnit * scaleRate;
            Log.i(TAG, "pxInMM = " + pxInMM + " px/mm");


            //计算控件需要的高度
            measureHeight = (int) (bigVerticalCell * 5 * pxInMM);
            // Only whole big cells fit across; the leftover width becomes the left margin.
            int bigHorizontalCell = (int) ((measureWidth / pxInMM) / 5f);
            Log.i(TAG, "bigVerticalCell = " + bigVerticalCell + ", bigHorizontalCell = " + bigHorizontalCell);

            //横线数目等于大格子纵向数目+1
            horizontalLines = bigVerticalCell * 5 + 1;
            //横向最大数目是多个大格子相加
            verticalLines = bigHorizontalCell * 5 + 1;

            Log.i(TAG, "horizontalLines = " + horizontalLines + ", verticalLines = " + verticalLines);

            //实际显示宽度
            realWidth = (int) (bigHorizontalCell * 5 * pxInMM);
            //增加整数的格子数量高度
            realHeight = (int) (bigVerticalCell * 5 * pxInMM);

            Log.i(TAG, "realWidth = " + realWidth + " px,realHeight = " + realHeight + " px");

            //中间显示区域上边距,为了能让中间横轴位置与最小间隔滑动一致，此处需要在此设置边距
            gridMarginTop = (measureHeight - realHeight) / 2;
            //中间显示区域，左边距
            gridMarginLeft = (measureWidth - realWidth) / 2;
            Log.i(TAG, "MarginTop " + gridMarginTop + ",MarginLeft " + gridMarginLeft);


            // With 8 big cells this is ceil(4) + 1 = 5, so the baseline sits 25 mm down, leaving
            // 25 mm above it and 15 mm below.
            double Cell = Math.ceil((bigVerticalCell * 1.0f) / 2.0f) + 1.0;

            //计算基线的位置
            Log.i(TAG, "Cell =" + Cell);
            baseLine = (float) (Cell * 5 * pxInMM) + gridMarginTop;
            Log.i(TAG, "Final base line " + baseLine);


            //采样率125，就是1s内有125个数据，每毫米数据个数
            int p = collect / speed;
            // For 13 big cells: 13 * 5 * 5 = 325 samples, i.e. 2.6 s at 125 samples/s.
            points = bigHorizontalCell * 5 * p;
            //计算得到的是每个采样点 像素的间隔
            space = realWidth * 1.0f / points;
            Log.i(TAG, "P = " + p + ",points = " + points + ",space = " + space);

        }
    }

    /**
     * 画网格和标尺
     *
     * @param canvas
     */
    private void drawGrid(Canvas canvas) {
        // Lines run from 0 to 40 mm below the grid top, one per millimetre; every fifth one uses
        // the thicker big-cell paint.
        for (int i = 0; i < horizontalLines; i++) {
            if (i % 5 == 0) {
                //画大格对应的横线
                canvas.drawLine(gridMarginLeft, i * pxInMM + gridMarginTop, gridMarginLeft + realWidth,
                        i * pxInMM + gridMarginTop, big_grid_paint);
            } else {
                //画小格对应的横线
                canvas.drawLine(gridMarginLeft, i * pxInMM + gridMarginTop, gridMarginLeft + realWidth,
                        i * pxInMM + gridMarginTop, small_grid_paint);
            }
        }
        //画中间数据域的下底线
        canvas.drawLine(gridMarginLeft, realHeight + gridMarginTop, gridMarginLeft + realWidth,
                realHeight + gridMarginTop, big_grid_paint);

        // Same pattern across the width, one line per millimetre of realWidth.
        for (int i = 0; i < verticalLines; i++) {
            if (i % 5 == 0) {
                //画大格对应的竖线
                canvas.drawLine(gridMarginLeft + i * pxInMM, gridMarginTop, gridMarginLeft + i * pxInMM,
                        gridMarginTop + realHeight, big_grid_paint);
            } else {
                //画小格对应的竖线
                canvas.drawLine(gridMarginLeft + i * pxInMM, gridMarginTop, gridMarginLeft + i * pxInMM,
                        gridMarginTop + realHeight, small_grid_paint);
            }
        }
        //画中间数据域的右底线
        canvas.drawLine(gridMarginLeft + realWidth, gridMarginTop, gridMarginLeft + realWidth,
                gridMarginTop + realHeight, big_grid_paint);

        //画标尺
        //从距离网格左边5小格的位置，沿基线画1小格，往上2个大格高度，向右2小格，再回到基线并向右1小格
        float left = pxInMM * 5;
        canvas.drawLine(left + gridMarginLeft, baseLine, left + 1 * pxInMM + gridMarginLeft, baseLine, ruler_paint);

        // The pulse is 10 mm tall, matching mvUnit, so it shows the height a scaled value of 1
        // reaches; its top is 2 mm wide, 80 ms at 25 mm/s.
        canvas.drawLine(left + 1 * pxInMM + gridMarginLeft, baseLine - 10 * pxInMM, left + 1 * pxInMM + gridMarginLeft, baseLine,
                ruler_paint);
        canvas.drawLine(left + 1 * pxInMM + gridMarginLeft, baseLine - 10 * pxInMM,
                left + 1 * pxInMM + 2 * pxInMM + gridMarginLeft, baseLine - 10 * pxInMM, ruler_paint);
        canvas.drawLine(left + 1 * pxInMM + 2 * pxInMM + gridMarginLeft, baseLine - 10 * pxInMM,
                left + 1 * pxInMM + 2 * pxInMM + gridMarginLeft, baseLine, ruler_paint);
        canvas.drawLine(left + 1 * pxInMM + 2 * pxInMM + gridMarginLeft, baseLine,
                left + 1 * pxInMM + 2 * pxInMM + pxInMM + gridMarginLeft, baseLine, ruler_paint);
    }

    /**
     * Shows the clock time of the first visible sample, then the gain and speed caption to its
     * right.
     */
    private void drawTime(Canvas canvas) {
        //draw text
        //左上角的时间，起始时间+当前进度
        float ms = collect * 2;
        // startOffset is in bytes, so dividing by 250 (2 bytes × 125 samples/s) gives seconds;
        // e.g. 5000 bytes → 20 s → 20000 ms added to the recording start.
        long delay = (long) ((startOffset / ms) * 1000);
        // Needs ecgDataModel, which onDraw checks before calling this method.
        delay += TimeUtils.parseTime(ecgDataModel.timebegin);
        String msg = TimeUtils.formatTime(delay);

        //获取文字宽度
        text_paint.getTextBounds(msg, 0, msg.length(), bounds);
        //文字的高度
        float msgHight = bounds.height();
        //文字的宽度
        float msgWidth = bounds.width();
        float surLeft = mContext.getResources().getDimension(R.dimen.review_wave_text_ml);
        // The text baseline sits 2 mm below the grid top.
        canvas.drawText(msg, surLeft, gridMarginTop + pxInMM * 2, text_paint);

        text_paint.getTextBounds(text_zengyi, 0, text_zengyi.length(), bounds);
        //文字的高度
        msgHight = bounds.height();

        float mr = mContext.getResources().getDimension(R.dimen.review_wave_text_mr);
        // The caption starts after the time text's measured width plus the right-margin dimension,
        // so the two strings sit side by side.
        surLeft += msgWidth;
        surLeft += mr;
        canvas.drawText(text_zengyi, surLeft, gridMarginTop + pxInMM * 2, text_paint);
    }

    /**
     * 画心电波形，选中事件范围内的波形画成红色
     *
     * @param canvas
     */
    private void drawWave(Canvas canvas) {
        //设置画wave的画笔
        ecg_paint.setColor(Color.BLACK);

        // One segment per decoded sample; sample i sits i * space to the right of the left margin.
        for (int i = 0; i < pointsInfos.size(); i++) {
            //计算得到屏幕上点的纵坐标,这个是坐标Y,
            int ecgPoint = pointsInfos.get(i).ecgPoint[0];
            // The raw value is scaled by 4.8828 / 1000 and then by mvUnit millimetres; e.g. raw
            // 205 gives ≈ 1.0, which rises 10 mm, about 157 px at 15.75 px/mm.
            float t = (float) ((float) ecgPoint * 4.8828 / 1000.0);
            float y = t * mvUnit * pxInMM;
            //当坐标为0时间，以基准点为基准，否则为基准点减去该y值
            float Y = baseLine - y;
            //判断输出点的是否有脱落
            //脱落时基准点为基准
            if (pointsInfos.get(i).pnSQA[0] == 1) {
                Y = baseLine;
            } else {
                //起搏信号画成竖条
                if (pointsInfos.get(i).nIsPACE && userModel.isPaceMaker) {
                    Rect rec = new Rect();
                    rec.left = (int) (i * space);
                    rec.right = (int) (i * space + 2);
                    rec.top = (int) (gridMarginTop + pxInMM * 5);
                    rec.bottom = (int) (gridMarginTop + pxInMM * 10);
                    canvas.drawRect(rec, ecg_paint);
                }
            }
            //画原心电数据
            ecg_paint.setColor(Color.BLACK);
            //转换当前位置，特为按照显示区域进行计算
            float x1 = gridMarginLeft + i * space + 0;
            float x2 = gridMarginLeft + (i + 1) * space + 0;
            // Each segment runs from the previous point's Y to this one. The first segment of a
            // frame starts from its own point.
            float y1 = i == 0 ? Y : lastPointY;
            float y2 = Y;
            //使用speed点和采样率计算 前进一个像素的数据点,时间单位ms
            //当前时间的偏移定位数据，为0的时候，定位到文件起始位置
            //到达时间的毫秒
            float ms1 = collect * 2;
            // Time in ms of this sample: screen start (startOffset / 250 s) plus the distance
            // along the paper at 25 mm/s; since space is 0.2 mm, sample i adds i * 8 ms, e.g. i =
            // 100 adds 800 ms.
            int delay = (int) ((startOffset / ms1) * 1000 + (x1 - gridMarginLeft) * 1000.0f / pxInMM / speed);
            if (selectEvent != null) {
                //事件的起始偏移
                int start = selectEvent.getInitoffset();
                //事件的结束偏移
                int endEvent = selectEvent.getTermoffset();
                // Both ends are inclusive, and the event offsets are read on the same millisecond
                // scale from the recording start as delay.
                if (delay >= start && delay <= endEvent) {
                    //把起始时间到结束时间内 进行变色为红色
                    ecg_paint.setColor(Color.RED);
                }
            }
            canvas.drawLine(x1, y1, x2, y2, ecg_paint);
            //记录这个点的位置，为了衔接下面的数据
            lastPointY = Y;
        }
    }

    private void init() {
        initPaint();
    }

    /**
     * 初始化画笔
     */
    private void initPaint() {
        //设置基准线周围波形颜色
        ecg_paint = new Paint();
        ecg_paint.setStyle(Paint.Style.STROKE);
        ecg_paint.setStrokeWidth(2);
        ecg_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ecg_paint.setColor(Color.BLACK);

        //设置基准线标尺颜色
        ruler_paint = new Paint();
        ruler_paint.setStyle(Paint.Style.STROKE);
        ruler_paint.setStrokeWidth(4);
        ruler_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ruler_paint.setColor(Color.BLACK);

        //设置顶部时间栏颜色
        int text_color = mContext.getResources().getColor(R.color.wave_review_text_color);
        text_paint = new Paint();
        text_paint.setTextSize(mContext.getResources().getDimension(R.dimen.review_wave_text_size));
        text_paint.setStrokeWidth(2);
        text_paint.setColor(text_color);
        text_paint.setTextAlign(Paint.Align.LEFT);
        // Reused by drawTime for text measurement, so no Rect is created on each frame.
        bounds = new Rect();

        int grid_color = mContext.getResources().getColor(R.color.grid_color);
        small_grid_paint = new Paint();
        small_grid_paint.setStyle(Paint.Style.STROKE);
        small_grid_paint.setStrokeWidth(1);
        small_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        small_grid_paint.setColor(grid_color);

        big_grid_paint = new Paint();
        big_grid_paint.setStyle(Paint.Style.STROKE);
        // Big-cell lines are 3 px wide against 1 px for small cells; both use grid_color.
        big_grid_paint.setStrokeWidth(3);
        big_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        big_grid_paint.setColor(grid_color);


    }


    /**
     * startOffset 的单位是采样点
     *
     * @param startT
     * @return
     */
    private List<OutPointsInfo> makePoints(int startT) {
        // Without data, the list from the previous call, possibly empty, is returned unchanged.
        if (sources == null) {
            Log.e(TAG, "sources data is null");
            return pointsInfos;
        }
        pointsInfos.clear();
        //当前时间 加上 需要画完的点，就是结束时间，但是数据有两个字节，所以需要*2
        int len = points * 2;
        if (startT < 0) {
            startT = 0;
        }
        // Near the end of the buffer the slice is shortened, so the last screen draws fewer
        // samples and the rest of the grid stays empty.
        if (startT + len >= sources.length) {
            len = sources.length - startT;
        }
        // len is 0 or negative when startT is at or past the end of the buffer.
        if (len <= 0) {
            Log.e(TAG, " 无需生成数据点，len=" + len);
            return pointsInfos;
        }

        // Copies only the visible slice, so the reader sees one screen of bytes.
        byte[] src = new byte[len];
        System.arraycopy(sources, startT, src, 0, len);

        EcgBytesReader ebs = new EcgBytesReader(src, 1);
        // Decodes entries while readAvailable reports more; each OutPointsInfo supplies the value,
        // the pnSQA flag and the pace flag that drawWave uses.
        while (ebs.readAvailable(OutPointsInfo.class)) {
            OutPointsInfo info = ebs.readEcgPoint();
            pointsInfos.add(info);
        }
        return pointsInfos;
    }


    /**
     * AT_MOST and EXACTLY both take the parent's size; only UNSPECIFIED falls back to the given
     * default.
     */
    private int measureSize(int measureSpec, int size) {
        int measureSize = size;
        int measureMode = MeasureSpec.getMode(measureSpec);
        int solidValue = MeasureSpec.getSize(measureSpec);
        if (measureMode == MeasureSpec.AT_MOST) {
            measureSize = solidValue;
        } else if (measureMode == MeasureSpec.EXACTLY) {
            measureSize = solidValue;
        }
        return measureSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        // The grid is drawn even before setData, while the wave and time need ecgDataModel and the
        // buffer. Points are rebuilt on every frame, so scrolling only has to change startOffset.
        if (ecgDataModel != null) { //数据有效
            makePoints((int) startOffset);
            drawWave(canvas);
            drawTime(canvas);
        }
    }

    /**
     * Width comes from the spec, or 600 px when unspecified; calSize needs that width, and the
     * height reported is realHeight (40 mm) whatever heightMeasureSpec asked for.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureWidth = measureSize(widthMeasureSpec, 600);
        // calSize replaces this value before it is used.
        measureHeight = measureSize(heightMeasureSpec, 200);

        Log.d(TAG, "measureWidth = " + measureWidth + ",measureHeight = " + measureHeight);

        calSize();
        setMeasuredDimension(measureWidth, realHeight);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastMoveX = x;
                isScrolling = false;
                break;
            case MotionEvent.ACTION_UP:
                downX = 0;
                downY = 0;
                isScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Measured from the last whole-sample step, not from the previous event.
                disX = x - lastMoveX;
                // A move counts as scrolling once the finger has gone the paging touch slop from
                // the down point along either axis.
                if (Math.abs(x - downX) >= ViewConfiguration.get(mContext).getScaledPagingTouchSlop() ||
                        Math.abs(y - downY) >= ViewConfiguration.get(mContext).getScaledPagingTouchSlop()) {//判断为滑动事件
                    isScrolling = true;
                } else {
                    isScrolling = false;
                }
                // Truncated to whole samples; lastMoveX advances only by the distance used, so the
                // fractional rest carries into the next move. E.g. disX 10 px with space 3.15
                // gives 3 samples and 0.55 px left over.
                moveLen = (int) (disX / space);
                lastMoveX += moveLen * space;
                // Dragging right (positive disX) moves back in time, two bytes per sample.
                startOffset -= moveLen * 2;
                if (startOffset <= 0) {
                    startOffset = 0;
                    if (limitListener != null) {
                        limitListener.onStartLimit();
                    }
                }
                if (sources != null) {
                    // The last start that still leaves a full screen of bytes.
                    int end = sources.length - points * 2;
                    if (startOffset > end) {
                        startOffset = end;
                        if (limitListener != null) {
                            limitListener.onEndLimit();
                        }
                    }
                }
                // The redraw rebuilds the points from the new offset.
                postInvalidate();
                break;
        }
        // Only while scrolling is the event consumed here; otherwise View's default handling
        // returns the result.
        if (isScrolling) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void selectEvents(EcgEvent ecgEvent) {
        selectEvent = ecgEvent;
        // The event start in ms becomes samples (× 125 / 1000), then bytes (× 2), less 50 bytes
        // (25 samples, 0.2 s) so a little of the wave before it shows; e.g. 4000 ms → 500 samples
        // → 1000 − 50 = 950.
        startOffset = ((ecgEvent.getInitoffset()) * 125L / 1000) * 2 - 50;
        // Events that start within the first 0.2 s open the screen at offset 0.
        if (startOffset <= 0) {
            startOffset = 0;
        }
        postInvalidate();
    }

    public void setData(EcgDataModel ecgDataModel) {
        // The buffer comes from the application object, not from the model argument, and its
        // length is read next, so it has to be non-null here.
        sources = LienBaseApplication.getInstance().getEcgSources();
        Log.i(TAG, "心电数据大小" + sources.length);
        this.ecgDataModel = ecgDataModel;
        startTime = this.ecgDataModel.timebegin;
        userModel = LienBaseApplication.getInstance().getUserModel();
        // New data always starts the view at the beginning of the recording.
        startOffset = 0;
        postInvalidate();
    }

    /**
     * onTouchEvent calls this listener when a drag is clamped at offset 0 or at the last full
     * screen.
     */
    public void setLimitListener(ReviewWaveView.OnLimitListener limitListener) {
        this.limitListener = limitListener;
    }

    /**
     * Declares onStartLimit and onEndLimit, the same callback names onTouchEvent invokes on the
     * ReviewWaveView listener at each end.
     */
    public interface OnLimitListener {
        void onStartLimit();

        void onEndLimit();
    }
}
