/*
 * Tests that CliUtils.checkVersion rejects a missing or outdated analyzer build-info file, and
 * that runCliWindows turns a non-zero exit status into an exception with a fixed message.
 */
package com.brinorix.imagelight.plugin.utils;

import com.brinorix.imagelight.plugin.constant.SystemPlatform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The version check runs against stubs/ImagingServer.java, which the build starts on port 18080
 * with analyzerVersion 3.2.0 and analyzerMinVersion 3.0.0.
 */
class CliUtilsTest {

    private static final String IMAGING_SERVER_URL = "http://localhost:18080/";

    /**
     * JUnit gives each test a new empty directory here, so the build-info file starts out absent.
     */
    @TempDir
    Path analyzerPath;

    @BeforeAll
    static void setLog() {
        // Puts a console log into LogUtils once, before any test calls into CliUtils.
        LogUtils.setLog(new SystemStreamLog());
    }

    @Test
    void checkVersionRefusesOldOrMissingBuildInfo() throws IOException {
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> CliUtils.checkVersion(SystemPlatform.WINDOWS, IMAGING_SERVER_URL, analyzerPath));
        assertTrue(missing.getMessage().startsWith("Failed to find version file: "));

        // Now the file exists, so the failure changes: version 2.10 sits below the stub's minimum
        // of 3.0.0 and is expected to be refused with the unsupported-version message.
        Files.writeString(analyzerPath.resolve("CAST-Imaging-Analyzer-buildinfos.txt"), "Name: analyzer\nVersion: 2.10\n");
        RuntimeException old = assertThrows(RuntimeException.class,
                () -> CliUtils.checkVersion(SystemPlatform.WINDOWS, IMAGING_SERVER_URL, analyzerPath));
        assertEquals("Not supported version installed. Please update to the latest version.", old.getMessage());
    }

    @Test
    void runCliWindowsFailsOnNonZeroExitCode() {
        // /bin/false runs and exits with status 1, which the message must report.
        RuntimeException failed = assertThrows(RuntimeException.class,
                () -> CliUtils.runCliWindows(Paths.get("/bin/false"), "fastscan", new ArrayList<>()));
        assertEquals("Failed to run external program. Exit Code 1", failed.getMessage());
    }
}
