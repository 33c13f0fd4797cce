/*
 * Stand-in for the spark-submit JVM of a Java 8 cluster, here on JDK 17: it opens every package
 * of the JDK's modules, as Java 8 left them, then runs Spark's own
 * org.apache.spark.deploy.SparkSubmit. Spark 1.6.3's SizeEstimator reads the private fields of all
 * that a shuffled Row reaches: its schema's StringType holds a TypeTag, and behind it the whole
 * Scala reflection universe and the JDK objects that it holds.
 */
package sparksubmit

import scala.collection.JavaConverters._

object SparkSubmit {

  /**
   * Needs java.lang opened to the unnamed module (--add-opens=java.base/java.lang=ALL-UNNAMED).
   */
  def openJdkPackages(): Unit = {
    val open = classOf[Module].getDeclaredMethod("implAddOpens", classOf[String])
    open.setAccessible(true)
    for (module <- ModuleLayer.boot().modules().asScala; pkg <- module.getPackages.asScala) {
      open.invoke(module, pkg)
    }
  }

  def main(args: Array[String]): Unit = {
    openJdkPackages()
    org.apache.spark.deploy.SparkSubmit.main(args)
  }
}
