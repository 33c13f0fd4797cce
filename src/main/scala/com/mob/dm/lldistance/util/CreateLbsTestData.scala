/*
 * Copies at most ten million rows of a given query's result into test.lbs_test_1000w, replacing
 * what the table held.
 */
package com.mob.dm.lldistance.util

/**
 * 创建测试数据 把输入的 lbs 数据写到 test.lbs_test_1000w 表中
 */

import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

object CreateLbsTestData {

  def main(args: Array[String]) {
    //arg0 :输入lbs表
    val inputLbsSql = args(0)
    val conf = new SparkConf()
      .setAppName("Spark Application -->  Create Lbs Test Data! ")

    val sc = new SparkContext(conf)
    val hiveSqlContext = new HiveContext(sc)

    val lbsInDF = hiveSqlContext.sql(inputLbsSql)
    //缓存到内存
    lbsInDF.registerTempTable("lbs")
    // CACHE TABLE ... AS materialises the limited rows, so the write below reads from the cached
    // copy.
    hiveSqlContext.sql(
      """
        |  CACHE TABLE out AS
        |  SELECT * FROM lbs
        |  LIMIT 10000000
      """.stripMargin)

    // Coalescing to ten partitions bounds the number of output files without a shuffle.
    val outDF = hiveSqlContext.sql(
      """
        | SELECT * FROM out
      """.stripMargin).coalesce(10)

    outDF.write.mode(SaveMode.Overwrite).saveAsTable("test.lbs_test_1000w")
  }
}
