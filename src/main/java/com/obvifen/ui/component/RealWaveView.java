/*
 * Draws a live ECG trace on a transparent SurfaceView from streamed batches of points. startWork
 * registers bleDataStream on ecgTest.listenerV and creates a single-thread executor, and each
 * batch is queued there and drawn by doDraw. doDraw repaints only a narrow strip at column drawN,
 * so the pen sweeps across the screen and overwrites the older trace. onMeasure must run first,
 * because measureSize sets baseLine, pxInMM, wavePagePoint and intervalPix. flag is set in
 * surfaceCreated and cleared in surfaceDestroyed, which gates new draws; release unregisters the
 * listener, shuts the executor down and clears the surface.
 */
package com.obvifen.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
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

/**
 * 心电实时波形展示
 */
public class RealWaveView extends SurfaceView implements SurfaceHolder.Callback {

	private float baseLine;// 波形基线

	/**
	 * Set in measureSize as measuredHeight / 40 in integer arithmetic, so a 500 px height gives
	 * 12, not 12.5.
	 */
	private float pxInMM;// 每毫米的像素

	private EcgTestBase ecgTest;

	private Canvas canvas;

	private SurfaceHolder mholder;

	private String TAG = "RealTimeWaveView";

	/**
	 * Single thread, so doDraw calls run one at a time and drawN, oldVal and sum_point change on
	 * only that thread; null before startWork and after release.
	 */
	ExecutorService drawServer = null;
	/**
	 * Column index of the pen: x = drawN * intervalPix, wrapping to 0 at wavePagePoint.
	 */
	int drawN = 0;

	private int measuredWidth = 0; // view的实际宽度
	private int measuredHeight = 0;// view的实际高度

	private Paint mPaint = null;
	private Paint pacePaint = null;
	private float intervalPix = 0;
	public double zengyi = 1;// 振幅参数

	private int wavePagePoint = 0;
	private int sum_point = 0;

	/**
	 * Screen y of the previous point; 0 means there is no previous point yet.
	 */
	private float oldVal;

	protected boolean isOpenPACE = false;
	
	/**
	 * True while the surface exists; onStreamData drops batches when it is false.
	 */
	boolean flag = true;

	public RealWaveView(Context context) {
		super(context);
		Init();
	}

	public RealWaveView(Context context,EcgTestBase ecgTest) {
		super(context);
		this.ecgTest = ecgTest;
		Init();
	}

