/*
 * Wraps HBase reads and writes so that each call opens its own connection and table, uses them
 * once, then closes both. getTable records every table it opens in a shared map against its
 * connection, and releaseTable uses that entry to close the matching connection after the table.
 * testConnection, find and save each pair one getTable with one releaseTable. find reads a row and
 * folds its cells into a tuple of the row key and three list columns. save builds a Put through a
 * caller function and reports success as a boolean.
 */
package com.mob.dm.lldistance.hbase

import java.io.IOException

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client._
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{CellUtil, HBaseConfiguration, TableName}

import scala.collection.JavaConversions._
import scala.collection.mutable.HashMap

object MyHBaseSupport {

  private val conf: Configuration = HBaseConfiguration.create
  // The quorum comes from a system property, otherwise a built-in default; it is set once when the
  // object loads, so every later getTable shares it.
  conf.set("hbase.zookeeper.quorum", sys.props.getOrElse("hbase.zookeeper.quorum", "10.6.24.107,10.6.24.111,10.6.24.113"))

  /**
   * Keyed by the Table instance; an entry lives from getTable until releaseTable removes it, and
   * the plain HashMap has no locking.
   */
  private val connections: HashMap[Table, Connection] = new HashMap[Table, Connection]()

  private def getTable(tableName: String): Table = {
    // A null or empty name returns null without connecting, and callers treat null as "could not
    // open".
    if (tableName == null || tableName.equals("")) null
    else {
      var connection: Connection = null
      var table: Table = null
      try {
        // A fresh connection per call, which the inline note marks as heavyweight.
        connection = ConnectionFactory.createConnection(conf) //重量级
        table = connection.getTable(TableName.valueOf(tableName))
        connections.put(table, connection)
      } catch {
        // Only IOException is handled here: any connection already made is closed and null is
        // returned.
        case e: IOException =>
          e.printStackTrace()
          if (connection != null) try
            connection.close()
          catch {
            case e1: Exception =>
              e1.printStackTrace()
          }
          table = null
      }
      table
    }
  }

  private def releaseTable(table: Table) {
    if (table != null){
      // Looked up before closing, so a table not opened by getTable is still closed and simply has
      // no connection to close.
      val connection = connections.get(table)
      try
        table.close()
      catch {
        case e: IOException =>
          e.printStackTrace()
      }
      if (connection.nonEmpty){
        connections.remove(table)
        try
          connection.get.close()
        catch {
          case e: IOException =>
            e.printStackTrace()
        }
      }
    }
  }

  /**
    * 测试连接
    */
  def testConnection(tableName: String) {
    val table = getTable(tableName)
    if (table != null) releaseTable(table)
  }

  def find(tableName: String, rowId: String): (String, String, String, String) = {
    var result: Result = null
    val table = getTable(tableName)

    if (table != null) {
      // The table is released whether or not the get succeeded. A failed get throws, so null
      // stands for a missing row only.
      try {
        val get = new Get(Bytes.toBytes(rowId))
        result = table.get(get) //网络IO
      } finally {
        releaseTable(table)
      }
    }
    // Stays null when the table could not be opened.
    if (result == null) null
    else convertResult(result)
  }

  private def convertResult(r: Result): (String, String, String, String) = {
    val cells = r.listCells
    // An absent row gives null cells, so find returns null rather than a tuple of nulls.
    if (cells == null) null
    else {
      val array = new Array[String](4)
      // Every cell belongs to the same row, so slot 0 is rewritten with the same key. The column
      // family is ignored, so a qualifier in two families keeps the last value. A slot with no
      // cell stays null, and any other qualifier throws MatchError.
      cells.foreach(cell => {
        val rowKey = Bytes.toString(CellUtil.cloneRow(cell))
        array(0) = rowKey
        val col: String = Bytes.toString(CellUtil.cloneQualifier(cell))
        val value = Bytes.toString(CellUtil.cloneValue(cell))
        col match {
          case "lat_lon_list" => array(1) = value
          case "name_list" => array(2) = value
          case "type_id_list" => array(3) = value
        }
      })
      (array(0), array(1), array(2), array(3))
    }
  }

  def save[T](t: T, tableName: String, f: (T) => Put): Boolean = {
    var flag = false
    val table = getTable(tableName)
    if (table != null) {
      // A null Put skips the write and leaves the result false.
      val put = f(t)
      if (put != null) {
        try {
          table.put(put)
          flag = true
        } catch {
          // Any failure from put is printed and swallowed; the table is still released below.
          case e: Exception =>
            e.printStackTrace()
        }
      }
      releaseTable(table)
    }
    flag
  }

  /**
   * A standalone check with its own configuration and connection: it prints whether a fixed row
   * key exists in poi_geohash.
   */
  def main(args: Array[String]) {
    val zk = sys.props.getOrElse("hbase.zookeeper.quorum", "10.6.24.107,10.6.24.111,10.6.24.113")
    val hConf = HBaseConfiguration.create()
    hConf.set("hbase.zookeeper.quorum", zk)
    val hConnection = ConnectionFactory.createConnection(hConf)
    val table = hConnection.getTable(TableName.valueOf("poi_geohash"))
    println(table.exists(new Get(Bytes.toBytes("aaaa"))))
    table.close()
    hConnection.close()
  }
}
