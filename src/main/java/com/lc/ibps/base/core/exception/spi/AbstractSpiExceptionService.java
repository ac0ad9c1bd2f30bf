/*
 * Declares the contract for analysers chosen by exception class name: each reports the class it
 * handles and turns an exception into a message, optionally paired with a state code.
 */
package com.lc.ibps.base.core.exception.spi;

import org.springframework.data.util.Pair;

/**
 * 异常解析服务，由 ServiceLoader 按 getClassName() 所返回的异常类名查找
 */
public abstract class AbstractSpiExceptionService {

    public abstract String getClassName();

    public abstract String doAnalysis(Exception exception);

    public abstract String doAnalysis(Throwable throwable);

    public abstract Pair<Integer, String> doAnalysisWithState(Exception exception);

    public abstract Pair<Integer, String> doAnalysisWithState(Throwable throwable);
}
