/*
 * Finds, for every input location, the nearest point of interest of each type id from 1 to 10
 * within a distance limit, using POI lists stored in an HBase table keyed by the strings the
 * around UDF produces. lbsPoiJoin drives the flow: it caches the input points, expands each into
 * nine key columns, and calls getPOIFromHBase once per column to pair each point with every POI
 * stored under that key. The pairs are filtered by the distance UDF and unioned into joined_DF,
 * and typedPoiDF then picks one POI per type and joins the result back to the points. The steps
 * pass data only through fixed-name temp and cached tables, so typedPoiDF needs joined_DF and inDF
 * to exist first.
 */
package com.mob.dm.lldistance.handler

import com.mob.dm.lldistance.enu.OutputOperationTypeEnu
import com.mob.dm.lldistance.enu.OutputOperationTypeEnu.OutputOperationTypeEnu
import com.mob.dm.lldistance.util.GeoHashUDF._
import org.apache.hadoop.hbase.client.{ConnectionFactory, Get}
import org.apache.hadoop.hbase.{CellUtil, HBaseConfiguration, TableName}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
  * lbs 分类型 poi 补全类:
  * 根据 输入的lbs 经纬度信息,输出对应的poi 信息
  *
  * 输出字段:
  * geohash_center5, geohash_center6, geohash_center7, geohash_center8,
  * lat, lon,
  * type_1 ... type_10: struct(lat, lon, name, type) // 每种类型距离最近的 poi
  */
object LbsTypedBasedOnHBasePOIHandler extends Serializable {

