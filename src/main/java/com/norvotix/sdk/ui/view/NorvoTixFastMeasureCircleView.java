/*
 * Custom ring view for a progress reading. onMeasure sizes the view and calls init, which builds
 * the paints, rectangles and gradients from the measured width. onDraw then paints a white ring, a
 * gradient progress arc and a filled gradient disc. setProgress stores the progress and its
 * maximum and turns the arc on once progress is positive; reset zeros the progress and turns the
 * arc off. Because init runs from onMeasure, the paints exist only after the first measure pass,
 * and both setters rely on the next draw reading the fields they changed.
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

public class NorvoTixFastMeasureCircleView extends View {
    /**
     * Progress and its maximum. The arc sweep is number * 360 / max in integer degrees, so 150 of
     * 600 gives 90 degrees.
     */
    private int number = 0;
    private int max = 600;
    private Paint paint;
    private Paint innerPaint;
    private Paint ovalPaint;
    private RectF oval;
    private RectF ovalWhite;
    private int verticalCenter;
    private int horizontalCenter;
    private int circleRadius;
    private LinearGradient linearGradient;
    private LinearGradient innerLinearGradient;
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    /**
     * Gates the progress arc. setProgress sets it when progress is above 0, and only reset clears
     * it, so a later setProgress(0, max) leaves it true and draws a zero sweep.
     */
    boolean isTesting = false;
    private String text;

    public NorvoTixFastMeasureCircleView(Context context) {
        super(context);
    }

    public NorvoTixFastMeasureCircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NorvoTixFastMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NorvoTixFastMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * All geometry comes from the width alone, inset 20 px for the 20 px strokes. The outer
     * gradient runs end-to-start and the inner one start-to-end along the same diagonal. For a 200
     * px width the ring rectangle spans 20..180 (ring radius 80, stroke inner edge 70), the center
     * is 100 and the disc radius is 60, so there is a 10 px gap.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        paint.setColor(Color.WHITE);

        ovalPaint = new Paint();
        ovalPaint.setAntiAlias(true);
        ovalPaint.setStyle(Paint.Style.STROKE);
        ovalPaint.setStrokeWidth(20);
        ovalWhite = new RectF(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20);
        oval = new RectF(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20);
        linearGradient = new LinearGradient(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20, getResources().getColor(R.color.norvotix_measure_circle_inner_color_end), getResources().getColor(R.color.norvotix_measure_circle_inner_color_start), Shader.TileMode.REPEAT);
        ovalPaint.setShader(linearGradient);


        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerLinearGradient = new LinearGradient(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20, getResources().getColor(R.color.norvotix_measure_circle_inner_color_start), getResources().getColor(R.color.norvotix_measure_circle_inner_color_end), Shader.TileMode.REPEAT);
        innerPaint.setShader(innerLinearGradient);
        innerPaint.setStyle(Paint.Style.FILL);

        verticalCenter = measuredWidth / 2;
        horizontalCenter = measuredWidth / 2;
        circleRadius = measuredWidth / 2 - 40;
    }

    /**
     * Returns the spec size for EXACTLY and AT_MOST, so wrap_content fills the space offered; only
     * an UNSPECIFIED parent gets the 200 px default.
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
        // Both the ring and the arc start at -90, which is 12 o'clock, and the sweep runs
        // clockwise from there.
        canvas.drawArc(ovalWhite, -90, 360, false, paint);
        if (isTesting) {
            // Integer math multiplies before it divides, so 1 of 600 gives 0 degrees and 300 of
            // 600 gives 180.
            canvas.drawArc(oval, -90, number * 360 / max, false, ovalPaint);
        }
        // The disc is drawn last and its radius is always 10 px inside the ring stroke's inner
        // edge, so it never covers the stroke.
        canvas.drawCircle(horizontalCenter, verticalCenter, circleRadius, innerPaint);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // setMeasuredDimension below replaces the size from super. init must come after it because
        // init reads getMeasuredWidth.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = measure(widthMeasureSpec);
        measuredHeight = measure(heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
        init();
    }



    public void reset() {
        this.number = 0;
        this.isTesting = false;
        // postInvalidate lets callers on any thread request the redraw; the draw itself runs later
        // on the UI thread.
        postInvalidate();
    }

    public void setProgress(int progress, int max) {
        this.number = progress;
        this.max = max;
        // The invalidate is posted before isTesting changes, but the draw runs later, so the first
        // positive progress still shows its arc.
        postInvalidate();
        if(number > 0) {
            isTesting = true;
        }
    }


    /**
     * Stores the value as a string, or "--" for any negative value; for example, -1 gives "--" and
     * 0 gives "0".
     */
    public void setText(int text) {
        if (text >= 0) {
            this.text = String.valueOf(text);
        } else {
            this.text = "--";
        }
        postInvalidate();
    }
}
