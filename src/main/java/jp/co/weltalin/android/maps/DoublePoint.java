package jp.co.weltalin.android.maps;

/**
 * A point in world pixel coordinates, kept in doubles.
 */
public class DoublePoint {
	public double x;
	/**
	 * y grows southward: log2LatLon gives about 85.05 degrees latitude at y 0.
	 */
	public double y;

	public DoublePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
