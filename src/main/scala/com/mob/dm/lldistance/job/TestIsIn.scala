/*
 * Assigns geohash cells from one num slice of test.geohash_cn to the district polygons whose
 * level-8 point they fall in, and writes the matches to a Hive table partitioned by area code and
 * num. main caches the polyline and area mapping tables and picks districts whose bounding box
 * overlaps the box given in the first argument. It collects those districts to the driver and, one
 * district at a time, ray-casts the cells inside that district's box against its polygon. isIn
 * does the point test, using isPointOnLine and crossProduct so that points on an edge count as
 * inside.
 */
package com.mob.dm.lldistance.job

import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.sql.hive.HiveContext

import scala.collection.mutable.ArrayBuffer

object TestIsIn {
  def main(args: Array[String]): Unit = {

    val conf = new SparkConf().setAppName("geohashArea")
    val sc = new SparkContext(conf)
    val hiveContext = new HiveContext(sc)
    // The insert below names partition(area_codepar,num) with no fixed values, so both dynamic
    // partition settings must be on first.
    hiveContext.sql(" set hive.exec.dynamic.partition=true ")
    hiveContext.sql(" set hive.exec.dynamic.partition.mode=nonstrict ")
    hiveContext.sql(
      """
        |create table if not exists test.geohash_cn_area_full3(
        |geohash_4_lat string,geohash_4_lon string,geohash_4_code string,
        |geohash_5_lat string,geohash_5_lon string,geohash_5_code string,
        |geohash_6_lat string,geohash_6_lon string,geohash_6_code string,
        |geohash_7_lat string,geohash_7_lon string,geohash_7_code string,
        |geohash_8_lat string,geohash_8_lon string,geohash_8_code string,
        |province string,province_code string,
        |city string,city_code string,
        |area string,area_code string
        |)
        |partitioned by (area_codepar string,num string)
        |stored as orc
        |
      """.stripMargin
    )

    hiveContext.sql(
      """
        |cache table mapping_cn_polyline_maxmin1 as
        |select name, city_code, name_std, type, polyline, minlon, maxlon, minlat, maxlat
        |from test.mapping_cn_polyline_maxmin1
        |
      """.stripMargin)

    hiveContext.sql(
      """
        | cache table mapping_area as
        | select province_poi ,province_code,city_poi,city_code,area_code,area_poi
        | from rp_mobeye_o2o.mapping_area
        | where country_code='cn'
        | group by province_poi ,province_code,city_poi,city_code,area_code,area_poi
      """.stripMargin)

    // args(0) holds five space-separated fields: num, minlon, maxlon, minlat, maxlat, as in "7
    // 110.0 115.0 20.0 25.0". Fewer fields throw an index error, and a non-numeric bound throws
    // NumberFormatException.
    val r = args(0)
    val outTableName = args(1)
    // The optional third argument is pasted raw after the where conditions, so it must begin with
    // its own AND or OR.
    val filterStr = if (args.length == 3) args(2) else ""
    val line = r.split(" ")
    // Quoted so that num is compared as a string literal in the geohash query.
    val num = "'" + line(0) + "'"
    val cnminlon = line(1).toDouble
    val cnmaxlon = line(2).toDouble
    val cnminlat = line(3).toDouble
    val cnmaxlat = line(4).toDouble

    // Keeps only type 'area' polygons whose box overlaps the requested box, where each min is at
    // most the other's max. The join matches m.city_code against n.area_code, so the area code is
    // read from the polyline table's city_code.
    hiveContext.sql(
      s"""
         |
         | CACHE TABLE area_info AS
         | select  m.polyline, n.province, n.province_code, n.city, n.city_code,
         |         m.name_std as area, m.city_code as area_code,minlon, maxlon, minlat, maxlat
         | from(
         |         select name, city_code, name_std,type, polyline, minlon, maxlon, minlat, maxlat
         |         from mapping_cn_polyline_maxmin1
         |         where  type = 'area' AND minlon <= ${cnmaxlon} and maxlon >= ${cnminlon} and minlat <= ${cnmaxlat} and maxlat >= ${cnminlat}
         |         $filterStr
         |      ) m
         | join(
         |         select province_poi as province, province_code, city_poi as city, city_code ,MAX(area_poi) as area,area_code
         |         from mapping_area
         |         group by province_poi, province_code, city_poi , city_code,area_poi,area_code
         |      ) n
         | ON m.city_code=n.area_code
      """.stripMargin)

    // Collected to the driver, so each district runs its own query, filter and insert in sequence.
    val area_info_array = hiveContext.sql(
      """
        | SELECT
        | polyline, province, province_code, city, city_code,area, area_code,minlon, maxlon, minlat, maxlat
        | FROM area_info
      """.stripMargin).collect()

    area_info_array.foreach(area_info => {
      val poly_line: String = area_info.getString(0)
      val province: String = area_info.getString(1)
      val province_code: String = area_info.getString(2)
      val city: String = area_info.getString(3)
      val city_code: String = area_info.getString(4)
      val area: String = area_info.getString(5)
      val area_code: String = area_info.getString(6)
      val minlon: Double = area_info.getDouble(7)
      val maxlon: Double = area_info.getDouble(8)
      val minlat: Double = area_info.getDouble(9)
      val maxlat: Double = area_info.getDouble(10)

      // The box filter on the level-8 point is only a cheap prefilter; the exact polygon test runs
      // in mapPartitions.
      val outRDD = hiveContext.sql(
        s"""
          | SELECT
          | geohash_4_lat  ,geohash_4_lon ,geohash_4_code
          | ,geohash_5_lat ,geohash_5_lon ,geohash_5_code
          | ,geohash_6_lat ,geohash_6_lon ,geohash_6_code
          | ,geohash_7_lat ,geohash_7_lon ,geohash_7_code
          | ,geohash_8_lat ,geohash_8_lon ,geohash_8_code
          | ,num
          | from  test.geohash_cn
          | where num=${num}
          | and geohash_8_lat >= ${minlat} AND  geohash_8_lat <= ${maxlat} AND geohash_8_lon >= ${minlon} AND geohash_8_lon <= ${maxlon}
        """.stripMargin).mapPartitions{it =>
          val arrayBuffer = ArrayBuffer[(String,String,String,String,String,String,String,String,String,String,String,String,String,String,String,String,String,String,String,String,String,String)]()
          // The polyline is read as "lon,lat;lon,lat;…" pairs, and the first value of each pair is
          // passed to isIn as the x coordinate. A pair without a comma throws.
          val polygonXA: Seq[Double] = poly_line.split(";").map(i => i.split(",")(0).toDouble)
          val polygonYA: Seq[Double] = poly_line.split(";").map(i => i.split(",")(1).toDouble)
          while (it.hasNext){
            val row = it.next()
            // Columns 12 and 13 are geohash_8_lat and geohash_8_lon, in the order of the select
            // above.
            val lat: Double = row.getString(12).toDouble
            val lon: Double = row.getString(13).toDouble
            if(isIn(lon,lat,polygonXA,polygonYA)){
              // The 22 fields follow the toDF names below, with the district code in the
              // area_codepar position and num last.
              val outRow = (row.getString(0),row.getString(1),row.getString(2),row.getString(3),row.getString(4),row.getString(5),row.getString(6),row.getString(7),row.getString(8),row.getString(9),row.getString(10),row.getString(11),row.getString(12),row.getString(13),row.getString(14),province,province_code,city,city_code,area,area_code,row.getString(15))
              arrayBuffer += outRow
              }
          }
          arrayBuffer.iterator
      }

      import hiveContext.implicits._
      outRDD.toDF("geohash_4_lat", "geohash_4_lon",
        "geohash_4_code", "geohash_5_lat", "geohash_5_lon", "geohash_5_code", "geohash_6_lat", "geohash_6_lon",
        "geohash_6_code", "geohash_7_lat", "geohash_7_lon", "geohash_7_code", "geohash_8_lat", "geohash_8_lon",
        "geohash_8_code",  "province", "province_code", "city", "city_code", "area", "area_codepar", "num").registerTempTable("outDF")

      hiveContext.sql(
        """
          |SELECT * FROM outDF
        """.stripMargin).registerTempTable("out_ok")

      hiveContext.sql(
        """
          |CACHE TABLE out AS
          |SELECT * FROM out_ok
        """.stripMargin)

      // coalesce(50) caps the number of tasks, and so files, that write this district's rows.
      hiveContext.sql(
        """
          |SELECT * FROM out
        """.stripMargin).coalesce(50).registerTempTable("out_out")

      // In dynamic mode the overwrite replaces only the partitions present in this area's rows.
      // area_codepar holds the area code, so it fills both area_code and the partition column.
      hiveContext.sql(
        s"""
          |insert overwrite table ${outTableName} partition(area_codepar,num)
          |SELECT
          |geohash_4_lat, geohash_4_lon, geohash_4_code,
          |geohash_5_lat, geohash_5_lon, geohash_5_code,
          |geohash_6_lat, geohash_6_lon, geohash_6_code,
          |geohash_7_lat, geohash_7_lon, geohash_7_code,
          |geohash_8_lat, geohash_8_lon, geohash_8_code,
          |province, province_code, city, city_code,
          |area,area_codepar area_code,area_codepar, num
          | FROM out_out
        """.stripMargin)

      hiveContext.uncacheTable("out")
    }
    )
    hiveContext.uncacheTable("mapping_cn_polyline_maxmin1")

    hiveContext.uncacheTable("mapping_area")

  }

