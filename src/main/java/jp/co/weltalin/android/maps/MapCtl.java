package jp.co.weltalin.android.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the map's tile slots and draws each at its screen position (tile_x, tile_y). bigimg is
 * the image a zoom animation scales while animeflg is set; repaint keeps the timer drawing.
 */
public class MapCtl {
	public Bitmap bigimg = null;
	public int animeflg = 0;
	public boolean repaint = false;
	public final List<Tile> tiles = new ArrayList<Tile>();

	public void draw(Canvas g) {
		// Tiles are drawn in list order, so a later tile covers an earlier one where they overlap.
		for (int i = 0; i < tiles.size(); i++) {
			Tile tile = tiles.get(i);
			tile.drawn(g, tile.tile_x, tile.tile_y, 255);
		}
	}
}
