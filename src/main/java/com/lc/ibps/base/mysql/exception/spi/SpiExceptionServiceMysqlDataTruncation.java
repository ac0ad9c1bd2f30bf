/*
 * Converts a MysqlDataTruncation, raised when a value does not fit its column, into a message that
 * names the column. The WithState variants also return a state code. Each method casts its
 * argument and logs the error code and SQL state at debug level. For error 1406 (data too long),
 * it extracts the first quoted identifier from the driver text; other codes keep the driver text.
 * The doAnalysis overloads wrap the column name between two localized fragments, while the
 * WithState overloads render one FIELD_NOT_ENOUGH_LONG_FILENAME template with the name as its
 * argument.
 */
package com.lc.ibps.base.mysql.exception.spi;

import cn.hutool.core.util.ReUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;
import com.lc.ibps.base.core.util.I18nUtil;
import com.mysql.jdbc.MysqlDataTruncation;
import com.mysql.jdbc.MysqlErrorNumbers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;

/**
 * 长度溢出
 */
public class SpiExceptionServiceMysqlDataTruncation extends AbstractSpiExceptionService {

    private static final Logger logger = LoggerFactory.getLogger(SpiExceptionServiceMysqlDataTruncation.class);

    @Override
    public String getClassName() {
        // The casts in every method below require this exact type.
        return MysqlDataTruncation.class.getName();
    }

    @Override
    public String doAnalysis(Exception exception) {
        StringBuilder message = new StringBuilder();

        // Throws ClassCastException if the argument is not a MysqlDataTruncation.
        MysqlDataTruncation cause = (MysqlDataTruncation) exception;

        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();

        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }

        // Only ER_DATA_TOO_LONG (1406) is parsed. Other codes carried by a MysqlDataTruncation
        // take the else branch.
        if(MysqlErrorNumbers.ER_DATA_TOO_LONG == errorCode){
            // 获取字段信息
            // Data truncation: Data too long for column 'TABLE_COMMENT' at row 1
            String error = cause.getMessage();

            // Matches a quoted identifier that starts with a letter or underscore, with no dots
            // allowed. For "Data too long for column 'TABLE_COMMENT' at row 1" the result is
            // "'TABLE_COMMENT'", quotes kept. A column name starting with a digit would not match,
            // leaving null.
            String fieldName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'",error,0);

            // Produces <field text>'TABLE_COMMENT'<too long text>, with each fragment read from
            // its own state.<code> key.
            message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_FIELD.getCode()))
                .append(fieldName)
                .append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_LONG.getCode()))
            ;

        }else {
            // The driver text is returned without change.
            message.append(exception.getMessage());
        }

        return message.toString();
    }

    @Override
    public String doAnalysis(Throwable throwable) {
        StringBuilder message = new StringBuilder();
        MysqlDataTruncation cause = (MysqlDataTruncation) throwable;
        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();
        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }
        if(MysqlErrorNumbers.ER_DATA_TOO_LONG == errorCode){
            // 获取字段信息
            // Data truncation: Data too long for column 'TABLE_COMMENT' at row 1
            String error = cause.getMessage();
            String fieldName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'",error,0);
            message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_FIELD.getCode()))
                .append(fieldName)
                .append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_DATABASE_LONG.getCode()))
            ;
        }else {
            message.append(throwable.getMessage());
        }
        return message.toString();
    }

    @Override
    public Pair<Integer, String> doAnalysisWithState(Exception exception) {
        StringBuilder message = new StringBuilder();

        MysqlDataTruncation cause = (MysqlDataTruncation) exception;

        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();

        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }
        int code = 500;
        if(MysqlErrorNumbers.ER_DATA_TOO_LONG == errorCode ){
            // 获取字段信息
            // Data truncation: Data too long for column 'TABLE_COMMENT' at row 1
            String error = cause.getMessage();

            String fieldName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'",error,0);

            // One enum value serves as both the returned state and the message key, so they cannot
            // drift apart.
            code = StateEnum.EXCEPTION_SPI_DATABASE_FIELD_NOT_ENOUGH_LONG_FILENAME.getCode();
            message.append(I18nUtil.getMessage("state." + code,new Object[]{fieldName}));

        }else {
            message.append(exception.getMessage());
            // Fallback state for truncation errors other than 1406, paired with the raw driver
            // message.
            code = StateEnum.EXCEPTION_SPI_SERVICE_MYSQL_DATA_TRUNCATION.getCode();
        }

        return Pair.of(code,message.toString());
    }
    @Override
    public Pair<Integer, String> doAnalysisWithState(Throwable throwable) {
        StringBuilder message = new StringBuilder();

        MysqlDataTruncation cause = (MysqlDataTruncation) throwable;

        int errorCode = cause.getErrorCode();
        String state = cause.getSQLState();

        if(logger.isDebugEnabled()){
            logger.debug("errorCode = {}, state = {}.",errorCode,state);
        }
        int code = 500;
        if(MysqlErrorNumbers.ER_DATA_TOO_LONG == errorCode ){
            // 获取字段信息
            // Data truncation: Data too long for column 'TABLE_COMMENT' at row 1
            String error = cause.getMessage();
            // Same pattern as above. "'TABLE_COMMENT'" becomes the template argument.
            String fieldName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'",error,0);
            code = StateEnum.EXCEPTION_SPI_DATABASE_FIELD_NOT_ENOUGH_LONG_FILENAME.getCode();
            message.append(I18nUtil.getMessage("state." + code,new Object[]{fieldName}));

        }else {
            message.append(throwable.getMessage());
            // Fallback code for any non-1406 truncation.
            code = StateEnum.EXCEPTION_SPI_SERVICE_MYSQL_DATA_TRUNCATION.getCode();
        }
        return Pair.of(code,message.toString());
    }
}
