/*
 * Removes duplicate latitude/longitude pairs from a Hive query result and overwrites a Hive table
 * with the distinct pairs. main checks that there are exactly two arguments and runs the input
 * SQL. It joins each row's first two columns into a "lat_lon" key and merges equal keys with
 * reduceByKey, so each pair appears once. It then splits the keys back into lat and lon columns
 * and saves them after switching to the target database.
 */
package com.mob.dm.lldistance

import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable.ArrayBuffer

/** *
  * poi set preprocessing
  */
object LbsPreProcessing extends Serializable {

  /**
    * 需要传入2个参数:
    * 1.spark读取的sql,查询经纬度
    * 2.最终输出的poi的经纬度的保存表名
    */
  private val PARAMS_COUNT = 2

  private def printUsage(): Unit = {
    val usage =
      """
        |parameters setting--->
        |inputPoiSql - (string)input data sql,such as SELECT lat,lon FROM test.poi
        |outputTableName - (string) output table name,such as outDb.outTb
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
        |--class com.mob.dm.lldistance.LbsPreProcessing geohash-latlon-distance_1.6.0-0.0.1-jar-with-dependencies.jar \
        |"
        |SELECT lat,lon FROM dm_sdk_master.sdk_lbs_daily
        |" \
        |test.sample_loc_poi_around_out \
        |
      """.stripMargin
    println(usage)
  }

  def main(args: Array[String]) {
    // 参数个数校验
    if (args.length != PARAMS_COUNT) {
      printUsage()
      // Exits before any SparkContext is created, so a wrong argument count starts no Spark job.
      System.exit(1)
    }

    val inputDataSql = args(0)
    val outputTableName = args(1)

    val conf = new SparkConf().setAppName("Spark Application --> " + this.getClass.getSimpleName)
    val sc = new SparkContext(conf)
    val hiveSqlContext = new HiveContext(sc)

    // input poi DataFrame
    val inDF = hiveSqlContext.sql(inputDataSql)
    inDF.registerTempTable("input")

    import hiveSqlContext.implicits._

    val outDF = inDF.mapPartitions { it =>
      val arrayBuffer = new ArrayBuffer[String]()
      it.foreach { row =>
        // getString requires the query's first two columns to be strings; extra columns are
        // ignored.
        val lat = row.getString(0)
        val lon = row.getString(1)
        arrayBuffer += lat + "_" + lon
      }
      arrayBuffer.iterator
    }.map((_, 1)).reduceByKey(_ + _).mapPartitions { it =>
      val arrayBuffer = new ArrayBuffer[Tuple2[String, String]]
      it.foreach { t2 =>
        // Only the first two pieces are kept, so neither value may contain an underscore.
        val sArr = t2._1.split("\\_")
        arrayBuffer += Tuple2(sArr(0), sArr(1))
      }
      arrayBuffer.iterator
    }.toDF("lat", "lon")

    // Expects "db.table", e.g. "test.sample_loc" gives database test and table sample_loc.
    val outDbName = outputTableName.split("\\.")(0)
    val outTbName = outputTableName.split("\\.")(1)
    // saveAsTable gets the bare table name, so it resolves against the database selected here.
    hiveSqlContext.sql("USE " + outDbName)
    outDF.write.mode(SaveMode.Overwrite).saveAsTable(outTbName)

    sc.stop()
  }
}
