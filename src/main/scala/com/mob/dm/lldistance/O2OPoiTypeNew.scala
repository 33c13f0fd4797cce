package com.mob.dm.lldistance

import com.mob.dm.lldistance.enu.OutputOperationTypeEnu.OutputOperationTypeEnu
import org.apache.spark.sql.hive.HiveContext

/**
  * O2OPoiType.lbsPoiJoin for the newer POI table, which PoiGeoHashPreProcessing writes with the
  * POI's type text: each type is a struct(lat, lon, name, type), as in the handler.
  */
object O2OPoiTypeNew {

  def lbsPoiJoin(hiveContext: HiveContext, inputPoiSQL: String, inputLbsSQL: String, useMapJoin: Boolean,
                 repartitionNum: Int, outputOperationType: OutputOperationTypeEnu, outputTableName: String,
                 distanceValue: Double): Unit = {
    O2OPoiType.typedPoiJoin(hiveContext, inputPoiSQL, inputLbsSQL, useMapJoin, repartitionNum,
      outputOperationType, outputTableName, distanceValue, withType = true, keepAll = true)
  }
}
