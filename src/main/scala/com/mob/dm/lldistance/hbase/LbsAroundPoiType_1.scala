/*
 * Finds, for each input point, the nearest POI of each of ten type ids and writes one wide row per
 * point to a Hive table. Points from the input query are tagged with the level-7 geohash cells
 * around them. Each of the nine cell columns is matched against the POI table through
 * PositionAroundByHBaseGeoHash, and the nine results are unioned. The rows are then reduced to the
 * closest POI per point and type, and grouped per point into ten nested structs. Geohash centres
 * at levels 5 to 8 are prepended before the table is overwritten.
 */
package com.mob.dm.lldistance.hbase

import com.mob.dm.lldistance.util.GeoHashUDF
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Row, SaveMode}
import org.apache.spark.{Logging, SparkContext, SparkConf}
import org.apache.spark.sql.hive.HiveContext

object LbsAroundPoiType_1 extends Serializable with Logging {
  def main(args: Array[String]) {
    // The job needs exactly six positional arguments: input SQL, POI HBase table, ZooKeeper hosts,
    // distance, partition count and output table. Any other count logs the sample spark-submit and
    // exits with -1.
    if (args.length != 6) {
      logError(
        """
          |spark-submit \
          |--master yarn \
          |--num-executors 30 \
          |--executor-memory 3G \
          |--executor-cores 4 \
          |--driver-memory 10G \
          |--conf spark.default.parallelism=300 \
          |--conf spark.sql.shuffle.partitions=50 \
          |--conf spark.storage.memoryFraction=0.5 \
          |--conf spark.shuffle.memoryFraction=0.3 \
          |--conf spark.yarn.executor.memoryOverhead=4096 \
          |--class com.elvano.mob.hbase.LbsAroundPoiType_1 hbase-support-1.0-SNAPSHOT-jar-with-dependencies.jar \
          |"SELECT lat,lon FROM test.sample_lbs_daily where plat = '1'" \
          |"sample_test_poi_geohash" \
          |"10.6.24.107,10.6.24.111,10.6.24.113" \
          |200.0 \
          |100 \
          |"test.spark_hbase_lbs_around"
          |
        """.stripMargin)
      System.exit(-1)
    }

    val inputLbsSQL = args(0)
    val poiHBaseTableName = args(1)
    val poiHBaseZK = args(2)
    val distanceValue = args(3).toDouble
    val repartition = args(4).toInt
    val outTableName = args(5)

    val conf = new SparkConf()
      .setAppName(s"Spark Application -->  lbs Around By POI within ${distanceValue}")
    val sc = new SparkContext(conf)
    val hiveSqlContext = new HiveContext(sc)

    // The input query must return columns named lat and lon, because the later SQL on input_lbs
    // reads them by name.
    hiveSqlContext.sql(inputLbsSQL).repartition(repartition).registerTempTable("input_lbs")

    // The around UDF must return a struct with these nine non-null string fields, around_0 to
    // around_8. The lbs_N_SQL queries below read them by those exact names.
    val schema =
      StructType(
        StructField("around_0", StringType, false) ::
          StructField("around_1", StringType, false) ::
          StructField("around_2", StringType, false) ::
          StructField("around_3", StringType, false) ::
          StructField("around_4", StringType, false) ::
          StructField("around_5", StringType, false) ::
          StructField("around_6", StringType, false) ::
          StructField("around_7", StringType, false) ::
          StructField("around_8", StringType, false) :: Nil)

    //计算每个点所在的g7格子及其周围8个格子
    hiveSqlContext.udf.register("around", GeoHashUDF.geoHashAroundByLvUDF, schema)
    // The level argument 7 fixes the cell size that getDFByG7Filtered receives in its g7 column.
    hiveSqlContext.sql("SELECT lat,lon,around(7,lat,lon) around FROM input_lbs")
      .repartition(repartition).registerTempTable("lbs")

    // Each query exposes one of the nine cell strings as g7, so each point is matched once per
    // cell.
    val lbs_0_SQL = "SELECT lat,lon,around.around_0 g7 FROM lbs"
    val lbs_1_SQL = "SELECT lat,lon,around.around_1 g7 FROM lbs"
    val lbs_2_SQL = "SELECT lat,lon,around.around_2 g7 FROM lbs"
    val lbs_3_SQL = "SELECT lat,lon,around.around_3 g7 FROM lbs"
    val lbs_4_SQL = "SELECT lat,lon,around.around_4 g7 FROM lbs"
    val lbs_5_SQL = "SELECT lat,lon,around.around_5 g7 FROM lbs"
    val lbs_6_SQL = "SELECT lat,lon,around.around_6 g7 FROM lbs"
    val lbs_7_SQL = "SELECT lat,lon,around.around_7 g7 FROM lbs"
    val lbs_8_SQL = "SELECT lat,lon,around.around_8 g7 FROM lbs"

    // All nine calls share the same context, HBase settings and distance. Only the SQL that picks
    // the cell column differs.
    val df_0 = PositionAroundByHBaseGeoHash
      .getDFByG7Filtered(hiveSqlContext, lbs_0_SQL, poiHBaseZK, poiHBaseTableName, distanceValue)
      .repartition(repartition)
    val df_1 = PositionAroundByHBaseGeoHash
      .getDFByG7Filtered(hiveSqlContext, lbs_1_SQL, poiHBaseZK, poiHBaseTableName, distanceValue)
      .repartition(repartition)
    val df_2 = PositionAroundByHBaseGeoHash
      .getDFByG7Filtered(hiveSqlContext, lbs_2_SQL, poiHBaseZK, poiHBaseTableName, distanceValue)
      .repartition(repartition)
    val df_3 = PositionAroundByHBaseGeoHash
      .getDFByG7Filtered(hiveSqlContext, lbs_3_SQL, poiHBaseZK, poiHBaseTableName, distanceValue)
      .repartition(repartition)
    val df_4 = PositionAroundByHBaseGeoHash
      .getDFByG7Filtered(hiveSqlContext, lbs_4_SQL, poiHBaseZK, poiHBaseTableName, distanceValue)
      .repartition(repartition)
    val df_5 = PositionAroundByHBaseGeoHash
      .getDFByG7Filtered(hiveSqlContext, lbs_5_SQL, poiHBaseZK, poiHBaseTableName, distanceValue)
      .repartition(repartition)
    val df_6 = PositionAroundByHBaseGeoHash
      .getDFByG7Filtered(hiveSqlContext, lbs_6_SQL, poiHBaseZK, poiHBaseTableName, distanceValue)
      .repartition(repartition)
    val df_7 = PositionAroundByHBaseGeoHash
      .getDFByG7Filtered(hiveSqlContext, lbs_7_SQL, poiHBaseZK, poiHBaseTableName, distanceValue)
      .repartition(repartition)
    val df_8 = PositionAroundByHBaseGeoHash
      .getDFByG7Filtered(hiveSqlContext, lbs_8_SQL, poiHBaseZK, poiHBaseTableName, distanceValue)
      .repartition(repartition)

    // unionAll matches columns by position, so the nine frames must keep the same column order.
    // The SQL below relies on the names lbs_lat, lbs_lon, poi_lat, poi_lon, name, type_id and
    // distance.
    df_0.unionAll(df_1).unionAll(df_2).unionAll(df_3).unionAll(df_4)
      .unionAll(df_5).unionAll(df_6).unionAll(df_7).unionAll(df_8)
      .registerTempTable("joined_df")

    //？？？ 如果相同的类型中有相同的距离出现该怎么办？？？
    //给每行数据添加两个key
    hiveSqlContext.udf.register("lat_lon_type",GeoHashUDF.lat_lon_typeId_key, StringType)
    hiveSqlContext.udf.register("lat_lon",GeoHashUDF.lat_lon_key, StringType)
    // The column order fixes the positions read below: 5 type_id, 6 distance (read as a double), 7
    // key3 and 8 key2.
    val withKeyDF = hiveSqlContext.sql(
      """
        |SELECT
        |lbs_lat,lbs_lon,poi_lat,poi_lon,
        |name,type_id, distance,
        |lat_lon_type(lbs_lat,lbs_lon,type_id) key3,
        |lat_lon(lbs_lat,lbs_lon) key2
        |FROM joined_df
      """.stripMargin)

    //每个点的每种类型只保留距离最近的POI
    val typeSortRdd: RDD[(String, Row)] =withKeyDF.map(row=>(row.getString(7),row)).reduceByKey((r1,r2)=>{
      // Only the row with the strictly smaller distance replaces the other. With equal distances
      // r2 is kept, so which POI survives depends on the order of the reduce.
      if(r1.getDouble(6)<r2.getDouble(6)) r1 else r2
    })
    //变成DF(lat,lon,type_1,type_2,...type_10)
    val outRDD: RDD[Row] = typeSortRdd.map(row=>(row._2.getString(8),row._2)).groupByKey().map(t2 => {

      // These hold the last values seen in the group. Every row in a group shares key2, so loc_lat
      // and loc_lon come from whichever row comes last.
      var loc_lat = ""
      var loc_lon = ""
      var poi_lat = ""
      var poi_lon = ""

      // Slot i holds type id i+1. Type ids outside 1 to 10 fall through to the empty case and are
      // dropped. A later row with the same type overwrites an earlier one.
      val typeArr = new Array[Row](10)
      for(item <- t2._2){
        loc_lat = item.getString(0)
        loc_lon = item.getString(1)
        // POI coordinates are stored as strings and reformatted to six decimals, for example
        // "31.2" becomes "31.200000". A non-numeric string throws NumberFormatException.
        poi_lat = "%.6f".format(item.getString(2).toDouble)
        poi_lon = "%.6f".format(item.getString(3).toDouble)
        val poi_name = item.getString(4)
        val type_id = item.getString(5).toInt

        // type_id is parsed with toInt, so a value such as "3.0" throws rather than reaching this
        // match.
        type_id match {
          case 1 => typeArr(0)=Row(poi_lat,poi_lon,poi_name)
          case 2 => typeArr(1)=Row(poi_lat,poi_lon,poi_name)
          case 3 => typeArr(2)=Row(poi_lat,poi_lon,poi_name)
          case 4 => typeArr(3)=Row(poi_lat,poi_lon,poi_name)
          case 5 => typeArr(4)=Row(poi_lat,poi_lon,poi_name)
          case 6 => typeArr(5)=Row(poi_lat,poi_lon,poi_name)
          case 7 => typeArr(6)=Row(poi_lat,poi_lon,poi_name)
          case 8 => typeArr(7)=Row(poi_lat,poi_lon,poi_name)
          case 9 => typeArr(8)=Row(poi_lat,poi_lon,poi_name)
          case 10 => typeArr(9)=Row(poi_lat,poi_lon,poi_name)
          case _ =>
        }
      }

      // A type with no POI near the point gets a struct of three empty strings instead of null.
      // This matches the non-nullable lat, lon and name fields inside each outSchema struct.
      val type_1 = if(typeArr(0)==null) Row("","","") else typeArr(0)
      val type_2 = if(typeArr(1)==null) Row("","","") else typeArr(1)
      val type_3 = if(typeArr(2)==null) Row("","","") else typeArr(2)
      val type_4 = if(typeArr(3)==null) Row("","","") else typeArr(3)
      val type_5 = if(typeArr(4)==null) Row("","","") else typeArr(4)
      val type_6 = if(typeArr(5)==null) Row("","","") else typeArr(5)
      val type_7 = if(typeArr(6)==null) Row("","","") else typeArr(6)
      val type_8 = if(typeArr(7)==null) Row("","","") else typeArr(7)
      val type_9 = if(typeArr(8)==null) Row("","","") else typeArr(8)
      val type_10 = if(typeArr(9)==null) Row("","","") else typeArr(9)

      Row(loc_lat,loc_lon,
        type_1,type_2,type_3,type_4,type_5,
        type_6,type_7,type_8,type_9,type_10)

    })

    // The field order must match the Row built above: point lat and lon, then type_1 to type_10,
    // each a struct of POI lat, lon and name.
    val outSchema: StructType = StructType(
      StructField("lat", StringType, false) ::
        StructField("lon", StringType, false) ::
        StructField("type_1", StructType(
          StructField("lat", StringType, false) ::
            StructField("lon", StringType, false) ::
            StructField("name", StringType, false) :: Nil), true) ::
        StructField("type_2", StructType(
          StructField("lat", StringType, false) ::
            StructField("lon", StringType, false) ::
            StructField("name", StringType, false) :: Nil), true) ::
        StructField("type_3", StructType(
          StructField("lat", StringType, false) ::
            StructField("lon", StringType, false) ::
            StructField("name", StringType, false) :: Nil), true) ::
        StructField("type_4", StructType(
          StructField("lat", StringType, false) ::
            StructField("lon", StringType, false) ::
            StructField("name", StringType, false) :: Nil), true) ::
        StructField("type_5", StructType(
          StructField("lat", StringType, false) ::
            StructField("lon", StringType, false) ::
            StructField("name", StringType, false) :: Nil), true) ::
        StructField("type_6", StructType(
          StructField("lat", StringType, false) ::
            StructField("lon", StringType, false) ::
            StructField("name", StringType, false) :: Nil), true) ::
        StructField("type_7", StructType(
          StructField("lat", StringType, false) ::
            StructField("lon", StringType, false) ::
            StructField("name", StringType, false) :: Nil), true) ::
        StructField("type_8", StructType(
          StructField("lat", StringType, false) ::
            StructField("lon", StringType, false) ::
            StructField("name", StringType, false) :: Nil), true) ::
        StructField("type_9", StructType(
          StructField("lat", StringType, false) ::
            StructField("lon", StringType, false) ::
            StructField("name", StringType, false) :: Nil), true) ::
        StructField("type_10", StructType(
          StructField("lat", StringType, false) ::
            StructField("lon", StringType, false) ::
            StructField("name", StringType, false) :: Nil), true) :: Nil)

    // The "out" table exists only so that the center UDF can be applied in SQL.
    hiveSqlContext.createDataFrame(outRDD,outSchema).registerTempTable("out")

    val centerSchema = StructType(
      StructField("lat", StringType, false) ::
        StructField("lon", StringType, false)  :: Nil)

    // The center UDF must return a struct with lat and lon string fields, as centerSchema
    // declares.
    hiveSqlContext.udf.register("center",GeoHashUDF.geoHashCenterByLv, centerSchema)
    // Four geohash centre structs, at levels 5 to 8, are placed before the point and type columns.
    // They are computed from the point's own lat and lon.
    val outDF = hiveSqlContext.sql(
      """
        |SELECT
        |center(5,lat,lon) geohash_center5,
        |center(6,lat,lon) geohash_center6,
        |center(7,lat,lon) geohash_center7,
        |center(8,lat,lon) geohash_center8,
        |*
        |FROM out
      """.stripMargin)

    // The output name must be "db.table". For example "test.spark_hbase_lbs_around" gives database
    // test and table spark_hbase_lbs_around. A name without a dot makes index 1 throw.
    val outDbName = outTableName.split("\\.")(0)
    val outTbName = outTableName.split("\\.")(1)
    hiveSqlContext.sql(s"USE ${outDbName}")
    // SaveMode.Overwrite replaces any existing table of that name in the database chosen by USE.
    outDF.write.mode(SaveMode.Overwrite).saveAsTable(outTbName)

    // The context is stopped only after saveAsTable returns. If the write throws, this line is not
    // reached.
    sc.stop()

  }
}
