/*
 * Runs each line read from standard input as one SQL statement over a single JDBC connection. For
 * every SQLException it prints either the analyser's state code and message or the raw driver
 * message. The find method walks the ServiceLoader providers and returns the first whose class
 * name equals the exception's exact runtime class name, so a subclass never matches its parent's
 * analyser.
 */
package com.lc.ibps.base.mysql.exception.spi;

import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ServiceLoader;

import org.springframework.data.util.Pair;

/**
 * 示例：逐行执行标准输入中的SQL，失败时按异常类名找到解析服务，打印状态码和消息
 * 参数：JDBC URL、用户名、密码
 */
public class SpiExceptionExample {

    public static void main(String[] args) throws Exception {
        // Autoflush is on, so each result appears as soon as its statement finishes.
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try (Connection connection = DriverManager.getConnection(args[0], args[1], args[2]);
             Statement statement = connection.createStatement()) {
            // The loop ends at end of input; a blank line is still passed to execute.
            for (String sql = in.readLine(); sql != null; sql = in.readLine()) {
                try {
                    statement.execute(sql);
                } catch (SQLException e) {
                    AbstractSpiExceptionService service = find(e);
                    // When no provider handles this exact class, the driver's own message is
                    // printed instead.
                    if (service == null) {
                        out.println(e.getMessage());
                    } else {
                        Pair<Integer, String> result = service.doAnalysisWithState(e);
                        out.println(result.getFirst() + " " + result.getSecond());
                    }
                }
            }
        }
    }

    /**
     * 与后端相同：取 getClassName() 等于异常类名的解析服务
     */
    public static AbstractSpiExceptionService find(Throwable throwable) {
        // Each call creates a new ServiceLoader, so providers are instantiated again on every
        // lookup.
        for (AbstractSpiExceptionService service : ServiceLoader.load(AbstractSpiExceptionService.class)) {
            if (service.getClassName().equals(throwable.getClass().getName())) {
                return service;
            }
        }
        // Callers must check for null, because no provider matched.
        return null;
    }
}