  /**
   * Returns nothing; the result goes to outTableName in the way outputOperationType selects.
   * distanceValue is compared with whatever the distance UDF returns, so it must use that UDF's
   * unit. All table names are fixed, so two runs in one HiveContext reuse the same names.
   */
  def lbsPoiJoin(hiveSqlContext: HiveContext,
                 inputLbsSQL: String,
                 poiHBaseZK: String,
                 poiHBaseTableName: String,
                 distanceValue: Double,
                 repartitionNum: Int,
                 outTableName: String,
                 outputOperationType: OutputOperationTypeEnu
                ): Unit = {

    // The repartition count sets the parallelism of every later per-point step. inDF is both the
    // source of the cell keys and the left side of the final join in typedPoiDF.
    hiveSqlContext.sql(inputLbsSQL).repartition(repartitionNum).registerTempTable("input_lbs")
    hiveSqlContext.sql(
      """
        | CACHE TABLE inDF AS
        | SELECT * FROM input_lbs
      """.stripMargin)

    // The around UDF must return nine non-null strings in this order, because the nine queries
    // below read them by these field names.
    val schema = StructType(Seq(
      StructField("around_0", StringType, false),
      StructField("around_1", StringType, false),
      StructField("around_2", StringType, false),
      StructField("around_3", StringType, false),
      StructField("around_4", StringType, false),
      StructField("around_5", StringType, false),
      StructField("around_6", StringType, false),
      StructField("around_7", StringType, false),
      StructField("around_8", StringType, false)
    ))
    hiveSqlContext.udf.register("around", geoHashAroundByLvUDF, schema)
    // The key struct is computed once per point with 7 as the first argument and cached, so the
    // nine lookups below do not each rerun the UDF.
    hiveSqlContext.sql(
      """
        | CACHE TABLE lbs AS
        | SELECT lat,lon,around(7,lat,lon) around FROM inDF
      """.stripMargin)

    // Each query exposes one key slot as g7 and keeps the order lat, lon, g7, because
    // getPOIFromHBase reads these columns by position 0, 1 and 2.
    val lbs_0_SQL = "SELECT lat,lon,around.around_0 g7 FROM lbs"
    val lbs_1_SQL = "SELECT lat,lon,around.around_1 g7 FROM lbs"
    val lbs_2_SQL = "SELECT lat,lon,around.around_2 g7 FROM lbs"
    val lbs_3_SQL = "SELECT lat,lon,around.around_3 g7 FROM lbs"
    val lbs_4_SQL = "SELECT lat,lon,around.around_4 g7 FROM lbs"
    val lbs_5_SQL = "SELECT lat,lon,around.around_5 g7 FROM lbs"
    val lbs_6_SQL = "SELECT lat,lon,around.around_6 g7 FROM lbs"
    val lbs_7_SQL = "SELECT lat,lon,around.around_7 g7 FROM lbs"
    val lbs_8_SQL = "SELECT lat,lon,around.around_8 g7 FROM lbs"

    // One HBase pass per key slot. Each df_i holds one row per point and POI found under that
    // point's i-th key. A key with no HBase row contributes nothing.
    getPOIFromHBase(hiveSqlContext,lbs_0_SQL,poiHBaseZK,poiHBaseTableName).registerTempTable("df_0")
    getPOIFromHBase(hiveSqlContext,lbs_1_SQL,poiHBaseZK,poiHBaseTableName).registerTempTable("df_1")
    getPOIFromHBase(hiveSqlContext,lbs_2_SQL,poiHBaseZK,poiHBaseTableName).registerTempTable("df_2")
    getPOIFromHBase(hiveSqlContext,lbs_3_SQL,poiHBaseZK,poiHBaseTableName).registerTempTable("df_3")
    getPOIFromHBase(hiveSqlContext,lbs_4_SQL,poiHBaseZK,poiHBaseTableName).registerTempTable("df_4")
    getPOIFromHBase(hiveSqlContext,lbs_5_SQL,poiHBaseZK,poiHBaseTableName).registerTempTable("df_5")
    getPOIFromHBase(hiveSqlContext,lbs_6_SQL,poiHBaseZK,poiHBaseTableName).registerTempTable("df_6")
    getPOIFromHBase(hiveSqlContext,lbs_7_SQL,poiHBaseZK,poiHBaseTableName).registerTempTable("df_7")
    getPOIFromHBase(hiveSqlContext,lbs_8_SQL,poiHBaseZK,poiHBaseTableName).registerTempTable("df_8")

    // The distance UDF must be registered before the dis_i statements run, because they call it.
    hiveSqlContext.udf.register("distance",distanceUDF,DoubleType)

    // Keeps only pairs strictly closer than distanceValue; with 500, a pair at 499.9 stays and one
    // at 500 is dropped. All nine dis_i tables share this column list and order, which the UNION
    // ALL below depends on because it matches columns by position.
    val filterDistanceSQL0 =
      s"""
         | CACHE TABLE dis_0 AS
         | SELECT * FROM (
         | SELECT
         | lbs_lat,lbs_lon,poi_lat,poi_lon,name,type_id,
         | distance(lbs_lat,lbs_lon,poi_lat,poi_lon) distance,type
         | FROM df_0
         | ) A
         | WHERE A.distance < '$distanceValue'
      """.stripMargin

    val filterDistanceSQL1 =
      s"""
         | CACHE TABLE dis_1 AS
         | SELECT * FROM (
         | SELECT
         | lbs_lat,lbs_lon,poi_lat,poi_lon,name,type_id,
         | distance(lbs_lat,lbs_lon,poi_lat,poi_lon) distance,type
         | FROM df_1
         | ) A
         | WHERE A.distance < '$distanceValue'
      """.stripMargin

    val filterDistanceSQL2 =
      s"""
         | CACHE TABLE dis_2 AS
         | SELECT * FROM (
         | SELECT
         | lbs_lat,lbs_lon,poi_lat,poi_lon,name,type_id,
         | distance(lbs_lat,lbs_lon,poi_lat,poi_lon) distance,type
         | FROM df_2
         | ) A
         | WHERE A.distance < '$distanceValue'
      """.stripMargin

    val filterDistanceSQL3 =
      s"""
         | CACHE TABLE dis_3 AS
         | SELECT * FROM (
         | SELECT
         | lbs_lat,lbs_lon,poi_lat,poi_lon,name,type_id,
         | distance(lbs_lat,lbs_lon,poi_lat,poi_lon) distance,type
         | FROM df_3
         | ) A
         | WHERE A.distance < '$distanceValue'
      """.stripMargin

    val filterDistanceSQL4 =
      s"""
         | CACHE TABLE dis_4 AS
         | SELECT * FROM (
         | SELECT
         | lbs_lat,lbs_lon,poi_lat,poi_lon,name,type_id,
         | distance(lbs_lat,lbs_lon,poi_lat,poi_lon) distance,type
         | FROM df_4
         | ) A
         | WHERE A.distance < '$distanceValue'
      """.stripMargin

    val filterDistanceSQL5 =
      s"""
         | CACHE TABLE dis_5 AS
         | SELECT * FROM (
         | SELECT
         | lbs_lat,lbs_lon,poi_lat,poi_lon,name,type_id,
         | distance(lbs_lat,lbs_lon,poi_lat,poi_lon) distance,type
         | FROM df_5
         | ) A
         | WHERE A.distance < '$distanceValue'
      """.stripMargin

    val filterDistanceSQL6 =
      s"""
         | CACHE TABLE dis_6 AS
         | SELECT * FROM (
         | SELECT
         | lbs_lat,lbs_lon,poi_lat,poi_lon,name,type_id,
         | distance(lbs_lat,lbs_lon,poi_lat,poi_lon) distance,type
         | FROM df_6
         | ) A
         | WHERE A.distance < '$distanceValue'
      """.stripMargin

    val filterDistanceSQL7 =
      s"""
         | CACHE TABLE dis_7 AS
         | SELECT * FROM (
         | SELECT
         | lbs_lat,lbs_lon,poi_lat,poi_lon,name,type_id,
         | distance(lbs_lat,lbs_lon,poi_lat,poi_lon) distance,type
         | FROM df_7
         | ) A
         | WHERE A.distance < '$distanceValue'
      """.stripMargin

    val filterDistanceSQL8 =
      s"""
         | CACHE TABLE dis_8 AS
         | SELECT * FROM (
         | SELECT
         | lbs_lat,lbs_lon,poi_lat,poi_lon,name,type_id,
         | distance(lbs_lat,lbs_lon,poi_lat,poi_lon) distance,type
         | FROM df_8
         | ) A
         | WHERE A.distance < '$distanceValue'
      """.stripMargin

    // CACHE TABLE is eager in Spark SQL unless LAZY is given, so each statement runs its HBase
    // lookups and distance filter right here.
    hiveSqlContext.sql(filterDistanceSQL0)
    hiveSqlContext.sql(filterDistanceSQL1)
    hiveSqlContext.sql(filterDistanceSQL2)
    hiveSqlContext.sql(filterDistanceSQL3)
    hiveSqlContext.sql(filterDistanceSQL4)
    hiveSqlContext.sql(filterDistanceSQL5)
    hiveSqlContext.sql(filterDistanceSQL6)
    hiveSqlContext.sql(filterDistanceSQL7)
    hiveSqlContext.sql(filterDistanceSQL8)

    // UNION ALL keeps duplicate rows. That is harmless here, because typedPoiDF reduces to one row
    // per key3.
    hiveSqlContext.sql(
      """
        |SELECT * FROM dis_0
        |UNION ALL
        |SELECT * FROM dis_1
        |UNION ALL
        |SELECT * FROM dis_2
        |UNION ALL
        |SELECT * FROM dis_3
        |UNION ALL
        |SELECT * FROM dis_4
        |UNION ALL
        |SELECT * FROM dis_5
        |UNION ALL
        |SELECT * FROM dis_6
        |UNION ALL
        |SELECT * FROM dis_7
        |UNION ALL
        |SELECT * FROM dis_8
        |
      """.stripMargin).registerTempTable("joined_DF")

    val outDF = typedPoiDF(hiveSqlContext)

    // Any other enum value only prints a message: nothing is written, and the cached tables stay
    // in memory.
    outputOperationType match {
      // INSERT OVERWRITE replaces the table's contents. The target must already exist with these
      // 16 columns, since the insert matches columns by position.
      case OutputOperationTypeEnu.save2HiveTable =>
        outDF.registerTempTable("outDF")
        hiveSqlContext.sql(
          s"""
             | INSERT OVERWRITE TABLE $outTableName
             | SELECT
             | geohash_center5, geohash_center6, geohash_center7, geohash_center8,
             | lat,lon,
             | type_1, type_2, type_3, type_4, type_5,
             | type_6, type_7, type_8, type_9, type_10
             | FROM outDF
            """.stripMargin)
      // Caches outDF under outTableName, so later SQL in the same context can query it by that
      // name.
      case OutputOperationTypeEnu.cacheTable =>
        outDF.registerTempTable("outDF")
        hiveSqlContext.sql(
          s"""
             |cache table $outTableName as
             |SELECT
             |*
             |FROM outDF
          """.stripMargin)
      case _ => println("no available output operation")
    }

  }

