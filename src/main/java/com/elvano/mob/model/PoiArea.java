/*
 * Holds the four POI name levels, from country down to area, in plain fields with getters and
 * setters. It has one level more than IpArea. Fields stay null until set, and nothing here checks
 * their values.
 */
package com.elvano.mob.model;

/**
 * Country, province, city and area names as POI data gives them.
 */
public class PoiArea {
	private String countryPoi;
	private String provincePoi;
	private String cityPoi;
	private String areaPoi;

	public String getCountryPoi() {
		return countryPoi;
	}

	public void setCountryPoi(String countryPoi) {
		this.countryPoi = countryPoi;
	}

	public String getProvincePoi() {
		return provincePoi;
	}

	public void setProvincePoi(String provincePoi) {
		this.provincePoi = provincePoi;
	}

	public String getCityPoi() {
		return cityPoi;
	}

	public void setCityPoi(String cityPoi) {
		this.cityPoi = cityPoi;
	}

	public String getAreaPoi() {
		return areaPoi;
	}

	public void setAreaPoi(String areaPoi) {
		this.areaPoi = areaPoi;
	}
}
