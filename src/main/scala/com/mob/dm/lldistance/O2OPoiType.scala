package com.mob.dm.lldistance

import com.mob.dm.lldistance.enu.OutputOperationTypeEnu
import com.mob.dm.lldistance.enu.OutputOperationTypeEnu.OutputOperationTypeEnu
import com.mob.dm.lldistance.handler.LbsTypedBasedOnHBasePOIHandler
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.functions.{col, lit, struct, when}
import org.apache.spark.sql.hive.HiveContext

/**
  * Tags each point with the nearest POI of each type_id from 1 to 10 under distanceValue metres,
  * the POIs coming from a Hive query (LbsTypedBasedOnHBasePOIHandler does this with POIs from
  * HBase). One row for each point: geohash_center5..8, lat, lon, type_1..type_10, each type a
  * struct(lat, lon, name).
  */
object O2OPoiType {

  def lbsPoiJoin(hiveContext: HiveContext, inputPoiSQL: String, inputLbsSQL: String, useMapJoin: Boolean,
                 repartitionNum: Int, outputOperationType: OutputOperationTypeEnu, outputTableName: String,
                 distanceValue: Double): Unit = {
    typedPoiJoin(hiveContext, inputPoiSQL, inputLbsSQL, useMapJoin, repartitionNum, outputOperationType,
      outputTableName, distanceValue, withType = false, keepAll = true)
  }

  /**
    * As lbsPoiJoin, but keeps only the points with at least one POI in range.
    */
  def lbsPoiJoinNotNull(hiveContext: HiveContext, inputPoiSQL: String, inputLbsSQL: String, useMapJoin: Boolean,
                        repartitionNum: Int, outputOperationType: OutputOperationTypeEnu, outputTableName: String,
                        distanceValue: Double): Unit = {
    typedPoiJoin(hiveContext, inputPoiSQL, inputLbsSQL, useMapJoin, repartitionNum, outputOperationType,
      outputTableName, distanceValue, withType = false, keepAll = false)
  }

  /**
    * withType puts the POI's type text into each struct too; keepAll also writes the points with no
    * POI in range, with null types, as the handler's LEFT JOIN does.
    */
  private[lldistance] def typedPoiJoin(hiveContext: HiveContext, inputPoiSQL: String, inputLbsSQL: String,
                                       useMapJoin: Boolean, repartitionNum: Int,
                                       outputOperationType: OutputOperationTypeEnu, outputTableName: String,
                                       distanceValue: Double, withType: Boolean, keepAll: Boolean): Unit = {
    // The handler joins its rows back to the points of inDF.
    hiveContext.sql(inputLbsSQL).registerTempTable("inDF")
    val poiCols = if (withType) "name,type_id,type" else "name,type_id"
    PositionAroundByGeoHashJoin
      .getAroundUnionDF(hiveContext, inputPoiSQL, inputLbsSQL, useMapJoin, repartitionNum, distanceValue, poiCols)
      .select(col("center_lat").as("lbs_lat"), col("center_lon").as("lbs_lon"),
        col("around_lat").as("poi_lat"), col("around_lon").as("poi_lon"),
        col("name"), col("type_id"), col("distance"), if (withType) col("type") else lit("").as("type"))
      .registerTempTable("joined_DF")

    val typedDF = LbsTypedBasedOnHBasePOIHandler.typedPoiDF(hiveContext)
    val typeCols = (1 to 10).map(i =>
      if (withType) col(s"type_$i")
      else when(col(s"type_$i").isNotNull,
        struct(Seq("lat", "lon", "name").map(field => col(s"type_$i.$field").as(field)): _*)).as(s"type_$i"))
    val pointCols = Seq("geohash_center5", "geohash_center6", "geohash_center7", "geohash_center8", "lat", "lon")
    // A point with a POI in range has every type filled, if only with empty strings.
    val outDF = typedDF.where(if (keepAll) lit(true) else col("type_1").isNotNull)
      .select(pointCols.map(col) ++ typeCols: _*)

    outputOperationType match {
      case OutputOperationTypeEnu.save2HiveTable =>
        val outDbName = outputTableName.split("\\.")(0)
        val outTbName = outputTableName.split("\\.")(1)
        hiveContext.sql(s"USE ${outDbName}")
        outDF.write.mode(SaveMode.Overwrite).saveAsTable(outTbName)
      case OutputOperationTypeEnu.cacheTable =>
        outDF.registerTempTable(outputTableName)
        hiveContext.cacheTable(outputTableName)
    }
  }
}