  /**
    * Keeps the nearest POI of each type for every point of joined_DF and joins the rows to the
    * points of inDF. O2OPoiType does the same with POIs from Hive.
    */
  def typedPoiDF(hiveSqlContext: HiveContext): DataFrame = {
    // lat_lon_type is applied to lbs_lat, lbs_lon and type_id, and lat_lon to lbs_lat and lbs_lon.
    // The reductions below merge rows exactly when these key strings are equal.
    hiveSqlContext.udf.register("lat_lon_type",lat_lon_typeId_key, StringType)
    hiveSqlContext.udf.register("lat_lon",lat_lon_key, StringType)

    // Column indexes used below: 0 lbs_lat, 1 lbs_lon, 2 poi_lat, 3 poi_lon, 4 name, 5 type_id, 6
    // distance, 7 key3, 8 key2, 9 type. Reordering this SELECT breaks every positional getter.
    val withKeyDF = hiveSqlContext.sql(
      """
        |SELECT
        |lbs_lat,lbs_lon,poi_lat,poi_lon,
        |name,type_id, distance,
        |lat_lon_type(lbs_lat,lbs_lon,type_id) key3,
        |lat_lon(lbs_lat,lbs_lon) key2,type
        |FROM joined_DF
      """.stripMargin)

    // Keeps one row per key3. The smaller distance wins, and on an exact tie the row whose name
    // sorts later wins. Example: A at 120.0 against B at 80.5 keeps B, and "Bank" against "Cafe",
    // both at 80.5, keeps "Cafe".
    val typeSortRdd = withKeyDF.map(row => (row.getString(7),row)).reduceByKey((r1,r2)=>{
      // 距离
      if (r1.getDouble(6) < r2.getDouble(6)){
        r1
      }else if (r1.getDouble(6) > r2.getDouble(6)){
        r2
      }
      // 名称
      else if (r1.getString(4) > r2.getString(4)){
        r1
      }else{
        r2
      }
    })

    // Regroups the surviving rows by key2, so all per-type winners of one point become one output
    // row.
    val outRDD = typeSortRdd.map(row => (row._2.getString(8),row._2)).groupByKey().map(t2 =>{

      // The point's lat and lon are taken from the last row of the group. The POI coordinates are
      // kept only per row, inside the type slot.
      var loc_lat = ""
      var loc_lon = ""
      var poi_lat = ""
      var poi_lon = ""
      // Slot i-1 holds the POI for type id i. Ids outside 1 to 10 are ignored, and a later row
      // with the same id replaces an earlier one.
      val typeArr = new Array[Row](10)

      for (item <- t2._2){
        loc_lat = item.getString(0)
        loc_lon = item.getString(1)
        // Normalises coordinates to six decimals, so "39.9" becomes "39.900000". A non-numeric
        // value throws NumberFormatException and fails the task.
        poi_lat = item.getString(2).toDouble.formatted("%.6f")
        poi_lon = item.getString(3).toDouble.formatted("%.6f")
        val poi_name = item.getString(4)
        // type_id must parse as an integer, or toInt throws and fails the task.
        val type_id = item.getString(5).toInt
        val typeStr = item.getString(9)

        type_id match {
          case 1 => typeArr(0) = Row(poi_lat,poi_lon,poi_name,typeStr)
          case 2 => typeArr(1) = Row(poi_lat,poi_lon,poi_name,typeStr)
          case 3 => typeArr(2) = Row(poi_lat,poi_lon,poi_name,typeStr)
          case 4 => typeArr(3) = Row(poi_lat,poi_lon,poi_name,typeStr)
          case 5 => typeArr(4) = Row(poi_lat,poi_lon,poi_name,typeStr)
          case 6 => typeArr(5) = Row(poi_lat,poi_lon,poi_name,typeStr)
          case 7 => typeArr(6) = Row(poi_lat,poi_lon,poi_name,typeStr)
          case 8 => typeArr(7) = Row(poi_lat,poi_lon,poi_name,typeStr)
          case 9 => typeArr(8) = Row(poi_lat,poi_lon,poi_name,typeStr)
          case 10 => typeArr(9) = Row(poi_lat,poi_lon,poi_name,typeStr)
          case _ =>
        }
      }

      // A type with no POI in range becomes four empty strings rather than null. So a point
      // present in out never has null type columns.
      val type_1 = if (typeArr(0) == null) Row("","","","") else typeArr(0)
      val type_2 = if (typeArr(1) == null) Row("","","","") else typeArr(1)
      val type_3 = if (typeArr(2) == null) Row("","","","") else typeArr(2)
      val type_4 = if (typeArr(3) == null) Row("","","","") else typeArr(3)
      val type_5 = if (typeArr(4) == null) Row("","","","") else typeArr(4)
      val type_6 = if (typeArr(5) == null) Row("","","","") else typeArr(5)
      val type_7 = if (typeArr(6) == null) Row("","","","") else typeArr(6)
      val type_8 = if (typeArr(7) == null) Row("","","","") else typeArr(7)
      val type_9 = if (typeArr(8) == null) Row("","","","") else typeArr(8)
      val type_10 = if (typeArr(9) == null) Row("","","","") else typeArr(9)

      // The field order must match outSchema: lat, lon, then type_1 to type_10.
      Row(loc_lat,loc_lon,type_1,type_2,type_3,type_4,type_5,type_6,type_7,type_8,type_9,type_10)
    })

    // The type_N structs are declared nullable, but the rows built above never hold null there.
    // Nulls in the final output come only from the left join below.
    val outSchema = StructType(Seq(
      StructField("lat", StringType, false),
      StructField("lon", StringType, false),
      StructField("type_1", StructType(Seq(
        StructField("lat", StringType, false),
        StructField("lon", StringType, false),
        StructField("name", StringType, false),
        StructField("type", StringType, false)
      )), true),
      StructField("type_2", StructType(Seq(
        StructField("lat", StringType, false),
        StructField("lon", StringType, false),
        StructField("name", StringType, false),
        StructField("type", StringType, false)
      )), true),
      StructField("type_3", StructType(Seq(
        StructField("lat", StringType, false),
        StructField("lon", StringType, false),
        StructField("name", StringType, false),
        StructField("type", StringType, false)
      )), true),
      StructField("type_4", StructType(Seq(
        StructField("lat", StringType, false),
        StructField("lon", StringType, false),
        StructField("name", StringType, false),
        StructField("type", StringType, false)
      )), true),
      StructField("type_5", StructType(Seq(
        StructField("lat", StringType, false),
        StructField("lon", StringType, false),
        StructField("name", StringType, false),
        StructField("type", StringType, false)
      )), true),
      StructField("type_6", StructType(Seq(
        StructField("lat", StringType, false),
        StructField("lon", StringType, false),
        StructField("name", StringType, false),
        StructField("type", StringType, false)
      )), true),
      StructField("type_7", StructType(Seq(
        StructField("lat", StringType, false),
        StructField("lon", StringType, false),
        StructField("name", StringType, false),
        StructField("type", StringType, false)
      )), true),
      StructField("type_8", StructType(Seq(
        StructField("lat", StringType, false),
        StructField("lon", StringType, false),
        StructField("name", StringType, false),
        StructField("type", StringType, false)
      )), true),
      StructField("type_9", StructType(Seq(
        StructField("lat", StringType, false),
        StructField("lon", StringType, false),
        StructField("name", StringType, false),
        StructField("type", StringType, false)
      )), true),
      StructField("type_10", StructType(Seq(
        StructField("lat", StringType, false),
        StructField("lon", StringType, false),
        StructField("name", StringType, false),
        StructField("type", StringType, false)
      )), true)
    ))

    hiveSqlContext.createDataFrame(outRDD,outSchema).registerTempTable("out")
    val centerSchema = StructType(Seq(
      StructField("lat",StringType,false),
      StructField("lon",StringType,false)
    ))
    hiveSqlContext.udf.register("center", geoHashCenterByLv, centerSchema)

    // The left join keeps every inDF row, and a point with no POI in range gets null type columns
    // instead of empty structs. getPOIFromHBase reads inDF's lat and lon with getString and
    // carries them through unchanged, so the string equality matches each point to its own out
    // row. Duplicate input points each receive the same row.
    hiveSqlContext.sql(
      """
        | SELECT
        | center(5,a.lat,a.lon) geohash_center5,
        | center(6,a.lat,a.lon) geohash_center6,
        | center(7,a.lat,a.lon) geohash_center7,
        | center(8,a.lat,a.lon) geohash_center8,
        | a.lat,a.lon,
        | b.type_1,
        | b.type_2,
        | b.type_3,
        | b.type_4,
        | b.type_5,
        | b.type_6,
        | b.type_7,
        | b.type_8,
        | b.type_9,
        | b.type_10
        | FROM inDF a
        | LEFT JOIN out b
        | ON a.lat=b.lat AND a.lon=b.lon
        |
          """.stripMargin)
  }

