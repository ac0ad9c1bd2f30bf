/*
 * Checks that the analysers picked by exact exception class name map MySQL driver exceptions and
 * MyBatis-wrapped errors to the expected state codes. Each check also confirms that the message
 * keeps the key text, such as a quoted value or table name. Every exception is built directly,
 * without a database, and goes through the same lookup as the example program. The helpers assert
 * the code and containment of a fragment, and one test checks an exact sentence.
 */
package com.lc.ibps.base.mysql.exception.spi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lc.ibps.api.base.constants.StateEnum;
import com.mysql.jdbc.MysqlDataTruncation;
import com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.apache.ibatis.exceptions.ExceptionFactory;
import org.apache.ibatis.session.Configuration;
import org.junit.Test;
import org.springframework.data.util.Pair;

public class SpiExceptionServiceTest {

    /**
     * This MariaDB-style syntax error serves as both input and expected fragment, which checks
     * that the generic syntax case keeps the driver text whole.
     */
    private static final String SYNTAX = "You have an error in your SQL syntax; check the manual that corresponds to your MariaDB server version for the right syntax to use near 'selec 1' at line 1";

    // 与后端相同，按异常类名取解析服务，断言状态码和消息中含有的名称
    private static void assertState(StateEnum state, String name, Exception exception) {
        // When find returns null, this line fails with a NullPointerException rather than an
        // assertion failure.
        Pair<Integer, String> result = SpiExceptionExample.find(exception).doAnalysisWithState(exception);
        assertEquals(state.getCode(), (int) result.getFirst());
        // The produced message is the failure text, so a mismatch shows what the analyser
        // returned.
        assertTrue(result.getSecond(), result.getSecond().contains(name));
    }

    @Test
    public void jdbc4IntegrityConstraintViolation() {
        // Vendor code 1062, a duplicate key, is expected to give the repeat-primary state and name
        // the value '7'.
        assertState(StateEnum.EXCEPTION_SPI_EXCEPTION_REPEAT_PRIMARY, "'7'",
                new com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException("Duplicate entry '7' for key 'PRIMARY'", "23000", 1062));
        // Vendor code 1048, a null column, falls back to the class-level state with the driver
        // text kept.
        assertState(StateEnum.EXCEPTION_SPI_SERVICE_JDBC4_MYSQL_INTEGRITY_CONSTRAINT_VIOLATION_EXCEPTION, "Column 'id' cannot be null",
                new com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException("Column 'id' cannot be null", "23000", 1048));
    }

    @Test
    public void jdbc4SyntaxError() {
        // Vendor code 1146, a missing table, maps to the table-not-exist state, while 1064 falls
        // back to the class-level syntax state.
        assertState(StateEnum.EXCEPTION_SPI_DATABASE_TABLE_NOT_EXIST, "'ibps.nosuch'",
                new MySQLSyntaxErrorException("Table 'ibps.nosuch' doesn't exist", "42S02", 1146));
        assertState(StateEnum.EXCEPTION_SPI_SERVICE_JDBC4_MSQL_SYNTAX_ERROR_EXCEPTION, SYNTAX,
                new MySQLSyntaxErrorException(SYNTAX, "42000", 1064));
    }

    @Test
    public void integrityConstraintViolation() {
        // These are the same cases for the non-jdbc4 class, which needs its own provider because
        // lookup compares exact class names; its fallback state differs from the jdbc4 one.
        assertState(StateEnum.EXCEPTION_SPI_EXCEPTION_REPEAT_PRIMARY, "'7'",
                new com.mysql.jdbc.exceptions.MySQLIntegrityConstraintViolationException("Duplicate entry '7' for key 'PRIMARY'", "23000", 1062));
        assertState(StateEnum.EXCEPTION_SPI_SERVICE_MYSQL_INTEGRITY_CONSTRAINT_VIOLATION_EXCEPTION, "Column 'id' cannot be null",
                new com.mysql.jdbc.exceptions.MySQLIntegrityConstraintViolationException("Column 'id' cannot be null", "23000", 1048));
    }

