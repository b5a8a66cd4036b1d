/*
 * Draws a circular progress indicator: a full white ring, a gradient arc over it that shows
 * progress, and a gradient-filled disc in the centre. onMeasure takes the size from the parent and
 * then calls init, which rebuilds every paint, shader and bounds rectangle from the measured
 * width, so the drawing follows the latest layout pass. setProgress, reset and setText change
 * state and post a redraw, and onDraw reads that state. The progress arc appears once setProgress
 * gets a positive number and stays until reset is called.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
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
 * 快速测量 circleView
 */

public class FastMeasureCircleView extends View {
  /** 当前进度
   */
  private int     number         = 0;
  /**
   * 最大数字，如果是变化的，那么圈住当前number占max的比例
   */
  private int     max            = 600;
  /**
   * Set by onMeasure; init derives the centre and radius from measuredWidth alone, so the circle
   * is laid out as if the view were square.
   */
  private int     measuredWidth  = 0;
  private int     measuredHeight = 0;
  private String text;
  /** 是否开始测量了
   */
  boolean          isTesting = false;

  /**
   * 白色底圈paint
   */
  private Paint         paint;
  /**
   * 和进度相关paint
   */
  private Paint         ovalPaint;
  /**
   * 内部渐变色paint
   */
  private Paint         innerPaint;
  /**
   * 进度渐变色
   */
  private LinearGradient linearGradient;
  /**
   * 内部颜色渐变
   */
  private LinearGradient innerLinearGradient;
  /**
   * Both rectangles run from 20 px to 20 px short of the measured width on both axes; with the 20
   * px stroke centred on that edge, the ring covers 10 to 30 px in from the sides.
   */
  private RectF ovalWhite;
  private RectF oval;
  private int verticalCenter, horizontalCenter;
  private int circleRadius;

  private void init() {
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(20);
    paint.setColor(0xFFFFFFFF);


    ovalPaint = new Paint();
    ovalPaint.setAntiAlias(true);
    ovalPaint.setStyle(Paint.Style.STROKE);
    ovalPaint.setStrokeWidth(20);


    ovalWhite = new RectF(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20);
    oval = new RectF(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20);

    linearGradient = new LinearGradient(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20, getResources().getColor(R.color.measure_circle_end_color), getResources().getColor(R.color.measure_circle_start_color), Shader.TileMode.REPEAT);
    ovalPaint.setShader(linearGradient);

    //内部渐变色
    innerPaint = new Paint();
    innerPaint.setAntiAlias(true);
    innerLinearGradient = new LinearGradient(20, 20, getMeasuredWidth() - 20, getMeasuredWidth() - 20, getResources().getColor(R.color.measure_circle_inner_color_start), getResources().getColor(R.color.measure_circle_inner_color_end), Shader.TileMode.REPEAT);
    innerPaint.setShader(innerLinearGradient);
    innerPaint.setStyle(Paint.Style.FILL);

    // Example with width 300: the centre is (150,150) and the disc radius is 110, leaving a gap
    // inside the ring, whose inner edge is at radius 120.
    verticalCenter = measuredWidth / 2;
    horizontalCenter = measuredWidth / 2;
    circleRadius = measuredWidth / 2 - 40;
  }

  /**
   * UNSPECIFIED falls back to 200 px; EXACTLY and AT_MOST both take the size the parent offers.
   */
  private int measure(int measureSpec) {
    int result     = 200;
    int specMode   = MeasureSpec.getMode(measureSpec);
    int specSize   = MeasureSpec.getSize(measureSpec);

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
    canvas.drawArc(ovalWhite, -90, 360, false, paint);
    if (isTesting) {
      // Integer sweep from 12 o'clock: number 150 of max 600 gives 150*360/600 = 90 degrees,
      // fractions of a degree are dropped, and max must not be zero.
      canvas.drawArc(oval, -90, number * 360 / max, false, ovalPaint);
    }
    canvas.drawCircle(horizontalCenter,verticalCenter,circleRadius,innerPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // get the size form parent ui
    measuredWidth = measure(widthMeasureSpec);
    measuredHeight = measure(heightMeasureSpec);
    setMeasuredDimension(measuredWidth, measuredHeight);

    // Runs after setMeasuredDimension because init reads getMeasuredWidth.
    init();
  }

  public void reset() {
    this.number = 0;
    isTesting = false;
    postInvalidate();
  }

  /**
   * 当前进度和总进度 动态变化
   */
  public void setProgress(int number, int max) {
    this.number = number;
    this.max = max;
    postInvalidate();
    // isTesting is only ever switched on here; a later zero leaves the arc visible, and only reset
    // hides it.
    if (number > 0) {
      isTesting = true;
    }
  }

  public void setText(int text) {
    if (text >= 0) {
      this.text = String.valueOf(text);
    } else {
      this.text = "--";
    }
    postInvalidate();
  }

  public FastMeasureCircleView(Context context) {
    super(context);
  }

  public FastMeasureCircleView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public FastMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public FastMeasureCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }
}
