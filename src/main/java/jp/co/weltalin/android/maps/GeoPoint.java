package jp.co.weltalin.android.maps;

/**
 * A geographic position in millionths of a degree.
 */
public class GeoPoint {
	/**
	 * 35.5 degrees is held as 35500000.
	 */
	public final int latitudeE6;
	public final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
