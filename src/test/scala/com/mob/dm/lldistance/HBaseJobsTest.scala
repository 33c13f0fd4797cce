/*
 * Runs the HBase jobs against a local HBase and checks what they write. Before the tests, the
 * companion object writes POIs and device locations to HFiles and bulk-loads them. Its helpers
 * recreate tables, build Puts, read rows back and count the client threads a run leaves behind.
 * The tests check the loaded rows, the POI-typing job and handler (both saved and cached),
 * LbsAroundPoiType_1 and getDFByG7 with no leftover connection threads, MyHBaseSupport, the 100 m
 * device job, the scan example, and that the HFile jobs fail on an existing output path.
 */
package com.mob.dm.lldistance

import java.nio.file.Files

import com.mob.dm.lldistance.JobTestSupport._
import com.mob.dm.lldistance.enu.OutputOperationTypeEnu
import com.mob.dm.lldistance.handler.LbsTypedBasedOnHBasePOIHandler
import com.mob.dm.lldistance.hbase._
import com.mob.dm.lldistance.job.{FindDeviceAround4SStoreHBase, LbsTypedBasedOnHBasePOI}
import org.apache.hadoop.hbase.client.{ConnectionFactory, Get, Put}
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{HBaseConfiguration, HColumnDescriptor, HTableDescriptor, TableName, TableNotFoundException}
import org.apache.hadoop.mapred.FileAlreadyExistsException
import org.apache.hadoop.util.ToolRunner
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

/**
  * Needs the standalone HBase of stubs/hbase, with ZooKeeper on localhost:2181.
  */
object HBaseJobsTest {
  val conf = HBaseConfiguration.create()
  conf.set("hbase.zookeeper.quorum", "localhost")
  /**
   * A single connection serves recreate and row for the whole class.
   */
  private val connection = ConnectionFactory.createConnection(conf)
  /**
   * The directory lasts for the whole run, so the HFile jobs find their poi and lbs paths already
   * there when hFileJobsFailWhenTheWriteFails runs them a second time.
   */
  val hfiles = Files.createTempDirectory("hfiles")
  /** The HFile jobs with their arguments: POIs into $hfiles/poi, device locations into $hfiles/lbs. */
  val hFileJobs = Seq[(Array[String] => Unit, Seq[String])](
    (HBaseCreateHFilePOI.main, Seq("cf", "SELECT * FROM ext_ad_dmp.dw_base_poi_l1_geohash_new", s"file://$hfiles/poi")),
    (HBaseCreateHFileLBS.main, Seq("cf", s"file://$hfiles/lbs")))

  /** Drops the table; with families, creates it anew with them. */
  def recreate(table: String, families: String*): Unit = {
    val admin = connection.getAdmin
    val name = TableName.valueOf(table)
    // HBase only deletes a disabled table.
    if (admin.tableExists(name)) {
      admin.disableTable(name)
      admin.deleteTable(name)
    }
    // With no families the table is only dropped, which myHBaseSupportFindsSavedRows uses to make
    // sure no_such_table is missing.
    if (families.nonEmpty) {
      val descriptor = new HTableDescriptor(name)
      families.foreach(family => descriptor.addFamily(new HColumnDescriptor(family)))
      admin.createTable(descriptor)
    }
    admin.close()
  }

  /** For MyHBaseSupport.save: the Put of a row key and its values, one for each column of family cf. */
  def cfPut(columns: String*)(cells: Seq[String]): Put = {
    // The first cell is the row key, and the rest are zipped with the column names, so any surplus
    // on either side is dropped. For example, cfPut("name_list")(Seq("wm3vyy1", "a|")) writes
    // cf:name_list = "a|" to row wm3vyy1.
    val put = new Put(Bytes.toBytes(cells.head))
    columns.zip(cells.tail).foreach { case (column, value) =>
      put.addColumn(Bytes.toBytes("cf"), Bytes.toBytes(column), Bytes.toBytes(value))
    }
    put
  }

  /** The cell values of a row, by qualifier. */
  def row(table: String, key: String): Map[String, String] = {
    val result = connection.getTable(TableName.valueOf(table)).get(new Get(Bytes.toBytes(key)))
    // Option covers a null cell list, so a missing row gives an empty map. The Java list's toArray
    // yields plain objects, hence the cast to Cell.
    Option(result.listCells()).map(_.toArray.toSeq).getOrElse(Nil).map(_.asInstanceOf[org.apache.hadoop.hbase.Cell])
      .map(cell => Bytes.toString(cell.getQualifierArray, cell.getQualifierOffset, cell.getQualifierLength) ->
        Bytes.toString(cell.getValueArray, cell.getValueOffset, cell.getValueLength)).toMap
  }

