/*
 * Stand-in for the spark-sql command line (spark-hive-thriftserver), which no registry here
 * serves. It runs the statements of -e "SQL" or of -f FILE, separated by ";", in one HiveContext
 * and prints each statement's rows, one line a row, fields separated by tabs.
 */
package sparksql

import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkConf, SparkContext}

import scala.io.Source

object SparkSql {

  def main(args: Array[String]): Unit = {
    val sql = args match {
      case Array("-e", statements) => statements
      case Array("-f", file) => Source.fromFile(file, "UTF-8").mkString
      case _ =>
        println("usage: spark-sql -e \"SQL; ...\" | -f FILE")
        sys.exit(1)
    }
    val sc = new SparkContext(new SparkConf().setAppName("spark-sql"))
    val hiveContext = new HiveContext(sc)
    try {
      statements(sql).foreach(statement =>
        hiveContext.sql(statement).collect().foreach(row => println(row.toSeq.mkString("\t"))))
    } finally {
      sc.stop()
    }
  }

  /**
   * The statements of a script: "--" comment lines left out, split on the ";" outside quotes.
   */
  def statements(sql: String): Seq[String] = {
    val text = sql.split("\n").filterNot(_.trim.startsWith("--")).mkString("\n")
    val found = scala.collection.mutable.ArrayBuffer(new StringBuilder)
    var quote: Option[Char] = None
    text.foreach { c =>
      if (quote.isEmpty && c == ';') found += new StringBuilder
      else {
        if (quote.contains(c)) quote = None else if (quote.isEmpty && (c == '\'' || c == '"')) quote = Some(c)
        found.last += c
      }
    }
    found.map(_.toString.trim).filter(_.nonEmpty)
  }
}
