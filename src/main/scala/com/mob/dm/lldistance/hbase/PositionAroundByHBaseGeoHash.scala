/*
 * Reads points from a Hive query, groups them by the key in the third column, and fetches those
 * keys from an HBase table in batches of 1000 per partition. It pairs each input point with every
 * POI listed in the matching row's pipe-separated columns. getDFByG7 returns every pairing;
 * getDFByG7Filtered keeps only pairings closer than a limit, using getDistance. Each partition
 * opens its own HBase connection and closes it in a finally block. The companion object forwards
 * calls to one shared instance.
 */
package com.mob.dm.lldistance.hbase

import org.apache.hadoop.hbase.client.{ConnectionFactory, Get}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{CellUtil, HBaseConfiguration, TableName}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.hive.HiveContext
import scala.collection.JavaConversions._
import scala.collection.mutable.{ArrayBuffer, HashMap}

/**
 * The private constructor leaves the companion's instance as the only way in. Serializable lets
 * closures that call getDistance on this instance run on executors.
 */
class PositionAroundByHBaseGeoHash private() extends Serializable {

  /**
   * inputSql must yield string columns lat, lon and key, in that order. The result has one row per
   * input point and POI pair.
   */
  def getDFByG7(hiveContext: HiveContext, inputSql: String, zk: String, tableName: String): DataFrame = {
    import hiveContext.implicits._

    val inDF = hiveContext.sql(inputSql)

    val pointsByG7 = inDF.mapPartitions(it => {
      val arrayBuffer = new ArrayBuffer[(String, (String, String))]()
      // A row ("31.2", "121.4", k) becomes (k, ("31.2", "121.4")), so groupByKey can gather all
      // points sharing k.
      it.foreach(row => arrayBuffer += ((row.getString(2), (row.getString(0), row.getString(1)))))
      arrayBuffer.iterator
    }).groupByKey()

    // The connection is built once per partition rather than once per key, and zk is the ZooKeeper
    // quorum.
    val rdd = pointsByG7.mapPartitions(it => {
      val hConf = HBaseConfiguration.create()
      hConf.set("hbase.zookeeper.quorum", zk)

      val hConnection = ConnectionFactory.createConnection(hConf)
      val table = hConnection.getTable(TableName.valueOf(tableName))

      val arrayBuffer = new ArrayBuffer[(String, String, String, String, String, String)]()
      // look the row keys up in batches of 1000
      val listIt = it.toList.grouped(1000)
      try {
        while (listIt.hasNext) {
          val li = listIt.next()
          // groupByKey already made the keys unique, so toMap drops nothing.
          val rowMap = li.toMap
          val getList = rowMap.keys.map(x => new Get(Bytes.toBytes(x))).toSeq

          // The batched get returns one Result per Get. A missing row has null cells and is
          // skipped below.
          val results = table.get(getList)

          results.foreach(r => {
            val cells = r.listCells()
            val rowKey = Bytes.toString(r.getRow)
            if (cells != null) {
              val array = new Array[String](3)
              cells.foreach(cell => {
                val col = Bytes.toString(CellUtil.cloneQualifier(cell))
                val value = Bytes.toString(CellUtil.cloneValue(cell))

                // Any qualifier other than these three makes the match throw a MatchError, which
                // fails the task.
                col match {
                  case "lat_lon_list" => array(0) = value
                  case "name_list" => array(1) = value
                  case "type_id_list" => array(2) = value
                }
              })

              val latLonArr = array(0).split("\\|")
              val nameArr = array(1).split("\\|")
              val typeArr = array(2).split("\\|")

              // The three lists are read by position, so the row is dropped whole unless their
              // lengths agree.
              if (latLonArr.length == nameArr.length && latLonArr.length == typeArr.length) {
                for (index <- 0 until latLonArr.length) {
                  // Each entry is "lat_lon", so latLon(0) is the POI latitude.
                  val latLon = latLonArr(index).split("\\_")
                  // Every point under this key pairs with every POI, so 2 points and 3 POIs give 6
                  // rows.
                  rowMap(rowKey).foreach(t2Item => {
                    arrayBuffer += ((t2Item._1, t2Item._2, latLon(0), latLon(1), nameArr(index), typeArr(index)))
                  })
                }
              }
            }
          })
        }
      } finally {
        // The connection is closed even when get throws. The buffer is filled before this point,
        // so its iterator still works afterwards.
        table.close()
        hConnection.close()
      }
      arrayBuffer.iterator
    })

    rdd.toDF("lbs_lat", "lbs_lon", "poi_lat", "poi_lon", "name", "type_id")
  }

