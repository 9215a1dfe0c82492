package jp.co.weltalin.android.maps;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Something drawn over the map. By default it draws nothing and consumes no input.
 */
public class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Subclasses override what they use; false leaves the event unconsumed.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onTrackballEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapView) {
		return false;
	}

	/**
	 * p is the tapped position in millionths of a degree.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
