/*
 * Runs the Hive query given as an argument, groups its POI rows by the g7 column, and writes them
 * as sorted HBase HFiles under an HDFS path, ready for bulk loading. Each g7 becomes one row key
 * with four cells in the chosen column family: lat_lon_list, name_list, type_id_list and
 * type_list. Each cell holds that group's values as one "|"-terminated string. All the work
 * happens in main, in one pass: query, group, concatenate, build KeyValues, sort by row key, then
 * write.
 */
package com.mob.dm.lldistance.hbase

import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.spark.sql.hive.HiveContext
import org.apache.hadoop.hbase.KeyValue
import org.apache.spark.{ SparkContext, SparkConf }

import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2
import org.apache.log4j.Logger

object HBaseCreateHFilePOI {
  /**
   * Used only when the HFile write throws.
   */
  private val logger: Logger = Logger.getLogger(HBaseCreateHFilePOI.getClass)

  /**
   * Prints an example spark-submit command; stripMargin removes everything up to and including the
   * leading "|" on each line.
   */
  private def printUsage() {
    val usage = ("\r\n        | spark-submit \\\r\n        |" +
      "--master yarn-cluster \\\r\n        |" +
      "--num-executors 30 \\\r\n        |" +
      "--executor-memory 5G \\\r\n        |" +
      "--executor-cores 4 \\\r\n        |" +
      "--driver-memory 10G \\\r\n        |" +
      "--conf spark.default.parallelism=300 \\\r\n        |" +
      "--conf spark.sql.shuffle.partitions=50 \\\r\n        |" +
      "--conf spark.storage.memoryFraction=0.3 \\\r\n        |" +
      "--conf spark.shuffle.memoryFraction=0.5 \\\r\n        |" +
      "--conf spark.yarn.executor.memoryOverhead=4096 \\\r\n        |" +
      "--class com.mob.dm.lldistance.hbase.HBaseCreateHFilePOI geohash-latlon-distance_1.6.0-1.0.3-jar-with-dependencies.jar \\\r\n        |" +
      "\"cf\" \\\r\n        |" +
      "\" SELECT * FROM ext_ad_dmp.dw_base_poi_l1_geohash_new \" \\\r\n        |" +
      "\"hdfs://10.5.1.42/user/jdoe/hfile/poi_geohash_hfile\"\r\n        |" +
      "\r\n      ").stripMargin
    println(usage)
  }

