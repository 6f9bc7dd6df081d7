/*
 * Maven goal that, for the execution-root project only, runs the analyzer in run mode. On Windows
 * it starts a local executable; on Unix it runs a Docker container. execute first stores the
 * logger in LogUtils, then formatRunArgs resolves paths and fills the argument list. Next the
 * project's dependency paths are handed to MavenUtils with the jar-list file, the analyzer version
 * is checked, and finally the CLI is launched. formatRunArgs sets the paths and argument list as
 * instance fields and the later steps read them, so the order in execute matters.
 */
package com.brinorix.imagelight.plugin.mojo;

import com.brinorix.imagelight.plugin.constant.CliMode;
import com.brinorix.imagelight.plugin.constant.SystemPlatform;
import com.brinorix.imagelight.plugin.utils.CliUtils;
import com.brinorix.imagelight.plugin.utils.LogUtils;
import com.brinorix.imagelight.plugin.utils.MavenUtils;
import com.brinorix.imagelight.plugin.utils.ProjectUtils;

import java.io.IOException;
import java.net.ProtocolException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependency.graph.DependencyGraphBuilder;
import org.apache.maven.shared.dependency.graph.DependencyGraphBuilderException;
import org.codehaus.plexus.PlexusContainerException;

/**
 * RunMojo 继承自 AbstractMojo，用于定义和执行一个 Maven 插件的 Goal。
 * 这个 Goal 的名字是 "run"，默认绑定到 Maven 的 "package" 阶段。
 */
