/*
 * Draws a ball bitmap and the three latest accelerometer readings on a transparent surface, moving
 * the ball according to the tilt it receives. Callers pass sensor events to onSensorChanged, which
 * updates the tilt values and the ball position. A separate drawing thread redraws from those
 * shared fields about every FRAME_INTERVAL_MS; surfaceCreated starts it and surfaceDestroyed joins
 * it. surfaceCreated also sets the ball's clamp bounds and centers it, so positions only mean
 * anything after that callback.
 */
package com.dortenia.remotecontrol.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dortenia.remotecontrol.R;

public class GsensorBallView extends SurfaceView implements SurfaceHolder.Callback,Runnable {
	private static final String TAG="GsensorBallView";
	private final static boolean DEBUG=true;
	private Bitmap unusedBitmap,ballBitmap;
	Paint paint=null,unusedPaint=null;
	SurfaceHolder holder=null;
	boolean ready=false;
	/**
	 * Each frame in run replaces this with the locked surface canvas, and drawFrame draws into
	 * whatever this holds, so drawFrame is only called between lockCanvas and unlockCanvasAndPost.
	 */
	Canvas canvas=null;
	/**
	 * Written on the UI thread by the surface callbacks and read by the drawing loop; volatile so
	 * the loop sees the change to false.
	 */
	volatile boolean running=false;
	private Thread drawingThread;
	private SensorManager sensorManager=null;
	Sensor sensor=null;
	int viewWidth=0,viewHeight=0;
	/**
	 * Largest top-left coordinates that keep the whole bitmap inside the view, set in
	 * surfaceCreated.
	 */
	private int maxX=0,maxY=0;
	private float ballX=-1,ballY=-1;
	private float tiltX,tiltY,tiltZ;
	//new frame will be drawn at this time interval
	public static final int FRAME_INTERVAL_MS=50;
	public GsensorBallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		tiltX=tiltY=tiltZ=0;
		initView();
	}
	
	public GsensorBallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		tiltX=tiltY=tiltZ=0;
		initView();
	}
	
	public GsensorBallView(Context context) {
		super(context);
		tiltX=tiltY=tiltZ=0;
		initView();
	}
	
	private void initView(){
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		holder=this.getHolder();
		this.setZOrderOnTop(true);//important for transparent
		holder.setFormat(PixelFormat.TRANSPARENT);//important for transparent
		holder.addCallback(this);
		canvas=new Canvas();
		paint=new Paint();
		paint.setColor(Color.WHITE);
		ballBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.ball);
	}
	
	private void logDebug(String log){
		if(DEBUG)Log.d(TAG, log);
	}
	/**
	 * Draws one frame: the ball and the current tilt values.
	 * Called from the drawing thread.
	 */
	private void drawFrame(){
		// CLEAR mode erases the previous frame to fully transparent pixels instead of painting
		// over it.
		canvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		canvas.drawBitmap(ballBitmap, ballX, ballY, paint);
		// Text baselines at 20, 40 and 60 pixels stack the three readings down the left edge.
		canvas.drawText(getResources().getString(R.string.x_gsensor, tiltX), 0, 20, paint);
		canvas.drawText(getResources().getString(R.string.y_gsensor, tiltY), 0, 40, paint);
		canvas.drawText(getResources().getString(R.string.z_gsensor, tiltZ), 0, 60, paint);
	}
	/**
	 * Stores the new tilt values and moves the ball, keeping it inside the view.
	 */
	public void onSensorChanged(SensorEvent event){
		tiltX=event.values[SensorManager.DATA_X];
		tiltY=event.values[SensorManager.DATA_Y];
		tiltZ=event.values[SensorManager.DATA_Z];
		// Tilt is scaled by 2 pixels per unit, and X is subtracted while Y is added; for example,
		// a tiltX of 3 moves the ball 6 pixels left.
		ballX=ballX-(tiltX*2);
		ballY=ballY+(tiltY*2);
		// Clamping to 0..maxX and 0..maxY keeps the bitmap fully visible; for example, a ballX of
		// -4 becomes 0.
		if(ballX<0)
			ballX=0;
		else if(ballX>maxX)
			ballX=maxX;
		if(ballY<0)
			ballY=0;
		else if(ballY>maxY)
			ballY=maxY;
	}
	@Override
	public void run() {
		int timeElapsed=0;
		long startTime=0;
		while (running) {
			startTime=System.currentTimeMillis();
			// Locking on the holder makes each frame's lock, draw and post run as one sequence.
			synchronized (holder) {
				canvas=holder.lockCanvas();
				// null while the surface is not valid: that frame is skipped
				if(canvas!=null){
					drawFrame();
					holder.unlockCanvasAndPost(canvas);
				}
			}
			// Example: after a 12 ms frame the inner loop spins with Thread.yield until more than
			// 50 ms have passed since startTime, so frames start at least about 51 ms apart; a
			// frame that takes longer is followed by the next one at once.
			timeElapsed=(int) (System.currentTimeMillis()-startTime);
			// wait until the frame interval has passed
			while (timeElapsed<=FRAME_INTERVAL_MS) {
				timeElapsed=(int) (System.currentTimeMillis()-startTime);
				Thread.yield();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		running=true;
		drawingThread=new Thread(this);
		drawingThread.start();
		viewWidth=this.getWidth();
		viewHeight=this.getHeight();
		// Example: a 480 by 800 view with a 64 pixel ball gives maxX 416 and maxY 736, and a start
		// position of 208, 368; integer division rounds an odd remainder down.
		maxX=viewWidth-ballBitmap.getWidth();
		maxY=viewHeight-ballBitmap.getHeight();
		ballX=(viewWidth-ballBitmap.getWidth())/2;
		ballY=(viewHeight-ballBitmap.getHeight())/2;
		logDebug("surfaceCreated ballStartXY:"+ballX+","+ballY+" ball rect:"+maxX+","+maxY);
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The drawing loop ends after its current frame, before the surface goes.
		running=false;
		try {
			// If this wait is interrupted, the stack trace is printed and the method returns
			// without the thread having finished.
			drawingThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
