/*
 * Static helpers that locate the plugin in the local Maven repository, launch the analyzer, and
 * compare the installed analyzer's version with the minimum the server reports. The analyzer runs
 * either as a Windows executable or as a Docker container started through a Unix shell. Both
 * launchers merge stderr into stdout, stream each output line through LogUtils.logFilter until the
 * stream ends, and turn a non-zero exit code into a RuntimeException. All logging goes through a
 * logger taken from LogUtils once, at class initialisation, so LogUtils.setLog must have run
 * before first use.
 */
package com.brinorix.imagelight.plugin.utils;

import com.brinorix.imagelight.plugin.constant.SystemPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.logging.Log;
import org.json.JSONObject;

public class CliUtils {

    private final static Log log = LogUtils.getLog();

    private CliUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Builds localRepo/groupFolders/artifactId/version from a non-null descriptor. With groupId
     * org.example, artifactId tool and version V, the result is localRepo/org/example/tool/V.
     */
    public static Path getPluginPath(PluginDescriptor pluginDescriptor) throws ParserConfigurationException {

        // 获取Maven本地仓库路径
        Path baseDir = MavenUtils.getMavenLocalRepoPath();

        // 获取插件的ArtifactId和GroupId
        String artifactId = pluginDescriptor.getArtifactId();
        String groupId = pluginDescriptor.getGroupId();
        String version = pluginDescriptor.getVersion();

        // Dots become folders, e.g. "com.brinorix" becomes "com/brinorix".
        return Paths.get(baseDir.toString(), groupId.replace('.', '/'), artifactId, version);
    }

