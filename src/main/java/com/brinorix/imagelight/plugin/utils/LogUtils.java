/*
 * Holds the Maven logger in a static field shared across the plugin and forwards analyzer output
 * lines to it. It also offers a helper that scans a text file for a substring. setLog must be
 * called before logFilter or isLogContains, because the field starts out null.
 */
package com.brinorix.imagelight.plugin.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.maven.plugin.logging.Log;

/**
 * LogUtils 类提供了一些静态方法，用于处理和记录日志。
 */
public class LogUtils {

    private static Log log;

    /**
     * 私有构造函数用于防止此实用程序类的实例化。
     */
    private LogUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * 过滤并记录日志行。
     * <p>
     * 此方法的目的是过滤并记录从 CLI 工具输出的日志行。
     * 过滤条件基于 "Carl_SecurityAnalyzer" 的存在。
     * 如果该字符串存在于日志行中，则该行将不会被处理。
     * 如果该字符串不存在，则根据日志级别将其记录为信息或错误。
     *
     */
    public static void logFilter(String line) {
        // 过滤包含 Carl_SecurityAnalyzer 的行
        if (line.contains("Carl_SecurityAnalyzer")) {
            return;
        }
        // 处理[INFO]和[ERROR]级别的日志
        if (line.contains("[INFO] -")) {
            // 如果包含“[INFO] -”
            String[] parts = line.split("\\[INFO\\] -", 2); // 使用正则表达式，并限制拆分次数为2
            // 如果拆分后的部分数量大于1
            if (parts.length > 1) {
                // 将拆分后的第二部分作为日志信息，去除首尾空格
                log.info(parts[1].trim());
            }
        } else if (line.contains("[ERROR] -")) { // 如果包含“[ERROR] -”
            // For example, x [ERROR] - Boom logs Boom as an error. A line with both markers never
            // reaches this branch, because the info test runs first.
            String[] parts = line.split("\\[ERROR\\] -", 2);
            // 如果拆分后的部分数量大于1
            if (parts.length > 1) {
                // 将拆分后的第二部分作为错误日志信息，去除首尾空格
                log.error(parts[1].trim());
            }
        } else {
            // 如果不包含“[INFO] -”或“[ERROR] -”，则将整个行作为信息日志
            log.info(line);
        }
    }

    /**
     * Returns true when any line contains msg; a read failure is logged and also yields false.
     * Files.lines decodes the file as UTF-8.
     */
    public static boolean isLogContains(Path logFilePath, String msg) {
        try (Stream<String> stream = Files.lines(logFilePath)) {
            // Check if any line contains the message
            return stream.anyMatch(line -> line.contains(msg));
        } catch (IOException e) {
            log.error("Error reading log file: ", e);
            return false;
        }
    }

    /**
     * Each mojo's execute calls this before any other helper runs.
     */
    public static void setLog(Log log) {
        LogUtils.log = log;
    }

    public static Log getLog() {
        return LogUtils.log;
    }
}
