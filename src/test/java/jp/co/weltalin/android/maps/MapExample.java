package jp.co.weltalin.android.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The example: a map view with one tile showing an image and an overlay that marks its taps.
 */
public final class MapExample {
	/** The overlay: draws a dot where it was last tapped. */
	public static final class Marker extends Overlay {
		public GeoPoint tapped;

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			if (tapped != null) {
				// Draws at a fixed (10, 10), whatever point was tapped.
				canvas.drawCircle(10, 10, 4, new Paint());
			}
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			tapped = p;
			// Returning true consumes the tap, so overlays below this one in overlist do not get
			// it.
			return true;
		}
	}

	public static MapView build(Context context, Bitmap image) {
		MapCtl ctl = new MapCtl();
		Tile tile = new Tile(context, ctl);
		// world tile (1, 1) of a 2x2-tile world of 256-pixel tiles, shown at (0, 0)
		tile.Tileset(1, 1, 0, 0, 256, new LayerInfo("base", 512));
		tile.start();
		tile.setMapImage(image);
		ctl.tiles.add(tile);
		MapView map = new MapView(context, ctl);
		map.overlayView.overlist.add(new Marker());
		return map;
	}
}
