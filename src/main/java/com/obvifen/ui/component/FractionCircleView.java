/*
 * Shows a value as a gradient arc around a white disc, with the value written over the disc.
 * onMeasure resolves the size from the parent and then runs init, which builds the paints,
 * gradient, arc bounds, circle geometry and text position from the measured size. setProgress
 * moves only the arc, while setText sets the label and the arc to the same value; both post a
 * redraw. The arc sweeps number/max of a full turn clockwise from 12 o'clock, and max stays 100
 * because nothing here changes it.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.mivatia.ecg.OutPointsInfo;
import com.obvifen.R;
import com.obvifen.service.FitPatchService;

import java.util.concurrent.ExecutorService;

public class FractionCircleView extends View {
    /** The current number
     */
    private float  number        = 0;
    /**
     * The maximum
     */
    private float  max           = 100;
    /**
     * Replaced in init by one eighth of the measured width.
     */
    private int    textSize      = 20;
    private int    measuredWidth = 0;
    private int    measuredHeight= 0;
    private String text;
    private Drawable circleIcon;
    /**
     * Linear gradient paint
     */
    Paint           paint;
    /**
     * Inner fill paint
     */
    Paint           innerPaint;
    Paint           textPaint;
    /**
     * Arc gradient
     */
    LinearGradient  linearGradient;
    RectF           oval;
    int             verticalCenter, horizontalCenter;
    int             circleRadius;
    public double   zengyi         = 1.0;

    public    FractionCircleView(Context context) {
        super(context);
    }

    private   int    mFraction      = 0;

    public    FractionCircleView(   Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public    FractionCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public    FractionCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected FitPatchService   fitPatchService;

    private   ExecutorService   drawServer     = null;
    private   OutPointsInfo[]   PointsData;
    private   int               sum_point      = 0;
    private   float []          oldVal         = new float[1];
    private   float             xBaseData;
    int                         drawN          = 0;
    private   int               intervalPix    = 0;
    private   int               wavePagePoint  = 0;


    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Inset 20 px, with the measured width used for both axes; the gradient runs diagonally
        // across the same square.
        oval = new RectF(20, 20, getMeasuredWidth()-20, getMeasuredWidth()-20);
        linearGradient = new LinearGradient(20, 20, getMeasuredWidth()-20, getMeasuredWidth()-20,getResources().getColor(R.color.measure_circle_end_color), getResources().getColor(R.color.measure_circle_start_color), Shader.TileMode.REPEAT);
        paint.setShader(linearGradient);
        paint.setStrokeWidth(10);

        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerPaint.setColor(0xFFFFFFFF);
        innerPaint.setStyle(Paint.Style.FILL);

        // Example with width 400: the centre is (200,200) and the disc radius is 160, inside an
        // arc whose 10 px stroke is centred at radius 180.
        verticalCenter = measuredWidth / 2;
        horizontalCenter = measuredWidth / 2;
        circleRadius = measuredWidth / 2 - 40;

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFFffffff);
        // Example with a 400 by 400 view: textSize is 50, textX is 200-25 = 175 and textY is 200;
        // textY is the baseline, so the text sits above the vertical centre and starts half a text
        // size left of the horizontal centre.
        textSize = getMeasuredWidth() / 8;
        textPaint.setTextSize(textSize);
        textX = getMeasuredWidth() / 2 - (textSize / 2);
        textY = getMeasuredHeight() / 2;

    }

    /**
     * UNSPECIFIED falls back to 200 px; EXACTLY and AT_MOST both take the size the parent offers.
     */
    private int measure(int sontentSize) {
        int result     = 200;
        int specMode   = MeasureSpec.getMode(sontentSize);
        int specSize   = MeasureSpec.getSize(sontentSize);

        if (specMode == MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }
        return result;

    }


    float   textX, textY;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Float division keeps fractions: number 25 gives 25*360/100 = 90 degrees.
        canvas.drawArc(oval, -90, number * 360f / max, false, paint);
        canvas.drawCircle(horizontalCenter,verticalCenter,circleRadius,innerPaint);
        // A null or empty label is replaced by "--" and stored, so the view shows "--" until
        // setText is called.
        if (TextUtils.isEmpty(text)) {
            text = "--";
        }
        canvas.drawText(text, textX, textY, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //        获取父亲控件的尺寸 wrap_content match_parent mm100
        measuredWidth = measure(widthMeasureSpec);
        measuredHeight = measure(heightMeasureSpec);

        intervalPix = 2;
        wavePagePoint = measuredWidth / intervalPix;

        setMeasuredDimension(measuredWidth, measuredHeight);

        // Runs after setMeasuredDimension because init reads getMeasuredWidth and
        // getMeasuredHeight.
        init();
    }

    /**
     * 进度
     */
    public void setProgress(float number) {
        // Changes the arc only; the label keeps its last text.
        this.number = number;
        postInvalidate();
    }

    /**
     * 文字
     */
    public void setText(float text) {
        // Example: setText(42.5f) shows "42.5" and sweeps 42.5*3.6 = 153 degrees; whole values
        // print with a decimal, so 42f shows "42.0", and a negative value shows "----" with an
        // empty arc.
        if (text >= 0) {
            this.text = String.valueOf(text);
            this.number = text;
        } else {
            this.text = "----";
            this.number = 0;
        }
        postInvalidate();
    }
}
