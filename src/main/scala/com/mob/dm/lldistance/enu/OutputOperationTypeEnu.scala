package com.mob.dm.lldistance.enu

/**
  * Where a job puts its output: save2HiveTable writes the output table, cacheTable caches the rows
  * under the output name in the job's HiveContext.
  */
object OutputOperationTypeEnu extends Enumeration {
  type OutputOperationTypeEnu = Value
  val save2HiveTable = Value(0)
  val cacheTable = Value(1)
}
