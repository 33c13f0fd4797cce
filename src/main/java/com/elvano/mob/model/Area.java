/*
 * One row of the area mapping: a code for each level from country down to area, held beside the
 * names that IP lookups and POI data use for those levels. The row is a plain mutable holder, and
 * every field stays null until its setter runs.
 */
package com.elvano.mob.model;

/**
 * One row of the area mapping: the codes of each level with the IP names and the POI names.
 */
public class Area {
	private String countryCode;
	private String provinceCode;
	private String cityCode;
	/**
	 * Fourth level code. Only PoiArea has a matching name; IpArea stops at city.
	 */
	private String areaCode;
	private IpArea ipArea;
	private PoiArea poiArea;

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getProvinceCode() {
		return provinceCode;
	}

	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public IpArea getIpArea() {
		return ipArea;
	}

	public void setIpArea(IpArea ipArea) {
		this.ipArea = ipArea;
	}

	public PoiArea getPoiArea() {
		return poiArea;
	}

	public void setPoiArea(PoiArea poiArea) {
		this.poiArea = poiArea;
	}
}
