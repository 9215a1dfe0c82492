/*
 * Transparent SurfaceView that paints the map by handing its canvas to the controller's draw. When
 * the surface is created, it sets repaint and starts the MapView's main timer if there is no event
 * handler yet, then paints one frame. When the surface is destroyed, it clears repaint and
 * detaches any handler.
 */
package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;

public class TileView extends SurfaceView
implements SurfaceHolder.Callback, Runnable {

	private MapCtl mapctl;
	private MapView myview;
	public SurfaceHolder mHolder;

	public TileView(MapCtl mapctl, Context context, MapView mapview) {
		super(context);

		setFocusable(true);
		requestFocus();

		this.mapctl = mapctl;
		
		this.myview = mapview;

		mHolder = getHolder();
		mHolder.addCallback(this);
		// The TRANSPARENT format lets content behind the surface show through wherever the
		// controller draws nothing.
		mHolder.setFormat(PixelFormat.TRANSPARENT);
	}

	public void doDraw(Canvas g) {
		// Save and restore keep any transform or clip the controller applies from outlasting this
		// frame.
		g.save();
		mapctl.draw(g);
		g.restore();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (myview.mapEventHandler == null) {
			myview.ctl.repaint = true;
			myview.startMainTimer();
		}
		Canvas c = holder.lockCanvas();
		doDraw(c);
		holder.unlockCanvasAndPost(c);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		myview.ctl.repaint = false;
		if (myview.mapEventHandler != null) {
			myview.isAttached = false;
			myview.mapEventHandler = null;
		}
	}

	@Override
	public void run() {
	}

	public void test() {
		// Shrinks the view from full size to zero around its top-left corner over three seconds at
		// constant speed.
		ScaleAnimation a = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.f);
		a.setDuration(3000);
		a.setInterpolator(new LinearInterpolator());
		startAnimation(a);
	}

}
