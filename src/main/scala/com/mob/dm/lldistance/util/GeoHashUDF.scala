package com.mob.dm.lldistance.util

import ch.hsr.geohash.GeoHash
import com.mob.dm.lldistance.hbase.PositionAroundByHBaseGeoHash
import org.apache.spark.sql.Row
import org.apache.spark.sql.api.java.{UDF2, UDF3, UDF4}

/**
  * Geohash cells, cell centres, distances and point keys for Spark SQL. The geohash UDFs take the
  * level first, then lat and lon as the string columns of the Hive tables.
  */
class GeoHashUDF private() extends Serializable {

  /**
   * Distance in metres, by the haversine of PositionAroundByHBaseGeoHash.
   */
  def getDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
    PositionAroundByHBaseGeoHash.instance.getDistance(lat1, lon1, lat2, lon2)

  def geoHash(lv: Int, lat: String, lon: String): GeoHash =
    GeoHash.withCharacterPrecision(lat.toDouble, lon.toDouble, lv)
}

object GeoHashUDF extends Serializable {

  val instance = new GeoHashUDF

  /**
   * The base-32 geohash of lv characters.
   */
  val geoHashBase32ByLvUDF = new UDF3[Int, String, String, String] {
    override def call(lv: Int, lat: String, lon: String): String = instance.geoHash(lv, lat, lon).toBase32
  }

  /**
   * The nine level-lv cells around the point, around_0 to around_8: its own cell, then its eight
   * neighbours.
   */
  val geoHashAroundByLvUDF = new UDF3[Int, String, String, Row] {
    override def call(lv: Int, lat: String, lon: String): Row = {
      val cell = instance.geoHash(lv, lat, lon)
      Row.fromSeq((cell +: cell.getAdjacent.toSeq).map(_.toBase32))
    }
  }

  /**
   * Row(lat, lon) of the centre of the point's level-lv cell.
   */
  val geoHashCenterByLv = new UDF3[Int, String, String, Row] {
    override def call(lv: Int, lat: String, lon: String): Row = {
      val center = instance.geoHash(lv, lat, lon).getBoundingBoxCenter
      Row(center.getLatitude.toString, center.getLongitude.toString)
    }
  }

  val distanceUDF = new UDF4[String, String, String, String, Double] {
    override def call(lat1: String, lon1: String, lat2: String, lon2: String): Double =
      instance.getDistance(lat1.toDouble, lon1.toDouble, lat2.toDouble, lon2.toDouble)
  }

  /**
   * The point's key, lat and lon without their dots, as PositionAroundByHBaseGeoHash builds it.
   */
  val lat_lon_key = new UDF2[String, String, String] {
    override def call(lat: String, lon: String): String = lat.replaceAll("\\.", "") + "_" + lon.replaceAll("\\.", "")
  }

  /**
   * The key of a point and a POI type.
   */
  val lat_lon_typeId_key = new UDF3[String, String, String, String] {
    override def call(lat: String, lon: String, typeId: String): String = lat_lon_key.call(lat, lon) + "_" + typeId
  }
}
