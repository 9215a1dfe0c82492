/*
 * Provides a transparent SurfaceView that sits over a MapView, holds an ordered list of overlays,
 * and passes drawing and input to them. Drawing follows list order. Key and trackball events go
 * front to back and stop at the first overlay that returns true. Taps go back to front. Touch
 * events reach every overlay.
 */
package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class OverlayView extends SurfaceView implements SurfaceHolder.Callback {

	private MapView myview;
	public List<Overlay> overlist = new ArrayList();
	private SurfaceHolder smHolder;
	private int chk = 0;
	public Handler mHandler = new Handler();

	public OverlayView(MapView myview, Context context) {
		super(context);
		this.myview = myview;
		setFocusable(true);
		requestFocus();
		smHolder = getHolder();
		smHolder.addCallback(this);
		// A transparent pixel format lets the surface show what lies beneath wherever the overlays
		// draw nothing.
		smHolder.setFormat(PixelFormat.TRANSPARENT);
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < overlist.size(); i++) {
			Overlay over = overlist.get(i);
			over.draw(canvas, myview, false);
		}
	}

	public boolean onTouch(MapView view, MotionEvent ev) {
		for (int i = 0; i < overlist.size(); i++) {
			Overlay over = overlist.get(i);
			// Every overlay gets the event whatever it returns, and the stored myview is passed
			// rather than the view argument. Returning false tells the caller that nothing
			// consumed the touch.
			over.onTouchEvent(ev, myview);
		}
		return false;
	}

	public boolean onTrackballEvent(MapView view, MotionEvent ev) {
		for (int i = 0; i < overlist.size(); i++) {
			Overlay over = overlist.get(i);
			if (over.onTrackballEvent(ev, view)) {
				return true;
			}
		}
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, MapView view) {
		for (int i = 0; i < overlist.size(); i++) {
			Overlay over = overlist.get(i);
			if (over.onKeyDown(keyCode, event, view)) {
				return true;
			}
		}
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event, MapView view) {
		for (int i = 0; i < overlist.size(); i++) {
			Overlay over = overlist.get(i);
			if (over.onKeyUp(keyCode, event, view)) {
				return true;
			}
		}
		return false;
	}

	public boolean onTap(GeoPoint geoPt, MapView view) {
		// Walking backwards gives the last-added overlay the first chance: with three overlays,
		// index 2 is tried before index 0.
		for (int i = overlist.size() - 1; i >= 0; i--) {
			Overlay over = overlist.get(i);
			if (over.onTap(geoPt, view)) {
				return true;
			}
		}
		return false;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		smHolder = holder;
		// The surface is painted here only while chk is 1. Each lockCanvas call is paired with
		// unlockCanvasAndPost so that the frame is posted.
		if (chk == 1) {
			Canvas canvas = smHolder.lockCanvas();
			onDraw(canvas);
			smHolder.unlockCanvasAndPost(canvas);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