  /**
   * distanceValue is in meters, because getDistance returns meters.
   */
  def getDFByG7Filtered(hiveContext: HiveContext, inputSql: String, zk: String, tableName: String, distanceValue: Double): DataFrame = {
    import hiveContext.implicits._

    val inDF = hiveContext.sql(inputSql)

    val pointsByG7 = inDF.mapPartitions(it => {
      val arrayBuffer = new ArrayBuffer[(String, (String, String))]()
      it.foreach(row => arrayBuffer += ((row.getString(2), (row.getString(0), row.getString(1)))))
      arrayBuffer.iterator
    }).groupByKey()

    val rdd = pointsByG7.mapPartitions(it => {
      val hConf = HBaseConfiguration.create()
      hConf.set("hbase.zookeeper.quorum", zk)

      val hConnection = ConnectionFactory.createConnection(hConf)
      val table = hConnection.getTable(TableName.valueOf(tableName))

      val arrayBuffer = new ArrayBuffer[(String, String, String, String, String, String, Double)]()
      // look the row keys up in batches of 1000
      val listIt = it.toList.grouped(1000)
      try {
        while (listIt.hasNext) {
          val li = listIt.next()
          val rowMap = li.toMap
          val getList = rowMap.keys.map(x => new Get(Bytes.toBytes(x))).toSeq

          val results = table.get(getList)

          results.foreach(r => {
            // The map is new for each HBase row, so the nearest-so-far check only compares POIs
            // from the same row.
            val distanceMap = new HashMap[String, Double]()
            val cells = r.listCells()
            val rowKey = Bytes.toString(r.getRow)
            if (cells != null) {
              val array = new Array[String](3)
              cells.foreach(cell => {
                val col = Bytes.toString(CellUtil.cloneQualifier(cell))
                val value = Bytes.toString(CellUtil.cloneValue(cell))

                col match {
                  case "lat_lon_list" => array(0) = value
                  case "name_list" => array(1) = value
                  case "type_id_list" => array(2) = value
                }
              })

              val latLonArr = array(0).split("\\|")
              val nameArr = array(1).split("\\|")
              val typeArr = array(2).split("\\|")

              if (latLonArr.length == nameArr.length && latLonArr.length == typeArr.length) {
                for (index <- 0 until latLonArr.length) {
                  val latLon = latLonArr(index).split("\\_")
                  rowMap(rowKey).foreach(t2Item => {
                    // Built per input point and type, so a later POI of one type near one point is
                    // added only when it is nearer than the one stored in distanceMap.
                    val key = t2Item._1.replaceAll("\\.", "") + "_" + t2Item._2.replaceAll("\\.", "") +
                      "_" + typeArr(index)

                    val distance = getDistance(t2Item._1.toDouble, t2Item._2.toDouble, latLon(0).toDouble, latLon(1).toDouble)

                    // The comparison is strict, and POIs with type "0" never pass.
                    if (distance < distanceValue && typeArr(index) != "0") {
                      if (distanceMap.contains(key)) {
                        // Earlier rows are never removed. POIs of one type at 300 m then 200 m
                        // emit both rows, while the order 200 m then 300 m emits only the 200 m
                        // row.
                        if (distanceMap(key) > distance) {
                          arrayBuffer += ((t2Item._1, t2Item._2, latLon(0), latLon(1), nameArr(index), typeArr(index), distance))
                          distanceMap.put(key, distance)
                        }
                      } else {
                        arrayBuffer += ((t2Item._1, t2Item._2, latLon(0), latLon(1), nameArr(index), typeArr(index), distance))
                        distanceMap.put(key, distance)
                      }
                    }
                  })
                }
              }
            }
          })
        }
      } finally {
        table.close()
        hConnection.close()
      }
      arrayBuffer.iterator
    })

    rdd.toDF("lbs_lat", "lbs_lon", "poi_lat", "poi_lon", "name", "type_id", "distance")
  }

  /**
   * This is a function value computing the great-circle (haversine) distance on a sphere of radius
   * 6378.137 km. It rounds the kilometers to 4 decimals before converting to meters. For example,
   * 1.23456789 km becomes 12346 after ×10000 and rounding, then 1000 × 12346 / 10000 = 1234.6 m.
   */
  private[lldistance] def getDistance = (loc_lat: Double, loc_lng: Double, poi_lat: Double, poi_lng: Double) => {
    val EARTH_RADIUS: Double = 6378.137
    val radLat1 = rad(loc_lat)
    val radLat2 = rad(poi_lat)
    val a = radLat1 - radLat2
    val b = rad(loc_lng) - rad(poi_lng)
    var s = 2 * math.asin(math.sqrt(math.pow(math.sin(a / 2), 2) +
      math.cos(radLat1) * math.cos(radLat2) * math.pow(math.sin(b / 2), 2)))
    s = s * EARTH_RADIUS
    s = 1000L * (s * 10000d).round / 10000d
    s
  }

  /**
   * Converts degrees to radians.
   */
  private def rad(d: Double): Double = d * math.Pi / 180.0
}

object PositionAroundByHBaseGeoHash extends Serializable {
  /**
   * One instance serves every caller of the object.
   */
  val instance = new PositionAroundByHBaseGeoHash

  /**
   * Declared without parentheses, so it returns the shared instance rather than building a new
   * one.
   */
  def apply: PositionAroundByHBaseGeoHash = instance

  def getDFByG7(hiveContext: HiveContext, inputSql: String, zk: String, tableName: String): DataFrame = {
    instance.getDFByG7(hiveContext, inputSql, zk, tableName)
  }

  def getDFByG7Filtered(hiveContext: HiveContext, inputSql: String, zk: String, tableName: String,
                        distanceValue: Double): DataFrame = {
    instance.getDFByG7Filtered(hiveContext, inputSql, zk, tableName, distanceValue)
  }
}
