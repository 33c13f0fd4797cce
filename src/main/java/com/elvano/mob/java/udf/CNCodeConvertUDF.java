/*
 * Translates between place names and place codes for Hive queries. It uses a mapping table read
 * from a fixed HDFS warehouse path into two static maps that all instances share. Each table line
 * yields codes for country, province and city, and lines with exactly 15 fields add an area code
 * and a second set of POI names. One map keys codes by names joined from country downward, and the
 * other maps each code to an Area holding only the names down to that code's level. The
 * five-argument evaluate turns names into codes, the two-argument one turns a code back into
 * names, and both reload the table when either map is empty.
 */
package com.elvano.mob.java.udf;

import com.lamfire.utils.StringUtils;
import com.elvano.mob.java.udfdepend.HdfsUtils;
import com.elvano.mob.model.AddressType;
import com.elvano.mob.model.Area;
import com.elvano.mob.model.IpArea;
import com.elvano.mob.model.PoiArea;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.UDF;
import org.apache.hadoop.io.Text;

public class CNCodeConvertUDF extends UDF {
	/**
	 * Raw table lines as read by init; in this class only initMap walks them.
	 */
	private static List<String> lines;
	/**
	 * Code to Area, where each entry keeps names only down to the level of its own code, so a
	 * province code's entry has no city name.
	 */
	private static Map<String, Area> codeAreaMap = new HashMap<String, Area>();
	/**
	 * Joined names to code; a later line with the same key replaces the code stored by an earlier
	 * one.
	 */
	private static Map<String, String> areaCodeMap = new HashMap<String, String>();

	static {
		// Loads the table when the class is first loaded, so evaluate normally finds both maps
		// filled.
		init();
	}

	/**
	 * Re-reading adds to the maps without clearing them, so rows already loaded are simply put
	 * again over their own entries.
	 */
	private static void init() {
		Configuration configuration = new Configuration();
		Path filePath = HdfsUtils
				.getFilePath("/user/hive/warehouse/rp_mobeye_o2o.db/mapping_area");
		lines = HdfsUtils.readLines(filePath, configuration);
		initMap();
	}

	public Text evaluate(String country, String province, String city,
			String area, String addressType) {
		// Retries the load on each call for as long as either map is still empty.
		if (codeAreaMap.size() == 0 || areaCodeMap.size() == 0) {
			init();
		}
		String areaCode = null;
		String result = "";
		String unknownValue = "未知";
		// Blank levels become the unknownValue placeholder so they still form a key: country "CN"
		// with a blank province gives the province key "CN" followed by unknownValue. The area
		// argument gets no such placeholder.
		country = StringUtils.isEmpty(country) ? unknownValue : country;
		province = StringUtils.isEmpty(province) ? unknownValue : province;
		city = StringUtils.isEmpty(city) ? unknownValue : city;

		// Keys are cumulative, built the same way as in initAreaCodeMap: country "CN", province
		// "P" and city "X" give keys "CN", "CNP" and "CNPX".
		province = country + province;
		city = province + city;
		String countryCode = areaCodeMap.get(country);
		String provinceCode = areaCodeMap.get(province);
		String cityCode = areaCodeMap.get(city);
		// The area key is built only for POI with a non-empty area, e.g. "CNPX" plus area "D"
		// gives "CNPXD"; in every other case areaCode stays null.
		if ((AddressType.POI.toString().equalsIgnoreCase(addressType))
				&& StringUtils.isNotEmpty(area)) {
			area = city + area;
			areaCode = areaCodeMap.get(area);
		}
		// Produces "country,province,city" for IP and adds ",area" for POI. A key with no match
		// appears as the text "null". Any other addressType, null too, returns an empty Text.
		if (AddressType.IP.toString().equalsIgnoreCase(addressType)) {
			result = countryCode + "," + provinceCode + "," + cityCode;
		} else if (AddressType.POI.toString().equalsIgnoreCase(addressType)) {
			result = countryCode + "," + provinceCode + "," + cityCode + ","
					+ areaCode;
		}
		return new Text(result);
	}

