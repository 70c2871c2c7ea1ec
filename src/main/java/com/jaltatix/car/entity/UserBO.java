package com.jaltatix.car.entity;

/**
 * The passenger (phone number, password, text or voice mode), or a car near by (its position).
 */
public class UserBO {
	private String phoneNum;
	/**
	 * Held as given.
	 */
	private String password;
	private int mode;
	/**
	 * lat and lng are set only for a car near by; 0 otherwise.
	 */
	private double lat;
	private double lng;

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