  /** The names of the HBase client's connection pool threads that the body leaves running. */
  def connectionThreadsLeftBy(body: => Unit): Set[String] = {
    // This is a def, so each use reads the live threads again.
    def threads = Thread.getAllStackTraces.keySet.toArray.map(_.asInstanceOf[Thread]).filter(_.getName.startsWith("hconnection-")).toSet
    // The snapshot taken before the body keeps threads that were already running, such as those of
    // the shared connection, out of the result.
    val before = threads
    body
    // a closed connection's pool ends its threads within moments; an open one keeps them a minute
    val deadline = System.currentTimeMillis + 10000
    // Polls every 200 ms and stops as soon as no new thread remains, or after 10 s.
    while ((threads -- before).nonEmpty && System.currentTimeMillis < deadline) Thread.sleep(200)
    (threads -- before).map(_.getName)
  }

  /** Writes the POIs and device locations to HFiles and bulk-loads them into poi_geohash and lbs_geohash. */
  @BeforeClass def loadHFiles(): Unit = {
    // fill reads the table's schema, so the table must exist first.
    sql("CREATE TABLE IF NOT EXISTS test.lbs_points (lat string, lon string)")
    fill(
      "test.lbs_points" -> Seq(P1, P2),
      "ext_ad_dmp.dw_base_poi_l1_geohash_new" -> newPoiRows,
      "dm_sdk_master.sdk_lbs_daily" -> Seq(
        Seq("dev_near", "23.145", "113.293", "20171105"),
        Seq("dev_far", "23.146466", "113.29273", "20171106"),
        Seq("dev_late", "23.1448", "113.29273", "20171201")))
    for ((main, args) <- hFileJobs) runJob(main, args: _*)
    for ((dir, table) <- Seq("poi" -> "poi_geohash", "lbs" -> "lbs_geohash")) {
      // The table is only dropped here. The bulk load, whose exit code must be 0, then fills it
      // from $hfiles/poi or $hfiles/lbs.
      recreate(table)
      assertEquals(0, ToolRunner.run(conf, new LoadIncrementalHFiles(conf), Array(s"$hfiles/$dir", table)))
    }
  }
}

class HBaseJobsTest {
  import HBaseJobsTest._

  private val lbs = "SELECT lat,lon FROM test.lbs_points"

  @Test def hFilesHoldOneRowForEachCell(): Unit = {
    // Each level-7 cell is one row whose list columns join their values with a trailing "|".
    // near_home is alone in its cell.
    assertEquals(Map("lat_lon_list" -> "23.144576_113.2922|", "name_list" -> "near_home|", "type_id_list" -> "1|",
      "type_list" -> "residential|"), row("poi_geohash", g(7, POIS(1))))
    assertEquals(Map("lat_lon_list" -> "23.145_113.293|", "device_list" -> "dev_near|", "day_list" -> "20171105|"),
      row("lbs_geohash", g(7, P1)))
  }

  @Test def lbsTypedBasedOnHBasePOISavesOrCachesTheNearestPois(): Unit = {
    // For P1, type 1 is near_home and type 3 is shop. Type 2 gets empty strings, because office,
    // the only type-2 POI, lies 210.4 m away. P2 has no POI in range and so gets nulls.
    val typed = Seq("23.144576,[23.144576,113.292200,near_home,residential],[,,,],[23.145000,113.293000,shop,shopping]",
      "36.178250,null,null,null")
    val select = "SELECT lat, type_1, type_2, type_3 FROM %s ORDER BY lat"
    // The last argument, "0", is save2HiveTable. OutputOperationTypeEnu(1) below is cacheTable.
    runJob(LbsTypedBasedOnHBasePOI.main, lbs, "poi_geohash", "localhost", "200.0", "2", "test.spark_hbase_lbs_around", "0")
    assertEquals(typed, sql(select.format("test.spark_hbase_lbs_around")).map(_.mkString(",")))
    // The cached table exists only in this HiveContext, so it is read inside the same withHive
    // body.
    assertEquals(typed, withHive { hiveContext =>
      LbsTypedBasedOnHBasePOIHandler.lbsPoiJoin(hiveContext, lbs, "localhost", "poi_geohash", 200.0, 2,
        "lbs_around_cached", OutputOperationTypeEnu(1))
      hiveContext.sql(select.format("lbs_around_cached")).collect().toSeq.map(_.mkString(","))
    })
  }

