/*
 * Tests MavenUtils with a temporary folder: reading the local repository from settings.xml under a
 * faked user home, and writing a dependency list that keeps only jars that exist.
 */
package com.brinorix.imagelight.plugin.utils;

import com.brinorix.imagelight.plugin.constant.SystemPlatform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MavenUtilsTest {

    @TempDir
    Path folder;

    @BeforeAll
    static void setLog() {
        LogUtils.setLog(new SystemStreamLog());
    }

    @Test
    void localRepoPathComesFromUserSettings() throws Exception {
        String userHome = System.getProperty("user.home");
        // Removes any maven.repo.local override and keeps its old value, so the override cannot
        // mask the settings file.
        String repoLocal = System.clearProperty("maven.repo.local");
        Files.createDirectories(folder.resolve(".m2"));
        Files.writeString(folder.resolve(".m2/settings.xml"),
                "<settings><localRepository>/opt/repository</localRepository></settings>");
        // Pointing user.home at the temp folder makes folder/.m2/settings.xml the user settings
        // file.
        System.setProperty("user.home", folder.toString());
        try {
            assertEquals(Path.of("/opt/repository"), MavenUtils.getMavenLocalRepoPath());
        } finally {
            System.setProperty("user.home", userHome);
            // Restored only when it had a value, since System.setProperty throws on a null value.
            if (repoLocal != null) {
                System.setProperty("maven.repo.local", repoLocal);
            }
        }
    }

    @Test
    void copyMavenDependenciesPathLeavesOutMissingJars() throws Exception {
        Path jar = Files.createFile(folder.resolve("present.jar"));
        // The app directory does not exist yet, and the test expects the JSON file to be written
        // there anyway.
        Path jarList = folder.resolve("app/jarList.json");

        MavenUtils.copyMavenDependenciesPath(SystemPlatform.WINDOWS, List.of(jar, folder.resolve("missing.jar")), jarList);

        JSONObject written = new JSONObject(Files.readString(jarList));
        // Of the two paths passed in, only the created jar remains in jarFiles, in its string
        // form.
        assertEquals(List.of(jar.toString()), written.getJSONArray("jarFiles").toList());
    }
}