  def main(args: Array[String]) {

    // Exactly three arguments are required; with any other count, usage is printed and main
    // returns before a SparkContext is created.
    if (args.length != 3) {
      println("HBaseCreateHFile {columnFamily} {inputSql} {outHdfsPath} are missing  arguments")
      printUsage
      return
    }

    val columnFamily = args(0)
    val inputSql = args(1)
    val outHdfsPath = args(2)

    val sparkConf = new SparkConf().setAppName("HBaseCreateHFile" + "  for " + outHdfsPath)
    val sc = new SparkContext(sparkConf)
    val hiveSqlContext = new HiveContext(sc)

    val inDF = hiveSqlContext.sql(inputSql)
    // Registering the query result as "input" lets the next query pick fixed columns whatever
    // inputSql returns. The result must therefore contain g7, lat, lon, name, type_id and type,
    // all read as strings below.
    inDF.registerTempTable("input")

    val inDF_part = hiveSqlContext.sql("SELECT g7,lat,lon,name,type_id,type FROM input")

    // Keys each row by g7 and joins lat and lon with "_". For example, lat "31.2" and lon "121.4"
    // give "31.2_121.4".
    val poisByG7 = inDF_part.map {
      row =>
        {
          (row.getString(0), (row.getString(1) + "_" + row.getString(2), row.getString(3), row.getString(4), row.getString(5)))
        }
    }.groupByKey()

    // join all values of one g7 into "|"-terminated lists, one per column
    val listsByG7 = poisByG7.mapPartitions {
      // Buffers every grouped row of the partition in memory before returning them as an iterator.
      mp =>
        {
          val arrayBuffer = new scala.collection.mutable.ArrayBuffer[(String, String, String, String, String)]()

          mp.foreach { f =>
            {

              val g7 = f._1
              val lat_lon_sb = new StringBuilder()
              val name_sb = new StringBuilder()
              val typeId_sb = new StringBuilder()
              val type_sb = new StringBuilder()

              // All four builders are appended in the same loop, so the i-th entries of the four
              // lists describe the same POI. For example, two POIs named "A" and "B" give name
              // list "A|B|".
              f._2.foreach { f =>

                lat_lon_sb.append(f._1 + "|")
                name_sb.append(f._2 + "|")
                typeId_sb.append(f._3 + "|")
                type_sb.append(f._4 + "|")

              }

              arrayBuffer += ((g7, lat_lon_sb.toString(), name_sb.toString(), typeId_sb.toString(), type_sb.toString()))
            }
          }

          arrayBuffer.iterator
        }
    }

    val keyValues = listsByG7.mapPartitions {
      mp =>
        {
          val arrayBuffer = new scala.collection.mutable.ArrayBuffer[(ImmutableBytesWritable, KeyValue)]()

          mp.foreach(
            f => {
              // The g7 string's bytes serve as both the output key and the row of all four cells.
              val bRowKey = Bytes.toBytes(f._1)
              val rowKey = new ImmutableBytesWritable(bRowKey)

              // System.currentTimeMillis() is read separately for each cell, so the four cells of
              // one row may carry different timestamps.
              val lat_lonKv = new KeyValue(bRowKey, Bytes.toBytes(columnFamily), Bytes.toBytes("lat_lon_list"), System.currentTimeMillis(), Bytes.toBytes(f._2))
              arrayBuffer += ((rowKey, lat_lonKv))

              val nameKv = new KeyValue(bRowKey, Bytes.toBytes(columnFamily), Bytes.toBytes("name_list"), System.currentTimeMillis(), Bytes.toBytes(f._3))
              arrayBuffer += ((rowKey, nameKv))

              val type_idKv = new KeyValue(bRowKey, Bytes.toBytes(columnFamily), Bytes.toBytes("type_id_list"), System.currentTimeMillis(), Bytes.toBytes(f._4))
              arrayBuffer += ((rowKey, type_idKv))

              val type_Kv = new KeyValue(bRowKey, Bytes.toBytes(columnFamily), Bytes.toBytes("type_list"), System.currentTimeMillis(), Bytes.toBytes(f._5))
              arrayBuffer += ((rowKey, type_Kv))

            })

          arrayBuffer.iterator
        }
    }

    // HFileOutputFormat2 needs cells in ascending row-key order. ImmutableBytesWritable is
    // comparable, so sortByKey can order them by row-key bytes.
    val outRDD = keyValues.sortByKey()

    val conf = HBaseConfiguration.create()
    // The ZooKeeper quorum comes from the JVM system property when it is set, otherwise from the
    // listed default hosts.
    conf.set("hbase.zookeeper.quorum", sys.props.getOrElse("hbase.zookeeper.quorum", "10.6.24.107,10.6.24.111,10.6.24.113"));

    // A failed write is logged at info level, then thrown again, so main fails and the job ends
    // with a failing exit code.
    try {
      outRDD.saveAsNewAPIHadoopFile(outHdfsPath, classOf[ImmutableBytesWritable], classOf[KeyValue], classOf[HFileOutputFormat2], conf)
    } catch {
      case e: Exception => {
        logger.info(s"""
           |
          |----------------------------------------
           |create hfile exceotion:
           |${e.getMessage}
           |${e.getStackTrace.mkString("\n")}
           |----------------------------------------
           |
        """.stripMargin)
        throw e
      }
    }

    // Reached only after a successful write; a thrown exception skips it.
    sc.stop()

  }
}
