/*
 * Turns a jdbc4 MySQLSyntaxErrorException into a readable message, and in the WithState variants
 * also into a state code. Each method casts its argument, logs the vendor error code and SQL state
 * at debug level, and reads the driver message once. Error 1146 (no such table) is localized
 * around the table name extracted from that message. Any other code returns the driver text as is.
 * The two doAnalysis overloads word the missing-table text differently: the Exception one fills a
 * single template, while the Throwable one joins three pieces.
 */
package com.lc.ibps.base.mysql.exception.spi;

import cn.hutool.core.util.ReUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;
import com.lc.ibps.base.core.util.I18nUtil;
import com.mysql.jdbc.MysqlErrorNumbers;
import com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;

public class SpiExceptionServiceJdbc4MySQLSyntaxErrorException extends AbstractSpiExceptionService {

    private static final Logger logger = LoggerFactory.getLogger(SpiExceptionServiceJdbc4MySQLSyntaxErrorException.class);
    @Override
    public String getClassName() {
        // Every method below casts its argument to this exact jdbc4 type, so any other type throws
        // ClassCastException.
        return MySQLSyntaxErrorException.class.getName();
    }

    @Override
    public String doAnalysis(Exception exception) {
        StringBuilder message = new StringBuilder();
        MySQLSyntaxErrorException cause = (MySQLSyntaxErrorException) exception;
        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();
        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }
        // Read once before branching, because both the table-name extraction and the fallback use
        // it.
        String error = cause.getMessage();
        // 1146: 表不存在
        if(MysqlErrorNumbers.ER_NO_SUCH_TABLE == errorCode){
            // 获取表名
            String tableName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_\\.]*'",error,0);
            // The pattern matches a quoted identifier that starts with a letter or underscore and
            // may contain dots. So "Table 'shop.t_order' doesn't exist" gives "'shop.t_order'",
            // quotes kept, as the template argument. With no match, the argument is null.
            message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_TABLE_NOT_EXIST.getCode(),new Object[]{tableName}));
        }else {
            message.append(error);
        }
        return message.toString();
    }

    @Override
    public String doAnalysis(Throwable throwable) {
        StringBuilder message = new StringBuilder();
        MySQLSyntaxErrorException cause = (MySQLSyntaxErrorException) throwable;
        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();
        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }
        String error = cause.getMessage();
        if(MysqlErrorNumbers.ER_NO_SUCH_TABLE == errorCode){
            // 获取表名
            String tableName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_\\.]*'",error,0);

            // The message is stitched from two separate keys around the name, giving <table
            // text>'shop.t_order'<exist text>. Editing the TABLE_NOT_EXIST template therefore does
            // not change this output.
            message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_TABLE.getCode()))
                .append(tableName)
                .append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_EXCEPTION_EXIST.getCode()))
            ;
        }else {
            message.append(error);
        }
        return message.toString();
    }

    @Override
    public Pair<Integer, String> doAnalysisWithState(Exception exception) {
        StringBuilder message = new StringBuilder();
        MySQLSyntaxErrorException cause = (MySQLSyntaxErrorException) exception;
        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();
        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }
        int code = 500;
        String error = cause.getMessage();
        if(MysqlErrorNumbers.ER_NO_SUCH_TABLE == errorCode){
            // 获取表名
            String tableName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_\\.]*'",error,0);
            // The returned code and the message key use the same TABLE_NOT_EXIST value, so the
            // state and the text stay in step.
            code = StateEnum.EXCEPTION_SPI_DATABASE_TABLE_NOT_EXIST.getCode();
            message.append(I18nUtil.getMessage("state." + code,new Object[]{tableName}));
        }else {
            message.append(error);
            // Any other code, such as a SQL grammar error, gets the syntax-error state code
            // together with the raw driver message.
            code = StateEnum.EXCEPTION_SPI_SERVICE_JDBC4_MSQL_SYNTAX_ERROR_EXCEPTION.getCode();
        }
        return Pair.of(code,message.toString());
    }

    @Override
    public Pair<Integer, String> doAnalysisWithState(Throwable throwable) {
        StringBuilder message = new StringBuilder();
        MySQLSyntaxErrorException cause = (MySQLSyntaxErrorException) throwable;
        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();
        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }
        int code = 500;
        String error = cause.getMessage();
        if(MysqlErrorNumbers.ER_NO_SUCH_TABLE == errorCode){
            // 获取表名
            String tableName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_\\.]*'",error,0);
            // Code and key come from one enum value, as in the Exception overload.
            code = StateEnum.EXCEPTION_SPI_DATABASE_TABLE_NOT_EXIST.getCode();
            message.append(I18nUtil.getMessage("state." + code,new Object[]{tableName}));
        }else {
            message.append(error);
            // Fallback state for every code other than 1146.
            code = StateEnum.EXCEPTION_SPI_SERVICE_JDBC4_MSQL_SYNTAX_ERROR_EXCEPTION.getCode();
        }
        return Pair.of(code,message.toString());
    }
}