	public RealWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Init();
	}

	public RealWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		Init();
	}

	private void Init() {
		UserModel mTestUserModel = LienBaseApplication.getInstance().getUserModel();
		// Pacemaker mode stays false unless a user model with a non-null isPaceMaker exists.
		if (mTestUserModel != null && mTestUserModel.isPaceMaker != null) {
			isOpenPACE = LienBaseApplication.getInstance().getUserModel().isPaceMaker;
		}

		mholder = getHolder();

		// Top Z-order plus a TRANSPARENT format lets the trace overlay whatever lies behind the
		// view.
		setZOrderOnTop(true);// 把画布放置最上层
		mholder.setFormat(PixelFormat.TRANSPARENT);// 设置背景透明

		mholder.addCallback(this);

		initPaint();

	}

	/**
	 * Reads exactly entries 0 to 2 of points, so a batch needs at least three entries; a null
	 * entry still advances the column without drawing.
	 */
	final void doDraw(OutPointsInfo[] points) {// 线程运行

		// 绘制指定区域 参数为屏幕上需要显示的矩 形区域,当参数为null时 ，对整个SurfaceView 重画
		Rect mRect = new Rect();
		// 计算矩形边际
		mRect.left = (int) (intervalPix * drawN);
		mRect.top = 0;
		mRect.bottom = measuredHeight;
		mRect.right = mRect.left + 38;
		if (mholder == null) {
			return;
		}
		canvas = mholder.lockCanvas(mRect);// 关键:获取画布
		if (canvas == null) {
			return;
		}
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		for (int i = 0; i < 3; i++) {
			// 这里可以设置取值点，以便调整跑纸速度
			if (points[i] != null) {
				float val = points[i].ecgPoint[0];
				
				sum_point++;

				// With val 100 this gives 4.8828 mm, and with pxInMM 12 that is about 58.6 px.
				float yTop = (float) ((val * 4.8828) / 1000) * 10;// 取值换算为毫米，再乘以毫米像素点位
				yTop = yTop * pxInMM;
				// Screen y grows downward, so positive values are drawn above baseLine.
				float newVal = baseLine - yTop;

				// A real previous y of exactly 0 is treated the same way and restarts from
				// baseLine.
				if (oldVal == 0) {
					oldVal = baseLine;
				}
				// When pnSQA[0] is 1 the point is drawn flat at baseLine and gets no pace marker.
				if (points[i].pnSQA[0] == 1) {
					newVal = baseLine;
				}
				canvas.drawLine((int) (drawN * intervalPix), oldVal, (int) ((drawN + 1) * intervalPix), newVal, mPaint);// 画线
				if (points[i].pnSQA[0] != 1 && points[i].nIsPACE == true) {
					// 画起搏点
					Rect paceRect = new Rect();
					// Pace marker is a 2 px bar at fixed y 20 to 80, independent of view height.
					paceRect.left = (int) (drawN * intervalPix);
					paceRect.right = (int) (drawN * intervalPix + 2);
					paceRect.top = 20;
					paceRect.bottom = 80;
					canvas.drawRect(paceRect, pacePaint);
					Log.d("WaveView", "draw pace");
				}
				oldVal = newVal;
			}

			// Skipped entries leave oldVal unchanged, so the next segment starts from the last
			// drawn y.
			drawN++;
		}

		// Wrap is checked after all three steps, so drawN can pass wavePagePoint by up to 2; with
		// 250, 249 goes to 252 and then to 0.
		if (drawN >= wavePagePoint) {
			drawN = 0;
		}

		mholder.unlockCanvasAndPost(canvas);// 完成一次绘制,并将数据显示
	}

	private void initPaint() {
		// 普通实时脉搏画笔
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);// STROKE 描边 FILL 填充
		mPaint.setStrokeWidth(2);// 画笔宽度
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setAntiAlias(true);// 抗锯齿
		mPaint.setColor(getResources().getColor(R.color.measure_circle_wave_color));// 画笔颜色

		pacePaint = new Paint();
		pacePaint.setStyle(Paint.Style.FILL_AND_STROKE);// STROKE 描边 FILL 填充
		pacePaint.setStrokeWidth(5);// 画笔宽度
		pacePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		pacePaint.setColor(Color.BLACK);// 画笔颜色

	}

	/**
	 * UNSPECIFIED gets 200 px; AT_MOST falls through and takes the spec size like EXACTLY.
	 */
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

	// 划线所需数值计算,放在测量前，方便更改设置
	private int gridCount = 8;// 一屏分几格，每格5毫米

	/**
	 * Example: height 480 and width 1080 give baseLine 240, pxInMM 12, 90 mm wide, 3.6 s at 25 mm
	 * per second, wavePagePoint (int)(3.6*500/4) = 450 and intervalPix 2.4.
	 */
	private void measureSize() {
		baseLine = measuredHeight / 2;// 波形水平中间轴线y坐标位置
		Log.i(TAG, "baseLine=" + baseLine);
		int totGridCount = gridCount * 5;
		Log.i(TAG, "heightInMM=" + totGridCount);
		pxInMM = measuredHeight / totGridCount;// 每毫米的像素
		Log.i(TAG, "pxInMM=" + pxInMM);

		float totInMM = measuredWidth / pxInMM;

		Log.i(TAG, "widthInMM=" + totInMM);// 一屏有多少毫米
		float second = totInMM / 25;// 一屏包含多少秒钟
		wavePagePoint = (int) (second * 500 / 4);// 一屏显示的点数
		Log.i(TAG, "All points size in screen " + wavePagePoint);
		intervalPix = measuredWidth * 1.0f / wavePagePoint;// 一个点间隔的像素
		Log.i(TAG, "Every points space " + intervalPix);
	}
	
	/**
	 * ecgTest must already be set, by the constructor or by startWork.
	 */
	public void addBleDataStreamListener(){
		this.ecgTest.listenerV.addListener(bleDataStream);
	}

	public void removeBleDataStreamListener(){
		if(this.ecgTest!=null && this.ecgTest.listenerV!=null){
			this.ecgTest.listenerV.removeListener(bleDataStream);
		}
	}

	/**
	 * Clears the whole view and restarts the pen at the left edge; oldVal is kept.
	 */
	public void clearCanvas(){
		Rect mRect = new Rect();

		mRect.left = 0;
		mRect.top = 0;
		mRect.bottom = measuredHeight;
		mRect.right = measuredWidth;
		if (mholder != null) {
			canvas = mholder.lockCanvas(mRect);// 关键:获取画布
			if (canvas != null) {
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				mholder.unlockCanvasAndPost(canvas);// 完成一次绘制,并将数据显示
			}
		}
		drawN = 0;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measuredWidth = measure(widthMeasureSpec);
		measuredHeight = measure(heightMeasureSpec);

		Log.i(TAG, "measuredWidth=" + measuredWidth + ",measuredHeight=" + measuredHeight);

		setMeasuredDimension(measuredWidth, measuredHeight);// 设置view的高宽
		
		measureSize();
		
	}
	
	public void release(){
		// Unregistering first stops new tasks; shutdown rejects further tasks but lets queued ones
		// still run.
		removeBleDataStreamListener();
		if(drawServer!=null){
			drawServer.shutdown();
			drawServer = null;
		}
		clearCanvas();
	}

	/**
	 * 蓝牙数据流接收回调
	 */
	public StreamDataListener<OutPointsInfo> bleDataStream = new StreamDataListener<OutPointsInfo>(){

		@Override
		public void connectionLoss() {
		}



		@Override
		public void onStreamData(final OutPointsInfo[] data) {
			// Batches that arrive before startWork or while the surface is gone are dropped, not
			// queued.
			if(flag && drawServer!=null){
				drawServer.execute(new Runnable() {
					@Override
					public void run() {
						// Null or empty batches are ignored.
						if(data!=null && data.length != 0){
							doDraw(data);
						}
					}
				});
			}
		}

	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surfaceCreated");

		// 关键:获取画布
		canvas = holder.lockCanvas();

		// Clears the whole surface once so no stale pixels show before the first strip is drawn.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		// 完成一次绘制,并将数据显示
		holder.unlockCanvasAndPost(canvas);
		flag = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surfaceDestroyed");
		flag = false;
	}
	public void startWork(EcgTestBase ecgTest){
		// The listener is added before the executor exists; batches that arrive in between fail
		// the null check in onStreamData and are lost.
		this.ecgTest = ecgTest;
		
		addBleDataStreamListener();
		drawServer = Executors.newSingleThreadExecutor();
	}

}
