/*
 * Reads store coordinates from a caller-supplied Hive query and computes nine level-7 geohash
 * cells per store with the around UDF. Each cell is then looked up as a row key in the HBase table
 * lbs_geohash. main builds nine single-cell queries over the cached 4sDF table and passes each one
 * to getLbsFromHBase. That method batches the lookups, unpacks the pipe-joined day, device and
 * lat_lon lists, and keeps points closer than 100.0 to a store in that cell. The nine results are
 * unioned and written with INSERT OVERWRITE, partitioned dynamically by day.
 */
package com.mob.dm.lldistance.job

import com.mob.dm.lldistance.util.GeoHashUDF
import org.apache.hadoop.hbase.client.{ConnectionFactory, Get}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{CellUtil, HBaseConfiguration, TableName}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.DataFrame
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
  * @comment 查询4s店附近有过轨迹的设备
  *          设备轨迹从HBase中获得
  */
object FindDeviceAround4SStoreHBase extends Serializable {

  /**
   * args(0) must be a Hive query returning string columns lat and lon, and args(1) names the
   * output table, whose last column is the day partition.
   */
  def main(args: Array[String]) {

    val in4sSQL = args(0)
    val outTableName = args(1)

    // Setting the JVM system property hbase.zookeeper.quorum overrides the quorum, and the value
    // is passed on to each partition's HBase connection.
    val zk = sys.props.getOrElse("hbase.zookeeper.quorum", "10.6.24.107,10.6.24.111,10.6.24.113")
    val hbaseTableName = "lbs_geohash"

    val conf = new SparkConf().setAppName("Find Device around 4S stores")
    val sc = new SparkContext(conf)
    val hiveSqlContext = new HiveContext(sc)

    // load 4s data
    hiveSqlContext.sql(in4sSQL).cache().registerTempTable("inDF")

    // geohash 7 级索引
    val schema = StructType(
      Seq(
        StructField(name = "around_0", dataType = StringType, nullable = false),
        StructField(name = "around_1", dataType = StringType, nullable = false),
        StructField(name = "around_2", dataType = StringType, nullable = false),
        StructField(name = "around_3", dataType = StringType, nullable = false),
        StructField(name = "around_4", dataType = StringType, nullable = false),
        StructField(name = "around_5", dataType = StringType, nullable = false),
        StructField(name = "around_6", dataType = StringType, nullable = false),
        StructField(name = "around_7", dataType = StringType, nullable = false),
        StructField(name = "around_8", dataType = StringType, nullable = false)
      )
    )
    // The schema must describe the nine values the UDF returns, because each around_N field is
    // selected by name below.
    hiveSqlContext.udf.register("around", GeoHashUDF.geoHashAroundByLvUDF, schema)

    // CACHE TABLE computes the geohash cells once, so the nine queries below don't run the UDF
    // over inDF again.
    hiveSqlContext.sql(
      """
        | CACHE TABLE 4sDF AS
        | SELECT lat,lon,around(7,lat,lon) around FROM inDF
      """.stripMargin)

    // split 9 sub task
    val around_4s_0_SQL = "SELECT lat,lon,around.around_0 g7 FROM 4sDF"
    val around_4s_1_SQL = "SELECT lat,lon,around.around_1 g7 FROM 4sDF"
    val around_4s_2_SQL = "SELECT lat,lon,around.around_2 g7 FROM 4sDF"
    val around_4s_3_SQL = "SELECT lat,lon,around.around_3 g7 FROM 4sDF"
    val around_4s_4_SQL = "SELECT lat,lon,around.around_4 g7 FROM 4sDF"
    val around_4s_5_SQL = "SELECT lat,lon,around.around_5 g7 FROM 4sDF"
    val around_4s_6_SQL = "SELECT lat,lon,around.around_6 g7 FROM 4sDF"
    val around_4s_7_SQL = "SELECT lat,lon,around.around_7 g7 FROM 4sDF"
    val around_4s_8_SQL = "SELECT lat,lon,around.around_8 g7 FROM 4sDF"

    // find around device
    val df_0: DataFrame = getLbsFromHBase(hiveSqlContext, around_4s_0_SQL, zk, hbaseTableName)
    // Each call reads one cell column as a separate pass, so a store's nine cells become nine
    // independent rounds of HBase lookups.
    val df_1 = getLbsFromHBase(hiveSqlContext, around_4s_1_SQL, zk, hbaseTableName)
    val df_2 = getLbsFromHBase(hiveSqlContext, around_4s_2_SQL, zk, hbaseTableName)
    val df_3 = getLbsFromHBase(hiveSqlContext, around_4s_3_SQL, zk, hbaseTableName)
    val df_4 = getLbsFromHBase(hiveSqlContext, around_4s_4_SQL, zk, hbaseTableName)
    val df_5 = getLbsFromHBase(hiveSqlContext, around_4s_5_SQL, zk, hbaseTableName)
    val df_6 = getLbsFromHBase(hiveSqlContext, around_4s_6_SQL, zk, hbaseTableName)
    val df_7 = getLbsFromHBase(hiveSqlContext, around_4s_7_SQL, zk, hbaseTableName)
    val df_8 = getLbsFromHBase(hiveSqlContext, around_4s_8_SQL, zk, hbaseTableName)

    // unionAll matches columns by position, and all nine frames share the six-column layout built
    // by getLbsFromHBase.
    val outDF = df_0.unionAll(df_1)
      .unionAll(df_2)
      .unionAll(df_3)
      .unionAll(df_4)
      .unionAll(df_5)
      .unionAll(df_6)
      .unionAll(df_7)
      .unionAll(df_8)

    outDF.registerTempTable("outDF")

    // Nonstrict mode is needed because PARTITION(day) has no static value; day, the last selected
    // column, picks each row's partition.
    hiveSqlContext.sql(" set hive.exec.dynamic.partition=true ")
    hiveSqlContext.sql(" set hive.exec.dynamic.partition.mode=nonstrict ")

    hiveSqlContext.sql(
      s"""
         |INSERT OVERWRITE TABLE $outTableName PARTITION(day)
         |SELECT poi_4s_lat, poi_4s_lon, lbs_lat, lbs_lon, device, day FROM outDF
       """.stripMargin)

    sc.stop()

  }

