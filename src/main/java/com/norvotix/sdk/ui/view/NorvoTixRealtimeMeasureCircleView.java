/*
 * Ring view whose arc grows by a fixed 10 degrees on each setProgress call. onDraw sweeps a
 * gradient arc from 12 o'clock to the step angle over a white ring, then covers the middle with a
 * gradient disc. onMeasure sizes the view and calls init, which builds paints and rectangles from
 * the measured width, so nothing can be drawn before the first measure. The step field is shared
 * by setProgress and onDraw, and onDraw itself wraps it back, so the reset happens on the draw
 * that completes the ring.
 */
package com.norvotix.sdk.ui.view;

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

/**
 * Ring view driven by a step counter: draws a white ring, a gradient arc up to the step and a
 * filled gradient disc, and wraps the step back to -90 once it reaches 270.
 */
public class NorvoTixRealtimeMeasureCircleView extends View {
    public static final String TAG = "MeasureCircleView";
    Paint paint;
    Paint ovalPaint;
    /**
     * End angle of the arc, starting at -90. The sweep is step + 90, so the first setProgress
     * gives step -80 and a 10 degree arc.
     */
    private int step = -90;
    private int max = 360;
    RectF oval;
    RectF ovalWhite;
    float startAngle;
    int verticalCenter;
    int horizontalCenter;
    int circleRadius;
    LinearGradient linearGradient;
    LinearGradient innerLinearGradient;
    Paint innerPaint;
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    private String text;

    public NorvoTixRealtimeMeasureCircleView(Context context) {
        super(context);
    }

    public NorvoTixRealtimeMeasureCircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NorvoTixRealtimeMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NorvoTixRealtimeMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Rebuilt on every measure pass. The outer gradient goes to the arc's own paint, so the ring
     * under it stays white.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        paint.setColor(Color.WHITE);
        // Both rectangles use the width for both axes, inset 20 px so the 20 px stroke, which
        // spans 10..30 px from the edge, stays inside the view.
        ovalWhite = new RectF(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20);
        oval = new RectF(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20);
        paint.setColor(Color.WHITE);
        linearGradient = new LinearGradient(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20, getResources().getColor(R.color.norvotix_measure_circle_inner_color_end), getResources().getColor(R.color.norvotix_measure_circle_inner_color_start), Shader.TileMode.REPEAT);
        paint.setStrokeWidth(20);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The copy constructor carries over the stroke style, 20 px width, round join and
        // anti-aliasing, so the arc lines up exactly over the white ring.
        ovalPaint = new Paint(paint);
        ovalPaint.setShader(linearGradient);
        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerLinearGradient = new LinearGradient(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20, getResources().getColor(R.color.norvotix_measure_circle_inner_color_start), getResources().getColor(R.color.norvotix_measure_circle_inner_color_end), Shader.TileMode.REPEAT);
        innerPaint.setShader(innerLinearGradient);
        innerPaint.setStyle(Paint.Style.FILL);

        // The disc sits 10 px inside the ring stroke's inner edge; a 200 px view gives center 100
        // and radius 60 against a ring radius of 80.
        verticalCenter = measuredWidth / 2;
        horizontalCenter = measuredWidth / 2;
        circleRadius = measuredWidth / 2 - 40;
    }

    /**
     * Takes the parent's size except when the spec is UNSPECIFIED, which gets 200 px.
     */
    private int measure(int spec) {
        int retval;
        int specMode = MeasureSpec.getMode(spec);
        int specSize = MeasureSpec.getSize(spec);
        if (specMode == MeasureSpec.UNSPECIFIED) {
            retval = 200;
        } else {
            retval = specSize;
        }
        return retval;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The white ring is a full circle; the gradient arc runs from 12 o'clock (-90) round to
        // step, 10 degrees longer for each setProgress.
        canvas.drawArc(ovalWhite, 0, 360, false, paint);
        startAngle = step;
        // Sweep examples: step 0 draws a quarter ring, step 180 three quarters, and step 270 the
        // full 360 degrees.
        canvas.drawArc(oval, -90, step + 90, false, ovalPaint);
        // The wrap is checked after drawing, so the full ring at 270 is shown once and the next
        // frame starts empty; from -90 the 36th setProgress reaches 270. A step already past 270,
        // when several calls land before one draw, also wraps here.
        if (step >= 270 ) {
            step = -90;
        }
        // Drawn last, so the disc sits over the inside of the arc.
        canvas.drawCircle(horizontalCenter, verticalCenter, circleRadius, innerPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = measure(widthMeasureSpec);
        measuredHeight = measure(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
        // init follows setMeasuredDimension because it reads getMeasuredWidth, and each layout
        // pass rebuilds every paint.
        init();
    }

    /**
     * Any thread can call this, since postInvalidate schedules the draw on the UI thread.
     */
    public void setProgress(int progress) {
        step = step + 10;
        postInvalidate();
    }


    /**
     * Stores the value as a string, or "--" for any negative value.
     */
    public void setText(int text) {
        if(text >= 0) {
            this.text = String.valueOf(text);
        } else {
            this.text="--";
        }
        postInvalidate();
    }
}
