package com.mob.dm.lldistance

import java.io.{ByteArrayOutputStream, PrintStream}

import com.mob.dm.lldistance.util.GeoHashUDF
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.{Row, SaveMode}
import org.apache.spark.{SparkConf, SparkContext}
import sparksql.SparkSql

import scala.io.Source

/**
  * Runs jobs in this JVM as stubs/spark-submit runs them: a local master, the Hive metastore on
  * the test classpath (target/classes first, for the JavaUtils replacement) and ZooKeeper on
  * localhost, with the JDK's packages opened as sparksubmit.SparkSubmit opens them. Derby is
  * shared, so every HiveContext opens the one metastore_db. The first HiveContext creates the
  * tables of src/main/resources/tables.sql.
  */
object JobTestSupport {
  sparksubmit.SparkSubmit.openJdkPackages()
  Map(
    "spark.master" -> "local[2]",
    "spark.ui.enabled" -> "false",
    "spark.ui.showConsoleProgress" -> "false",
    "spark.sql.shuffle.partitions" -> "4",
    "spark.serializer" -> "org.apache.spark.serializer.KryoSerializer",
    "spark.sql.hive.metastore.jars" -> System.getProperty("java.class.path"),
    "spark.sql.hive.metastore.sharedPrefixes" -> "java.sql,javax.sql,org.apache.derby",
    "hbase.zookeeper.quorum" -> "localhost"
  ).foreach { case (key, value) => System.setProperty(key, value) }

  private var tablesCreated = false

  def withHive[T](body: HiveContext => T): T = {
    val sc = new SparkContext(new SparkConf().setAppName("test"))
    try {
      val hiveContext = new HiveContext(sc)
      if (!tablesCreated) {
        SparkSql.statements(Source.fromFile("src/main/resources/tables.sql").mkString).foreach(hiveContext.sql)
        tablesCreated = true
      }
      body(hiveContext)
    } finally {
      sc.stop()
    }
  }

  /**
    * Runs the statements in one HiveContext and returns the last statement's rows.
    */
  def sql(statements: String): Seq[Row] =
    withHive(hiveContext => SparkSql.statements(statements).map(hiveContext.sql(_).collect().toSeq).last)

  /**
    * Replaces the rows of each table with the given values, in the table's column order.
    */
  def fill(tables: (String, Seq[Seq[Any]])*): Unit = withHive { hiveContext =>
    tables.foreach { case (table, rows) =>
      val schema = hiveContext.table(table).schema
      hiveContext.createDataFrame(hiveContext.sparkContext.parallelize(rows.map(Row.fromSeq)), schema)
        .write.mode(SaveMode.Overwrite).insertInto(table)
    }
  }

  /**
    * Runs a job's main, then stops the SparkContext that a main leaves running.
    */
  def runJob(main: Array[String] => Unit, args: String*): Unit = {
    try main(args.toArray) finally SparkContext.getOrCreate(new SparkConf().setAppName("test")).stop()
  }

  /**
    * What the body prints on standard output.
    */
  def stdout(body: => Unit): String = {
    val buffer = new ByteArrayOutputStream()
    val out = new PrintStream(buffer, true, "UTF-8")
    val systemOut = System.out
    System.setOut(out)
    try Console.withOut(out)(body) finally System.setOut(systemOut)
    buffer.toString("UTF-8")
  }

  // A point P1 with POIs around it, and a point P2 with none in range. near_home, in the level-7
  // cell west of P1's, is nearer than far_home in P1's own cell; office is just past 200 m.
  val P1 = Seq("23.144576", "113.29273")
  val P2 = Seq("36.178250", "117.101306")
  // lat, lon, name, type, type_id
  val POIS = Seq(
    Seq("23.1442", "113.2936", "far_home", "residential", "1"),
    Seq("23.144576", "113.2922", "near_home", "residential", "1"),
    Seq("23.145", "113.293", "shop", "shopping", "3"),
    Seq("23.146466", "113.29273", "office", "company", "2"))

  def g(lv: Int, point: Seq[String]): String = GeoHashUDF.instance.geoHash(lv, point(0), point(1)).toBase32

  /** The POIs as the rows of ext_ad_dmp.dw_base_poi_l1_geohash_new. */
  def newPoiRows: Seq[Seq[Any]] = POIS.map(poi => Seq(g(6, poi), g(7, poi)) ++ poi)

  /** Area rows of rp_mobeye_o2o.mapping_area: a country whose trailing fields are empty, a city, and an area in it. */
  val MAPPING_AREA: Seq[Seq[Any]] = Seq(
    Seq("0", "", "", "", "Japan", "未知", "未知", "jp", "", "", "", "", "", "", ""),
    Seq("1", "", "", "", "China", "Guangdong", "Guangzhou", "cn", "440000", "440100", "", "", "", "", ""),
    Seq("2", "", "", "", "China", "Guangdong", "Guangzhou", "cn", "440000", "440100", "440106",
      "ChinaPoi", "GuangdongPoi", "GuangzhouPoi", "Tianhe"))

  def fillMappingArea(): Unit = fill("rp_mobeye_o2o.mapping_area" -> MAPPING_AREA)
}