  @Test def lbsAroundPoiType1KeepsANearerPoiListedAfterAFartherOne(): Unit = {
    // P1's cell lists far_home before nearer_home, both of type 1. nearer_home is about 25 m from
    // P1, far_home about 98 m and near_home about 54 m, so list order must not decide the pick.
    recreate("sample_test_poi_geohash", "cf")
    Seq(Seq(g(7, P1), "23.1442_113.2936|23.1448_113.29273|23.145_113.293|", "far_home|nearer_home|shop|", "1|1|3|"),
      Seq(g(7, POIS(1)), "23.144576_113.2922|", "near_home|", "1|"))
      .foreach(cells => assertTrue(MyHBaseSupport.save(cells, "sample_test_poi_geohash",
        cfPut("lat_lon_list", "name_list", "type_id_list"))))
    // An empty set means the job closed its HBase connection.
    assertEquals(Set(), connectionThreadsLeftBy(
      runJob(LbsAroundPoiType_1.main, lbs, "sample_test_poi_geohash", "localhost", "200.0", "2", "test.lbs_around_poi_type_1")))
    assertEquals(Seq("23.144576,[23.144800,113.292730,nearer_home],[,,],[23.145000,113.293000,shop]"),
      sql("SELECT lat, type_1, type_2, type_3 FROM test.lbs_around_poi_type_1").map(_.mkString(",")))
    // getDFByG7, which no job calls, pairs a point with every POI of its own cell
    var pairs = Seq[String]()
    // pairs is assigned inside the by-name body, so the thread check covers the query too. The
    // sort gives a fixed order.
    assertEquals(Set(), connectionThreadsLeftBy(pairs = withHive(hiveContext => PositionAroundByHBaseGeoHash.getDFByG7(hiveContext,
      s"SELECT lat, lon, '${g(7, P1)}' g7 FROM test.lbs_points WHERE lat = '${P1(0)}'", "localhost", "sample_test_poi_geohash")
      .select("lbs_lat", "poi_lat", "name").collect().toSeq.map(_.mkString(",")).sorted)))
    // Every POI in P1's cell is paired with no distance filter. near_home is absent because it
    // lies in another cell.
    assertEquals(Seq("23.144576,23.1442,far_home", "23.144576,23.1448,nearer_home", "23.144576,23.145,shop"), pairs)
  }

  @Test def myHBaseSupportFindsSavedRows(): Unit = {
    recreate("my_hbase_support", "cf")
    assertTrue(MyHBaseSupport.save(Seq("wm3vyy1", "a|"), "my_hbase_support", cfPut("name_list")))
    // The saved name_list comes back in the third slot and the unset slots are null. A missing row
    // gives null, while a missing table must throw TableNotFoundException.
    assertEquals(("wm3vyy1", null, "a|", null), MyHBaseSupport.find("my_hbase_support", "wm3vyy1"))
    assertNull(MyHBaseSupport.find("my_hbase_support", "missing"))
    recreate("no_such_table")
    try {
      MyHBaseSupport.find("no_such_table", "wm3vyy1")
      fail("a failed get was taken for a missing row")
    } catch {
      case _: TableNotFoundException =>
    }
    MyHBaseSupport.testConnection("my_hbase_support")
    // Called with no arguments, main prints "false".
    assertEquals("false", stdout(MyHBaseSupport.main(Array())).trim)
  }

  @Test def findDeviceAround4SStoreHBaseWritesTheDevicesWithin100m(): Unit = {
    runJob(FindDeviceAround4SStoreHBase.main, lbs, "test.device_around_4s_store")
    // dev_far is 210.4 m from P1. dev_late, though about 25 m away, is also left out, so the job
    // selects on more than distance.
    assertEquals(Seq("23.144576,113.29273,23.145,113.293,dev_near,20171105"),
      sql("SELECT * FROM test.device_around_4s_store").map(_.mkString(",")))
  }

  @Test def hBaseDistributedScanExampleCountsTheRowItFilters(): Unit = {
    recreate("o2o_poi_test_nn", "cf")
    // Both rows hold column cf:1, yet only one may be counted, so the job's filter matches just
    // one of the two keys.
    Seq("wm3vyy1", "wm3vyy2").foreach(key => assertTrue(MyHBaseSupport.save(Seq(key, "x"), "o2o_poi_test_nn", cfPut("1"))))
    assertTrue(stdout(runJob(HBaseDistributedScanExample.main, "o2o_poi_test_nn")).contains("scanned rows: 1"))
  }

  @Test def hFileJobsFailWhenTheWriteFails(): Unit = {
    // Both output paths already exist from loadHFiles.
    for ((main, args) <- hFileJobs) {
      try {
        runJob(main, args: _*)
        fail("the job wrote into an existing output path and ended as if it had succeeded")
      } catch {
        case _: FileAlreadyExistsException =>
      }
    }
  }
}
