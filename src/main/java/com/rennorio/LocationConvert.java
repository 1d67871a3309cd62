/*
 * Converts a point between BD-09 and GCJ-02 using a fixed offset plus a small sine and cosine
 * wobble in polar form. Each direction undoes the other only approximately, because the wobble is
 * evaluated at the input point's own coordinates.
 */
package com.rennorio;

/**
 * Converts between Baidu's BD-09 and the national GCJ-02 coordinates.
 */
public final class LocationConvert {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	public static class GeoPoint {
		public double latitude, longitude;

		public GeoPoint(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	private LocationConvert() {
	}

	public static GeoPoint bd09ToGcj02(GeoPoint bd) {
		// x is longitude and y latitude, so the sine of the angle gives the latitude, which is
		// passed first to GeoPoint.
		double x = bd.longitude - 0.0065, y = bd.latitude - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new GeoPoint(z * Math.sin(theta), z * Math.cos(theta));
	}

	public static GeoPoint gcj02ToBd09(GeoPoint gcj) {
		double x = gcj.longitude, y = gcj.latitude;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return new GeoPoint(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}
}
