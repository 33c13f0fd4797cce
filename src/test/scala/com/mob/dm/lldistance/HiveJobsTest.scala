/*
 * Runs the Hive-only jobs in this JVM against small tables and checks the rows each writes or
 * prints. It covers distinct points, POI cells and type ids, pairs within 200 m, per-g5 counts, a
 * copy of the input, and the geohash cells inside a polygon area.
 */
package com.mob.dm.lldistance

import com.mob.dm.lldistance.JobTestSupport._
import com.mob.dm.lldistance.hbase.HBaseCreateTableReference
import com.mob.dm.lldistance.job.TestIsIn
import com.mob.dm.lldistance.util.CreateLbsTestData
import org.junit.Assert._
import org.junit.Test

class HiveJobsTest {

  private val points = "SELECT * FROM test.points"

  private def fillPoints(rows: Seq[Any]*): Unit = {
    // The table is created if missing. fill then overwrites its rows, so each test sees only its
    // own rows.
    sql("CREATE TABLE IF NOT EXISTS test.points (lat string, lon string, name string, type string, day string)")
    fill("test.points" -> rows)
  }

  @Test def lbsPreProcessingWritesDistinctPoints(): Unit = {
    // P1 appears twice with different other columns, and only distinct lat/lon pairs are expected.
    fillPoints(P1 ++ Seq("a", "x", "1"), P1 ++ Seq("b", "x", "2"), P2 ++ Seq("c", "x", "3"))
    runJob(LbsPreProcessing.main, "SELECT lat,lon FROM test.points", "test.lbs_distinct")
    assertEquals(Seq("23.144576,113.29273", "36.178250,117.101306"),
      sql("SELECT lat, lon FROM test.lbs_distinct ORDER BY lat").map(_.mkString(",")))
  }

  @Test def poiGeoHashPreProcessingAddsCellsAndTypeId(): Unit = {
    val input = "SELECT lat, lon, name, type FROM test.points"
    // The row with a null lat is expected to be dropped and the null name to come out as "-1". The
    // type_id expression passed as the third argument maps "shopping mall" to 3 and "food" to 0.
    // Each row gets its level-6 and level-7 cells first.
    fillPoints(P1 ++ Seq(null, "shopping mall", "1"), Seq("23.145", "113.293", "cafe", "food", "1"),
      Seq(null, "113.2", "x", "y", "1"))
    runJob(PoiGeoHashPreProcessing.main, input, "ext_ad_dmp.dw_base_poi_l1_geohash_new",
      "case when type rlike '.*shopping.*' then '3' else '0' end as type_id")
    assertEquals(Seq("ws0edj,ws0edj3,23.144576,113.29273,-1,shopping mall,3", "ws0edj,ws0edj3,23.145,113.293,cafe,food,0"),
      sql("SELECT * FROM ext_ad_dmp.dw_base_poi_l1_geohash_new ORDER BY lat").map(_.mkString(",")))
  }

  @Test def findLbsBasedOnPoiTypeShowsPairsWithin200m(): Unit = {
    fillPoints(Seq("23.1442", "113.2936", "a", "home", "20171105"), Seq("23.146466", "113.29273", "b", "office", "20171106"))
    // The point is passed as literal columns. home lies 98.4 m from it and office 210.4 m, so only
    // home is shown.
    val shown = stdout(runJob(FindLbsBasedOnPoiType.main, s"SELECT '${P1(0)}' lat, '${P1(1)}' lon", points))
    assertTrue(shown, shown.contains("| 23.144576| 113.29273|   23.1442|  113.2936|home|20171105|    98.4|"))
    assertFalse(shown, shown.contains("office"))
  }

  @Test def hBaseCreateTableReferenceCountsPointsPerG5Cell(): Unit = {
    fillPoints(P1 ++ Seq("a", "x", "1"), Seq("23.145", "113.293", "b", "x", "1"), P2 ++ Seq("c", "x", "1"))
    runJob(HBaseCreateTableReference.main, "poi_geohash", "cf", "SELECT lat, lon FROM test.points")
    assertEquals(Seq("ws0ed,1", "ws0ed,2", "ww7mb,1"),
      sql("SELECT g5, count FROM test.poi_g5_count ORDER BY g5, count").map(_.mkString(",")))
  }

  @Test def createLbsTestDataCopiesTheInput(): Unit = {
    fillPoints(P1 ++ Seq("a", "x", "1"), P2 ++ Seq("b", "y", "2"))
    runJob(CreateLbsTestData.main, points)
    assertEquals(Seq("23.144576,113.29273,a,x,1", "36.178250,117.101306,b,y,2"),
      sql("SELECT * FROM test.lbs_test_1000w ORDER BY lat").map(_.mkString(",")))
  }

  @Test def testIsInWritesTheCellsInsideTheArea(): Unit = {
    // A geohash_cn row repeats lat, lon and code for each level from 4 to 8, then ends with "1".
    def cell(lat: String, lon: String, code: String) = (4 to 8).flatMap(_ => Seq(lat, lon, code)) :+ "1"
    fillMappingArea()
    fill(
      "test.mapping_cn_polyline_maxmin1" -> Seq(Seq("tianhe", "440106", "Tianhe", "area",
        "113.0,23.0;113.5,23.0;113.0,23.5", 113.0, 113.5, 23.0, 23.5)),
      "test.geohash_cn" -> Seq(cell("23.1", "113.1", "inside"), cell("23.25", "113.25", "edge"),
        cell("23.4", "113.4", "outside"), cell("24.5", "113.1", "beyond")))
    runJob(TestIsIn.main, "1 110 120 20 30", "test.geohash_cn_area_full3")
    // The province, city and area come from the area row of MAPPING_AREA.
    assertEquals(Seq("edge,GuangdongPoi,GuangzhouPoi,Tianhe,440106,440106,1", "inside,GuangdongPoi,GuangzhouPoi,Tianhe,440106,440106,1"),
      sql("SELECT geohash_8_code, province, city, area, area_code, area_codepar, num FROM test.geohash_cn_area_full3 " +
        "ORDER BY geohash_8_code").map(_.mkString(",")))
  }
}