	/**
	 * Reverse lookup: maps one code to comma-joined names at that code's level. Levels below it
	 * come back as whatever the empty IpArea or PoiArea returns. A code that is not in the table
	 * returns an empty Text.
	 */
	public Text evaluate(String code, String addressType) {
		// Same reload guard as the name-to-code evaluate.
		if (codeAreaMap.size() == 0 || areaCodeMap.size() == 0) {
			init();
		}
		String result = "";
		Area area = codeAreaMap.get(code);
		if (area == null) {
			return new Text(result);
		}
		// The addressType picks which name set is read; a value other than IP or POI returns an
		// empty Text even for a code that is found.
		if (AddressType.IP.toString().equalsIgnoreCase(addressType)) {
			result = area.getIpArea().getCountry() + ","
					+ area.getIpArea().getProvince() + ","
					+ area.getIpArea().getCity();
		} else if (AddressType.POI.toString().equalsIgnoreCase(addressType)) {
			result = area.getPoiArea().getCountryPoi() + ","
					+ area.getPoiArea().getProvincePoi() + ","
					+ area.getPoiArea().getCityPoi() + ","
					+ area.getPoiArea().getAreaPoi();
		}
		return new Text(result);
	}

	/**
	 * Every line feeds both maps from the same split fields, so the two maps are built from the
	 * same rows.
	 */
	private static void initMap() {
		for (String line : lines) {
			// Fields are separated by the \001 control character. Empty trailing fields are kept.
			String[] fields = line.split("\001", -1);
			initCodeAreaMap(fields);
			initAreaCodeMap(fields);
		}
	}

	/**
	 * IP names always register three keys. A 15-field row also registers its POI names under the
	 * same country, province and city codes, plus a fourth, area-level key for the area code.
	 */
	private static void initAreaCodeMap(String[] fields) {
		Area area = initArea(fields);
		String ipCountry = area.getIpArea().getCountry();
		String ipProvince = ipCountry + area.getIpArea().getProvince();
		String ipCity = ipProvince + area.getIpArea().getCity();
		areaCodeMap.put(ipCountry, area.getCountryCode());
		areaCodeMap.put(ipProvince, area.getProvinceCode());
		areaCodeMap.put(ipCity, area.getCityCode());
		// Shorter rows have no POI names or area code, so no POI keys are added for them.
		if (fields.length == 15) {
			String poiCountry = area.getPoiArea().getCountryPoi();
			String poiProvince = poiCountry + area.getPoiArea().getProvincePoi();
			String poiCity = poiProvince + area.getPoiArea().getCityPoi();
			String poiArea = poiCity + area.getPoiArea().getAreaPoi();
			areaCodeMap.put(poiCountry, area.getCountryCode());
			areaCodeMap.put(poiProvince, area.getProvinceCode());
			areaCodeMap.put(poiCity, area.getCityCode());
			areaCodeMap.put(poiArea, area.getAreaCode());
		}
	}

