package com.elvano.mob.model;

/**
 * Kind of names that CNCodeConvertUDF converts: IP area names or POI area names.
 */
public enum AddressType {
	IP, POI
}
