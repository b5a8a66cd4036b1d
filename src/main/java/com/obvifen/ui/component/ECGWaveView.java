package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mivatia.ecg.EcgBytesReader;
import com.mivatia.ecg.OutPointsInfo;
import com.obvifen.utils.EcgByteBuffer;
import com.obvifen.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ECGWaveView extends View {
    private static final String TAG                 = "drawEcg--- ";

    /**
     * The width of view
     */
    private int     measuredWidth  = 0;
    /**
     * The height of view
     */
    private int     measuredHeight = 0;
    /**
     * ECGWaveView draw coordinates, The height of the screen is divided into two
     */
    private float   xBaseData;

    /**
     * value to draw ECGWaveView paint object
     */
    private Paint   ecg_paint;
    /**
     * draw ruler paint object
     */
    private Paint   ruler_paint;
    /**
     * draw text paint object
     */
    private Paint   text_paint;
    /**
     * draw small grid paint object
     */
    private Paint   small_grid_paint;
    /**
     * draw big grid paint object
     */
    private Paint   big_grid_paint;
    /**
     * Number of data points drawn on one screen
     */
    private int     wavePagePoint  = 0;
    /**
     * Draw the time axis interval
     */
    private int     intervalPix    = 2;
    /**
     * ALL data points to be drawn
     */
    private int     allTime        = 0;

    /**
     * Draw the height scale it
     */
    private String text_zengyi   = "增益X1.0 走速25.0mm/s";
    /**
     * The initial coordinate point of the touch time
     */
    private int     x_start        = 0;
    private int     y_start        = 0;

    /**
     * List sets of data to draw
     */
    private List<OutPointsInfo> list_ecgPoint  = new ArrayList<OutPointsInfo>();

    /**
     * Record the array index of the current drawn data
     */
    private int     start_flag     = 0;
    /**
     * Cache the last data in an array
     */
    private float[] oldVal         = new float[1];

    private long ecgId;
    private EcgByteBuffer ecgByteWriter;
    private Rect   bounds;              // 文本边界
    private Date   startDate;
    private boolean isOpenPACE;

    private int     currentX;

    /**
     * draw ecg
     */
    private void drawEcg(List<OutPointsInfo> list_ecgPoint, int size, Canvas canvas) {


        // The swipe offset is halved, so a drag of 200 pixels moves the window by 100 points; with
        // intervalPix 2 that shifts the trace by exactly the dragged distance. onDraw passes the
        // negated drag, so swiping left advances in time.
        start_flag = start_flag + size / 2;
        // Clamp so a full page still fits before the end of the data. When allTime is smaller than
        // one page this goes negative and the next check pulls it back to 0.
        if (start_flag > allTime - wavePagePoint) {
            start_flag = allTime - wavePagePoint;       // 到达了最后一页
        }
        if (start_flag < 0) {
            start_flag = 0;
        }
        // 添加新数据
        getEcgData(start_flag);

        android.util.Log.e(TAG, "list.size" + list_ecgPoint.size() +
                "  start_flag:" + start_flag + "／" + allTime + "  size:" + size / 2);

        xBaseData = measuredHeight / 2;

        for (int i = 0; i < list_ecgPoint.size(); i++) {
            float y_data = xBaseData;
            // Samples are signed and centred on 0 (EcgBytesReader gives -2048 to 2047); the 512 and
            // the half height cancel, so 0 maps about 3 px above the vertical middle. Example with
            // height 600: a sample of 256 gives (512-256)/1024*600-3-300 = -153, and the next line
            // turns that into 300-153*1.1, about 132.
            y_data = (512 - list_ecgPoint.get(i).ecgPoint[0]) / 1024f * measuredHeight - 3 - measuredHeight / 2;           // xBaseLine 512
            y_data = (float) (measuredHeight / 2 + y_data * 1.1);
            // oldVal is created as a one-element array and is never set to null, so this branch
            // never runs; the first segment starts from 0 or from the last y of the previous
            // frame.
            if (oldVal == null) {
                oldVal[0] = xBaseData;
                android.util.Log.e(TAG, "oldVal[0]" + oldVal[0]);
            }
            // A pnSQA flag of 1 flattens the point onto the baseline instead of drawing the raw
            // value.
            if (list_ecgPoint.get(i).pnSQA[0] == 1) {
                y_data = xBaseData;
            } else {
                // Pace marks are drawn only when the point carries nIsPACE and the view was built
                // with isOpenPACE true. Each mark is 2 pixels wide and spans y 50 to 100 when
                // intervalPix is 2.
                if (list_ecgPoint.get(i).nIsPACE && isOpenPACE) {
                    Rect rect = new Rect();
                    rect.left = i * intervalPix;
                    rect.right = i * intervalPix + 2;
                    rect.top = intervalPix * 25;
                    rect.bottom = intervalPix * 25 * 2;
                    canvas.drawRect(rect, ecg_paint);
                }
            }
            // Each point is joined to the previous y, so oldVal must be updated after every line
            // for the trace to stay continuous.
            canvas.drawLine(i * intervalPix, oldVal[0], (i + 1) * intervalPix, y_data, ecg_paint);
            oldVal[0] = y_data;
        }
        Log.e(TAG, " over !!!");
    }

    /**
     * draw grid
     */
    private void drawGrid(Canvas canvas) {

        // draw horizontal grid lines
        for (int row = 0; row < measuredHeight / intervalPix / 5; row++) {
            // Every fifth line is drawn with the thicker big-grid paint, giving 5x5 small cells
            // inside each big cell. With intervalPix 2 a small cell is 10 pixels.
            if (row % 5 != 0) {
                canvas.drawLine(0, row * intervalPix * 5, measuredWidth, intervalPix * row * 5, small_grid_paint);
            } else {
                canvas.drawLine(0, row * intervalPix * 5, measuredWidth, intervalPix * row * 5, big_grid_paint);
            }
        }
        // Column 0 is skipped, so the left edge has no vertical line, while row 0 does get a
        // horizontal one.
        for (int col = 1; col < measuredWidth / intervalPix / 5; col++) {
            if (col % 5 != 0) {
                canvas.drawLine(col * intervalPix * 5, 0, intervalPix * col * 5, measuredHeight, small_grid_paint);
            } else {
                canvas.drawLine(col * intervalPix * 5, 0, intervalPix * col * 5, measuredHeight, big_grid_paint);
            }
        }

        //draw ruler
        canvas.drawLine(1 * 5 * intervalPix * 5, xBaseData, 1 * 5 * intervalPix * 5 + 5 * intervalPix, xBaseData, ruler_paint);
        // The ruler is a step pulse on the baseline. It starts at x 50 with intervalPix 2, rises
        // 100 pixels, which is two big cells, stays up for 20 pixels and then drops back.
        canvas.drawLine(1 * 5 * intervalPix * 5 + 5 * intervalPix, xBaseData, 1 * 5 * intervalPix * 5 + 5 * intervalPix, xBaseData - 5 * 5 * 2 * intervalPix, ruler_paint);
        canvas.drawLine(1 * 5 * intervalPix * 5 + 5 * intervalPix, xBaseData - 5 * 5 * 2 * intervalPix, 1 * 5 * intervalPix * 5 + 5 * 3 * intervalPix, xBaseData - 5 * 5 * 2 * intervalPix, ruler_paint);
        canvas.drawLine(1 * 5 * intervalPix * 5 + 5 * 3 * intervalPix, xBaseData - 5 * 5 * 2 * intervalPix, 1 * 5 * intervalPix * 5 + 5 * 3 * intervalPix, xBaseData, ruler_paint);
        canvas.drawLine(1 * 5 * intervalPix * 5 + 5 * 3 * intervalPix, xBaseData, 1 * 5 * intervalPix * 5 + 5 * 4 * intervalPix, xBaseData, ruler_paint);

        // draw text above grid
        String    text   = "";
        if (startDate != null) {
            // Each point advances the clock by 8 ms, so start_flag 1000 is shown as 8 seconds
            // after startDate.
            text = TimeUtils.format(startDate.getTime() + start_flag * 8);
        }
        text_paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, 5, 30, text_paint);

        text_paint.getTextBounds(text_zengyi, 0, text_zengyi.length(), bounds);
        canvas.drawText(text_zengyi, measuredWidth - text_zengyi.length() - 335, 30, text_paint);

    }


    /**
     * read the current page of points from the byte buffer
     */

    private void getEcgData(int startTime) {
        list_ecgPoint.clear();
        // Reading begins at least at point 1, so the first sample is never shown.
        int start = startTime <= 0 ? 1 : startTime;
        EcgBytesReader byteReader;
        // If the recording is shorter than one page, only allTime points are requested. Byte
        // offsets are point index times 2, because each point takes 2 bytes.
        if (allTime > 0 && allTime <  wavePagePoint) {
             byteReader = new EcgBytesReader(ecgByteWriter.copyRange(start * 2, allTime * 2), 1);
        } else {
            byteReader = new EcgBytesReader(ecgByteWriter.copyRange(start * 2, wavePagePoint * 2), 1);
        }
        while (byteReader.readAvailable(OutPointsInfo.class)) {
            OutPointsInfo newPont = byteReader.readEcgPoint();
            list_ecgPoint.add(newPont);
        }
    }

    /**
     * Initializing member variables
     */
    private void init() {
        //获取分析后数据长度
        allTime = ecgByteWriter == null ? 0 : ecgByteWriter.getDataIfMatch(ecgId).length / 2;
        // draw dynamic ECGWaveView
        ecg_paint = new Paint();
        ecg_paint.setStyle(Paint.Style.STROKE);
        ecg_paint.setStrokeWidth(2);
        ecg_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ecg_paint.setColor(Color.BLACK);

        ruler_paint = new Paint();
        ruler_paint.setStyle(Paint.Style.STROKE);
        ruler_paint.setStrokeWidth(4);
        ruler_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ruler_paint.setColor(Color.BLACK);


        // draw text above grid
        text_paint = new Paint();
        text_paint.setTextSize(32);
        text_paint.setStrokeWidth(2);
        text_paint.setColor(Color.GRAY);
        text_paint.setTextAlign(Paint.Align.LEFT);
        bounds = new Rect();

        // draw small grid
        small_grid_paint = new Paint();
        small_grid_paint.setStyle(Paint.Style.STROKE);
        small_grid_paint.setStrokeWidth(1);
        small_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        small_grid_paint.setColor(0x33FF0000);

        // draw big grid
        big_grid_paint = new Paint();
        big_grid_paint.setStyle(Paint.Style.STROKE);
        big_grid_paint.setStrokeWidth(3);
        big_grid_paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        big_grid_paint.setColor(0x33FF0000);

    }

    /**
     * Determine the size of view
     */
    private int measure(int sontentSize) {
        int result     = 200;
        // In UNSPECIFIED mode 200 is used; AT_MOST and EXACTLY both take the size the parent
        // offers.
        int specMode   = MeasureSpec.getMode(sontentSize);
        int specSize   = MeasureSpec.getSize(sontentSize);

        if (specMode == MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }
        return result;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (allTime > 0) {
            // The window is moved by the drag gathered since the last frame; only the odd pixel
            // dropped by the halving is kept for the next frame.
            drawEcg(list_ecgPoint, -currentX, canvas);
        }
        currentX = currentX % 2;
        drawGrid(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // get the size from parent View
        //获取父亲控件的尺寸 wrap_content match_parent mm100
        measuredWidth = measure(widthMeasureSpec);
        measuredHeight = measure(heightMeasureSpec);
        // The number of points on one page follows from the width, for example 1080 / 2 = 540
        // points.
        wavePagePoint = measuredWidth / intervalPix;
        xBaseData = measuredHeight / 2;

        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x_start = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the change since the last event is added, and x_start follows the finger,
                // so later redraws do not scroll again.
                currentX += (int) event.getX() - x_start;
                x_start = (int) event.getX();
                this.postInvalidate();

                break;
            case MotionEvent.ACTION_UP:
                x_start = 0;
                break;
        }

        return true;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
    }

    public ECGWaveView(Context context, long ecgId, EcgByteBuffer writer, Date startDate, boolean isOpenPACE) {
        super(context);

        this.ecgId = ecgId;
        ecgByteWriter = writer;
        this.startDate = startDate;
        this.isOpenPACE = isOpenPACE;
        init();

    }

    public ECGWaveView(Context context) {
        super(context);
        init();

    }

    public ECGWaveView(Context context,long ecgId) {
        super(context);
        this.ecgId = ecgId;
        init();
    }
}