	/**
	 * Adds one Area for each non-empty code in the row, each a fresh object that copies the IP and
	 * POI names only down to that code's level. Empty names are left unset rather than copied.
	 */
	private static void initCodeAreaMap(String[] fields) {
		Area area = initArea(fields);
		String countryCode = area.getCountryCode();
		String provinceCode = area.getProvinceCode();
		String cityCode = area.getCityCode();
		String areaCode = area.getAreaCode();
		if (StringUtils.isNotEmpty(countryCode)) {
			Area areaCountry = new Area();
			IpArea ipAreaCountry = new IpArea();
			PoiArea poiAreaCountry = new PoiArea();
			if (StringUtils.isNotEmpty(area.getIpArea().getCountry())) {
				ipAreaCountry.setCountry(area.getIpArea().getCountry());
			}
			if (StringUtils.isNotEmpty(area.getPoiArea().getCountryPoi())) {
				poiAreaCountry.setCountryPoi(area.getPoiArea().getCountryPoi());
			}
			areaCountry.setCountryCode(countryCode);
			areaCountry.setIpArea(ipAreaCountry);
			areaCountry.setPoiArea(poiAreaCountry);
			codeAreaMap.put(countryCode, areaCountry);
		}
		if (StringUtils.isNotEmpty(provinceCode)) {
			Area areaProvince = new Area();
			IpArea ipAreaProvince = new IpArea();
			PoiArea poiAreaProvince = new PoiArea();
			if (StringUtils.isNotEmpty(area.getIpArea().getCountry())) {
				ipAreaProvince.setCountry(area.getIpArea().getCountry());
			}
			if (StringUtils.isNotEmpty(area.getIpArea().getProvince())) {
				ipAreaProvince.setProvince(area.getIpArea().getProvince());
			}
			if (StringUtils.isNotEmpty(area.getPoiArea().getCountryPoi())) {
				poiAreaProvince.setCountryPoi(area.getPoiArea().getCountryPoi());
			}
			if (StringUtils.isNotEmpty(area.getPoiArea().getProvincePoi())) {
				poiAreaProvince
						.setProvincePoi(area.getPoiArea().getProvincePoi());
			}
			areaProvince.setProvinceCode(provinceCode);
			areaProvince.setIpArea(ipAreaProvince);
			areaProvince.setPoiArea(poiAreaProvince);
			codeAreaMap.put(provinceCode, areaProvince);
		}
		if (StringUtils.isNotEmpty(cityCode)) {
			Area areaCity = new Area();
			IpArea ipAreaCity = new IpArea();
			PoiArea poiAreaCity = new PoiArea();
			if (StringUtils.isNotEmpty(area.getIpArea().getCountry())) {
				ipAreaCity.setCountry(area.getIpArea().getCountry());
			}
			if (StringUtils.isNotEmpty(area.getIpArea().getProvince())) {
				ipAreaCity.setProvince(area.getIpArea().getProvince());
			}
			if (StringUtils.isNotEmpty(area.getIpArea().getCity())) {
				ipAreaCity.setCity(area.getIpArea().getCity());
			}
			if (StringUtils.isNotEmpty(area.getPoiArea().getCountryPoi())) {
				poiAreaCity.setCountryPoi(area.getPoiArea().getCountryPoi());
			}
			if (StringUtils.isNotEmpty(area.getPoiArea().getProvincePoi())) {
				poiAreaCity
						.setProvincePoi(area.getPoiArea().getProvincePoi());
			}
			if (StringUtils.isNotEmpty(area.getPoiArea().getCityPoi())) {
				poiAreaCity.setCityPoi(area.getPoiArea().getCityPoi());
			}
			areaCity.setProvinceCode(provinceCode);
			areaCity.setIpArea(ipAreaCity);
			areaCity.setPoiArea(poiAreaCity);
			codeAreaMap.put(cityCode, areaCity);
		}
		if (StringUtils.isNotEmpty(areaCode)) {
			Area areaArea = new Area();
			IpArea ipAreaArea = new IpArea();
			PoiArea poiAreaArea = new PoiArea();
			if (StringUtils.isNotEmpty(area.getIpArea().getCountry())) {
				ipAreaArea.setCountry(area.getIpArea().getCountry());
			}
			if (StringUtils.isNotEmpty(area.getIpArea().getProvince())) {
				ipAreaArea.setProvince(area.getIpArea().getProvince());
			}
			if (StringUtils.isNotEmpty(area.getIpArea().getCity())) {
				ipAreaArea.setCity(area.getIpArea().getCity());
			}
			if (StringUtils.isNotEmpty(area.getPoiArea().getCountryPoi())) {
				poiAreaArea.setCountryPoi(area.getPoiArea().getCountryPoi());
			}
			if (StringUtils.isNotEmpty(area.getPoiArea().getProvincePoi())) {
				poiAreaArea
						.setProvincePoi(area.getPoiArea().getProvincePoi());
			}
			if (StringUtils.isNotEmpty(area.getPoiArea().getCityPoi())) {
				poiAreaArea.setCityPoi(area.getPoiArea().getCityPoi());
			}
			if (StringUtils.isNotEmpty(area.getPoiArea().getAreaPoi())) {
				poiAreaArea.setAreaPoi(area.getPoiArea().getAreaPoi());
			}
			areaArea.setProvinceCode(provinceCode);
			areaArea.setIpArea(ipAreaArea);
			areaArea.setPoiArea(poiAreaArea);
			codeAreaMap.put(areaCode, areaArea);
		}
	}

	/**
	 * Reads fixed positions: 4 to 6 are the IP country, province and city, and 7 to 9 are the
	 * country, province and city codes. With exactly 15 fields, 10 is the area code and 11 to 14
	 * are the POI names. A line with fewer than ten fields makes these index reads throw.
	 */
	private static Area initArea(String[] fields) {
		Area area = new Area();
		IpArea ipArea = new IpArea();
		PoiArea poiArea = new PoiArea();
		ipArea.setCountry(fields[4]);
		ipArea.setProvince(fields[5]);
		ipArea.setCity(fields[6]);
		if (fields.length == 15) {
			poiArea.setCountryPoi(fields[11]);
			poiArea.setProvincePoi(fields[12]);
			poiArea.setCityPoi(fields[13]);
			poiArea.setAreaPoi(fields[14]);
			area.setAreaCode(fields[10]);
		}
		// Codes are set after the length check, so rows of 10 to 14 fields still get all three
		// codes but no area code.
		area.setCountryCode(fields[7]);
		area.setProvinceCode(fields[8]);
		area.setCityCode(fields[9]);
		area.setIpArea(ipArea);
		area.setPoiArea(poiArea);
		return area;
	}

}
