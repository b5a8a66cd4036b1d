/*
 * Draws a white ring, a gradient arc that grows clockwise from 12 o'clock, and a filled gradient
 * disc inside. onMeasure sizes the view and calls init, which builds the paints and geometry from
 * the measured width only. setProgress adds 10 degrees per call and requests a redraw. onDraw
 * draws the arc up to step and, once step reaches 270, puts it back to -90 so the arc restarts.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.obvifen.R;

public class RealtimeMeasureCircleView extends View {

    /**
     * Both gradients run along the diagonal of the inset square from (20,20) to
     * (width-20,width-20).
     */
    LinearGradient innerLinearGradient;
    LinearGradient linearGradient;
    Paint innerPaint;
    Paint paint;
    Paint ovalPaint;
    /**
     * Square inset 20 px on each side, sized from the width alone, so the ring is a circle even
     * when the height differs.
     */
    RectF oval;
    RectF ovalWhite;
    int horizontalCenter;
    int verticalCenter;
    int circleRadius;
    float startAngle;// 开始角度 12点钟方向为-90

    public final static String TAG = "MeasureCircleView";
    private String text;

    /**
     * End angle of the arc; -90 is 12 o'clock and the drawn sweep is step + 90.
     */
    private int step = -90;// 每次step递增10
    private int max = 360;

    private int measuredWidth = 0;
    private int measuredHeight = 0;

    public RealtimeMeasureCircleView(Context context) {
        super(context);
    }

    public RealtimeMeasureCircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RealtimeMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RealtimeMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Example width 400: oval (20,20,380,380) and center 200; the 20 px stroke covers an inset of
     * 10 to 30 px, and radius 160 puts the disc edge at 40 px, leaving a 10 px gap.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        paint.setColor(Color.WHITE);

        ovalWhite = new RectF(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20);
        oval = new RectF(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20);
        paint.setColor(Color.WHITE);
        linearGradient = new LinearGradient(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20, getResources().getColor(R.color.measure_circle_end_color), getResources().getColor(R.color.measure_circle_start_color), Shader.TileMode.REPEAT);
        paint.setStrokeWidth(20);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Copies the stroke style, width and join of paint, then swaps the flat white for the
        // gradient shader.
        ovalPaint = new Paint(paint);
        ovalPaint.setShader(linearGradient);

        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);

        innerLinearGradient = new LinearGradient(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20, getResources().getColor(R.color.measure_circle_inner_color_start), getResources().getColor(R.color.measure_circle_inner_color_end), Shader.TileMode.REPEAT);

        innerPaint.setShader(innerLinearGradient);

        innerPaint.setStyle(Paint.Style.FILL);
        verticalCenter = measuredWidth / 2;
        horizontalCenter = measuredWidth / 2;
        circleRadius = measuredWidth / 2 - 40;
    }

    private int measure(int origin) {
        int result = 0;
        int specMode = MeasureSpec.getMode(origin);
        int specSize = MeasureSpec.getSize(origin);

        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = 200;
                break;
            case MeasureSpec.AT_MOST:

            case MeasureSpec.EXACTLY:
                result = specSize;

                break;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画外圈白环与内部渐变圆
        canvas.drawArc(ovalWhite, 0, 360, false, paint);

        // The gradient arc runs from 12 o'clock (-90) round to step, 10 degrees longer for each
        // setProgress.
        startAngle = step;
        // step -90 draws nothing, step 0 a quarter circle, step 270 a full circle.
        canvas.drawArc(oval, -90, step + 90, false, ovalPaint);

        // Reset happens after the full circle is drawn, so the next setProgress starts again at a
        // 10 degree sweep.
        if (step >= 270) {
            step = -90;
        }
        canvas.drawCircle(horizontalCenter, verticalCenter, circleRadius, innerPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = measure(widthMeasureSpec);
        measuredHeight = measure(heightMeasureSpec);


        setMeasuredDimension(measuredWidth, measuredHeight);// 设置view的高宽

        // Runs after setMeasuredDimension because init reads getMeasuredWidth; paints and geometry
        // are rebuilt on every measure pass.
        init();

    }

    //每次增加10度
    public void setProgress(int progress) {
        step += 10;
        postInvalidate();
    }


    public void setText(int txt) {
        // Negative values are shown as "--".
        if (txt >= 0) {
            text = String.valueOf(txt);
        } else {
            text = "--";
        }

        postInvalidate();
    }

}
