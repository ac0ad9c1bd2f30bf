/*
 * Turns a MyBatis PersistenceException into readable text, and in the WithState variants into a
 * numeric state code paired with that text. Each method makes two independent walks of the cause
 * chain: one for a reflection InvocationTargetException, one for an IllegalArgumentException. When
 * an IllegalArgumentException is present it takes precedence. A missing mapped statement or a
 * missing MySQL table gets a localized message naming the statement id or table. Every other case
 * passes the underlying message through. The four analysis methods repeat the same steps with no
 * shared state, differing only in parameter type and whether a state is returned.
 */
package com.lc.ibps.base.mysql.exception.spi;

import cn.hutool.core.util.ReUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;
import com.lc.ibps.base.core.util.I18nUtil;
import com.mysql.jdbc.MysqlErrorNumbers;
import com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException;

import java.lang.reflect.InvocationTargetException;

import org.apache.ibatis.exceptions.PersistenceException;
import org.springframework.data.util.Pair;

public class SpiExceptionServicePersistenceException extends AbstractSpiExceptionService {
    @Override
    public String getClassName() {
        // Reports the fully qualified name of MyBatis's PersistenceException as the exception type
        // this service analyses.
        return PersistenceException.class.getName();
    }

    @Override
    public String doAnalysis(Exception e) {
        StringBuilder message = new StringBuilder();
        // The cast throws ClassCastException for anything that is not a PersistenceException, so
        // callers must only pass exceptions of the type named by getClassName.
        PersistenceException cause = (PersistenceException) e;
        // mysql查询sql语法等错误执行的反射方法
        Throwable mysqlseeCause = cause.getCause();
        // The empty-bodied loop follows getCause from the direct cause until it reaches an
        // InvocationTargetException or runs off the chain, leaving null when none exists; the
        // top-level exception itself is never tested.
        for (; mysqlseeCause != null && !(mysqlseeCause instanceof InvocationTargetException); mysqlseeCause = mysqlseeCause.getCause()) {
        }

        // sql连接执行错误的IllegalArgumentException
        Throwable iaeCause = cause.getCause();
        // The walk restarts from the direct cause, so an IllegalArgumentException is found even
        // when it sits deeper than an InvocationTargetException.
        for (; iaeCause != null && !(iaeCause instanceof IllegalArgumentException); iaeCause = iaeCause.getCause()) {
        }

        String error = cause.getMessage();
        // Tested before the reflection branch, so a chain holding both kinds of cause is always
        // reported through the IllegalArgumentException message.
        if (iaeCause != null && iaeCause instanceof IllegalArgumentException) {
            error = iaeCause.getMessage();
            String mapped = "Mapped Statements collection does not contain value for";
            if (error.contains(mapped)) {
                //根据加载点截取sql的id值，
                int idx = error.lastIndexOf(mapped);
                // Skips the phrase plus one separating space; for "Mapped Statements collection
                // does not contain value for a.B.get" this yields "a.B.get", and lastIndexOf means
                // a repeated phrase uses the text after its final occurrence.
                String statement = error.substring(idx + mapped.length() + 1);
                // The localized text is looked up under "state." plus the enum code, and the
                // statement id is appended directly after it.
                message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_EXCEPTION_LACK.getCode()))
                        .append(statement);
            } else {
                message.append(error);
            }
        } else if (mysqlseeCause != null && mysqlseeCause instanceof InvocationTargetException) {
            InvocationTargetException itEx = (InvocationTargetException) mysqlseeCause;
            // The target exception is the one actually thrown by the reflectively invoked method,
            // which is where the driver's SQL error ends up.
            Throwable te = itEx.getTargetException();

            // 无法找到数据库表或字段
            if (te instanceof MySQLSyntaxErrorException) {
                MySQLSyntaxErrorException mysqlsee = (MySQLSyntaxErrorException) te;
                int code = mysqlsee.getErrorCode();
                // Only the no-such-table error number gets a tailored message; every other syntax
                // error, such as an unknown column, falls through to the driver's own text.
                if (MysqlErrorNumbers.ER_NO_SUCH_TABLE == code) {
                    error = mysqlsee.getMessage();
                    // Group 0 is the first single-quoted token that starts with a letter or
                    // underscore and continues with letters, digits, underscores or dots, quotes
                    // included; "Table 'db.t_user' doesn't exist" gives "'db.t_user'".
                    String tableName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_\\.]*'", error, 0);
                    // The table name is placed between two separately localized fragments, a
                    // prefix and a suffix.
                    message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_TABLE.getCode()))
                            .append(tableName)
                            .append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_EXCEPTION_EXIST.getCode()));
                } else {
                    message.append(te.getMessage());
                }
            } else {
                message.append(te.getMessage());
            }
        } else {
            // With neither kind of cause found, the message of the exception passed in is used
            // rather than that of any cause.
            message.append(e.getMessage());
        }
        return message.toString();
    }

    @Override
    public String doAnalysis(Throwable throwable) {
        StringBuilder message = new StringBuilder();
        // Same analysis as the Exception overload, accepting any Throwable; the cast has the same
        // requirement.
        PersistenceException cause = (PersistenceException) throwable;
        // mysql查询sql语法等错误执行的反射方法
        Throwable mysqlseeCause = cause.getCause();
        for (; mysqlseeCause != null && !(mysqlseeCause instanceof InvocationTargetException); mysqlseeCause = mysqlseeCause.getCause()) {
        }

        // sql连接执行错误的IllegalArgumentException
        Throwable iaeCause = cause.getCause();
        for (; iaeCause != null && !(iaeCause instanceof IllegalArgumentException); iaeCause = iaeCause.getCause()) {
        }

        String error = cause.getMessage();
        // IllegalArgumentException again wins over the reflection cause.
        if (iaeCause != null && iaeCause instanceof IllegalArgumentException) {
            error = iaeCause.getMessage();
            String mapped = "Mapped Statements collection does not contain value for";
            if (error.contains(mapped)) {
                //根据加载点截取sql的id值，
                int idx = error.lastIndexOf(mapped);
                // Same one-space offset as above, taking the statement id after the last
                // occurrence of the phrase.
                String statement = error.substring(idx + mapped.length() + 1);
                message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_EXCEPTION_LACK.getCode()))
                        .append(statement);
            } else {
                message.append(error);
            }
        } else if (mysqlseeCause != null && mysqlseeCause instanceof InvocationTargetException) {
            InvocationTargetException itEx = (InvocationTargetException) mysqlseeCause;
            Throwable te = itEx.getTargetException();

            // 无法找到数据库表或字段
            if (te instanceof MySQLSyntaxErrorException) {
                MySQLSyntaxErrorException mysqlsee = (MySQLSyntaxErrorException) te;
                int code = mysqlsee.getErrorCode();
                // Only the missing-table error number is tailored here as well.
                if (MysqlErrorNumbers.ER_NO_SUCH_TABLE == code) {
                    error = mysqlsee.getMessage();
                    String tableName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_\\.]*'", error, 0);
                    message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_TABLE.getCode()))
                            .append(tableName)
                            .append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_EXCEPTION_EXIST.getCode()));
                } else {
                    message.append(te.getMessage());
                }
            } else {
                message.append(te.getMessage());
            }
        } else {
            // Fallback uses the passed throwable's own message.
            message.append(throwable.getMessage());
        }
        return message.toString();
    }

    @Override
    public Pair<Integer, String> doAnalysisWithState(Exception e) {
        StringBuilder message = new StringBuilder();
        PersistenceException cause = (PersistenceException) e;
        // mysql查询sql语法等错误执行的反射方法
        Throwable mysqlseeCause = cause.getCause();
        for (; mysqlseeCause != null && !(mysqlseeCause instanceof InvocationTargetException); mysqlseeCause = mysqlseeCause.getCause()) {
        }

        // sql连接执行错误的IllegalArgumentException
        Throwable iaeCause = cause.getCause();
        for (; iaeCause != null && !(iaeCause instanceof IllegalArgumentException); iaeCause = iaeCause.getCause()) {
        }

        // Every branch below reassigns this starting value, so each result carries a code taken
        // from StateEnum.
        int state = 500;
        String error = cause.getMessage();
        if (iaeCause != null && iaeCause instanceof IllegalArgumentException) {
            error = iaeCause.getMessage();
            String mapped = "Mapped Statements collection does not contain value for";
            if (error.contains(mapped)) {
                //根据加载点截取sql的id值，
                int idx = error.lastIndexOf(mapped);
                String statement = error.substring(idx + mapped.length() + 1);
                state = StateEnum.EXCEPTION_SPI_EXCEPTION_LACK_STATEMENT.getCode();
                // Unlike doAnalysis, the statement id is passed as a message argument under the
                // LACK_STATEMENT code, so the localized template decides where it appears.
                message.append(I18nUtil.getMessage("state." + state, new Object[]{statement}));
            } else {
                message.append(error);
                // Any other IllegalArgumentException is reported with the generic persistence code
                // and its raw message.
                state = StateEnum.EXCEPTION_SPI_SERVICE_PERSISTENCE_EXCEPTION.getCode();
            }
        } else if (mysqlseeCause != null && mysqlseeCause instanceof InvocationTargetException) {
            InvocationTargetException itEx = (InvocationTargetException) mysqlseeCause;
            Throwable te = itEx.getTargetException();

            // 无法找到数据库表或字段
            if (te instanceof MySQLSyntaxErrorException) {
                MySQLSyntaxErrorException mysqlsee = (MySQLSyntaxErrorException) te;
                int code = mysqlsee.getErrorCode();
                if (MysqlErrorNumbers.ER_NO_SUCH_TABLE == code) {
                    error = mysqlsee.getMessage();
                    String tableName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_\\.]*'", error, 0);
                    // The missing-table case has its own code, distinct from the prefix and suffix
                    // keys used by doAnalysis.
                    state = StateEnum.EXCEPTION_SPI_DATABASE_TABLE_NOT_EXIST.getCode();
                    // The quoted table name is handed to a single template as its one argument.
                    message.append(I18nUtil.getMessage("state." + state, new Object[]{tableName}));
                } else {
                    message.append(te.getMessage());
                    state = StateEnum.EXCEPTION_SPI_SERVICE_PERSISTENCE_EXCEPTION.getCode();
                }
            } else {
                message.append(te.getMessage());
                // A reflection target that is not a MySQL syntax error is classed as a generic
                // persistence failure.
                state = StateEnum.EXCEPTION_SPI_SERVICE_PERSISTENCE_EXCEPTION.getCode();
            }
        } else {
            message.append(e.getMessage());
            // Fallback pairs the generic persistence code with the top-level exception's message.
            state = StateEnum.EXCEPTION_SPI_SERVICE_PERSISTENCE_EXCEPTION.getCode();
        }
        // The code comes first in the pair and the message second.
        return Pair.of(state, message.toString());
    }

    @Override
    public Pair<Integer, String> doAnalysisWithState(Throwable throwable) {
        StringBuilder message = new StringBuilder();
        // Throwable overload of the state analysis, mirroring the Exception version step for step.
        PersistenceException cause = (PersistenceException) throwable;
        // mysql查询sql语法等错误执行的反射方法
        Throwable mysqlseeCause = cause.getCause();
        for (; mysqlseeCause != null && !(mysqlseeCause instanceof InvocationTargetException); mysqlseeCause = mysqlseeCause.getCause()) {
        }

        // sql连接执行错误的IllegalArgumentException
        Throwable iaeCause = cause.getCause();
        for (; iaeCause != null && !(iaeCause instanceof IllegalArgumentException); iaeCause = iaeCause.getCause()) {
        }

        // Overwritten on each path below, as in the Exception overload.
        int state = 500;
        String error = cause.getMessage();
        if (iaeCause != null && iaeCause instanceof IllegalArgumentException) {
            error = iaeCause.getMessage();
            String mapped = "Mapped Statements collection does not contain value for";
            if (error.contains(mapped)) {
                //根据加载点截取sql的id值，
                int idx = error.lastIndexOf(mapped);
                // Same one-space offset after the phrase yields the statement id passed to the
                // template.
                String statement = error.substring(idx + mapped.length() + 1);
                state = StateEnum.EXCEPTION_SPI_EXCEPTION_LACK_STATEMENT.getCode();
                message.append(I18nUtil.getMessage("state." + state, new Object[]{statement}));
            } else {
                message.append(error);
                state = StateEnum.EXCEPTION_SPI_SERVICE_PERSISTENCE_EXCEPTION.getCode();
            }
        } else if (mysqlseeCause != null && mysqlseeCause instanceof InvocationTargetException) {
            InvocationTargetException itEx = (InvocationTargetException) mysqlseeCause;
            Throwable te = itEx.getTargetException();

            // 无法找到数据库表或字段
            if (te instanceof MySQLSyntaxErrorException) {
                MySQLSyntaxErrorException mysqlsee = (MySQLSyntaxErrorException) te;
                int code = mysqlsee.getErrorCode();
                if (MysqlErrorNumbers.ER_NO_SUCH_TABLE == code) {
                    error = mysqlsee.getMessage();
                    String tableName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_\\.]*'", error, 0);
                    state = StateEnum.EXCEPTION_SPI_DATABASE_TABLE_NOT_EXIST.getCode();
                    // The table name, quotes included, is the single template argument.
                    message.append(I18nUtil.getMessage("state." + state, new Object[]{tableName}));
                } else {
                    message.append(te.getMessage());
                    state = StateEnum.EXCEPTION_SPI_SERVICE_PERSISTENCE_EXCEPTION.getCode();
                }
            } else {
                message.append(te.getMessage());
                state = StateEnum.EXCEPTION_SPI_SERVICE_PERSISTENCE_EXCEPTION.getCode();
            }
        } else {
            // Fallback uses the passed throwable's own message with the generic persistence code.
            message.append(throwable.getMessage());
            state = StateEnum.EXCEPTION_SPI_SERVICE_PERSISTENCE_EXCEPTION.getCode();
        }
        return Pair.of(state, message.toString());
    }
}
