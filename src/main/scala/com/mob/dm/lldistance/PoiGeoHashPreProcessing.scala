/*
 * Adds geohash cells and a caller-defined type code to POI rows, then writes them to a Hive table.
 * The input rows become temp table poi and the geohash UDF is registered. One generated SELECT
 * then adds level-6 and level-7 geohashes, turns null name and type into '-1', appends the
 * caller's type expression and drops rows without lat or lon. The result gets a fixed seven-column
 * string schema, is cached and coalesced to 10 partitions, and overwrites the output table.
 */
package com.mob.dm.lldistance

import com.mob.dm.lldistance.util.GeoHashUDF
import org.apache.log4j.Logger
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.{SparkConf, SparkContext}

/**
  * 对Poi数据的预处理，加入geohash信息，和分类信息
  */
object PoiGeoHashPreProcessing {

  private[this] val LOGGER: Logger = Logger.getLogger(PoiGeoHashPreProcessing.getClass)

  private val PARAMS_COUNT = 3

  /**
   * Prints the argument list and an example submit command that includes a sample type expression;
   * main calls it before exiting with status 1.
   */
  private def printUsage(): Unit = {
    val usage =
      """
        |Poi type tag
        |
        |parameters setting--->
        |inputPoiSql - (string)input data sql,such as SELECT lat,lon FROM test.poi
        |outputTableName - (string) output table name,such as outDb.outTb
        |
        |usage example:
        | spark-submit \
        |--master yarn-cluster \
        |--num-executors 30 \
        |--executor-memory 5G \
        |--executor-cores 4 \
        |--driver-memory 10G \
        |--conf spark.app.name=poi_pre \
        |--conf spark.default.parallelism=300 \
        |--conf spark.sql.shuffle.partitions=50 \
        |--conf spark.storage.memoryFraction=0.5 \
        |--conf spark.shuffle.memoryFraction=0.3 \
        |--conf spark.yarn.executor.memoryOverhead=4096 \
        |--class com.mob.dm.lldistance.PoiGeoHashPreProcessingNew geohash-latlon-distance_1.6.0-1.0.3-jar-with-dependencies.jar \
        |"
        |SELECT bdlat lat,bdlng lon,name,type FROM ext_ad_dmp.dw_base_poi_l1
        |" \
        |ext_ad_dmp.dw_base_poi_l1_geohash_new \
        |"
        | case when type rlike '(.*小区.*)|(.*商住两用楼宇.*)|(.*商务住宅相关.*)|(.*住宅区.*)' then '1'
        | when type rlike '(.*公司.*)|(.*企业.*)|(.*政府.*)|(.*写字楼.*)' then '2'
        | when type rlike '(.*商场*)|(.*卖场*)|(.*专卖店.*)|(.*专营店.*)|(.*超市.*)|(.*购物.*)' then '3'
        | when type rlike '(.*餐饮.*)|(.*餐厅.*)' then '4'
        | when type rlike '(.*金融.*)' then '5'
        | when type rlike '(.*汽车.*)|(.*停车.*)' then '6'
        | when type rlike '(.*住宿.*)|(.*宾馆.*)' then '7'
        | when type rlike '(.*风景.*)' then '8'
        | when  type rlike '(.*医院.*)|(.*诊所.*)|(.*医疗保健服务场所.*)|(.*急救中心.*)' then '9'
        | else '0' end as type_id
        |"
        |
      """.stripMargin

    println(usage)
  }

  def main(args: Array[String]): Unit = {

    if (args.length != PARAMS_COUNT) {
      printUsage()
      System.exit(1)
    }

    val inputPoiSql = args(0)
    val outputTableName = args(1)
    // Pasted verbatim into the select list after the type column, so it must be one string
    // expression carrying its own alias, for instance the CASE in the usage text that maps type
    // text to '1' through '9', else '0', as type_id.
    val typeSql = args(2)

    val conf = new SparkConf().setAppName("Spark Application -->  Poi GeoHash PreProcessing")

    val sc = new SparkContext(conf)
    val hiveSqlContext = new HiveContext(sc)

    val poiInDF = hiveSqlContext.sql(inputPoiSql)
    poiInDF.registerTempTable("poi")

    // Must be registered before outSQL runs, because the SQL calls it as geohash(level, lat, lon).
    hiveSqlContext.udf.register("geohash", GeoHashUDF.geoHashBase32ByLvUDF, StringType)

    val outSQL =
      s"""
         | SELECT
         | geohash(6,lat,lon) g6,geohash(7,lat,lon) g7,lat,lon,COALESCE(name,'-1') name,COALESCE(type,'-1') type,
         | $typeSql
         | FROM poi
         | WHERE lat IS NOT NULL AND lon IS NOT NULL
      """.stripMargin

    LOGGER.info(
      s"""
         |
         |----------------------------------------------------------
         |SQL:$outSQL
         |----------------------------------------------------------
         |
      """.stripMargin)

    val outDF = hiveSqlContext.sql(outSQL)

    val g6Field = StructField("g6", StringType, false)
    val g7Field = StructField("g7", StringType, false)
    val latField = StructField("lat", StringType, false)
    val lonField = StructField("lon", StringType, false)
    val nameField = StructField("name", StringType, false)
    val typeField = StructField("type", StringType, false)
    val typeIdField = StructField("type_id", StringType, false)

    // createDataFrame pairs rows with these fields by position, so outSQL's column order must
    // match. All fields are declared non-nullable strings; the COALESCE calls and the IS NOT NULL
    // filter back that for six of the seven.
    val outSchema = StructType(List(g6Field, g7Field, latField, lonField, nameField, typeField, typeIdField))

    //允许动态分区
    hiveSqlContext.sql("set hive.exec.dynamic.partition=true")
    //默认值为strict,即要求至少有一个分区为静态分区。nostrict,所有分区都允许为动态分区。
    hiveSqlContext.sql("set hive.exec.dynamic.partition.mode=nonstrict")
    //查询中并行执行各个阶段,默认false
    hiveSqlContext.sql("set hive.exec.parallel=true")

    hiveSqlContext.createDataFrame(outDF.rdd, outSchema).registerTempTable("out_DF")

    // CACHE TABLE ... AS runs the query once and keeps the result in memory as outDF, so the read
    // below reuses it instead of recomputing the geohashes.
    hiveSqlContext.sql(
      """
          | CACHE TABLE outDF AS
          | SELECT * FROM out_DF
        """.stripMargin)

    // coalesce(10) merges partitions without a shuffle, which caps the insert at 10 write tasks.
    hiveSqlContext.sql(
      """
            |SELECT * FROM outDF
          """.stripMargin)
      .coalesce(10)
      .registerTempTable("final_out")

    // INSERT OVERWRITE replaces the table's existing data, and columns go in by position, so the
    // target's columns must follow this order.
    hiveSqlContext.sql(
       s"""
         |INSERT OVERWRITE TABLE $outputTableName
         |SELECT g6,g7,lat,lon,name,type,type_id FROM final_out
         """.stripMargin)

    sc.stop()
  }

}
