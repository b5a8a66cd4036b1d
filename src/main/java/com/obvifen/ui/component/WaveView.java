/*
 * Draws a live ECG trace on a transparent SurfaceView that sweeps left to right and wraps around,
 * like a monitor. Sample batches arrive through the StreamDataListener registered on
 * ecgTest.listenerV. Each batch is queued on a single-thread executor, which keeps batches in
 * order and off the caller's thread. doDraw then locks a narrow strip at the pen position, clears
 * it and draws up to three line segments 2 px apart. The surface callbacks toggle flag so batches
 * are dropped while no surface exists, and release unsubscribes and stops the executor.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mivatia.ecg.OutPointsInfo;
import com.obvifen.R;
import com.obvifen.ecg.measure.EcgTestBase;
import com.obvifen.ecg.measure.StreamDataListener;
import com.obvifen.model.UserModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WaveView extends SurfaceView implements SurfaceHolder.Callback {

    ExecutorService drawServer = null;

    /**
     * Pen position in steps of intervalPix. It wraps to 0 at wavePagePoint, so with a 1080 px wide
     * view one sweep holds 540 samples.
     */
    int drawN = 0;

    private int measuredWidth = 0;
    private int measuredHeight = 0;

    private Paint mPaint = null;

    private int intervalPix = 0;// 像素间隔


    /**
     * Gain applied to each sample's offset from the mid-line in doDraw. With height 400 and zengyi
     * 1, a sample of 256 lands at y 86.7; at zengyi 2 it lands at about -26.6, above the top edge.
     */
    public double zengyi = 1.0;

    private int wavePagePoint = 0; //根据宽度计算需要的像素点 = measuredWidth / intervalPix;

    private int sum_point = 0;//绘制点的计数器

    private SurfaceHolder mholder;

    private Canvas canvas;

    protected boolean isOpenPACE = false;

    boolean flag = true;

    private EcgTestBase ecgTest;
    /**
     * y of the last drawn sample, kept across batches so each segment starts where the previous
     * one ended. 0 means nothing has been drawn yet.
     */
    private float[] oldVal = new float[1]; // 0-oldPX
    private float xBaseData;

    public WaveView(Context context, EcgTestBase ecgTest) {
        super(context);
        // ecgTest is set before Init so Init can subscribe to it. The other constructors leave it
        // null, so those views never receive data.
        this.ecgTest = ecgTest;
        Init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public WaveView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#00000000"));
        Init();
    }

    private void Init() {

        drawServer = Executors.newSingleThreadExecutor();
        UserModel userModel = LienBaseApplication.getInstance().getUserModel();
        if (userModel != null && userModel.isPaceMaker != null) {
            isOpenPACE = LienBaseApplication.getInstance().getUserModel().isPaceMaker;
        }

        addBleDataStreamListener();

        mholder = this.getHolder();
        // Placing the surface above the window with a transparent format lets the views beneath
        // show through the cleared areas.
        this.setZOrderOnTop(true);
        mholder.setFormat(PixelFormat.TRANSPARENT);
        mholder.addCallback(this);

        if (mPaint == null) {
            mPaint = new Paint();
        }

    }

    final void doDraw(OutPointsInfo[] mlist) {
        // Baseline 3 px above the middle, used for the first segment and for samples flagged by
        // pnSQA.
        xBaseData = (measuredHeight / 2 - 3);
        Rect _rect = new Rect();
        _rect.left = drawN * intervalPix;
        _rect.top = 0;
        _rect.bottom = measuredHeight;
        // The 38 px strip covers the 6 px that three segments use plus a gap ahead of the pen, so
        // the previous sweep's trace is erased before the pen reaches it.
        _rect.right = _rect.left + 38;
        Paint refreshPaint = new Paint();
        refreshPaint.setStyle(Style.FILL_AND_STROKE);
        refreshPaint.setStrokeWidth(5.0f);
        refreshPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        refreshPaint.setColor(Color.WHITE);

        Paint paceBlackPaint = new Paint();
        paceBlackPaint.setStyle(Style.FILL_AND_STROKE);
        paceBlackPaint.setStrokeWidth(5.0f);
        paceBlackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paceBlackPaint.setColor(Color.BLACK);
        Paint paceTxtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paceTxtPaint.setTextSize(25);
        paceTxtPaint.setColor(Color.RED);
        paceTxtPaint.setTextAlign(Paint.Align.LEFT);

        mPaint.setStyle(Style.STROKE);
        mPaint.setStrokeWidth(2.0f);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.measure_circle_wave_color));

        Rect paceRect = new Rect();
        paceRect.left = drawN * intervalPix;
        paceRect.top = 0;
        paceRect.bottom = 20;

        if (mholder == null) return;
        // Locking only this strip leaves the rest of the surface showing its earlier trace. If
        // lockCanvas returns null because no surface is available, the batch is skipped.
        canvas = mholder.lockCanvas(_rect);
        if (canvas == null) return;//当等于空时，及时退出

        canvas.drawRect(_rect, refreshPaint);
        // Clears the locked strip to transparent.
        canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);

        // Reads entries 0 to 2 only, so each batch must hold at least three. A null entry still
        // advances the pen by one step without drawing a new point.
        for (int poi = 0; poi < 3; poi++) {
            if (mlist[poi] != null) {
                float pXData = mlist[poi].ecgPoint[0];
                sum_point++;
                // The raw value is signed and centred at 0 (EcgBytesReader gives -2048 to 2047): the
                // 512 and the half height cancel, so the value is inverted (larger goes up) and
                // scaled by 1.1 and the gain zengyi about the mid-line. For example, 0 maps to 3.3 px
                // above the centre at gain 1.
                float newVal = (float) ((((512.f - pXData) / 1024.f) * measuredHeight - 3 - measuredHeight / 2) * 1.1 * zengyi
                        + measuredHeight / 2);

                // draw line for real data
                if(oldVal[0] == 0) oldVal[0] = xBaseData;
                // When pnSQA[0] is 1, the sample is drawn flat at the baseline and gets no
                // pacemaker mark.
                if (mlist[poi].pnSQA[0] == 1) newVal = xBaseData;
                canvas.drawLine(drawN * intervalPix, oldVal[0], (drawN + 1) * intervalPix, newVal, mPaint);

                // draw rect for paceMaker
                if (mlist[poi].pnSQA[0] != 1) {
                    // A pacemaker spike is marked by a 2 px black bar from y 20 to 80 at the pen
                    // position.
                    if (mlist[poi].nIsPACE) {
                        Rect rect = new Rect();
                        rect.left = drawN * intervalPix;
                        rect.right = drawN * intervalPix + 2;
                        rect.top = 20;
                        rect.bottom = 80;
                        canvas.drawRect(rect, paceBlackPaint);
                        Log.d("WaveView", "draw pace");
                    }
                }
                oldVal[0] = newVal;
            }
            drawN++;
            if (drawN >= wavePagePoint) {
                drawN = 0;
            }
        }

        mholder.unlockCanvasAndPost(canvas);
    }


    /**
     * UNSPECIFIED gives 200 px; AT_MOST and EXACTLY both take the parent's size unchanged.
     */
    private int measure(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        int result = 0;
        // 默认高度
        int defaultDimension = 200;
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:// 1.对于父容器，对于子容器无任何限制，子容器想要多大就多大
                result = defaultDimension;
                break;
            case MeasureSpec.AT_MOST: // 2.父容器为子容器指定一个可用大小，大小为specSize，但是子容器当前大小必须小于等于specSize
            case MeasureSpec.EXACTLY: // 3.父容器已经为子容器设置了尺寸，子容器应当服从这些边界，而且忽略自己想要设置的大小
            default:
                result = specSize;
                break;
        }
        return result;
    }

    public void addBleDataStreamListener() {
        if (ecgTest == null) return;
        ecgTest.listenerV.addListener(bleDataStream);
    }

    public void removeBleDataStreamListener() {
        ecgTest.listenerV.removeListener(bleDataStream);
    }

    /**
     * Created during field initialisation, before any constructor body runs, so it already exists
     * when Init registers it.
     */
    public StreamDataListener<OutPointsInfo> bleDataStream = new StreamDataListener<OutPointsInfo>() {
        @Override
        public void connectionLoss() {
        }

        @Override
        public void onStreamData(final OutPointsInfo[] pts) {
            // Batches are dropped while the surface is destroyed (flag false) or after release has
            // set the executor to null.
            if (flag) {
                if (drawServer != null) {
                    drawServer.execute(new Runnable() {
                        @Override
                        public void run() {
                            OutPointsInfo[] mlist = pts;
                            if (mlist != null && mlist.length != 0) doDraw(mlist);
                        }
                    });
                }
            }

        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = measure(widthMeasureSpec);
        measuredHeight = measure(heightMeasureSpec);
        intervalPix = 2; // 1个测试点，x轴向前推动2个像素点绘图。
        wavePagePoint = measuredWidth / intervalPix; //根据宽度计算需要的像素点
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Both ecgTest and drawServer are dereferenced here, so call this at most once, and only on a
     * view built with an EcgTestBase.
     */
    public void release() {
        removeBleDataStreamListener();
        drawServer.shutdown();
        drawServer = null;
    }

    /**
     * surfaceView创建时
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e("Wave", "surfaceCreated");
        // Clears the whole new surface to transparent so the view starts empty, then lets drawing
        // resume.
        canvas = holder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR); //设置透明
        holder.unlockCanvasAndPost(canvas);
        flag = true;
    }

    /**
     * surfaceView变化时
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.e("Wave", "surfaceChanged");
    }

    /**
     * surfaceView销毁时
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("Wave", "surfaceDestroyed");
        // Stops new batches from being queued once the surface is gone.
        flag = false;
    }


}
