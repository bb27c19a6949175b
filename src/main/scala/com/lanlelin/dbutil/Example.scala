/*
 * Runs DBUtil end to end against the database named by the first argument: create a table, write
 * two rows with bound parameters, upsert both counts, print the rows and two existence checks,
 * then close.
 */
package com.lanlelin.dbutil

import java.time.LocalDate

import scala.collection.mutable.ListBuffer

/**
 * Run with a JDBC URL such as jdbc:mysql://127.0.0.1:3306/dbutil?user=dbutil&password=dbutil&useSSL=false
 */
object Example {

  def main(args: Array[String]): Unit = {
    val db = new DBUtil(args(0))
    db.execute("CREATE TABLE IF NOT EXISTS `fruit` (`id` INT PRIMARY KEY, `name` VARCHAR(20), `cnt` INT, `day` DATE)", ListBuffer())
    db.execute("REPLACE INTO `fruit` VALUES(?,?,?,?)", ListBuffer(1, "apple", 5, LocalDate.of(2026, 12, 1)))
    db.execute("REPLACE INTO `fruit` VALUES(?,?,?,?)", ListBuffer(2, "pear", 5, LocalDate.of(2026, 12, 2)))
    // Adding rather than replacing, id 1's count goes from 5 to 8, while the next call sets id 2's
    // count to 3.
    db.upsert(Map("id" -> 1), Map("cnt" -> 3), "fruit", overrides = false)
    db.upsert(Map("id" -> 2), Map("cnt" -> 3), "fruit", overrides = true)
    db.list("SELECT * FROM `fruit` ORDER BY `id`", Seq("id", "name", "cnt", "day")).foreach(row => println(row.mkString(", ")))
    println("id 1 exists: " + db.exist("SELECT 1 FROM `fruit` WHERE `id` = 1"))
    println("id 3 exists: " + db.exist("SELECT 1 FROM `fruit` WHERE `id` = 3"))
    db.close()
  }
}