    /**
     * Mutates the caller's list; afterwards args starts with [cliPath, mode, ...].
     */
    public static void runCliWindows(Path cliPath, String mode, List<String> args) throws InterruptedException {
        // 完整路径
        args.add(0, mode);
        // Inserting the mode at index 0 first and then the path leaves the path ahead of the mode,
        // so [-n, demo] becomes [exe, run, -n, demo].
        args.add(0, cliPath.toString());
        // 记录命令，隐藏 API key
        List<String> logArgs = new ArrayList<>(args);
        // Only the logged copy is masked, so the real key still reaches the process. Just the
        // first -ak is masked, and an -ak in last position is left as it is.
        int keyIndex = logArgs.indexOf("-ak");
        if (keyIndex >= 0 && keyIndex + 1 < logArgs.size()) {
            logArgs.set(keyIndex + 1, "****");
        }
        log.info("Running command: \t" + logArgs);
        // 创建一个 ProcessBuilder 对象
        final ProcessBuilder pb = new ProcessBuilder(args);
        // 将错误流重定向到标准输出流
        pb.redirectErrorStream(true);
        Path projectPath = ProjectUtils.getProjectPath();
        // The process runs in the directory ProjectUtils reports as the project path, so relative
        // paths in args resolve against it.
        pb.directory(projectPath.toFile());

        BufferedReader reader = null;

        try {
            // 启动进程
            final Process process = pb.start();
            // 读取进程的输出以防止进程阻塞
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // 过滤日志输出
                LogUtils.logFilter(line);
            }
            // 等待进程完成并获取退出码
            final int exitCode = process.waitFor();
            // A failing exit is reported only after all output has been logged, because the read
            // loop runs to end of stream first.
            if (exitCode != 0) {
                throw new RuntimeException("Failed to run external program. Exit Code " + exitCode);
            }
            log.info("Exit Code " + exitCode);
        } catch (IOException e) {
            throw new RuntimeException("Failed to run external program. ", e);
        } catch (InterruptedException e) {
            // Rethrown as a new InterruptedException that carries only the message; the caller
            // restores the interrupt flag.
            throw new InterruptedException("Failed to run external program. " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioException) {
                    log.warn("Failed to close BufferedReader: ", ioException);
                }
            }
        }
    }


    /**
     * Assembles one docker run command string and executes it through shell -c, so every supplied
     * value goes through shellQuote. The container is removed on exit and the image is pulled
     * again on every run.
     */
    public static void runCliUnix(Path sourceCodePath, Path cachePath, String apiKey, String appName, String imagingServerUrl) throws IOException, InterruptedException {

        // Picks the dev tag whenever the server URL contains dev anywhere, including in a host
        // name; otherwise it uses latest.
        String dockerImage = imagingServerUrl.contains("dev") ? "castimaging/imaging-docker-analyzer:dev" : "castimaging/imaging-docker-analyzer:latest";

        StringBuilder command = new StringBuilder();
        // Each -v maps a host folder to a fixed container folder. Quoting the whole host:container
        // pair keeps a path with spaces as one argument.
        command.append("docker run --rm --pull always ")
                .append("-v ").append(shellQuote(sourceCodePath + ":/home/carl/extras/source")).append(" ")
                .append("-v ").append(shellQuote(cachePath + ":/home/carl/extras/extensions")).append(" ")
                .append(dockerImage).append(" ");
        // 日志中隐藏 API key
        String commandForLog = command + "-ak **** -n " + shellQuote(appName) + " ";
        command.append("-ak ").append(shellQuote(apiKey)).append(" ")
                .append("-n ").append(shellQuote(appName)).append(" ");

        log.info("Running command: " + commandForLog);

        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream(true);
        final Path bashPath = Paths.get("/bin/bash");
        // Falls back to sh when /bin/bash is absent; either shell is found through PATH by name.
        String shell = Files.exists(bashPath) ? "bash" : "sh";
        pb.command(shell, "-c", command.toString());

        BufferedReader reader = null;

        try {
            // 启动进程
            final Process process = pb.start();
            // 读取进程的输出以防止进程阻塞
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // 过滤日志输出
                LogUtils.logFilter(line);
            }
            // 等待进程完成并获取退出码
            final int exitCode = process.waitFor();
            if (exitCode != 0) {
                // Not caught below, so it leaves this method unchecked and is not turned into an
                // IOException.
                throw new RuntimeException("Exit Code " + exitCode);
            }
            log.info("Exit Code " + exitCode);
        } catch (IOException e) {
            throw new IOException("Failed to run external program.", e);
        } catch (InterruptedException e) {
            throw new InterruptedException("Failed to run external program." + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioException) {
                    log.warn("Failed to close BufferedReader: " + ioException.getMessage(), ioException);
                }
            }
        }
    }

    /**
     * 将参数用单引号包裹，使其作为单个 shell 参数传递。
     */
    private static String shellQuote(Object value) {
        // Closes the quote, adds a double-quoted quote, then reopens: it's becomes 'it'"'"'s',
        // which the shell reads back as it's. A null value becomes the text null.
        return "'" + String.valueOf(value).replace("'", "'\"'\"'") + "'";
    }

    /**
     * 检查本地版本是否支持最新API版本，并提供版本信息。
     */

    public static void checkVersion(Enum platForm, String imagingServerUrl, Path analyzerPath) throws ProtocolException {
        // Uses equals on a plain Enum, so every other value, MAC and OTHER included, goes on to
        // the remote check.
        if (SystemPlatform.UNIX.equals(platForm)) {
            log.info("Unix platform detected. Skipping version check.");
            return;
        }

        log.info("Checking version update...");
        // Plain concatenation, so the server URL must end with a slash, as both mojos' default
        // does.
        String apiUrl = imagingServerUrl + "api/open/about";
        JSONObject apiData;
        try {
            apiData = WebUtils.getApiData(apiUrl, 5000);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Failed to get API data: ", e);
        }
        // 读取本地版本信息 @see CliUtils#getLocalVersion
        String versionFileName = "CAST-Imaging-Analyzer-buildinfos.txt";
        // analyzerPath must be non-null from here on.
        Path versionFilePath = Paths.get(analyzerPath.toString(), versionFileName);
        if (!Files.exists(versionFilePath)) {
            throw new RuntimeException(
                    "Failed to find version file: " + versionFilePath,
                    new IOException("File not found"));
        }
        // Only the minimum decides the outcome: a local 2.1 against a minimum of 2.3 fails, while
        // being below the latest version is only logged.
        ComparableVersion localVersion = new ComparableVersion(getLocalVersion(versionFilePath));
        ComparableVersion minAnalyzerVersion = new ComparableVersion(apiData.getString("analyzerMinVersion"));
        ComparableVersion latestAnalyzerVersion = new ComparableVersion(apiData.getString("analyzerVersion"));

        log.info("[localVersion]: " + localVersion
                + "\t[MinSupportedVersion]: " + minAnalyzerVersion
                + "\t[LatestVersion]: " + latestAnalyzerVersion);

        if (localVersion.compareTo(minAnalyzerVersion) < 0) {
            throw new RuntimeException("Not supported version installed. Please update to the latest version.");
        }

        log.info("Version check passed.");
    }

    /**
     * Reads key: value lines and returns the value under Version, or an empty string when there is
     * none. Splitting at the first colon keeps values that contain colons, so Version: 1.2:3 gives
     * 1.2:3. Lines without a colon are skipped, and a repeated key keeps its last value.
     */
    private static String getLocalVersion(Path metaFilePath) {
        try {
            // 读取文件所有行
            List<String> lines = Files.readAllLines(metaFilePath, StandardCharsets.UTF_8);
            // 创建一个 Map 对象，用于存储键值对
            Map<String, String> dataMap = new HashMap<>();
            // 遍历每一行，将其转换为键值对
            for (String line : lines) {
                String[] keyValue = line.split(":", 2);
                if (keyValue.length == 2) {
                    dataMap.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }

            JSONObject data = new JSONObject(dataMap);

            // 返回 'Version' 字段的值
            return data.optString("Version", "");
        } catch (IOException e) {
            // A read failure stops the check instead of being taken for an unsupported version.
            throw new RuntimeException("Failed to read file: ", e);
        }
    }

}
