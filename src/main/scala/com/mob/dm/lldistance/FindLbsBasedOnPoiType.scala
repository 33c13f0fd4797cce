/*
 * Driver that takes a center query (first argument) and an around query (second argument), passes
 * them to PositionAroundByGeoHashJoin.getAroundUnionDF in around-then-center order with the fixed
 * settings true, 50, 200.0 and "type,day", shows the result and then stops Spark.
 */
package com.mob.dm.lldistance

import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

object FindLbsBasedOnPoiType {

  def main(args: Array[String]): Unit = {

    val basedOnCenterDataSQL = args(0)
    val aroundDataSQL = args(1)

    val conf = new SparkConf()
      .setAppName(s"Spark Application -->  ${getClass.getSimpleName}")

    val sc = new SparkContext(conf)
    val hiveContext = new HiveContext(sc)

    PositionAroundByGeoHashJoin
      .getAroundUnionDF(hiveContext,
        aroundDataSQL,
        basedOnCenterDataSQL,
        true,
        50,
        200.0,
        "type,day")
      .show()

    sc.stop()
  }

}