  /**
   * Returns one row per store and nearby trajectory point. inputSql must yield lat, lon and the
   * cell key as string columns 0, 1 and 2.
   */
  def getLbsFromHBase(hiveContext: HiveContext, inputSql: String, zk: String, tableName: String): DataFrame = {

    val inDF: DataFrame = hiveContext.sql(inputSql)

    import hiveContext.implicits._
    // Keys each store by its cell, so groupByKey gathers all stores that share a cell, and each
    // HBase row is fetched once per cell rather than once per store.
    val rdd = inDF.mapPartitions(it => {
      val arrayBuffer = new ArrayBuffer[(String, (String, String))]()
      it.foreach(row => {
        arrayBuffer += ((row.getString(2), (row.getString(0), row.getString(1))))
      })
      arrayBuffer.iterator
    }).groupByKey().mapPartitions(it => {

      // The connection is opened inside the task for each partition and released in the finally
      // block.
      val hConf = HBaseConfiguration.create()
      hConf.set("hbase.zookeeper.quorum", zk)
      val hConnection = ConnectionFactory.createConnection(hConf)
      val table = hConnection.getTable(TableName.valueOf(tableName))

      val arrayBuffer = new ArrayBuffer[(String, String, String, String, String, String)]()
      // The whole partition is held in memory, then split into batches of 300 cells, each sent as
      // one multi-get.
      val listIt: Iterator[List[(String, Iterable[(String, String)])]] = it.toList.grouped(300)
      try {
        while (listIt.hasNext) {
          val li = listIt.next()
          val rowMap = li.toMap

          val getList = rowMap.keys.map(x => new Get(Bytes.toBytes(x))).toSeq
          val results = table.get(getList)

          results.foreach(r => {

            val cells = r.listCells()

            val rowKey = Bytes.toString(r.getRow)

            // A cell key absent from HBase gives an empty Result with no cells, so it adds
            // nothing.
            if (cells != null) {

              // Slots 0, 1 and 2 hold the day, device and lat_lon lists, filled by qualifier name
              // whatever order the cells come in.
              val array = Array.ofDim[String](3)

              cells.foreach(cell => {
                val col = Bytes.toString(CellUtil.cloneQualifier(cell))
                val value = Bytes.toString(CellUtil.cloneValue(cell))

                col match {
                  case "day_list" => array(0) = value
                  case "device_list" => array(1) = value
                  case "lat_lon_list" => array(2) = value
                }
              })

              // The lists are parallel: for day_list "d1|d2", device_list "a|b" and lat_lon_list
              // "31.2_121.4|31.3_121.5", index 1 gives device b on day d2 at 31.3, 121.5.
              val day_arr = array(0).split("\\|")
              val device_arr = array(1).split("\\|")
              val lat_lon_arr = array(2).split("\\|")
              // When the lengths differ the entries can't be paired, so the whole HBase row is
              // skipped.
              if ((lat_lon_arr.length == day_arr.length) && (lat_lon_arr.length == device_arr.length)) {
                for (index <- 0 until lat_lon_arr.length) {
                  val lat_lon = lat_lon_arr(index).split("\\_")

                  // rowKey is always a rowMap key because each Get was built from those keys;
                  // every store in this cell is tested against the point.
                  rowMap(rowKey).foreach(poi4SItem => {

                    val distance: Double = GeoHashUDF.instance.getDistance(poi4SItem._1.toDouble, poi4SItem._2.toDouble, lat_lon(0).toDouble, lat_lon(1).toDouble)
                    // Units follow GeoHashUDF.getDistance. Only points strictly under 100.0 are
                    // kept, along with the store's own coordinates.
                    if (distance < 100.0) {

                      arrayBuffer += ((poi4SItem._1, poi4SItem._2, lat_lon(0), lat_lon(1), device_arr(index), day_arr(index)))
                    }

                  })
                }
              }

            }
          })
        }
      } finally {
        // This runs even if a get throws, so the table and connection are released before the task
        // fails.
        table.close()
        if (!hConnection.isClosed)
          hConnection.close()
      }
      arrayBuffer.iterator
    })

    // These names must match the columns selected by the INSERT in main.
    rdd.toDF("poi_4s_lat", "poi_4s_lon", "lbs_lat", "lbs_lon", "device", "day")

  }

}
