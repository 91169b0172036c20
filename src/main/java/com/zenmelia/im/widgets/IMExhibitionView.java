/*
 * Shows a bitmap in an ImageView through its own image matrix, letting the user pan with one
 * finger and pinch with two, and reports taps in bitmap pixel coordinates. onDraw fits the bitmap
 * into the padded view on the first draw after each size change, which also sets the allowed scale
 * range. Touch handling changes the matrix through drawablePostScale and drawableTranslate, which
 * keep scale and the tracked edges in step with it. On release, a chain of Handler messages eases
 * the scale back into range and then slides the image back to cover or center the view, and touch
 * changes are ignored while it runs.
 */
package com.zenmelia.im.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class IMExhibitionView extends ImageView {
	public static final String TAG = "ExhibitionView";
	/**第一次绘制的时候就进行绘制*/
	private boolean first = true;
	/**是否可以滚动*/
	private boolean scrollable = true;
	/**是否可以缩放*/
	private boolean zoomable = true;
	/**是否选中,选中时绘制绿色边框*/
	private boolean hasFrom = false;
	/**两点*/
	private boolean pointFlag;
	/**开始移动*/
	private boolean moveing;
	/**开始缩放*/
	private boolean scaling;
	/**最小缩放比例*/
	private double minScale;
	/**最大缩放比例*/
	private double maxScale;
	/**控件的宽度*/
	private double vWidth;
	/**控件的高度*/
	private double vHeight;
	/**缩放比例*/
	private double scale;
	/**图片宽度*/
	private double dWidth;
	/**图片高度*/
	private double dHeight;
	/**上次的坐标*/
	private double mLastX, mLastY;
	/**按下点的坐标*/
	private double downX,downY;
	/**点击点相对于原来图片的位置*/
	private double clickX,clickY;
	/**上次的两点对角线长度*/
	private double mLastSpace;
	
	/**
	 * Image edges in view coordinates. Only fitCenter, drawablePostScale and drawableTranslate
	 * change them, so they stay in step with the image matrix.
	 */
	private double drawableLeft,drawableTop,drawableRight,drawableBottom;

	/**
	 * Runs as a chain of delayed messages: what 1 to 4 animate the scale, 5 to 8 animate the pan,
	 * and each step posts the next. Message 1 skips straight to 5 when no scale correction is
	 * needed.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		private int delayMillis = 30;
		// s is the per-step scale factor, dx and dy the pan still to apply, ruleScale the clamped
		// target scale.
		private double s = 1;
		private double dx = 0, dy = 0;
		private double ruleScale;
		private Matrix matrix = new Matrix();
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			matrix.set(getImageMatrix());
			switch (msg.what) {
			case 1:
				ruleScale = scale;
				if(scale < minScale){
					ruleScale = minScale;
				}
				if(scale > maxScale){
					ruleScale = maxScale;
				}
				// Ratio needed to reach the clamped scale; a truncated s*100 of 100, a difference
				// under about 1%, counts as none.
				s = ruleScale/scale;
				if((int)(s*100) != 100){
					scaling = true;
					// The fourth root is applied by messages 1, 2 and 3, and message 4 makes up
					// the rest. E.g. scale 0.5 with minScale 1 gives s = 2 and a step of about
					// 1.189; three steps reach about 0.841, then message 4 applies 1/0.841 to land
					// on 1.
					s = Math.sqrt(Math.sqrt(s));
					delayMillis = 30;
					drawablePostScale(matrix,s);
					handler.sendEmptyMessageDelayed(2, delayMillis);
				}else{
					delayMillis = 50;
					handler.sendEmptyMessage(5);
				}
				break;
			case 2:
				drawablePostScale(matrix,s);
				handler.sendEmptyMessageDelayed(3, delayMillis);
				break;
			case 3:
				drawablePostScale(matrix,s);
				handler.sendEmptyMessageDelayed(4, delayMillis);
				break;
			case 4:
				// Recomputed from the live scale rather than reusing the step, so rounding in the
				// earlier steps does not leave the scale off target.
				s = ruleScale/scale;
				drawablePostScale(matrix,s);
				handler.sendEmptyMessageDelayed(5, delayMillis);
				scaling = false;
				break;
			case 5:
				{
					// Pan phase: quarter steps here and in messages 6 and 7, then message 8
					// recomputes the gap and closes it fully.
					move();
					// When the gap truncates to zero on both axes nothing moves, moveing stays
					// false and the chain ends.
					if((int)dx != 0 || (int)dy != 0){
						moveing = true;
						drawableTranslate(matrix,dx/4,dy/4);
						handler.sendEmptyMessageDelayed(6, delayMillis);
					}
				}
				break;
			case 6:
				drawableTranslate(matrix,dx/4,dy/4);
				handler.sendEmptyMessageDelayed(7, delayMillis);
				break;
			case 7:
				drawableTranslate(matrix,dx/4,dy/4);
				handler.sendEmptyMessageDelayed(8, delayMillis);
				break;
			case 8:
				move();
				drawableTranslate(matrix,dx,dy);
				// Cleared because move() only assigns an axis when an edge is out of place, so
				// stale values would otherwise carry into the next chain.
				dx = 0;
				dy = 0;
				moveing = false;
				break;
			}
		}
		
		// Works out the pan that brings the image back: an edge pulled inside the view goes to the
		// view border, and when both edges of an axis are inside, the image is centered on that
		// axis instead. E.g. vWidth 400, left 10, right 370 gives dx = -(380-400)/2 = 10, leaving
		// 20 on each side.
		private void move(){
			if(drawableLeft > 0){
				dx = 0-drawableLeft;
			}
			if(drawableTop > 0){
				dy = 0-drawableTop;
			}
			if(drawableRight < vWidth){
				dx = vWidth-drawableRight;
			}
			if(drawableBottom < vHeight){
				dy = vHeight-drawableBottom;
			}
			if(drawableTop > 0 && drawableBottom < vHeight){
				dy = 0-(drawableBottom+drawableTop-vHeight)/2;
			}
			if(drawableLeft > 0 && drawableRight < vWidth){
				dx = 0-(drawableRight+drawableLeft-vWidth)/2;
			}
		}
	};
	
	public IMExhibitionView(Context context) {
		super(context);
		// Matrix scale type makes the ImageView draw with the matrix passed to setImageMatrix.
		setScaleType(ScaleType.MATRIX);
	}
	
	public IMExhibitionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public IMExhibitionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}
	
	/**
	 * Receives tap positions in bitmap pixels, not view pixels.
	 */
	public interface OnTouch{
		void down(double x, double y);
	}
	
	private OnTouch onTouch = null;
	
	public void setOnTouch(OnTouch onTouch) {
		this.onTouch = onTouch;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		super.onTouchEvent(e);
		Matrix matrix = new Matrix();
		matrix.set(getImageMatrix());
		double x = e.getX();
		double y = e.getY();
		double space = mLastSpace;
		if(e.getPointerCount() > 1){
			double x0 = e.getX(0);
			double y0 = e.getY(0);
			double x1 = e.getX(1);
			double y1 = e.getY(1);
			space = Math.hypot(x1 - x0, y1 - y0);
		}
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			pointFlag = true;
			mLastSpace = space;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// With one finger left, it pans on from where it stands.
			pointFlag = e.getPointerCount() > 2;
			// The pointer still down is the other index; taking its position as the last point
			// stops the pan from jumping on the next move.
			mLastX = e.getX(e.getActionIndex() == 0 ? 1 : 0);
			mLastY = e.getY(e.getActionIndex() == 0 ? 1 : 0);
			break;
		case MotionEvent.ACTION_DOWN:
			// Converts the touch point to bitmap pixels through the current edges and scale, e.g.
			// drawableLeft 20, scale 2 and x 120 give clickX 50.
			clickX = Math.abs((drawableLeft-e.getX())/scale);
			clickY = Math.abs((drawableTop-e.getY())/scale);
			downX = x;
			downY = y;
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (pointFlag) {
				if (zoomable && !scaling && !moveing) {
					// Pinch ratio since the last move, clamped to 0.8..1.2 per event; past 0.7
					// times minScale or 1.3 times maxScale only the reverse direction is applied,
					// and message 1 eases the scale back on release.
					double ts = space / mLastSpace;
					if(ts > 1.2){
						ts = 1.2f;
					}
					if(ts < 0.8){
						ts = 0.8f;
					}
					if(scale*ts < minScale*0.7 && ts < 1){
						ts = 1;
					}
					if(scale*ts > maxScale*1.3 && ts > 1){
						ts = 1;
					}
					mLastSpace = space;
					drawablePostScale(matrix,ts);
				}
			}else{
				if (scrollable && !scaling && !moveing) {
					double tx = x - mLastX;
					double ty = y - mLastY;
					mLastX = x;
					mLastY = y;
					// Caps each step at 50 px, e.g. a step of 60, 80 (length 100) becomes 30, 40.
					double len = Math.hypot(tx, ty);
					if(len > 50){
						tx *= 50/len;
						ty *= 50/len;
					}
					// Once a side shows more than 150 px of empty view, further dragging away from
					// it is dropped on that axis.
					if(drawableLeft > 150 && tx > 0){
						tx = 0;
					}
					if(drawableTop > 150 && ty > 0){
						ty = 0;
					}
					if(vWidth-drawableRight > 150 && tx < 0){
						tx = 0;
					}
					if(vHeight-drawableBottom > 150 && ty < 0){
						ty = 0;
					}
					drawableTranslate(matrix,tx,ty);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap only if the finger ends within 10 px of the down point on both axes; the
			// reported position is the one taken at down.
			if((Math.abs(x-downX) < 10 && Math.abs(y-downY) < 10) && onTouch != null){
				onTouch.down(clickX, clickY);
			}
			pointFlag = false;
			// Starts the snap-back chain at message 1.
			handler.sendEmptyMessageDelayed(1, 30);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A parent took the gesture: no tap, but the same snap-back as on release.
			pointFlag = false;
			handler.sendEmptyMessageDelayed(1, 30);
			break;
		}
		return true;
	}
	
	/**
	 * Scales about the view center: an edge e maps to (e-c)*f+c, and right and bottom are rebuilt
	 * from left or top plus the new scale times the bitmap size. E.g. vWidth 400, left 0 and f 2
	 * give left -200.
	 */
	private synchronized void drawablePostScale(Matrix m,double mScaleFactor) {
		double centerX = vWidth*0.5;
		double centerY = vHeight*0.5;
		m.postScale((float) mScaleFactor,(float) mScaleFactor, (float) centerX,(float) centerY);
		scale = scale * mScaleFactor;
		drawableLeft = (drawableLeft-centerX)*mScaleFactor+centerX;
		drawableTop = (drawableTop-centerY)*mScaleFactor+centerY;
		drawableRight = drawableLeft+scale*dWidth;
		drawableBottom = drawableTop+scale*dHeight;
		setImageMatrix(m);
	}

	/**
	 * Shifts the matrix and the tracked edges by the same amount.
	 */
	private synchronized void drawableTranslate(Matrix m,double tx, double ty) {
		m.postTranslate((float) tx, (float) ty);
		drawableLeft += tx;
		drawableTop += ty;
		drawableRight = drawableLeft+scale*dWidth;
		drawableBottom = drawableTop+scale*dHeight;
		setImageMatrix(m);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if(selected){
			hasFrom = true;
			postInvalidate();
		}else{
			hasFrom = false;
			postInvalidate();
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Fitting waits for a draw because the size is known by then; first is set again by
		// onSizeChanged and kept true by fitCenter while no bitmap is set.
		if(first){
			first = false;
			fitCenter();
		}
		super.onDraw(canvas);
		if(hasFrom){
			// One-pixel green outline; right and bottom come in by one so the stroke lands inside
			// the clip.
			Rect rec = canvas.getClipBounds(); 
			rec.bottom-=1;
			rec.right-=1;
			Paint paint=new Paint();
			paint.setColor(Color.GREEN);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(rec, paint);
		}else{
			Rect rec = canvas.getClipBounds(); 
			rec.left+=1;
			rec.top+=1;
			Paint paint=new Paint();
			paint.setColor(Color.alpha(1));
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(rec, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Forces a refit on the next draw for the new size, dropping any zoom or pan.
		first = true;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Fits the whole bitmap inside the padded area and centers it. The cross-product test picks
	 * the limiting side: a 400×800 view with a 200×200 bitmap fails it, so scale = 400/200 = 2 and
	 * dy = (800-400)/2 = 200. The fit scale becomes minScale and four times it maxScale.
	 */
	private void fitCenter() {
		Bitmap bm = getImageBitmap();
		if(bm != null){
			Matrix matrix = new Matrix();
			matrix.set(getImageMatrix());
			vWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			vHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			dWidth = bm.getWidth();
			dHeight = bm.getHeight();
			double dx = 0, dy = 0;
			if (dWidth * vHeight < vWidth * dHeight) {
				scale = vHeight / dHeight;
				dx = (vWidth - dWidth * scale)*0.5;
			} else {
				scale = vWidth / dWidth;
				dy = (vHeight - dHeight * scale)*0.5;
			}
			setMinScale(scale);
			matrix.setScale((float) scale, (float) scale);
			// Half-pixel offset, matched in the tracked edges below.
			matrix.postTranslate((float)(dx+0.5), (float)(dy+0.5));
			drawableLeft = dx+0.5;
			drawableTop = dy+0.5;
			drawableRight = drawableLeft+scale*dWidth;
			drawableBottom = drawableTop+scale*dHeight;
			setImageMatrix(matrix);
			invalidate();
		}else{
			first = true;
		}
	}
	
	private void setMinScale(double scale){
		minScale = scale;
		maxScale = 4*scale;
	}
	
	private Bitmap getImageBitmap(){
		Drawable drawable = getDrawable();
		// The drawable must be a BitmapDrawable or null; any other type makes the cast throw.
		BitmapDrawable bd = (BitmapDrawable) drawable; 
		Bitmap bm = null;
		if(bd != null){
			bm = bd.getBitmap();
		}
		return bm;
	}
	
	/**
	 * 设置图片是否可滚动
	 * @param scrollable
	 */
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}
	
	/**
	 * 设置是否可以缩放
	 * @param zoomable
	 */
	public void setZoomable(boolean zoomable) {
		this.zoomable = zoomable;
	}
	
	/**
	 * 得到当前显示区域的图像
	 * @return
	 */
	public Bitmap getVisualBitmap(){
		// Maps the visible view area back into bitmap pixels and crops to it, clamped to the
		// bitmap. E.g. drawableLeft -100, displayed width 800, bitmap width 400 and vWidth 400
		// give left 50 and picw 200.
		double dw = drawableRight-drawableLeft;
		double dh = drawableBottom-drawableTop;
		int left = (int) ((0-drawableLeft)/dw*dWidth+0.5);
		int top = (int) ((0-drawableTop)/dh*dHeight+0.5);
		int picw = (int) ((vWidth-drawableLeft)/dw*dWidth+0.5)-left;
		int pich = (int) ((vHeight-drawableTop)/dh*dHeight+0.5)-top;
		Bitmap bitmap = getImageBitmap();
		if(left < 0){
			picw += left;
			left = 0;
		}
		if(top < 0){
			pich += top;
			top = 0;
		}
		int bw = bitmap.getWidth(),bh = bitmap.getHeight();
		if(bw < left+picw){
			picw = bw-left;
		}
		if(bh < top+pich){
			pich = bh-top;
		}
		bitmap = Bitmap.createBitmap(bitmap, left, top, picw, pich);
		return bitmap;
	}
}
