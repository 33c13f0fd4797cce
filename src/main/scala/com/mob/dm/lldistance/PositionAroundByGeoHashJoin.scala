/*
 * Finds, for each center point, the around points lying within a distance threshold, using geohash
 * cells so that only nearby pairs are compared. Around points get a level-7 geohash, and each
 * center point gets its own cell plus its eight neighbours as nine struct fields. Each of the nine
 * fields is joined with the around table on the shared "g7" key, and the nine results are combined
 * with UNION ALL. A distance is then computed for every pair and filtered against the threshold.
 * All steps talk through temp table names registered in the same HiveContext, so they must run in
 * this order.
 */
package com.mob.dm.lldistance

import com.mob.dm.lldistance.util.GeoHashUDF
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.DataFrame

/**
  * Joins center points with around points on the 9 surrounding geohash cells.
  * lv = 7
  */
class PositionAroundByGeoHashJoin private() extends Serializable {

  /**
   * Returns center/around coordinate pairs, any otherCols, and a distance column. Only rows whose
   * distance is strictly below distanceThresholdValue are kept, so a threshold of 500 keeps 499.9
   * and drops 500.
   */
  private def getAroundUnionDF(hiveContext: HiveContext, inputAroundDataSql: String, inputCenterDataSql: String, isUseMapJoin: Boolean, repartitionNum: Int, distanceThresholdValue: Double, otherCols: String): DataFrame = {

    //input data
    hiveContext.sql(inputAroundDataSql).registerTempTable("input_around")
    // Later SQL reads these by name, so they must be registered before the UDF queries below.
    hiveContext.sql(inputCenterDataSql).registerTempTable("input_center")

    val inputAroundTableTempName = "around"

    //1. initialize the data 初始化数据
    hiveContext.udf.register("g7", GeoHashUDF.geoHashBase32ByLvUDF, StringType)

    //extra columns to carry along, if any
    val usefulCols = if (otherCols.isEmpty) "" else s",${otherCols}"

    // usefulCols starts with a comma, so the extra columns follow g7 directly; when otherCols is
    // empty it adds nothing.
    hiveContext.sql(s"SELECT lat,lon,g7(7,lat,lon) g7 $usefulCols  FROM input_around")
      .registerTempTable(inputAroundTableTempName)

    //2.register udf 注册udf
    val schema = StructType(
      List(
        StructField("around_0", StringType, false),
        StructField("around_1", StringType, false),
        StructField("around_2", StringType, false),
        StructField("around_3", StringType, false),
        StructField("around_4", StringType, false),
        StructField("around_5", StringType, false),
        StructField("around_6", StringType, false),
        StructField("around_7", StringType, false),
        StructField("around_8", StringType, false)
      )
    )

    // The UDF is registered with a nine-field struct schema, so callers read each neighbour as
    // around.around_0 through around.around_8.
    hiveContext.udf.register("around", GeoHashUDF.geoHashAroundByLvUDF, schema)

    hiveContext.sql("SELECT lat,lon,around(7,lat,lon) around FROM input_center")
      .registerTempTable("center")

    //3.center data joins around data
    (0 to 8).foreach(index => {
      // One neighbour field is renamed to g7 so that it matches the key column of the around table
      // in the join.
      val centerDataSQL = s"SELECT lat,lon,around.around_$index g7 FROM center"
      // Each pass registers its own center_N table, so the nine joins do not overwrite each
      // other's input.
      getAroundSingleJoinDF(
        hiveContext,
        inputAroundTableTempName,
        centerDataSQL,
        s"center_${index}",
        isUseMapJoin,
        otherCols
      ).repartition(repartitionNum)
        .registerTempTable(s"joined_$index")
    })

    //4. union df
    hiveContext.sql(
      """
        |SELECT * FROM joined_0
        |UNION ALL SELECT * FROM joined_1
        |UNION ALL SELECT * FROM joined_2
        |UNION ALL SELECT * FROM joined_3
        |UNION ALL SELECT * FROM joined_4
        |UNION ALL SELECT * FROM joined_5
        |UNION ALL SELECT * FROM joined_6
        |UNION ALL SELECT * FROM joined_7
        |UNION ALL SELECT * FROM joined_8
      """.stripMargin).registerTempTable("joined_df")

    //5.计算距离并过滤出所需要的档位
    hiveContext.udf.register("distance", GeoHashUDF.distanceUDF, DoubleType)
    // usefulCols resolves here because the join copied each extra column from B under its own
    // name.
    hiveContext.sql(
      s"""
         |SELECT
         |center_lat,center_lon,around_lat,around_lon $usefulCols ,
         |distance(center_lat,center_lon,around_lat,around_lon) distance
         |FROM joined_df
      """.stripMargin)
      .where(s"distance < $distanceThresholdValue")
  }

  /**
   * Inner-joins one center table with the around table on equal g7 and drops around rows with a
   * null lat or lon.
   */
  def getAroundSingleJoinDF
  (hiveContext: HiveContext,
   inputAroundTableTempName: String,
   inputBaseCenterDataSql: String,
   inputBaseCenterTableTempName: String,
   isUseMapJoin: Boolean = true,
   otherCol: String
  ): DataFrame = {

    //center data
    hiveContext.sql(inputBaseCenterDataSql)
      .registerTempTable(inputBaseCenterTableTempName)

    val mapJoinStr =
      // The hint targets alias A, the center side of the join.
      if (isUseMapJoin) " /*+MAPJOIN(A)*/ "
      else ""

    val otherColArr = otherCol.split("\\,")
    val colSb = new StringBuilder()
    // Without this check, an empty otherCol splits into one empty string and would produce "B.,"
    // in the SELECT list.
    if (!otherCol.isEmpty) {
      otherColArr.foreach(colItem => {
        colSb.append("B." + colItem + ",")
      })
    }

    // Every column in colSb ends with a comma, so the A.lat column that follows completes the
    // list.
    val joinSql =
      s"""
         | SELECT
         | $mapJoinStr
         | ${colSb}
         | A.lat center_lat,A.lon center_lon,B.lat around_lat, B.lon around_lon
         | FROM $inputBaseCenterTableTempName A
         | INNER JOIN $inputAroundTableTempName B
         | on A.g7 = B.g7
         | WHERE B.lat IS NOT NULL AND B.lon IS NOT NULL
        """.stripMargin

    hiveContext.sql(joinSql)
  }

}

object PositionAroundByGeoHashJoin extends Serializable {

  /**
   * Returns the one shared instance; because apply is a def, instance is read only when it is
   * called.
   */
  def apply: PositionAroundByGeoHashJoin = instance

  val instance = new PositionAroundByGeoHashJoin

  /**
   * The companion forwards to the private class method so callers can use it without building an
   * instance.
   */
  def getAroundUnionDF(hiveContext: HiveContext, inputAroundDataSql: String, inputCenterDataSql: String, isUseMapJoin: Boolean, repartitionNum: Int, distanceThresholdValue: Double, otherCols: String): DataFrame = {
    instance.getAroundUnionDF(hiveContext, inputAroundDataSql, inputCenterDataSql, isUseMapJoin, repartitionNum, distanceThresholdValue, otherCols)
  }

  def getAroundSingleJoinDF(hiveContext: HiveContext, inputAroundTableTempName: String, inputBaseCenterDataSql: String, inputBaseCenterTableTempName: String, isUseMapJoin: Boolean = true, cols: String): DataFrame = {
    instance.getAroundSingleJoinDF(hiveContext, inputAroundTableTempName, inputBaseCenterDataSql, inputBaseCenterTableTempName, isUseMapJoin, cols)
  }

}
