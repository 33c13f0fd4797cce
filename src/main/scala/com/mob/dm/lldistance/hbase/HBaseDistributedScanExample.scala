/*
 * Counts the results of a Spark-distributed scan over the HBase table named by the first argument.
 * The scan reads only column "1" of family "cf" and keeps only the row whose key is exactly
 * "wm3vyy1". Any extra arguments are ignored, and the SparkContext is stopped in finally even if
 * the scan fails.
 */
package com.mob.dm.lldistance.hbase

import org.apache.hadoop.hbase.spark.HBaseContext
import org.apache.hadoop.hbase.client.Scan
import org.apache.spark.{ SparkContext, SparkConf }

import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.TableName

object HBaseDistributedScanExample {

  def main(args: Array[String]) {
    if (args.length < 1) {
      println("HBaseDistributedScanExample {tableName} missing an argument")
      return
    }

    val tableName = args(0)

    val sparkConf = new SparkConf().setAppName("HBaseDistributedScanExample " + tableName)
    val sc = new SparkContext(sparkConf)
    try {

      val conf = HBaseConfiguration.create()
      conf.set("hbase.zookeeper.quorum", sys.props.getOrElse("hbase.zookeeper.quorum", "10.6.24.107,10.6.24.111,10.6.24.113"));

      val hbaseContext = new HBaseContext(sc, conf)

      val scan = new Scan()
      scan.addFamily(Bytes.toBytes("cf"))
      // Calling addColumn after addFamily narrows the scan from the whole family to just cf:1.
      scan.addColumn(Bytes.toBytes("cf"), Bytes.toBytes("1"))

      // The row filter admits only a key equal to "wm3vyy1". Within the scan range below, that
      // leaves at most one row.
      val filter = new org.apache.hadoop.hbase.filter.RowFilter(
        org.apache.hadoop.hbase.filter.CompareFilter.CompareOp.EQUAL,
        new org.apache.hadoop.hbase.filter.BinaryComparator(Bytes.toBytes("wm3vyy1")))
      scan.setFilter(filter) //行键过滤器

      // The start row is inclusive and the stop row exclusive, so the range covers "wm3vyy1" up
      // to, but not including, "wm3vyy8".
      scan.setStartRow(Bytes.toBytes("wm3vyy1"))
      scan.setStopRow(Bytes.toBytes("wm3vyy8"))
      // setBatch caps each Result at 100 cells. setCaching fetches 100 Results per round trip.
      scan.setBatch(100)
      scan.setCaching(100)

      // The count is of Results returned by hbaseRDD.
      println("scanned rows: " + hbaseContext.hbaseRDD(TableName.valueOf(tableName), scan).count())

    } finally {
      sc.stop()
    }

  }
}
