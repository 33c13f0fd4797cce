/*
 * Stand-in for com.lamfire.utils.StringUtils (lamfire utils), which no registry here serves. Only
 * the members that CNCodeConvertUDF calls; both hand on to commons-lang3.
 */
package com.lamfire.utils;

public class StringUtils {

	/** True for null or "". */
	public static boolean isEmpty(String value) {
		return org.apache.commons.lang3.StringUtils.isEmpty(value);
	}

	public static boolean isNotEmpty(String value) {
		return org.apache.commons.lang3.StringUtils.isNotEmpty(value);
	}
}
