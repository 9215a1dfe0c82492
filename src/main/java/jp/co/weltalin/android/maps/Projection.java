/*
 * Declares conversions between geographic points, screen pixels and world pixels, plus tile lookup
 * by screen position and meter scaling.
 */
package jp.co.weltalin.android.maps;

import android.graphics.Point;

public interface Projection {
	public int [] getTileIdPos(int x, int y);

	public Point toPixels(Point in, Point out);

	public GeoPoint fromPixels(int x, int y);

	public float metersToEquatorPixels(float meters);

	public Point toPixels(GeoPoint in, Point out);

	public Point toWorldPixels(GeoPoint in, Point out);

}
