/*
 * Reads daily device locations from a Hive table, tags each row with a precision-7 geohash through
 * a registered UDF, and writes the rows as HBase HFiles for bulk loading. Rows sharing a geohash
 * are grouped into one HBase row with three cells, day_list, device_list and lat_lon_list. Each
 * cell holds "|"-joined values in the same order, so the i-th entry of every list comes from the
 * same input row. The cells are sorted by row key before HFileOutputFormat2 writes them to the
 * output path.
 */
package com.mob.dm.lldistance.hbase

import com.mob.dm.lldistance.util.GeoHashUDF
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2
import org.apache.hadoop.hbase.{KeyValue}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.log4j.Logger
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

object HBaseCreateHFileLBS {
  private[this] val logger = Logger.getLogger(this.getClass.getSimpleName)

  private def printUsage(): Unit = {
    val usage =
      """
        | spark-submit \
        |--master yarn-cluster \
        |--num-executors 30 \
        |--executor-memory 5G \
        |--executor-cores 4 \
        |--driver-memory 10G \
        |--conf spark.default.parallelism=300 \
        |--conf spark.sql.shuffle.partitions=50 \
        |--conf spark.storage.memoryFraction=0.3 \
        |--conf spark.shuffle.memoryFraction=0.5 \
        |--conf spark.yarn.executor.memoryOverhead=4096 \
        |--class com.mob.dm.lldistance.hbase.HBaseCreateHFileLBS geohash-latlon-distance_1.6.0-1.0.4-jar-with-dependencies.jar \
        |"cf" \
        |"hdfs://10.5.1.42/user/exampleuser/hfile/lbs_geohash_hfile"
        |
      """.stripMargin
    println(usage)
  }

  def main(args: Array[String]) {
    // The column family and the output path are both required, so any other argument count prints
    // the usage text and exits with -1.
    if (args.length != 2) {
      printUsage()
      System.exit(-1)
    }

    val columnFamily = args(0)
    val outHdfsPath = args(1)

    val sparkConf = new SparkConf().setAppName(s"HBaseCreateHFile  for ${outHdfsPath}")
    val sc = new SparkContext(sparkConf)
    val hiveSqlContext = new HiveContext(sc)

    val lbsInputSQL =
      """
        |SELECT device,lat,lon,day
        |FROM dm_sdk_master.sdk_lbs_daily
        |WHERE day>'20171031' AND day<'20171116'
      """.stripMargin
    // The source rows are registered as table "input" so that the next query can apply the geohash
    // UDF to them by name.
    hiveSqlContext.sql(lbsInputSQL).registerTempTable("input")
    hiveSqlContext.udf.register("geohash", GeoHashUDF.geoHashBase32ByLvUDF, StringType)
    // The column order here (g7, lat, lon, device, day) is what the positional getString calls
    // below rely on.
    val inDF = hiveSqlContext.sql("SELECT  geohash(7,lat,lon) g7,lat,lon,device,day FROM input")

    // Group by geohash and join each column's values with "|"
    val mapped = inDF.map { row =>
      val g7 = row.getString(0)
      // Latitude and longitude are stored as one "lat_lon" token, e.g. "31.2" and "121.5" become
      // "31.2_121.5".
      val lat_lon = (row.getString(1) + "_" + row.getString(2))
      val device = row.getString(3)
      val day = row.getString(4)
      (g7, (lat_lon, device, day))
    }.groupByKey().mapPartitions { mp =>
      // Results for a whole partition are collected in memory before being returned as an
      // iterator.
      val arrayBuffer = new scala.collection.mutable.ArrayBuffer[(String, String, String, String)]()
      mp.foreach { f =>
        val g7 = f._1
        val lat_lon_sb = new StringBuilder
        val device_sb = new StringBuilder
        val day_sb = new StringBuilder
        // Every value gets a trailing separator, so two rows give device lists like "d1|d2|".
        f._2.foreach { item =>
          lat_lon_sb.append(item._1 + "|")
          device_sb.append(item._2 + "|")
          day_sb.append(item._3 + "|")
        }
        arrayBuffer += Tuple4(g7, lat_lon_sb.toString(), device_sb.toString(), day_sb.toString())
      }
      arrayBuffer.iterator
    }
    val keyed = mapped.mapPartitions { mp =>
      val arrayBuffer = new scala.collection.mutable.ArrayBuffer[Tuple2[ImmutableBytesWritable, KeyValue]]()
      // Each geohash yields three cells under one row key, added in ascending qualifier order:
      // day_list, device_list, lat_lon_list.
      mp.foreach { t4 =>
        val bRowKey = Bytes.toBytes(t4._1)
        val rowKey = new ImmutableBytesWritable(bRowKey)
        // The timestamp is read separately for each cell, so cells of one row can carry slightly
        // different times.
        val dayKv = new KeyValue(bRowKey, Bytes.toBytes(columnFamily), Bytes.toBytes("day_list"), System.currentTimeMillis(), Bytes.toBytes(t4._4))
        arrayBuffer += Tuple2(rowKey, dayKv)
        val deviceKv = new KeyValue(bRowKey, Bytes.toBytes(columnFamily), Bytes.toBytes("device_list"), System.currentTimeMillis(), Bytes.toBytes(t4._3))
        arrayBuffer += Tuple2(rowKey, deviceKv)
        val lat_lonKv = new KeyValue(bRowKey, Bytes.toBytes(columnFamily), Bytes.toBytes("lat_lon_list"), System.currentTimeMillis(), Bytes.toBytes(t4._2))
        arrayBuffer += Tuple2(rowKey, lat_lonKv)
      }
      arrayBuffer.iterator
    }
    // HFiles must be written in row-key order, so the pairs are sorted by the row key bytes before
    // saving.
    val outRDD = keyed.sortByKey()

    val conf: Configuration = HBaseConfiguration.create()
    // A quorum given as a JVM system property overrides the built-in default.
    conf.set("hbase.zookeeper.quorum", sys.props.getOrElse("hbase.zookeeper.quorum", "10.6.24.107,10.6.24.111,10.6.24.113"))
    try {
      outRDD.saveAsNewAPIHadoopFile(
        outHdfsPath,
        classOf[org.apache.hadoop.hbase.io.ImmutableBytesWritable],
        classOf[org.apache.hadoop.hbase.KeyValue],
        classOf[HFileOutputFormat2],
        conf)
    } catch {
      // A write failure is logged, then thrown again, so the job ends with a failing exit code.
      case e: Exception => {
        logger.info(
          s"""
           |
           |----------------------------------------
           |create hfile exception:
           |${e.getMessage}
           |${e.getStackTrace.mkString("\n")}
           |----------------------------------------
           |
        """.stripMargin)
        throw e
      }
    }
    // The context is only stopped here when the write succeeds, because a failure is rethrown
    // before this line.
    sc.stop()
  }

}