  /**
   * True when the point is collinear within 1e-9 and lies inside the segment's bounding box. For
   * (2,1) on (0,0)-(4,2), the cross product is 4·1−2·2 = 0, and (2)(−2) and (1)(−1) are both ≤ 0,
   * so it returns true.
   */
  def isPointOnLine(px0: Double, py0: Double, px1: Double, py1: Double, px2: Double, py2: Double): Boolean = {
    val EPS: Double = 1e-9
    if ((Math.abs(crossProduct(px0, py0, px1, py1, px2, py2)) < EPS) && ((px0 - px1) * (px0 - px2) <= 0) && ((py0 - py1) * (py0 - py2) <= 0)) {
      return true
    }
    else {
      return false
    }
  }

  /**
   * Twice the signed area of the triangle; zero means the three points are collinear.
   */
  def crossProduct(px0: Double, py0: Double, px1: Double, py1: Double, px2: Double, py2: Double): Double ={
    return ((px1 - px0) * (py2 - py0) - (px2 - px0) * (py1 - py0))
  }

  // Ray casting: a point on an edge counts as inside, otherwise an odd number of edges crossed below it
  def isIn(lon: Double, lat: Double, polygonXA:Seq[Double], polygonYA:Seq[Double]): Boolean = {
    var isIn: Boolean = false
    // Fewer than three vertices, or unequal coordinate lists, give false without testing.
    if (polygonXA.length < 3 || polygonYA.length < 3 || polygonXA.length != polygonYA.length) return false
    val polygonSize: Int = polygonXA.length
    var intersectCount: Int = 0
    var p1X: Double = .0
    var p1Y: Double = .0
    var p2X: Double = .0
    var p2Y: Double = .0
    var yInt: Double = .0
    for (i <- 0 until polygonSize) {
      // The last vertex wraps to the first, so the ring closes even when the closing point is not
      // repeated.
      val next: Int = if (i != polygonSize - 1) i + 1 else 0
      p1X = polygonXA(i)
      p1Y = polygonYA(i)
      p2X = polygonXA(next)
      p2Y = polygonYA(next)
      // Once any edge holds the point, the result is true whatever the crossing count.
      if (isPointOnLine(lon, lat, p1X, p1Y, p2X, p2Y)) {
        isIn = true
      } else {
        // Half-open bounds skip vertical edges, and a vertex exactly at lon counts for only one of
        // the two edges that share it.
        if (((lon >= p1X && lon < p2X) || (lon >= p2X && lon < p1X)) && (Math.abs(p1X - p2X) > 0)) {
          // The edge's latitude at lon. For the edge (0,0)-(4,2) at lon 2, it is
          // 0 - (-2)(-2)/(-4) = 1.
          yInt = p1Y - (p1Y - p2Y) * (p1X - lon) / (p1X - p2X)
          if (yInt < lat) {
            intersectCount += 1
          }
        }
      }
    }
    // For the square (0,0),(4,0),(4,4),(0,4) and the point (2,1), the bottom edge gives yInt 0 < 1
    // and is counted. The top edge gives 4 and is not, and the vertical edges are skipped. The
    // count of 1 is odd, so the point is inside.
    if (isIn) true
    else if (intersectCount % 2 == 1) true
    else false
  }

}
