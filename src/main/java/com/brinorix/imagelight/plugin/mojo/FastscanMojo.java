/*
 * Maven goal that, for the execution-root project only, turns plugin configuration into an
 * argument list and launches the analyzer executable in fastscan mode. execute sets the order of
 * steps. It stores the logger in LogUtils, then has formatFastScanArgs fill the platform, mode,
 * executable path and argument fields, then checks the installed analyzer against the server's
 * minimum version, and finally runs the CLI. formatFastScanArgs writes those fields and execute
 * reads them afterwards, so that method must run first. Only the Windows branch builds arguments
 * and starts a process.
 */
package com.brinorix.imagelight.plugin.mojo;

import com.brinorix.imagelight.plugin.constant.CliMode;
import com.brinorix.imagelight.plugin.constant.SystemPlatform;
import com.brinorix.imagelight.plugin.utils.CliUtils;
import com.brinorix.imagelight.plugin.utils.LogUtils;
import com.brinorix.imagelight.plugin.utils.ProjectUtils;

import java.net.ProtocolException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "fastscan", defaultPhase = LifecyclePhase.PACKAGE)
public class FastscanMojo extends AbstractMojo {

    /**
     * Its base directory is the source root handed to the CLI, and its execution-root flag gates
     * the whole goal.
     */
    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject project;
    @Parameter(name = "applicationName", defaultValue = "${project.artifactId}")
    private String applicationName;
    @Parameter(name = "outputPath", required = true)
    private String outputPath;
    @Parameter(name = "ignorePatternPath")
    private String ignorePatternPath;
    @Parameter(name = "apiKey", required = true)
    private String apiKey;
    @Parameter(name = "analyzerPath")
    private String analyzerPath;
    @Parameter(name = "imagingServerUrl", defaultValue = "https://castimaging.io/")
    private String imagingServerUrl;

    private Path sourcePath;
    private Path cliPath;
    private String cliName;
    private CliMode mode;
    private List<String> args;
    private SystemPlatform platForm;

    /**
     * 根据操作系统平台构建 FastScan 的执行参数
     *
     */
    private void formatFastScanArgs() throws ParserConfigurationException {

        // A fresh list is made on each call, because CliUtils.runCliWindows inserts the executable
        // path and mode at the front of this same list.
        args = new ArrayList<>();
        // 获取系统平台
        platForm = ProjectUtils.getPlatform();
        // 设置 CLI 模式为 FASTSCAN
        mode = CliMode.FASTSCAN;

        // 设置 Windows 平台的 CLI 名称
        cliName = "CAST-Imaging-CLI.exe";

        // All argument building happens in this branch; on other platforms args stays empty and
        // cliPath and sourcePath stay null.
        if (SystemPlatform.WINDOWS.equals(platForm)) {
            if (analyzerPath == null) {
                throw new IllegalArgumentException("analyzerPath is required for Windows platform");
            }
            cliPath = Paths.get(analyzerPath, cliName);

            if (outputPath != null) {
                // Each application gets its own subfolder: for example, outputPath out with
                // applicationName demo becomes out\demo.
                outputPath = Paths.get(outputPath, applicationName).toString();
            } else {
                throw new IllegalArgumentException("Output path is required for Windows platform");
            }

            // 构建参数列表
            args.add("-n");
            args.add(applicationName);

            sourcePath = project.getBasedir().toPath();
            args.add("-s");
            args.add(sourcePath.toString());

            if (outputPath != null) {
                args.add("-o");
                args.add(outputPath);
            }
            if (ignorePatternPath != null) {
                args.add("-ip");
                args.add(ignorePatternPath);
            }
            args.add("-ak");
            args.add(apiKey);

            args.add("-is");
            args.add(imagingServerUrl);

            getLog().info("Output Path:\t\t" + outputPath);
            getLog().info("Analyzer Path:\t\t" + analyzerPath);
        }

        // Common parameters
        getLog().info("Application Name:\t" + applicationName);
        getLog().info("Source Path:\t\t" + sourcePath);


    }

    @Override
    public void execute() {
        // 仅在执行根项目时运行
        if (!project.isExecutionRoot()) {
            return;
        }
        // This must come before any use of CliUtils, because CliUtils copies the logger from
        // LogUtils into a static final field when the class is first initialised.
        LogUtils.setLog(getLog());

        getLog().info("----------------------------[ Project Info ]---------------------------");
        // 根据操作系统平台构建 FastScan 的执行参数
        try {
            formatFastScanArgs();
        } catch (ParserConfigurationException e) {
            // As in RunMojo, a parser configuration failure here fails the goal.
            throw new RuntimeException(e);
        }

        getLog().info("----------------------------[ Version Info ]---------------------------");
        // 检查版本 @see CliUtils#checkVersion
        try {
            // Only a ProtocolException is turned into an error log. The RuntimeExceptions thrown
            // for a missing version file or for an analyzer below the minimum still fail the goal.
            CliUtils.checkVersion(platForm, imagingServerUrl, analyzerPath == null ? null : Paths.get(analyzerPath));
        } catch (ProtocolException e) {
            getLog().error("Failed to check version: ", e);
        }

        getLog().info("------------------------------[ Run Cli ]------------------------------");
        if (SystemPlatform.WINDOWS.equals(platForm)) {
            try {
                // FASTSCAN is lower-cased to fastscan, which becomes the first argument after the
                // executable. A non-zero exit arrives as a RuntimeException.
                CliUtils.runCliWindows(cliPath, mode.toString().toLowerCase(), args);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before wrapping, so the calling thread still sees
                // the interruption.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Failed to run cli: ", e);
            }
        }

    }
}
