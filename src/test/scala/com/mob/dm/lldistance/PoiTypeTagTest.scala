/*
 * Checks the PoiTypeTag jobs and FindPoiTypeBaseOnLbs on P1 and P2. The object fills the points,
 * the old POI table and the new one once before the tests. P1 should get the nearest POI of each
 * type within 200 m, with empty strings where a type has none in range. P2 should get nulls or no
 * row at all.
 */
package com.mob.dm.lldistance

import com.mob.dm.lldistance.JobTestSupport._
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

object PoiTypeTagTest {
  @BeforeClass def fillPoisAndPoints(): Unit = {
    sql("CREATE TABLE IF NOT EXISTS test.lbs_points (lat string, lon string)")
    fill(
      "test.lbs_points" -> Seq(P1, P2),
      "ext_ad_dmp.dw_base_poi_l1_geohash" -> POIS.map(poi => Seq(g(7, poi), poi(0), poi(1), poi(2), poi(4))),
      "ext_ad_dmp.dw_base_poi_l1_geohash_new" -> newPoiRows)
  }
}

class PoiTypeTagTest {

  private val lbs = "SELECT lat,lon FROM test.lbs_points"
  /**
   * Structs are shown as Hive prints them, with coordinates to six decimals.
   */
  private val nearest = "[23.144576,113.292200,near_home]"
  private val shop = "[23.145000,113.293000,shop]"

  private def typesOf(table: String): Seq[String] =
    sql(s"SELECT lat, type_1, type_2, type_3, type_4 FROM $table ORDER BY lat").map(_.mkString(","))

  @Test def poiTypeTagKeepsTheNearestPoiOfEachTypeForEveryPoint(): Unit = {
    // the nearest POI of type 1 lies across the west edge of P1's level-7 cell
    assertNotEquals(g(7, P1), g(7, POIS(1)))
    // The arguments are the POI query, the point query, the map-join flag, the partition count,
    // the output table and the distance.
    runJob(PoiTypeTag.main, "SELECT g7,lat,lon,name,type_id FROM ext_ad_dmp.dw_base_poi_l1_geohash", lbs,
      "true", "4", "test.poi_type_tag_out", "200.0")
    // type_2 is empty because office lies 210.4 m away, and type_4 is empty because no POI has
    // that type.
    assertEquals(Seq(s"23.144576,$nearest,[,,],$shop,[,,]", "36.178250,null,null,null,null"),
      typesOf("test.poi_type_tag_out"))
  }

  @Test def poiTypeTagNotNullDropsPointsWithoutPoi(): Unit = {
    runJob(PoiTypeTagNotNull.main, "SELECT g7,lat,lon,name,type_id FROM ext_ad_dmp.dw_base_poi_l1_geohash", lbs,
      "false", "4", "test.poi_type_tag_not_null_out", "200.0")
    // The same row for P1, while P2, with no POI in range, is dropped.
    assertEquals(Seq(s"23.144576,$nearest,[,,],$shop,[,,]"), typesOf("test.poi_type_tag_not_null_out"))
  }

  @Test def poiTypeTagNewCarriesThePoiTypeText(): Unit = {
    // This query also selects type, so each struct carries a fourth field.
    runJob(PoiTypeTagNew.main, "SELECT g7,lat,lon,name,type_id,type FROM ext_ad_dmp.dw_base_poi_l1_geohash_new", lbs,
      "true", "4", "test.poi_type_tag_new_out", "200.0")
    assertEquals(Seq("23.144576,[23.144576,113.292200,near_home,residential],[,,,],[23.145000,113.293000,shop,shopping],[,,,]",
      "36.178250,null,null,null,null"), typesOf("test.poi_type_tag_new_out"))
  }

  @Test def findPoiTypeBaseOnLbsPrintsTheCachedRows(): Unit = {
    val printed = stdout(runJob(FindPoiTypeBaseOnLbs.main))
    // The matched text shows lat and lon followed by all ten type columns.
    assertTrue(printed, printed.contains(s",23.144576,113.29273,$nearest,[,,],$shop,[,,],[,,],"))
    assertTrue(printed, printed.contains(",36.178250,117.101306,null,null,null,null,null,null,null,null,null,null]"))
  }
}
