package jp.co.weltalin.android.maps;

/**
 * A map layer: its type and its scale, the width of the whole world in pixels. World pixels are
 * converted to latitude and longitude with the spherical Mercator projection.
 */
public class LayerInfo {
	public long scale;
	public String type;

	public LayerInfo(String type, long scale) {
		this.type = type;
		this.scale = scale;
	}

	public Coordinate log2LatLon(DoublePoint p) {
		// Both divisions are in double; x = scale / 2 gives longitude 0.
		double lon = p.x / scale * 360.0 - 180.0;
		// y = scale / 2 gives latitude 0; y = 0 gives about 85.05, the top edge of the projection.
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * p.y / scale))));
		return new Coordinate(lat, lon);
	}
}
