/*
 * Command-line Spark driver that reads six positional arguments, builds a SparkContext and a
 * HiveContext over it, and passes every setting to O2OPoiType.lbsPoiJoinNotNull in
 * save-to-Hive-table mode. All parsing finishes before the context is created, and the context is
 * stopped only after the delegated call returns.
 */
package com.mob.dm.lldistance

import com.mob.dm.lldistance.enu.OutputOperationTypeEnu
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

object PoiTypeTagNotNull {

  def main(args: Array[String]): Unit = {
    // Printed as is when the argument count is wrong; the listed order matches the indexes read
    // below.
    val usage =
      """
        |Poi type tag
        |
        |parameters setting--->
        |inputPoiSql - (string)input data sql,such as SELECT lat,lon FROM test.poi
        |inputLbsSql - (String)input data sql,such as SELECT lat,lon FROM test.lbs
        |useMapJoin - (Bool)use map join,true/flase
        |repartitionCount - (Int) repartition count ,100
        |outputTableName - (string) output table name,such as outDb.outTb
        |distanceValue - (Double) location|poi--->Min(distance) ,200.0
        |
        |usage example:
        |spark-submit \
        |--master yarn-cluster \
        |--num-executors 30 \
        |--executor-memory 5G \
        |--executor-cores 4 \
        |--driver-memory 10G \
        |--conf spark.default.parallelism=300 \
        |--conf spark.sql.shuffle.partitions=50 \
        |--conf spark.storage.memoryFraction=0.5 \
        |--conf spark.shuffle.memoryFraction=0.3 \
        |--conf spark.yarn.executor.memoryOverhead=4096 \
        |--class com.yoozoo.mobming.spark.PoiTypeTag spark-test-nn-1.0-SNAPSHOT.jar \
        |"
        |SELECT g7,lat,lon,name,type_id FROM ext_ad_dmp.dw_base_poi_l1_geohash
        |" \
        |"
        |SELECT lat,lon FROM test.sample_lbs_daily where plat = '1'
        |" \
        |true \
        |50 \
        |test.sample_loc_poi_around_out \
        |200.0
        |
      """.stripMargin

    // Exactly six positional arguments are required. Any other count prints the usage text and
    // exits with -1 before Spark starts.
    if (args.length != 6) {
      println(usage)
      System.exit(-1)
    }

    val inputPoiSQL = args(0)
    val inputLbsSQL = args(1)
    // toBoolean accepts only "true" or "false" in any letter case; other text such as "yes" throws
    // IllegalArgumentException before Spark starts.
    val useMapJoin = args(2).toBoolean
    val repartitionNum = args(3).toInt
    val outputTableName = args(4)
    val distanceValue = args(5).toDouble

    val conf = new SparkConf()
      .setAppName(s"Spark Application -->  ${getClass.getSimpleName}")

    val sc = new SparkContext(conf)
    // The join call receives only this HiveContext, not sc, so it is the work's one entry point to
    // Spark.
    val hiveContext = new HiveContext(sc)

    // The result is always saved to the Hive table named by outputTableName.
    O2OPoiType.lbsPoiJoinNotNull(
      hiveContext,
      inputPoiSQL,
      inputLbsSQL,
      useMapJoin,
      repartitionNum,
      OutputOperationTypeEnu.save2HiveTable,
      outputTableName,
      distanceValue
    )

    // Runs only after the save call returns.
    sc.stop()
  }

}
