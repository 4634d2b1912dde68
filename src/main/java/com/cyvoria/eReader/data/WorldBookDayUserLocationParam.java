package com.cyvoria.eReader.data;

public class WorldBookDayUserLocationParam {

	private String X_AUTH_TOKEN;
	private double latitude;
	private double longitude;

	public WorldBookDayUserLocationParam(String X_AUTH_TOKEN, double latitude, double longitude) {
		this.X_AUTH_TOKEN = X_AUTH_TOKEN;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getX_AUTH_TOKEN() {
		return X_AUTH_TOKEN;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

}
