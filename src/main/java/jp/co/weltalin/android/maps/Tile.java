/*
 * Holds one map tile's grid slot, layer and image, and paints either the image or a placeholder
 * onto a canvas. Tileset assigns the slot. Start records the requested tile and the layer scale
 * and type in the loadmap fields. SetMapImage stores the image when it arrives and marks the tile
 * for disposal if the slot has since moved. An int lock flag is shared by begin, end and the draw
 * methods: begin polls every 10 ms until the flag is clear, and the draw methods paint the stored
 * image only while it is clear.
 */
package jp.co.weltalin.android.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Tile {
	private Rect src;
	public long loadmap_scale;
	public int loadmap_x;
	public int loadmap_y;
	private byte[] m_byte;
	public Bitmap mapimg = null;
	private Bitmap placeholder = null;
	private int size;
	public int x;
	public int y;
	public String loadmap_type = "";
	public int layer = 4;
	public boolean savePos = false;
	private boolean dispose_flag;
	private int m_record_no;
	private int m_error_code;
	private Paint fill_paint = new Paint();
	private LayerInfo li;
	public int tile_x;
	public int tile_y;
	public int sv_x;
	public int sv_y;
	private long m_time;
	public static int record_max = 30;
	private int lock;
	public boolean httpState = false;
	private MapCtl mctl = null;
	public boolean first_request = false;

	/**
	 * The "back" drawable is the placeholder shown until a tile image arrives; if lookup fails,
	 * placeholder stays null.
	 */
	public Tile(Context con, MapCtl mctl) {
		String szUri = con.getPackageName();
		int id = con.getResources().getIdentifier("back", "drawable", szUri);

		try {
			Resources res = con.getResources();
			placeholder = BitmapFactory.decodeResource(res, id);

		} catch (IllegalArgumentException e) {
		}
		this.mctl = mctl;
	}

	/**
	 * Unlike setMapImage, this skips the loadmap_x/y comparison, so a reassigned slot is never
	 * flagged for disposal.
	 */
	public void setMapImageNoCheck(Bitmap img) {
		begin();

		this.mapimg = img;
		first_request = true;
		end();
	}

	/**
	 * Resets the tile for reuse at a new slot by clearing the lock, disposal flag, record number,
	 * error code and byte buffer; mapimg and first_request keep their previous values.
	 */
	public void Tileset(int x, int y, int tile_x, int tile_y, int tile_size, LayerInfo li) {
		lock = 0;
		this.x = x;
		this.y = y;
		this.li = li;
		this.size = tile_size;
		this.dispose_flag = false;
		this.m_record_no = 0;
		this.m_error_code = 0;
		this.m_byte = null;
		this.tile_x = tile_x;
		this.tile_y = tile_y;
	}

	public void updateBitmap() {
	}

	public LayerInfo getLayerInfo() {
		return li;
	}

	public void setRecordNo(int i) {
		m_record_no = i;
	}

	public int getRecordNo() {
		return m_record_no;
	}

	public long getTime() {
		return m_time;
	}

	public int checkLock() {
		return lock;
	}

	public int getError() {
		return m_error_code;
	}

	public byte[] getByte() {
		return this.m_byte;
	}

	public void setByte(byte[] bites) {
		this.m_byte = bites;
	}

	/**
	 * Drops the image and clears the disposal flag under the lock, so the tile can be drawn again
	 * once a new image is stored.
	 */
	public void dispose() {
		begin();
		m_error_code = 0;
		mapimg = null;
		this.dispose_flag = false;
		end();
	}

	/**
	 * Sleeps in 10 ms steps until lock is 0, then claims it; exceptions are swallowed, so the wait
	 * simply continues.
	 */
	private void begin() {
		while (lock == 1) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		lock = 1;
	}

	private void end() {
		lock = 0;
	}

	/**
	 * Takes no lock, because setMapImage calls it while already holding one, and begin would then
	 * wait forever on lock 1.
	 */
	public void setDispose() {
		m_error_code = 0;
		this.dispose_flag = true;
	}

	/**
	 * The loadmap fields record which tile this load was for; setMapImage compares them with
	 * tile_x/y to detect a slot reassigned in the meantime.
	 */
	public void start() {
		begin();
		m_error_code = 0;
		loadmap_x = tile_x;
		loadmap_y = tile_y;
		loadmap_scale = li.scale;
		loadmap_type = li.type;
		sv_x = this.x;
		sv_y = this.y;
		end();
	}

	public boolean getDispose() {
		return this.dispose_flag;
	}

	public Coordinate getCenterCoordinate() {

		// For size 256 and x 2, min_x is 512 + floor(127.5) = 639 and max_x is 512 + ceil(127.5) =
		// 640, so center_x is 639.5; with an odd size both bounds coincide.
		double min_x = this.x * size + (Math.floor((size - 1) / 2.0));
		double min_y = this.y * size + (Math.floor((size - 1) / 2.0));
		double max_x = this.x * size + (Math.ceil((size - 1) / 2.0));
		double max_y = this.y * size + (Math.ceil((size - 1) / 2.0));
		double center_x = (min_x + max_x) / 2;
		double center_y = (min_y + max_y) / 2;

		DoublePoint wkp = new DoublePoint(center_x, center_y);
		return li.log2LatLon(wkp);
	}

	public void setMapImage(Bitmap img) {
		begin();

		this.mapimg = img;
		// A mismatch means Tileset moved this tile after start, so the arrived image belongs
		// elsewhere and the disposal flag stops it from being drawn.
		if (loadmap_x != this.tile_x || loadmap_y != this.tile_y) {
			this.setDispose();
		}
		// First_request gates drawn: until an image has been set, drawn paints nothing, not even
		// the placeholder.
		first_request = true;
		end();
	}

	public void draw(Canvas g, MapView mapview) {

	}

	/**
	 * Stretches the controller's bigimg over the given rectangle while holding lock; nothing
	 * happens when the canvas or bigimg is null.
	 */
	public void animetile(Canvas g, int left, int top, int width, int height) {
		if (g != null) {
			if (mctl.bigimg != null) {
				lock = 1;
				src = new Rect(0, 0, mctl.bigimg.getWidth(), mctl.bigimg.getHeight());
				Rect dst = new Rect(left, top, width + left, height + top);
				g.drawBitmap(mctl.bigimg, src, dst, null);
				lock = 0;
			}
		}
	}

	/**
	 * Works like drawn but has no first_request gate and no placeholder fallback; it returns true
	 * only when the stored image was painted.
	 */
	public boolean alfadrawn(Canvas g, float x, float y, int alpha) {

		if (lock == 0 && mapimg != null && dispose_flag == false) {
			lock = 1;
			fill_paint.setAlpha(alpha);
			g.drawBitmap(mapimg, x, y, fill_paint);
			lock = 0;
			return true;
		}

		return false;
	}

	public boolean drawn(Canvas g, float x, float y, int alpha) {
		if (first_request) {
			if (lock == 0 && mapimg != null && dispose_flag == false) {
				lock = 1;
				fill_paint.setAlpha(alpha);
				g.drawBitmap(mapimg, x, y, fill_paint);
				lock = 0;
				return true;
			} else {
				// The placeholder is painted only while mctl.animeflg is 0, and false is still
				// returned so callers know the real image was not drawn.
				lock = 1;
				if (mctl.animeflg == 0) {
					g.drawBitmap(placeholder, x, y, fill_paint);
				}
				lock = 0;
			}
		}

		return false;
	}

}
