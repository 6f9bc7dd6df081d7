/*
 * Reads the host OS name and builds folder paths from system properties and environment variables.
 * getPlatform maps the OS name to a SystemPlatform value, which getDefaultOutputPath then uses to
 * pick a per-application results folder.
 */
package com.brinorix.imagelight.plugin.utils;

import com.brinorix.imagelight.plugin.constant.SystemPlatform;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.maven.plugin.logging.Log;

public class ProjectUtils {

    private static final Log log = LogUtils.getLog();

    // Prevent instantiation
    private ProjectUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Get the platform of the system
     * @return SystemPlatform - WINDOWS, UNIX, MAC, OTHER
     */
    public static SystemPlatform getPlatform() {
        // Lower-casing makes the substring checks case-insensitive; "Linux" becomes "linux" and
        // matches "nux", giving UNIX.
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            return SystemPlatform.WINDOWS;
        } else if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
            return SystemPlatform.UNIX;
        } else if (os.contains("mac")) {
            return SystemPlatform.MAC;
        } else {
            return SystemPlatform.OTHER;
        }
    }

    public static Path getProjectPath() {
        return Paths.get(System.getProperty("user.dir"));
    }

    public static Path getDefaultOutputPath(Enum platForm, String applicationName) {
        if (SystemPlatform.WINDOWS.equals(platForm)) {
            // Windows results go under the APPDATA folder, while UNIX and MAC share one layout
            // under the user's home folder.
            return Paths.get(System.getenv("APPDATA"), "CAST", "CAST Imaging Analyzer","results",applicationName);
        } else if (SystemPlatform.UNIX.equals(platForm) || SystemPlatform.MAC.equals(platForm)) {
            return Paths.get(System.getProperty("user.home"), "CAST", "CAST-Imaging-Analyzer", "results",applicationName);
        }

        // OTHER, null or any other enum value falls through to here, so callers must handle a null
        // path.
        return null;
    }
}