  /**
    * 根据lbs query 到 hbase 获取对应的poi数据
    */
  def getPOIFromHBase(hiveContext:HiveContext,inputSql:String,zk:String,tableName:String) = {

    import hiveContext.implicits._
    // inputSql must return lat, lon and the cell key as strings, in that order.
    val inDF = hiveContext.sql(inputSql)

    // Pairs each point with its cell key and groups by key, so each distinct key is fetched from
    // HBase once, however many points share it.
    val pointsByG7 = inDF.mapPartitions(it =>{
      val arrayBuffer = ArrayBuffer[(String,(String,String))]()
      it.foreach(row => {
        arrayBuffer += ((row.getString(2),(row.getString(0),row.getString(1))))
      })
      arrayBuffer.iterator
    }).groupByKey()

    val rdd = pointsByG7.mapPartitions(it =>{

      // One HBase connection per partition, closed with its table after all batches are read or
      // when one fails.
      val hConf = HBaseConfiguration.create()
      // Only the ZooKeeper quorum is set here; HBaseConfiguration.create takes every other setting
      // from the HBase configuration files on the classpath.
      hConf.set("hbase.zookeeper.quorum", zk)
      val hConnection = ConnectionFactory.createConnection(hConf)
      val table = hConnection.getTable(TableName.valueOf(tableName))
      val arrayBuffer = ArrayBuffer[(String,String,String,String,String,String,String)]()
      // toList loads the whole partition into memory. grouped(1000) then yields batches of at most
      // 1000 keys, each fetched with one multi-get; 2500 keys give batches of 1000, 1000 and 500.
      val listIt = it.toList.grouped(1000)

      try {
        while (listIt.hasNext){

          val li = listIt.next()
          // Keys are unique after groupByKey, so toMap loses nothing. rowMap later maps each
          // returned row key back to its points.
          val rowMap = li.toMap
          val getList = rowMap.keys.map(x => new Get(Bytes.toBytes(x))).toSeq

          // Returns one Result per Get. A key with no row yields an empty Result whose listCells
          // is null, and that Result is skipped below.
          val results = table.get(getList)
          results.foreach(r => {

            val cells = r.listCells()
            val rowKey = Bytes.toString(r.getRow)
            if (cells != null) {
              val array = new Array[String](4)
              cells.foreach(cell =>{
                val col = Bytes.toString(CellUtil.cloneQualifier(cell))
                val value = Bytes.toString(CellUtil.cloneValue(cell))
                // The four columns hold '|'-separated lists that are aligned by position. A
                // qualifier other than these four has no case and raises MatchError.
                col match {
                  case "lat_lon_list" => array(0) = value
                  case "name_list" => array(1) = value
                  case "type_id_list" => array(2) = value
                  case "type_list" => array(3) = value
                }
              })
              // Example: lat_lon_list "39.90_116.40|39.91_116.41" with name_list "A|B" gives POI A
              // at (39.90, 116.40) and POI B at (39.91, 116.41).
              val lat_lon_arr = array(0).split("\\|")
              val name_arr = array(1).split("\\|")
              val type_id_arr = array(2).split("\\|")
              val type_arr = array(3).split("\\|")

              // If the four lists differ in length, the whole row is dropped, since its entries
              // cannot be paired by position.
              if (lat_lon_arr.length == name_arr.length &&
                lat_lon_arr.length == type_id_arr.length &&
                lat_lon_arr.length == type_arr.length) {

                for (index <- 0 until lat_lon_arr.length) {

                  // Each entry holds lat and lon joined by '_': element 0 is lat and element 1 is
                  // lon.
                  val lat_lon = lat_lon_arr(index).split("\\_")

                  // rowKey is the same string the Get was built from, so rowMap(rowKey) yields
                  // every point under that key. Each POI is emitted once per point: 3 points and 4
                  // POIs give 12 rows.
                  rowMap(rowKey).foreach(t2Item => {
                    arrayBuffer += ((t2Item._1,t2Item._2,lat_lon(0),lat_lon(1),name_arr(index),type_id_arr(index),type_arr(index)))
                  })
                }
              }
            }
          })
        }
      } finally {
        table.close()
        if (!hConnection.isClosed){
          hConnection.close()
        }
      }
      // Buffers the whole partition's output before returning, so memory use grows with points
      // times POIs per key.
      arrayBuffer.iterator
    })

    // Names the seven tuple fields by position. lbsPoiJoin's distance queries refer to these
    // names.
    rdd.toDF("lbs_lat","lbs_lon","poi_lat","poi_lon","name","type_id","type")
  }

}
