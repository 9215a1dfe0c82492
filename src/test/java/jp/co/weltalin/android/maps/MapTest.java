/*
 * Robolectric tests for the maps package: the example map drawing its tile and passing a tap to
 * its overlay, a Tile's loading states, and overlay dispatch order. Surface stands in for the
 * device's SurfaceHolder and hands out one recorded canvas, so drawing can be checked through the
 * shadow canvas's description.
 */
package jp.co.weltalin.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Bitmap image = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);

	/** The device's surface: hands out a canvas that records what is drawn. */
	static final class Surface implements SurfaceHolder {
		/**
		 * Every lock returns this same canvas, so all drawing accumulates there for the test to
		 * read.
		 */
		final Canvas canvas = new Canvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));

		public Canvas lockCanvas() {
			return canvas;
		}

		public Canvas lockCanvas(Rect dirty) {
			return canvas;
		}

		public void unlockCanvasAndPost(Canvas c) {
		}

		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, 512, 512);
		}

		public android.view.Surface getSurface() {
			return null;
		}
	}

	@Test
	public void theExampleDrawsItsTileAndDeliversATapToItsOverlay() {
		MapView map = MapExample.build(context, image);
		Surface surface = new Surface();
		// Creating the surface draws the map. The description ending in the 256 x 256 bitmap shows
		// the tile image was drawn last, and repaint and the event handler are set up.
		map.tileView.surfaceCreated(surface);
		assertTrue(shadowOf(surface.canvas).getDescription().endsWith("\nBitmap (256 x 256)"));
		assertTrue(map.ctl.repaint);
		assertNotNull(map.mapEventHandler);
		GeoPoint p = new GeoPoint(35500000, 139250000);
		// The tap passes through to the Marker, which keeps the very same GeoPoint object.
		assertTrue(map.overlayView.onTap(p, map));
		assertSame(p, ((MapExample.Marker) map.overlayView.overlist.get(0)).tapped);
	}

	@Test
	public void tilesShowThePlaceholderUntilAnImageArrivesAndDropImagesOfAMovedSlot() {
		MapCtl ctl = new MapCtl();
		Tile tile = new Tile(context, ctl);
		tile.Tileset(0, 0, 10, 20, 256, new LayerInfo("base", 256));
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		// Before start, no image has been asked for, so nothing is drawn.
		assertFalse(tile.drawn(canvas, 10, 20, 255));             // nothing asked for yet
		tile.start();
		// A null image after start draws the placeholder at the tile's position and still reports
		// not drawn.
		tile.setMapImage(null);
		assertFalse(tile.drawn(canvas, 10, 20, 255));             // the placeholder
		assertTrue(shadowOf(canvas).getDescription().contains("drawable/back at (10,20)"));
		tile.start();
		// The slot moves to tile (1, 0) while loading, so the image that arrives belongs to the
		// old slot and is marked for disposal instead of being drawn.
		tile.Tileset(1, 0, 266, 20, 256, tile.getLayerInfo());     // moved while loading
		tile.setMapImage(image);
		assertTrue(tile.getDispose());
		assertFalse(tile.drawn(canvas, 266, 20, 255));
		tile.Tileset(1, 0, 266, 20, 256, tile.getLayerInfo());     // asked for again
		tile.start();
		tile.setMapImage(image);
		assertTrue(tile.drawn(canvas, 266, 20, 255));
		// After a completed load, no lock is left held, and dispose then releases the image.
		assertEquals(0, tile.checkLock());
		tile.dispose();
		assertNull(tile.mapimg);
		// the centre pixel (127.5, 127.5) of the one-tile world lies just off the equator and the
		// meridian
		Coordinate centre = new Tile(context, ctl) {{ Tileset(0, 0, 0, 0, 256, new LayerInfo("base", 256)); }}
				.getCenterCoordinate();
		// Half a pixel of a 256-pixel world is 0.5 / 256 * 360 = 0.703 degrees, west of the
		// meridian because pixel 127.5 lies left of 128.
		assertEquals(0.703, centre.latitude, 0.001);
		assertEquals(-0.703, centre.longitude, 0.001);
	}

	/** An overlay that logs what reaches it and consumes what it is told to. */
	static final class Logged extends Overlay {
		final String name;
		final boolean consume;
		/**
		 * One list is shared by all the overlays, so it records the order in which they are
		 * reached.
		 */
		final List<String> log;

		Logged(String name, boolean consume, List<String> log) {
			this.name = name;
			this.consume = consume;
			this.log = log;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			log.add("draw " + name);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			log.add("touch " + name);
			return consume;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {
			log.add("key " + name);
			return consume;
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			log.add("tap " + name);
			return consume;
		}
	}

	@Test
	public void overlaysDrawAndTakeTouchesInOrderKeysUntilConsumedAndTapsFromTheTop() {
		MapView map = new MapView(context, new MapCtl());
		List<String> log = new ArrayList<String>();
		map.overlayView.overlist.add(new Logged("a", false, log));
		map.overlayView.overlist.add(new Logged("b", true, log));
		map.overlayView.overlist.add(new Logged("c", false, log));
		map.overlayView.onDraw(new Canvas());
		// Touches reach all three overlays even though b consumes, and the result is false. Keys
		// stop at b and return true; taps start from the top, c, and stop at b.
		assertFalse(map.overlayView.onTouch(map, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertTrue(map.overlayView.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, 29), map));
		assertTrue(map.overlayView.onTap(new GeoPoint(0, 0), map));
		assertEquals("[draw a, draw b, draw c, touch a, touch b, touch c, key a, key b, tap c, tap b]",
				log.toString());
		// Destroying the surface turns repaint off.
		map.tileView.surfaceDestroyed(new Surface());
		assertFalse(map.ctl.repaint);
	}
}
