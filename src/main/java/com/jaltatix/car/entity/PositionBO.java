/*
 * A plain serializable bean for a place. Its coordinates are primitive doubles, so an unset
 * position reads as 0.0, not null as in OrderBO.
 */
package com.jaltatix.car.entity;

import java.io.Serializable;

/**
 * A place: its address, city and province, and its position. It travels in intents.
 */
public class PositionBO implements Serializable {
	/**
	 * Fixed so that a serialized instance still reads back after compatible field changes. It must
	 * change if the fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private String province;
	private String city;
	private String addr;
	private double lat;
	private double lng;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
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
