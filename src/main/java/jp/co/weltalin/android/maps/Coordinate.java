/*
 * Holds one latitude and longitude pair in degrees, as LayerInfo.log2LatLon produces it.
 */
package jp.co.weltalin.android.maps;

/**
 * A geographic position in degrees.
 */
public class Coordinate {
	public double latitude;
	public double longitude;

	public Coordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
