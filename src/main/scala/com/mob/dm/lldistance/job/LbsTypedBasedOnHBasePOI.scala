/*
 * Spark driver entry point that checks for exactly seven arguments and parses them. It builds a
 * SparkContext and a HiveContext and passes everything to
 * LbsTypedBasedOnHBasePOIHandler.lbsPoiJoin. It stops the context after that call returns.
 */
package com.mob.dm.lldistance.job

import com.mob.dm.lldistance.enu.OutputOperationTypeEnu
import com.mob.dm.lldistance.handler.LbsTypedBasedOnHBasePOIHandler
import org.apache.log4j.Logger
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

object LbsTypedBasedOnHBasePOI extends Serializable {

  private[this] val LOGGER = Logger.getLogger(LbsTypedBasedOnHBasePOI.getClass)

  def main(args: Array[String]): Unit = {
    // With any other count it prints a sample submit command and exits with -1. The sample's last
    // seven lines show the arguments in order.
    if (args.length != 7) {
      val usage =
        """
          |spark-submit \
          |--master yarn \
          |--num-executors 30 \
          |--executor-memory 3G \
          |--executor-cores 4 \
          |--driver-memory 10G \
          |--conf spark.default.parallelism=300 \
          |--conf spark.sql.shuffle.partitions=50 \
          |--conf spark.storage.memoryFraction=0.5 \
          |--conf spark.shuffle.memoryFraction=0.3 \
          |--conf spark.yarn.executor.memoryOverhead=4096 \
          |--class com.mob.dm.lldistance.job.LbsTypedBasedOnHBasePOI geohash-latlon-distance_1.6.0-1.0.3-jar-with-dependencies.jar \
          |"SELECT lat,lon FROM test.sample_user_lbs_daily where plat = '1'" \
          |"poi_geohash" \
          |"10.6.24.107,10.6.24.111,10.6.24.113" \
          |200.0 \
          |100 \
          |"test.spark_hbase_lbs_around" \
          |0
        """.stripMargin
      println(usage)
      System.exit(-1)
    }

    //输入 lbs 表， 最后输出表
    val inputLbsSQL = args(0)
    val poiHBaseTableName = args(1)
    val poiHBaseZK = args(2)
    // For example "200.0" becomes 200.0; non-numeric text throws NumberFormatException before
    // Spark starts.
    val distanceValue = args(3).toDouble
    val repartition = args(4).toInt
    val outTableName = args(5)
    // The seventh argument must be an integer, which is turned into an output mode through
    // OutputOperationTypeEnu.
    val outputOperationType = OutputOperationTypeEnu(args(6).toInt)
    // Logs the raw arguments one per line so a run can be matched to its inputs.
    LOGGER.info(
      s"""
         |
         |-------------------------------------------------
         | LbsTypedBasedOnHBasePOI
         | args:
         | ${args.mkString("\n")}
         |-------------------------------------------------
         |
      """.stripMargin)

    val conf = new SparkConf()
      .setAppName("LBS_POI_JOIN")

    val sc = new SparkContext(conf)
    val hiveSqlContext = new HiveContext(sc)

    // The call takes the ZooKeeper quorum before the table name, the reverse of their order on the
    // command line.
    LbsTypedBasedOnHBasePOIHandler.lbsPoiJoin(hiveSqlContext, inputLbsSQL, poiHBaseZK,
      poiHBaseTableName, distanceValue, repartition, outTableName, outputOperationType)

    sc.stop()
  }
}
