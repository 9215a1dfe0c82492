package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.widget.FrameLayout;

/**
 * The map: its tiles drawn by a TileView through the MapCtl, and an OverlayView above them. Once
 * the tile surface exists, the main timer repaints the tiles while ctl.repaint is set.
 */
public class MapView extends FrameLayout {
	private static final int TIMER_MS = 100;

	public MapCtl ctl;
	public Handler mapEventHandler = null;
	public boolean isAttached = false;
	public final TileView tileView;
	public final OverlayView overlayView;

	public MapView(Context context, MapCtl ctl) {
		super(context);
		this.ctl = ctl;
		tileView = new TileView(ctl, context, this);
		overlayView = new OverlayView(this, context);
		addView(tileView);
		addView(overlayView);
	}

	public void startMainTimer() {
		// The Handler posts to the looper of the thread calling startMainTimer, which must have
		// one.
		final Handler handler = new Handler();
		mapEventHandler = handler;
		isAttached = true;
		handler.postDelayed(new Runnable() {
			public void run() {
				// A handler that surfaceDestroyed has dropped stops here.
				if (mapEventHandler == handler && ctl.repaint) {
					// lockCanvas gives null while the surface does not exist; that tick then only
					// reschedules.
					Canvas c = tileView.mHolder.lockCanvas();
					if (c != null) {
						tileView.doDraw(c);
						tileView.mHolder.unlockCanvasAndPost(c);
					}
					// Rescheduled only inside the check: once repaint is cleared or the handler is
					// replaced, the loop ends until startMainTimer runs again.
					handler.postDelayed(this, TIMER_MS);
				}
			}
		}, TIMER_MS);
	}
}
