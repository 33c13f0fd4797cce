/*
 * Replacement for org.datanucleus.util.JavaUtils of datanucleus-core 3.2, which Hive's metastore
 * uses. The original compares the minor version number alone, so on JDK 17 ("17.0.x") it takes
 * the JRE for older than 1.3 and the metastore drops every type mapping. It must stand ahead of
 * datanucleus-core on the classpath. Same public static methods, comparing (major, minor) in order.
 */
package org.datanucleus.util;

public class JavaUtils {

	private static final int[] VERSION = parse(System.getProperty("java.version"));

	/** The first two numbers of a version such as "1.8.0_392" or "17.0.15"; a missing one is 0. */
	private static int[] parse(String version) {
		String[] parts = version.split("[^0-9]+");
		int[] numbers = new int[2];
		for (int i = 0; i < numbers.length && i < parts.length; i++) {
			numbers[i] = parts[i].isEmpty() ? 0 : Integer.parseInt(parts[i]);
		}
		return numbers;
	}

	private static int compareTo(String version) {
		int[] other = parse(version);
		return VERSION[0] != other[0] ? Integer.compare(VERSION[0], other[0])
				: Integer.compare(VERSION[1], other[1]);
	}

	public static boolean isJRE1_5OrAbove() {
		return isGreaterEqualsThan("1.5");
	}

	public static boolean isJRE1_6OrAbove() {
		return isGreaterEqualsThan("1.6");
	}

	/** Class files for Java 7 and later carry stack map frames. */
	public static boolean useStackMapFrames() {
		return isJRE1_7OrAbove();
	}

	public static boolean isJRE1_6OrBelow() {
		return compareTo("1.6") <= 0;
	}

	public static boolean isJRE1_7OrAbove() {
		return isGreaterEqualsThan("1.7");
	}

	public static int getJREMajorVersion() {
		return VERSION[0];
	}

	public static int getJREMinorVersion() {
		return VERSION[1];
	}

	public static boolean isGreaterEqualsThan(String version) {
		return compareTo(version) >= 0;
	}

	public static boolean isEqualsThan(String version) {
		return compareTo(version) == 0;
	}
}
