/*
 * Wraps a single JDBC connection that is opened when the class is built, after the MySQL driver
 * class has been loaded. Writes go through prepared statements: fillStatement binds each Scala or
 * Java value with the matching typed setter, and both execute and the upsert overloads rely on it.
 * Upsert assembles an INSERT ... ON DUPLICATE KEY UPDATE statement from two column maps. Reads run
 * plain SQL through query, and list and exist close the result set before returning.
 */
package com.lanlelin.dbutil

import java.sql._
import java.time.{ZoneId, LocalDate, LocalDateTime, LocalTime}

import scala.collection.mutable.{ArrayBuffer, ListBuffer}

class DBUtil(url: String = "") {

  /**
   * Remains null when url is empty, because init opens a connection only for a non-empty url.
   */
  private var connection: Connection = _
  private val driverName = "com.mysql.jdbc.Driver"

  // Runs in the constructor, so a non-empty url is connected as soon as the instance exists.
  init()

  def init() = {
    // A later call after close reopens the connection with the same url. An open connection is
    // left as it is.
    if (connection == null || connection.isClosed) {
      Class.forName(driverName)
      if (url != "") {
        connection = DriverManager.getConnection(url)
      }
    }
  }

  def close() = {
    if (connection != null && !connection.isClosed) {
      connection.close()
    }
  }

  def execute(sql: String, params: ListBuffer[Any]): Unit = {
    val statement = connection.prepareStatement(sql)
    try {
      fillStatement(statement, params)
      statement.executeUpdate()
    } catch {
      // A SQLException is printed and rethrown, so callers see that the update failed.
      case e: SQLException => e.printStackTrace(); throw e
    } finally {
      statement.close()
    }
  }

  /**
   * JDBC parameter indexes start at 1, so parameter index maps to params(index - 1). A null value
   * skips every type check and reaches the last case, where getClass throws a
   * NullPointerException.
   */
  private def fillStatement(statement: PreparedStatement, params: ListBuffer[Any]) = {
    (1 to params.size).foreach(index => {
      params(index - 1) match {
        case v if v.isInstanceOf[String] => statement.setString(index, v.asInstanceOf[String])
        case v if v.isInstanceOf[Int] => statement.setInt(index, v.asInstanceOf[Int])
        case v if v.isInstanceOf[Long] => statement.setLong(index, v.asInstanceOf[Long])
        case v if v.isInstanceOf[Short] => statement.setShort(index, v.asInstanceOf[Short])
        case v if v.isInstanceOf[Blob] => statement.setBlob(index, v.asInstanceOf[Blob])
        case v if v.isInstanceOf[Boolean] => statement.setBoolean(index, v.asInstanceOf[Boolean])
        // The date is taken at midnight in the JVM's default zone and passed as epoch
        // milliseconds.
        case v if v.isInstanceOf[LocalDate] => statement.setDate(index, new Date(java.util.Date.from(v.asInstanceOf[LocalDate].atStartOfDay().atZone(ZoneId.systemDefault()).toInstant).getTime))
        case v if v.isInstanceOf[LocalDateTime] => statement.setTimestamp(index, Timestamp.valueOf(v.asInstanceOf[LocalDateTime]))
        case v if v.isInstanceOf[LocalTime] => statement.setTime(index, Time.valueOf(v.asInstanceOf[LocalTime]))
        case v if v.isInstanceOf[java.math.BigDecimal] => statement.setBigDecimal(index, v.asInstanceOf[java.math.BigDecimal])
        case v if v.isInstanceOf[Double] => statement.setDouble(index, v.asInstanceOf[Double])
        case v if v.isInstanceOf[Float] => statement.setFloat(index, v.asInstanceOf[Float])
        case v => throw new Exception(v.getClass.getName + " 类型不支持、请检查.")
      }
    })
  }

  /**
   * Both keys and values are read from the same maps in iteration order, which keeps columns and
   * placeholders aligned. Example: query {id→1}, update {n→5}, overrides false gives INSERT INTO
   * `t` (`id`,`n`) VALUES(?,?) ON DUPLICATE KEY UPDATE `n` = `n` + ? with params 1, 5, 5.
   */
  def upsert(conn: Connection, query: collection.Map[String, Any], update: collection.Map[String, Any], tableName: String, overrides: Boolean): Int = {
    val names = ListBuffer[String]()
    val values = ListBuffer[String]()
    val params = ListBuffer[Any]()
    val updates = ListBuffer[String]()

    val keysArr = scala.Array(query.keys, update.keys)
    val valuesArr = scala.Array(update.values)
    keysArr.indices.foreach(i => {
      keysArr(i).foreach(key => {
        names += "`" + key + "`"
        values += "?"
      })
      i match {
        case 0 => params ++= query.values
        case 1 | 2 => params ++= valuesArr(i - 1).toList
      }
    })

    // When true, the existing value is replaced; when false, the update value is added to the
    // stored column.
    if (overrides) {

      update.foreach(item => {
        updates += s" `${item._1}` = ? "
        params += item._2
      })

    } else {
      update.foreach(item => {
        updates += s" `${item._1}` = `${item._1}` + ? "
        params += item._2
      })

    }

    val sql = "INSERT INTO `" + tableName + "` (" +
      names.mkString(",") +
      ") VALUES(" +
      values.mkString(",") +
      ") ON DUPLICATE KEY UPDATE " +
      updates.mkString(",")

    val statement = conn.prepareStatement(sql)
    try {
      fillStatement(statement, params)

      // The row count comes from MySQL, which reports 1 for a fresh insert and 2 for a changed
      // existing row.
      statement.executeUpdate()
    } finally {
      statement.close()
    }
  }

  def upsert(query: collection.Map[String, Any], update: collection.Map[String, Any], tableName: String, overrides: Boolean): Int = {
    upsert(connection, query, update, tableName, overrides)
  }

  /**
   * Columns are read by label in the order given by fields, and every value is read as a string.
   */
  def list(sql: String, fields: Seq[String]): Seq[Seq[String]] = {
    val rs = query(sql)
    val list = ArrayBuffer[Seq[String]]()
    try {
      while (rs.next()) {
        list += fields.map(field => rs.getString(field))
      }
    } finally {
      rs.close()
    }
    list
  }

  def exist(sql: String): Boolean = {
    val rs = query(sql)
    // Returns true when the query yields at least one row.
    try rs.next() finally rs.close()
  }

  /**
   * The statement closes when the returned result set is closed.
   */
  def query(sql: String): ResultSet = {
    val statement = connection.createStatement()
    statement.closeOnCompletion()
    statement.executeQuery(sql)
  }

  /**
   * The caller owns the returned statement and has to close it.
   */
  def prepareStatement(sql: String): PreparedStatement = {
    connection.prepareStatement(sql)
  }
}
