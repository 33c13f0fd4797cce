/*
 * Turns the rows of a Hive query given on the command line into numbered rows per level-5 geohash
 * cell, written to a Hive table. The query result is registered as "input", and the geohash UDF
 * encodes each row's lat and lon. Rows are then grouped by cell, and each cell expands to one row
 * per index, sorted by cell.
 */
package com.mob.dm.lldistance.hbase

import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.hbase.TableName
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.types.StringType

import com.mob.dm.lldistance.util.GeoHashUDF

object HBaseCreateTableReference extends Serializable {
  def main(args: Array[String]): Unit = {
    // Three arguments are required; with fewer, the job prints a message and returns before any
    // Spark context is created.
    if (args.length < 3) {
      println("HBaseCreateTable {tableName} {columnFamily} are missing an arguments")
      return
    }

    val tableName = TableName.valueOf(args(0))
    val columnFamily = Bytes.toBytes(args(1))
    val inputSql = args(2)
    val sparkConf = new SparkConf().setAppName("HBaseCreateTable " + tableName + " " + columnFamily)
    val sc = new SparkContext(sparkConf)
    val hiveSqlContext = new HiveContext(sc)

    hiveSqlContext.sql(inputSql).registerTempTable("input")
    hiveSqlContext.udf.register("geohash", GeoHashUDF.geoHashBase32ByLvUDF, StringType)

    import hiveSqlContext.implicits._
    // Each row becomes (cell, 1), but only the group size is used later, so the 1 is never read.
    val rdd = hiveSqlContext.sql("SELECT geohash(5,lat,lon) g5 FROM input").mapPartitions { mp =>
      val arrayBuffer = new ArrayBuffer[(String, Int)]
      while (mp.hasNext) {
        val cur = mp.next
        arrayBuffer += ((cur.getString(0), 1))
      }
      arrayBuffer.iterator
    }.groupByKey.mapPartitions { mp =>
      // for each geohash cell, emit a running index from 1 up to the number of its rows
      val arrayBuffer = new ArrayBuffer[(String, Int)]
      while (mp.hasNext) {
        val cur = mp.next
        // For a cell with 3 rows this emits (g, 1), (g, 2) and (g, 3).
        for (index <- 1 to cur._2.size) {
          arrayBuffer += ((cur._1, index))
        }
      }
      arrayBuffer.iterator
    }.sortByKey()

    val outDF = rdd.toDF("g5", "count")
    // Switching the database makes saveAsTable write test.poi_g5_count and replace its contents.
    hiveSqlContext.sql("USE test")
    outDF.write.mode(SaveMode.Overwrite).saveAsTable("poi_g5_count")
  }
}
