/*
 * Shows a tall image at the view's full width by decoding only the visible band through a
 * BitmapRegionDecoder, and lets the user drag or fling that band vertically. mRect holds the band
 * in image pixels and mScale converts image pixels to view pixels. onMeasure sets both, onScroll
 * and the Scroller (through computeScroll) move the band, and onDraw decodes and draws it. onTouch
 * sends every event to the GestureDetector and also turns a short tap inside a fixed area of the
 * image into click1 on the LongImageListener. setImage must supply the image before anything is
 * drawn.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

public class TutorialsBigImageView extends View implements
        GestureDetector.OnGestureListener, View.OnTouchListener {
    private int mImageWidth;
    private int mImageHeight;
    private int mViewWidth;
    private int mViewHeight;
    private BitmapRegionDecoder mDecode;
    private Bitmap mBitmap;
    private Rect mRect = new Rect();
    private BitmapFactory.Options mOption = new BitmapFactory.Options();
    private float mScale;
    private GestureDetector mGestureDetector;
    private Scroller mScroller;

    /**
     * Bounds of the tappable area in image pixels. mTop and mBottom are distances up from the
     * image's bottom edge, so mTop is the larger; mLeft and mRight are measured from the left
     * edge. onTouch scales all four by mScale.
     */
    private float mTop = 870; //按钮的高
    private float mBottom = 680; //按钮的低
    private float mLeft = 140; //按钮的左
    private float mRight = 950; //按钮的右

    public TutorialsBigImageView(Context context) {
        this(context, null);
    }

    public TutorialsBigImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TutorialsBigImageView(Context context,
                                 @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, this);
        setOnTouchListener(this);
        mScroller = new Scroller(context);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.isFinished())
            return;
        if (mScroller.computeScrollOffset()) {
            mRect.top = mScroller.getCurrY();
            Rect tmp = mRect;
            // Only top comes from the Scroller, so bottom is rebuilt from the viewport height in
            // image pixels to keep the band the same size.
            tmp.bottom = tmp.top + (int) (mViewHeight / mScale);
            invalidate();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch during a fling stops it in place. Returning true lets the detector keep getting
        // the move and up events that drive scroll and fling.
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDecode == null) {
            return;
        }
        // Passing the previous bitmap as inBitmap lets the decoder reuse its memory rather than
        // allocate a new bitmap each frame. The decoded band is mRect's size in image pixels, and
        // the matrix scales it up to fill the view width.
        mOption.inBitmap = mBitmap;
        mBitmap = mDecode.decodeRegion(mRect, mOption);
        Matrix matrix = new Matrix();
        matrix.setScale(mScale, mScale);
        canvas.drawBitmap(mBitmap, matrix, null);
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Flings mRect.top with the velocity's sign flipped, so a finger moving up moves the band
     * further down the image. y is clamped between 0 and the last top that still fills the view,
     * and computeScroll applies each position per frame.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        //根据用户每秒的滑动速度为条件，控制图片滑动的速度
        mScroller.fling(0, mRect.top, 0, (int) -velocityY, 0, 0, 0,
                mImageHeight - (int) (mViewHeight / mScale));
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewWidth = getMeasuredWidth();
        mViewHeight = getMeasuredHeight();
        mRect.top = 0;
        mRect.left = 0;
        mRect.right = mImageWidth; //图片本身宽度
        // Each layout resets the band to the top of the image. Example: a 1080 by 1920 view and an
        // image 540 wide give mScale 2.0 and a band 960 image pixels tall. Before setImage,
        // mImageWidth is 0 and mDecode is null, so onDraw returns without drawing.
        mScale = (float) mViewWidth / (float) mImageWidth;
        mRect.bottom = (int) (mViewHeight / mScale);
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // Positive distanceY (finger moving up) moves the band down the image. The two clamps
        // below pin it to either end and report reaching that end to the listener.
        mRect.offset(0, (int) distanceY);
        if (mRect.top <= 0) {
            mRect.top = 0;
            mRect.bottom = (int) (mViewHeight / mScale);
            mLongImageListener.top();
        }
        if (mRect.bottom >= mImageHeight) {
            mRect.top = mImageHeight - (int) (mViewHeight / mScale);
            mRect.bottom = mImageHeight;
            mLongImageListener.bottom();
        }

        invalidate();

        return false;
    }

    float mPositionY = 0;
    long mPositionMes = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPositionY = y;
            mPositionMes = System.currentTimeMillis();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            long currentTime = System.currentTimeMillis();
            // A touch counts as a tap only if the finger moved less than 50 px between down and up
            // and the press lasted under 300 ms.
            if (Math.abs(mPositionY - y) < 50) {
                if (currentTime - mPositionMes < 300) {
                    float dd = v.getHeight();  //视图的高度
                    float yy = y;    //点击的位置
                    // Distance of the tap above the view's bottom edge.
                    float ddd = dd - yy;
                    if (mScale == 0) {      //初始化  默认图片的大小 缩放0 解析
                        mScale = (float) mViewWidth / (float) mImageWidth;  //图片解析因子 显示位图宽度 / 真实图片宽度。
                    }

                    float s = mImageHeight - mRect.bottom;  //图片真实的高度中 滑出去的部分。
                    //s * mScale 显示图片中 下降的部分
                    //下面是按钮显示范围

                    float y1 = s * mScale;
                    // pos below is the tap's distance from the image's bottom in view pixels: the
                    // part of the image below the viewport (y1) plus the tap's height above the
                    // view bottom. Example: at scale 2, with 100 image px below the view and a tap
                    // 1500 px up, pos is 1700, inside 1360 to 1740, so click1 fires if x is
                    // between 280 and 1900.
                    float y2 = mTop * mScale;
                    float y3 = mBottom * mScale;
                    float gx = mLeft * mScale;
                    float yy2 = mRight * mScale;
                    float kx = event.getX();
                    if ((kx > gx && kx < yy2) && ddd < y2) {
                        float pos = y1 + ddd;
                        if (y3 < pos && y2 > pos) {
                            if (mLongImageListener != null) {
                                mLongImageListener.click1();
                            }
                        }
                    }

                }
            }
        }


        // Every event, tap or not, still reaches the detector, and its result decides whether this
        // view keeps getting the rest of the gesture.
        return mGestureDetector.onTouchEvent(event);
    }

    public interface LongImageListener {
        void top();

        void bottom();

        void click1();
    }

    public void setImage(InputStream is) {
        // The first pass reads only the dimensions. The same stream is then rewound and given to
        // the region decoder, so it must support mark/reset.
        mOption.inJustDecodeBounds = true;//获取照片的基本参数
        is.mark(Integer.MAX_VALUE);
        BitmapFactory.decodeStream(is, null, mOption);
        mImageWidth = mOption.outWidth; //图片的宽度 W
        mImageHeight = mOption.outHeight; //图片的高度 H
        // inMutable lets the decoded bitmaps be reused through inBitmap in onDraw, and RGB_565
        // stores two bytes per pixel with no alpha.
        mOption.inMutable = true;
        mOption.inPreferredConfig = Bitmap.Config.RGB_565;
        mOption.inJustDecodeBounds = false;//吧权限再设置回来
        try {
            is.reset();
            mDecode = BitmapRegionDecoder.newInstance(is, false);//创建对象
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Triggers onMeasure, so mScale and mRect are recomputed from the new image width.
        requestLayout();
    }

    public void setLongImageListener(LongImageListener longImageListener) {
        mLongImageListener = longImageListener;
    }

    private LongImageListener mLongImageListener;
}