@Mojo(name = "run", defaultPhase = LifecyclePhase.PACKAGE)
public class RunMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", readonly = true)
    private MavenProject project;

    /**
     * Passed with dependencyGraphBuilder to MavenUtils when the dependency paths are gathered in
     * execute.
     */
    @Parameter(defaultValue = "${session}", readonly = true, required = true)
    private MavenSession session;

    @Component
    private DependencyGraphBuilder dependencyGraphBuilder;

    @Parameter(name = "applicationName", defaultValue = "${project.artifactId}")
    private String applicationName;
    /**
     * Maven does not require it here, unlike in FastscanMojo, but the Windows branch of
     * formatRunArgs rejects null.
     */
    @Parameter(name = "outputPath")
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
    private Path extensionsPath;
    private Path jarListPath;
    private Path pluginPath;
    private Path cliPath;
    private Path mavenLocalRepoPath;
    private String cliName;
    private CliMode mode;
    private List<String> args;
    private SystemPlatform platForm;

    /**
     * 格式化传递给命令行工具的参数。
     *
     */
    private void formatRunArgs() throws DependencyGraphBuilderException, ParserConfigurationException {

        // Rebuilt on each call, because CliUtils.runCliWindows prepends the executable and mode to
        // this same list.
        args = new ArrayList<>();
        // 获取系统平台
        platForm = ProjectUtils.getPlatform();
        // 设置 CLI 模式为 RUN
        mode = CliMode.RUN;

        // 设置 Windows 平台的 CLI 名称
        cliName = "CAST-Imaging-CLI.exe";
        // The plugin's own folder in the local repository is derived from its descriptor, for
        // example repo/org/example/tool/V.
        pluginPath = CliUtils.getPluginPath((PluginDescriptor) getPluginContext().get("pluginDescriptor"));
        // Goes up from the version folder to the artifact folder, so repo/org/example/tool/V gives
        // repo/org/example/tool/extensions. This is computed on every platform because the Unix
        // container mounts it too.
        extensionsPath = pluginPath.getParent().resolve("extensions");
        mavenLocalRepoPath = MavenUtils.getMavenLocalRepoPath();
        // Set before the platform branch because the Unix launch mounts it as the source folder.
        sourcePath = project.getBasedir().toPath();

        // 根据操作系统平台构建 Run 的执行参数
        if (SystemPlatform.WINDOWS.equals(platForm)) {
            if (analyzerPath == null) {
                throw new IllegalArgumentException("analyzerPath is required for Windows platform");
            }

            if (outputPath == null) {
                throw new IllegalArgumentException("Output path is required for Windows platform");
            }
            // When given, -ip ends up ahead of every other option, right after the executable and
            // mode.
            if (ignorePatternPath != null) {
                args.add("-ip");
                args.add(ignorePatternPath);
            }

            // 构建完整的输出路径
            cliPath = Paths.get(analyzerPath, cliName);
            // Per-application subfolder: out plus demo gives out\demo. The jar list below is
            // placed inside it, so -o and -ep share that folder.
            outputPath = Paths.get(outputPath, applicationName).toString();
            // 构建 Dependency list路径
            args.add("-o");
            args.add(outputPath);

            args.add("-nb");

            // execute passes this file to MavenUtils.copyMavenDependenciesPath before the CLI
            // starts, and -ep points the CLI at it.
            jarListPath = Paths.get(outputPath, "jarList.json");
            args.add("-ep");
            args.add(jarListPath.toString());


            args.add("-n");
            args.add(applicationName);
            args.add("-s");
            args.add(sourcePath.toString());
            args.add("-ak");
            args.add(apiKey);
            args.add("-is");
            args.add(imagingServerUrl);
            args.add("-sp");
            args.add(extensionsPath.toString());
            args.add("-mr");
            args.add(mavenLocalRepoPath.toString());

            getLog().info("Analyzer Path:\t\t" + analyzerPath);
            getLog().info("Maven repository:\t" + mavenLocalRepoPath);
            getLog().info("Output Path:\t\t" + outputPath);
        }

        // Common parameters
        getLog().info("Application Name:\t" + applicationName);
        getLog().info("Source Path:\t\t" + sourcePath);
        getLog().info("Extensions Path:\t\t" + extensionsPath);


    }




    /**
     * 执行插件的主方法。这个方法会被 Maven 构建工具自动调用。
     */
    @Override
    public void execute() {
        // 仅在执行根项目时运行
        if (!project.isExecutionRoot()) {
            return;
        }
        // This must precede formatRunArgs, whose first CliUtils call initialises CliUtils and its
        // static copy of the logger.
        LogUtils.setLog(getLog());

        getLog().info("----------------------------[ Project Info ]---------------------------");
        // 格式化命令行工具的参数
        try {
            // Any failure here stops the goal before the jar list is written or the CLI runs.
            formatRunArgs();
        } catch (DependencyGraphBuilderException | ParserConfigurationException e) {
            throw new RuntimeException(e);
        }

        getLog().info("---------------------------[ Dependency Info ]-------------------------");
        // 复制 Maven 依赖列表到文件
        try {
            // The dependency list is produced before the version check and the launch, so it is in
            // place by the time the CLI reads it.
            MavenUtils.copyMavenDependenciesPath(
                    platForm,
                    MavenUtils.getAllMavenDependenciesPath(session, dependencyGraphBuilder),
                    jarListPath);
        } catch (IOException | ParserConfigurationException e) {
            throw new RuntimeException("Failed to copy dependencies path: ", e);
        } catch (PlexusContainerException e) {
            throw new RuntimeException("Failed to get plexus container: ", e);
        }

        getLog().info("----------------------------[ Version Info ]---------------------------");
        // 检查版本 @see CliUtils#checkVersion
        try {
            // As in FastscanMojo, only a ProtocolException is logged and ignored. On Unix,
            // checkVersion returns at once without contacting the server.
            CliUtils.checkVersion(platForm, imagingServerUrl, analyzerPath == null ? null : Paths.get(analyzerPath));
        } catch (ProtocolException e) {
            getLog().error("Failed to check version: ", e);
        }

        getLog().info("------------------------------[ Run Cli ]------------------------------");
        if (SystemPlatform.WINDOWS.equals(platForm)) {
            try {
                CliUtils.runCliWindows(cliPath, mode.toString().toLowerCase(), args);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Failed to run cli: ", e);
            }
            return;
        }

        // Unix needs no analyzer path or output folder: the source and extensions folders are
        // mounted into a container, and only the key, name and server URL are passed. MAC and
        // OTHER reach the end without launching anything.
        if (SystemPlatform.UNIX.equals(platForm)) {
            try {
                CliUtils.runCliUnix(
                        sourcePath,
                        extensionsPath,
                        apiKey,
                        applicationName,
                        imagingServerUrl
                );
            } catch (IOException | InterruptedException e) {
                // Only the interrupt case restores the thread's flag. A non-zero exit from
                // runCliUnix is a RuntimeException and passes through this catch unwrapped.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new RuntimeException("Failed to run cli: ", e);
            }
        }
    }
}
