/*
 * Runs the UDFs through SQL as a user would: each test registers a temporary function, selects
 * with it and checks columns of the first row. The polygon test also calls IsPointInPolygon.main
 * and checks that it prints the same flags.
 */
package com.elvano.mob.java.udf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.spark.sql.Row;
import org.junit.Test;

import com.mob.dm.lldistance.JobTestSupport;

/**
 * The UDFs as a user runs them: CREATE TEMPORARY FUNCTION in a HiveContext, then SELECT.
 */
public class HiveUdfTest {

	/**
	 * Three polygons joined by "#", each a run of [x,y] vertices. The expected "0,1,0" puts the
	 * test point in the second polygon only.
	 */
	private static final String POLYGONS = "[104.07037,30.599452],[104.073946,30.599483],[104.074053,30.594991],"
			+ "[104.070442,30.59496]#[104.078432,30.661542],[104.078926,30.662218],[104.077381,30.66339],"
			+ "[104.077327,30.664237],[104.074066,30.664284],[104.074012,30.662513],[104.072422,30.662466],"
			+ "[104.072602,30.66082],[104.076914,30.660595],[104.077606,30.661814],[104.078477,30.661503]#"
			+ "[104.078383,30.700379],[104.078491,30.699797],[104.079264,30.698493],[104.080935,30.698392],"
			+ "[104.080997,30.70031]";

	@Test
	public void cnCodeConvertUdfTurnsNamesToCodesAndBack() {
		JobTestSupport.fillMappingArea();
		// Five-argument calls turn names into codes, with the last argument naming IP or POI in
		// either case. Two-argument calls turn a code back into names.
		Row row = JobTestSupport.sql("CREATE TEMPORARY FUNCTION cn_code AS 'com.elvano.mob.java.udf.CNCodeConvertUDF';"
				+ "SELECT cn_code('China', 'Guangdong', 'Guangzhou', '', 'ip'),"
				+ " cn_code('ChinaPoi', 'GuangdongPoi', 'GuangzhouPoi', 'Tianhe', 'POI'),"
				+ " cn_code('China', 'Guangdong', 'Shenzhen', '', 'ip'),"
				+ " cn_code('440106', 'poi'), cn_code('440100', 'ip'),"
				+ " cn_code('Japan', '', '', '', 'ip'), cn_code('999999', 'ip')").head();
		assertEquals("cn,440000,440100", row.getString(0));
		assertEquals("cn,440000,440100,440106", row.getString(1));
		// A city missing from the mapping shows as the text null in its place, while the known
		// levels still convert.
		assertEquals("cn,440000,null", row.getString(2));
		assertEquals("ChinaPoi,GuangdongPoi,GuangzhouPoi,Tianhe", row.getString(3));
		assertEquals("China,Guangdong,Guangzhou", row.getString(4));
		assertEquals("jp,,", row.getString(5));
		assertEquals("", row.getString(6));
	}

	@Test
	public void isPointInPolygonFlagsEachPolygon() {
		Row row = JobTestSupport.sql("CREATE TEMPORARY FUNCTION in_polygon AS 'com.elvano.mob.java.udf.IsPointInPolygon';"
				+ "SELECT in_polygon('104.074425,30.661519', '" + POLYGONS + "')").head();
		assertEquals("0,1,0", row.getString(0));

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Output from main is caught in this buffer. The old stream is restored in finally, so a
		// failing main cannot leave later output captured.
		System.setOut(new PrintStream(printed, true));
		try {
			IsPointInPolygon.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("0,1,0", printed.toString().trim());
	}
}
