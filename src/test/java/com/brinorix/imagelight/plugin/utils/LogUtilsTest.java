/*
 * Captures info and error calls in a list to check how LogUtils.logFilter routes analyzer output
 * lines.
 */
package com.brinorix.imagelight.plugin.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LogUtilsTest {

    @Test
    void logFilterSplitsMarkersAndDropsSecurityAnalyzerLines() {
        List<String> logged = new ArrayList<>();
        LogUtils.setLog(new SystemStreamLog() {
            @Override
            public void info(CharSequence content) {
                logged.add("info " + content);
            }

            @Override
            public void error(CharSequence content) {
                logged.add("error " + content);
            }
        });

        // The text before the marker and the surrounding spaces are dropped, giving "Scan started"
        // at info level.
        LogUtils.logFilter("12:00 [INFO] -  Scan started ");
        LogUtils.logFilter("12:01 [ERROR] - Scan failed");
        // This line is expected to produce no log call, because it names Carl_SecurityAnalyzer.
        LogUtils.logFilter("[INFO] - Carl_SecurityAnalyzer loaded");
        // A WARN marker is not split out, so the whole line goes to info unchanged.
        LogUtils.logFilter("plain line [WARN] - kept");

        assertEquals(List.of("info Scan started", "error Scan failed", "info plain line [WARN] - kept"), logged);
    }
}
