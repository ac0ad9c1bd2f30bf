/*
 * Turns a jdbc4 MySQLIntegrityConstraintViolationException into a user-facing message, and in the
 * WithState variants also into a numeric state code. Each method casts its argument to that
 * exception type, reads the vendor error code and SQL state, and logs them at debug level. A
 * duplicate-entry error (ER_DUP_ENTRY, MySQL 1062) gets a localized text built around the quoted
 * numeric value pulled from the driver message. Any other error code passes the driver message
 * through unchanged. getClassName names the one exception class that these methods can cast to.
 */
package com.lc.ibps.base.mysql.exception.spi;

import cn.hutool.core.util.ReUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;
import com.lc.ibps.base.core.util.I18nUtil;
import com.mysql.jdbc.MysqlErrorNumbers;
import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;

public class SpiExceptionServiceJdbc4MySQLIntegrityConstraintViolationException extends AbstractSpiExceptionService {

    private static final Logger logger = LoggerFactory.getLogger(SpiExceptionServiceJdbc4MySQLIntegrityConstraintViolationException.class);
    @Override
    public String getClassName() {
        // The returned string includes the jdbc4 package, which tells it apart from the class of
        // the same simple name in com.mysql.jdbc.exceptions.
        return MySQLIntegrityConstraintViolationException.class.getName();
    }

    @Override
    public String doAnalysis(Exception exception) {

        StringBuilder message = new StringBuilder();

        // Precondition: the argument must be this jdbc4 type. Any other type throws
        // ClassCastException here, before any message is built.
        MySQLIntegrityConstraintViolationException cause = (MySQLIntegrityConstraintViolationException) exception;
        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();

        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }

        // Only error 1062 is parsed. Every other integrity error code skips extraction and returns
        // the raw driver text.
        if(MysqlErrorNumbers.ER_DUP_ENTRY == errorCode){
            // 获取字段信息
            // Duplicate entry
            // KEY 'DA_FUNCTION_INFO_ALL_deviceid_macaddress'
            String error = cause.getMessage();

            // Takes the first single-quoted run of digits, quotes included. For "Duplicate entry
            // '42' for key 'PRIMARY'" this gives "'42'". A quoted value holding any non-digit,
            // such as 'abc' or 'PRIMARY', is skipped. With no match, ReUtil.get returns null, and
            // StringBuilder.append writes that as the text null.
            String primary = ReUtil.get("'[\\d]*'",error,0);

            // The localized repeat text is followed directly by the quoted value, with no
            // separator, giving <repeat text>'42'.
            message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_EXCEPTION_REPEAT.getCode()))
                .append(primary)
            ;

        }else {
            // exception and cause are the same object, so this is the driver's own message.
            message.append(exception.getMessage());
        }

        return message.toString();
    }

    @Override
    public String doAnalysis(Throwable throwable) {
        StringBuilder message = new StringBuilder();

        MySQLIntegrityConstraintViolationException cause = (MySQLIntegrityConstraintViolationException) throwable;
        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();

        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }

        if(MysqlErrorNumbers.ER_DUP_ENTRY == errorCode){
            // 获取字段信息
            // Duplicate entry
            // KEY 'DA_FUNCTION_INFO_ALL_deviceid_macaddress'
            String error = cause.getMessage();

            String primary = ReUtil.get("'[\\d]*'",error,0);

            message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_EXCEPTION_REPEAT.getCode()))
                .append(primary)
            ;

        }else {
            message.append(throwable.getMessage());
        }

        return message.toString();
    }

    @Override
    public Pair<Integer, String> doAnalysisWithState(Exception exception) {
        StringBuilder message = new StringBuilder();

        MySQLIntegrityConstraintViolationException cause = (MySQLIntegrityConstraintViolationException) exception;
        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();

        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }

        int code = 500;
        if(MysqlErrorNumbers.ER_DUP_ENTRY == errorCode){
            // 获取字段信息
            // Duplicate entry
            // KEY 'DA_FUNCTION_INFO_ALL_deviceid_macaddress'
            String error = cause.getMessage();

            String primary = ReUtil.get("'[\\d]*'",error,0);

            // The same REPEAT_PRIMARY code selects the message key state.<code> and becomes the
            // first element of the returned pair, so the state and the text always agree.
            code = StateEnum.EXCEPTION_SPI_EXCEPTION_REPEAT_PRIMARY.getCode();
            message.append(I18nUtil.getMessage("state." + code,new Object[]{primary}));

        }else {
            message.append(exception.getMessage());
            // Non-duplicate errors keep the raw driver text but are reported under the state code
            // for this jdbc4 exception type.
            code = StateEnum.EXCEPTION_SPI_SERVICE_JDBC4_MYSQL_INTEGRITY_CONSTRAINT_VIOLATION_EXCEPTION.getCode();
        }

        // First element is the StateEnum code, second is the message.
        return Pair.of(code,message.toString());
    }
    @Override
    public Pair<Integer, String> doAnalysisWithState(Throwable throwable) {
        StringBuilder message = new StringBuilder();
        MySQLIntegrityConstraintViolationException cause = (MySQLIntegrityConstraintViolationException) throwable;
        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();
        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }
        int code = 500;
        if(MysqlErrorNumbers.ER_DUP_ENTRY == errorCode){
            // 获取字段信息
            // Duplicate entry
            // KEY 'DA_FUNCTION_INFO_ALL_deviceid_macaddress'
            String error = cause.getMessage();
            String primary = ReUtil.get("'[\\d]*'",error,0);
            code = StateEnum.EXCEPTION_SPI_EXCEPTION_REPEAT_PRIMARY.getCode();
            message.append(I18nUtil.getMessage("state." + code,new Object[]{primary}));
        }else {
            message.append(throwable.getMessage());
            code = StateEnum.EXCEPTION_SPI_SERVICE_JDBC4_MYSQL_INTEGRITY_CONSTRAINT_VIOLATION_EXCEPTION.getCode();
        }
        return Pair.of(code,message.toString());
    }
}
