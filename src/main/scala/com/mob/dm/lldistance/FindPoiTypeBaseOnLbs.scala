/*
 * Test driver: it joins every row of the POI geohash table with two hard-coded coordinate points
 * through O2OPoiType.lbsPoiJoin, asking for cache-table output named test001 with the settings
 * true, 100 and 200.0, then prints that table's rows on the driver.
 */
package com.mob.dm.lldistance

import com.mob.dm.lldistance.enu.OutputOperationTypeEnu
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

object FindPoiTypeBaseOnLbs {

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf()
      .setAppName(s"Spark Application -->  ${getClass.getSimpleName.stripSuffix("$")}")

    val sc = new SparkContext(conf)
    val hiveContext = new HiveContext(sc)

    val inputPoiSQL =
      """SELECT g7,lat,lon,name,type_id FROM ext_ad_dmp.dw_base_poi_l1_geohash"""

    // Builds the location input from two literal points, with lat and lon given as string columns.
    val inputLbsSQL =
      """
        |select '23.144576' as lat,'113.29273' as lon
        |         union all
        |         select '36.178250' as lat,'117.101306' as lon
      """.stripMargin

    O2OPoiType.lbsPoiJoin(hiveContext,
                          inputPoiSQL,
                          inputLbsSQL,
                          true,
                          100,
                          OutputOperationTypeEnu.cacheTable,
                          "test001",
                          200.0)

    // Reads test001 through the same hiveContext that was handed to lbsPoiJoin, so it can see what
    // that call cached; collect brings every row to the driver before printing.
    hiveContext
      .sql("select * from test001")
      .collect()
      .foreach(println)

  }

}