    @Test
    public void dataTruncation() {
        // The last constructor argument is the vendor code: 1406 for too-long data and 1264 for an
        // out-of-range value.
        assertState(StateEnum.EXCEPTION_SPI_DATABASE_FIELD_NOT_ENOUGH_LONG_FILENAME, "'name'",
                new MysqlDataTruncation("Data too long for column 'name' at row 1", 0, true, false, 0, 0, 1406));
        // The expected fragment carries a "Data truncation: " prefix that the input reason lacks.
        assertState(StateEnum.EXCEPTION_SPI_SERVICE_MYSQL_DATA_TRUNCATION, "Data truncation: Out of range value for column 'age' at row 1",
                new MysqlDataTruncation("Out of range value for column 'age' at row 1", 0, true, false, 0, 0, 1264));
    }

    @Test
    public void persistenceException() {
        String statement = "com.lc.ibps.demo.dao.DemoDao.query";
        // An empty MyBatis Configuration has no mapped statements, so this lookup throws, and the
        // statement id appears in the message.
        IllegalArgumentException lack = assertThrows(IllegalArgumentException.class, () -> new Configuration().getMappedStatement(statement));
        // The wrapped lookup failure is expected to give the lack-statement state, with the
        // statement id in the message.
        assertState(StateEnum.EXCEPTION_SPI_EXCEPTION_LACK_STATEMENT, statement,
                ExceptionFactory.wrapException("Error querying database.  Cause: " + lack, lack));

        // This case expects the missing-table cause to be recognised one level below the
        // InvocationTargetException.
        InvocationTargetException target = new InvocationTargetException(new MySQLSyntaxErrorException("Table 'ibps.nosuch' doesn't exist", "42S02", 1146));
        assertState(StateEnum.EXCEPTION_SPI_DATABASE_TABLE_NOT_EXIST, "'ibps.nosuch'",
                ExceptionFactory.wrapException("Error querying database.  Cause: " + target, target));

        // A plain SQLException with no specific mapping is expected to give the
        // persistence-exception state and keep its text.
        SQLException denied = new SQLException("Access denied for user 'ibps'@'localhost'", "28000", 1045);
        assertState(StateEnum.EXCEPTION_SPI_SERVICE_PERSISTENCE_EXCEPTION, "Access denied for user 'ibps'@'localhost'",
                ExceptionFactory.wrapException("Error querying database.  Cause: " + denied, denied));
    }

    // 其他包装的错误：四个重载都保留原错误文本，状态为持久化异常
    private static void assertPersistenceKeeps(String error, Exception cause) {
        Exception e = ExceptionFactory.wrapException("Error querying database.  Cause: " + cause, cause);
        assertState(StateEnum.EXCEPTION_SPI_SERVICE_PERSISTENCE_EXCEPTION, error, e);
        // The cast to Throwable selects the other overload, so both state-returning variants are
        // checked.
        Pair<Integer, String> result = SpiExceptionExample.find(e).doAnalysisWithState((Throwable) e);
        assertEquals(StateEnum.EXCEPTION_SPI_SERVICE_PERSISTENCE_EXCEPTION.getCode(), (int) result.getFirst());
        assertTrue(result.getSecond(), result.getSecond().contains(error));
        // Both doAnalysis overloads return only the message, and each must still contain the error
        // text.
        assertTrue(SpiExceptionExample.find(e).doAnalysis(e).contains(error));
        assertTrue(SpiExceptionExample.find(e).doAnalysis((Throwable) e).contains(error));
    }

    @Test
    public void persistenceExceptionKeepsTheErrorOfOtherWrappedCauses() {
        String duplicate = "Duplicate entry '7' for key 'PRIMARY'";
        // Inside an InvocationTargetException, duplicate-key and syntax errors are expected to
        // give the generic persistence state, unlike the missing-table case above.
        assertPersistenceKeeps(duplicate, new InvocationTargetException(
                new com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException(duplicate, "23000", 1062)));
        assertPersistenceKeeps(SYNTAX, new InvocationTargetException(new MySQLSyntaxErrorException(SYNTAX, "42000", 1064)));
        String comparison = "invalid comparison: java.util.Date and java.lang.String";
        // A cause that is not an SQL exception must also keep its text.
        assertPersistenceKeeps(comparison, new IllegalArgumentException(comparison));
    }

    @Test
    public void doAnalysisJoinsTheColumnIntoOneSentence() {
        Throwable truncation = new MysqlDataTruncation("Data too long for column 'name' at row 1", 0, true, false, 0, 0, 1406);
        // This checks the exact sentence, not containment: the quoted column name placed inside a
        // fixed Chinese sentence saying the value exceeds the length limit.
        assertEquals("字段'name'的值超出长度限制", SpiExceptionExample.find(truncation).doAnalysis(truncation));
    }
}
