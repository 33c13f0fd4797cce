/*
 * Stand-in for HBaseContext of the hbase-spark module: the only served build is for Scala 2.10 and
 * HBase 2.0 and does not load beside HBase 1.2. Only what HBaseDistributedScanExample calls; the
 * scan hands on to HBase's TableInputFormat through newAPIHadoopRDD.
 */
package org.apache.hadoop.hbase.spark

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.TableName
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.protobuf.ProtobufUtil
import org.apache.hadoop.hbase.util.Base64
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD

class HBaseContext(@transient sc: SparkContext, @transient config: Configuration) extends Serializable {

  /**
   * The rows that the scan reads from the table, one (row key, Result) pair each.
   */
  def hbaseRDD(tableName: TableName, scan: Scan): RDD[(ImmutableBytesWritable, Result)] = {
    val job = new Configuration(config)
    job.set(TableInputFormat.INPUT_TABLE, tableName.getNameAsString)
    // TableInputFormat reads the scan as its Base64-encoded protobuf form
    job.set(TableInputFormat.SCAN, Base64.encodeBytes(ProtobufUtil.toScan(scan).toByteArray))
    sc.newAPIHadoopRDD(job, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])
  }
}
