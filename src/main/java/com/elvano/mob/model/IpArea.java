/*
 * Holds the three name levels an IP lookup gives, as plain fields with getters and setters. Unlike
 * PoiArea, it has no area level.
 */
package com.elvano.mob.model;

/**
 * Country, province and city names as IP lookups give them.
 */
public class IpArea {
	private String country;
	private String province;
	private String city;

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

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
}
