/*
 * JUnit tests that run DBUtil against a live database, where each test rebuilds table `t` and
 * checks the results through list, exist or query. One instance opens per test and closeConnection
 * closes it afterwards, even when the test has already closed it.
 */
package com.lanlelin.dbutil

import java.sql.{DriverManager, SQLException, Timestamp}
import java.time.{LocalDate, LocalDateTime, LocalTime}
import javax.sql.rowset.serial.SerialBlob

import org.junit.Assert._
import org.junit.{After, Test}

import scala.collection.mutable.ListBuffer

class DBUtilTest {

  // The database and user that scripts/mariadb.sh creates; DBUTIL_URL points elsewhere.
  private val url = sys.env.getOrElse("DBUTIL_URL", "jdbc:mysql://127.0.0.1:3306/dbutil?user=dbutil&password=dbutil&useSSL=false")
  private val db = new DBUtil(url)

  /**
   * Drops first so every test starts from an empty table, whatever earlier runs left behind.
   */
  private def table(columns: String): Unit = {
    db.execute("DROP TABLE IF EXISTS `t`", ListBuffer())
    db.execute("CREATE TABLE `t` (" + columns + ")", ListBuffer())
  }

  @After def closeConnection(): Unit = db.close()

  @Test def connectsAndCloses(): Unit = {
    assertTrue(db.exist("SELECT 1"))
    db.close()
    assertThrows(classOf[SQLException], () => db.query("SELECT 1"))
    // A DBUtil built without a URL fails with NullPointerException on query, yet closing it throws
    // nothing.
    assertThrows(classOf[NullPointerException], () => new DBUtil().query("SELECT 1"))
    new DBUtil().close()
  }

  @Test def executeTypesEachValue(): Unit = {
    table("s VARCHAR(9), i INT, l BIGINT, sh SMALLINT, bl BLOB, b BOOLEAN, d DATE, dt DATETIME, tm TIME, de DECIMAL(5,2), db DOUBLE, f FLOAT")
    val at = LocalDateTime.of(2026, 1, 2, 3, 4, 5)
    db.execute("INSERT INTO `t` VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", ListBuffer("abc", 7, 8000000000L, 3.toShort,
      new SerialBlob("xy".getBytes), true, LocalDate.of(2026, 1, 2), at,
      LocalTime.of(6, 7, 8), new java.math.BigDecimal("1.25"), 2.5, 0.5f))
    // list returns each value as a string in the column order asked for, here the reverse of the
    // table's, so the boolean comes back as "1" and the blob as its text.
    assertEquals(Seq(Seq("0.5", "2.5", "1.25", "06:07:08", Timestamp.valueOf(at).toString, "2026-01-02", "1", "xy", "3", "8000000000", "7", "abc")),
      db.list("SELECT * FROM `t`", Seq("f", "db", "de", "tm", "dt", "d", "b", "bl", "sh", "l", "i", "s")))
  }

  @Test def executeRejectsUnlistedTypesAndFailedStatements(): Unit = {
    table("id INT PRIMARY KEY")
    // A Char is not a type execute binds, so it throws, and the duplicate key below fails with
    // SQLException and leaves only the first row.
    assertThrows(classOf[Exception], () => db.execute("INSERT INTO `t` VALUES(?)", ListBuffer('c')))
    db.execute("INSERT INTO `t` VALUES(?)", ListBuffer(1))
    assertThrows(classOf[SQLException], () => db.execute("INSERT INTO `t` VALUES(?)", ListBuffer(1)))
    assertEquals(Seq(Seq("1")), db.list("SELECT id FROM `t`", Seq("id")))
  }

  @Test def upsertInsertsAddsOrReplaces(): Unit = {
    table("id INT PRIMARY KEY, name VARCHAR(9), cnt INT")
    db.upsert(Map("id" -> 1), Map("name" -> "a", "cnt" -> 5), "t", overrides = false)
    db.upsert(Map("id" -> 1), Map("cnt" -> 3), "t", overrides = false)
    // Adding mode sums the counts, 5 plus 3 giving 8, and leaves name untouched, while the
    // overload taking a connection replaces the count with 2.
    assertEquals(Seq(Seq("a", "8")), db.list("SELECT * FROM `t`", Seq("name", "cnt")))
    val conn = DriverManager.getConnection(url)
    db.upsert(conn, Map("id" -> 1), Map("cnt" -> 2), "t", overrides = true)
    conn.close()
    assertEquals(Seq(Seq("a", "2")), db.list("SELECT * FROM `t`", Seq("name", "cnt")))
  }

  @Test def listAndExistReadRows(): Unit = {
    table("id INT PRIMARY KEY, name VARCHAR(9)")
    assertFalse(db.exist("SELECT * FROM `t`"))
    db.execute("INSERT INTO `t` VALUES(1,'a'),(2,NULL)", ListBuffer())
    assertTrue(db.exist("SELECT * FROM `t` WHERE id = 2"))
    // A NULL column comes back as null rather than a string.
    assertEquals(Seq(Seq("a", "1"), Seq(null, "2")), db.list("SELECT * FROM `t` ORDER BY id", Seq("name", "id")))
  }

  @Test def queryAndPrepareStatementUseTheConnection(): Unit = {
    table("id INT")
    val statement = db.prepareStatement("INSERT INTO `t` VALUES(?)")
    statement.setInt(1, 4)
    statement.executeUpdate()
    val rs = db.query("SELECT id FROM `t`")
    assertTrue(rs.next())
    assertEquals(4, rs.getInt(1))
    val query = rs.getStatement
    rs.close()
    // Closing the result set also closes the statement that query created for it.
    assertTrue(query.isClosed)
  }
}
