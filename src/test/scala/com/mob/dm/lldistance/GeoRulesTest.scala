/*
 * Checks the geohash and distance UDFs of GeoHashUDF against fixed expected values, and
 * TestIsIn.isIn against a right triangle whose edge points count as inside.
 */
package com.mob.dm.lldistance

import com.mob.dm.lldistance.job.TestIsIn
import com.mob.dm.lldistance.util.GeoHashUDF
import org.apache.spark.sql.Row
import org.junit.Assert._
import org.junit.Test

class GeoRulesTest {

  @Test def geohashCellNeighboursAndCentre(): Unit = {
    assertEquals("u4pruyd", GeoHashUDF.geoHashBase32ByLvUDF.call(7, "57.64911", "10.40744"))
    // own cell, then N, NE, E, SE, S, SW, W, NW
    assertEquals(Row("u4pruyd", "u4pruyf", "u4pruyg", "u4pruye", "u4pruy7", "u4pruy6", "u4pruy3", "u4pruy9",
      "u4pruyc"), GeoHashUDF.geoHashAroundByLvUDF.call(7, "57.64911", "10.40744"))
    assertEquals(Row("42.60498046875", "-5.60302734375"), GeoHashUDF.geoHashCenterByLv.call(5, "42.6", "-5.6"))
  }

  @Test def distanceInMetres(): Unit = {
    // The zero tolerance means each distance must match to the last digit; one degree of latitude
    // along the meridian is expected to give exactly 111319.5 m.
    assertEquals(111319.5, GeoHashUDF.instance.getDistance(0, 0, 1, 0), 0.0)
    assertEquals(210.4, GeoHashUDF.distanceUDF.call("23.144576", "113.29273", "23.146466", "113.29273"), 0.0)
  }

  @Test def pointOnEdgeCountsAsInside(): Unit = {
    // The triangle has corners (0,0), (4,0) and (0,4). (2,0) and (2,2) lie on its edges, and (3,3)
    // and (-1,1) lie outside.
    val xs = Seq(0.0, 4.0, 0.0)
    val ys = Seq(0.0, 0.0, 4.0)
    assertTrue(TestIsIn.isIn(1, 1, xs, ys))
    assertTrue(TestIsIn.isIn(2, 0, xs, ys))
    assertTrue(TestIsIn.isIn(2, 2, xs, ys))
    assertFalse(TestIsIn.isIn(3, 3, xs, ys))
    assertFalse(TestIsIn.isIn(-1, 1, xs, ys))
  }
}
