package com.brinorix.imagelight.plugin.utils;

import com.brinorix.imagelight.plugin.constant.SystemPlatform;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuildingRequest;
import org.apache.maven.shared.dependency.graph.DependencyGraphBuilder;
import org.apache.maven.shared.dependency.graph.DependencyGraphBuilderException;
import org.apache.maven.shared.dependency.graph.DependencyNode;
import org.codehaus.plexus.PlexusContainerException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MavenUtils {

    private static final Log log = LogUtils.getLog();

    // Prevent instantiation
    private MavenUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Get the maven local repository path
     * @return Path - the maven local repository path
     */
    public static Path getMavenLocalRepoPath() throws ParserConfigurationException {
        // The lookup order is the maven.repo.local system property, then the user settings.xml,
        // then the global settings.xml under MAVEN_HOME, then ~/.m2/repository. An empty property
        // counts as unset.
        String customLocalRepoPath = System.getProperty("maven.repo.local");
        if (customLocalRepoPath != null && !customLocalRepoPath.isEmpty()) {
            return Paths.get(customLocalRepoPath);
        }
        Path defaultLocalRepoPath = Paths.get(System.getProperty("user.home"), ".m2", "repository");
        Path userSettingsPath = Paths.get(System.getProperty("user.home"), ".m2", "settings.xml");
        String mavenHome = System.getenv("MAVEN_HOME");
        Path globalSettingsPath = (mavenHome != null) ? Paths.get(mavenHome, "conf", "settings.xml") : null;
        Path localRepoPath = parseLocalRepoFromSettings(userSettingsPath);
        if (localRepoPath == null && globalSettingsPath != null) {
            localRepoPath = parseLocalRepoFromSettings(globalSettingsPath);
        }
        if (localRepoPath == null) {
            localRepoPath = defaultLocalRepoPath;
        }
        return localRepoPath;
    }

    /**
     * Parse local repository from maven settings.xml file
     *
     * @param settingsPath - Path to the maven settings.xml file
     * @return Path - the maven local repository path
     * @throws ParserConfigurationException - Exception during parsing
     */
    public static Path parseLocalRepoFromSettings(Path settingsPath) throws ParserConfigurationException {
        // A missing file returns null so the caller can fall back to the next location. An
        // unreadable or malformed file aborts with an unchecked exception instead.
        if (!Files.exists(settingsPath)) {
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Secure processing makes the parser enforce the JAXP limits on entity expansion and
        // similar resource use.
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        DocumentBuilder builder;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("Failed to create document builder: ", e);
        }
        Document document;
        try {
            document = builder.parse(settingsPath.toFile());
        } catch (SAXException e) {
            throw new RuntimeException("Failed to parse settings.xml: ", e);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read settings.xml: ", e);
        }
        // This matches the element anywhere in the document and takes the first one in document
        // order. Its text is used as is for the path.
        NodeList nodes = document.getElementsByTagName("localRepository");
        if (nodes.getLength() > 0) {
            return Paths.get(nodes.item(0).getTextContent());
        }
        return null;
    }

    /**
     * Resolve maven dependency to path in maven local repository
     *
     * @param dependency - maven dependency
     * @return Path - the dependency path
     * @throws ParserConfigurationException - Exception during parsing
     */
    public static Path resolveDependency2Path(Dependency dependency) throws ParserConfigurationException {
        // The repository location is looked up again on every call, settings files included.
        Path mavenDependenciesPath = MavenUtils.getMavenLocalRepoPath();
        // For example, groupId a.b, artifactId c and version 1.0 give <repo>/a/b/c/1.0/c-1.0.jar.
        // The dependency type is ignored, and the file name always ends in .jar.
        String groupPath = dependency.getGroupId().replace('.', '/');
        String jarName = dependency.getArtifactId() + "-" + dependency.getVersion() + ".jar";
        return Paths.get(mavenDependenciesPath.toString(), groupPath, dependency.getArtifactId(), dependency.getVersion(), jarName);
    }

    /**
     * Retrieves the paths of all Maven dependencies, including those from all modules in a multi-module project.
     *
     * <p>
     * This method processes all Maven projects (including modules), builds their dependency graph,
     * and collects all dependencies (including transitive ones). It then resolves each dependency
     * to its corresponding path in the local Maven repository.
     * </p>
     *
     * @param session The current Maven session, which provides access to all projects and build metadata.
     * @param dependencyGraphBuilder The dependency graph builder used to resolve project dependencies.
     * @return A list of {@link Path} objects representing the paths of all resolved Maven dependencies.
     * @throws ParserConfigurationException If there is a parsing error while resolving dependencies.
     */
    public static List<Path> getAllMavenDependenciesPath(MavenSession session, DependencyGraphBuilder dependencyGraphBuilder) throws ParserConfigurationException, PlexusContainerException {
        // Dependencies are deduplicated and sorted by the groupId:artifactId:version:type key.
        // Scope is not part of the key, so an artifact seen under two scopes or in several modules
        // is kept once, and the first occurrence wins.
        Set<Dependency> allDependencies = new TreeSet<>(Comparator.comparing(dep -> dep.getGroupId() + ":" + dep.getArtifactId() + ":" + dep.getVersion() + ":" + dep.getType()));
        // Iterate over all projects and their submodules
        session.getAllProjects().forEach(module -> {
            log.info("Processing project/module: " + module.getArtifactId());

            // Fetch ProjectBuildingRequest from the session
            ProjectBuildingRequest buildingRequest = session.getProjectBuildingRequest();
            buildingRequest.setProject(module);
            DependencyNode node;
            try {
                node = dependencyGraphBuilder.buildDependencyGraph(buildingRequest, null);
            } catch (DependencyGraphBuilderException e) {
                // forEach cannot throw a checked exception, so the failure is wrapped as
                // unchecked, and the remaining modules are not processed.
                throw new RuntimeException("Failed to build dependency graph: ", e);
            }
            collectDependencies(node, allDependencies);
        });
        List<Path> allDependenciesPath = new ArrayList<>();
        for (Dependency dependency : allDependencies) {
            Path dependencyPath = resolveDependency2Path(dependency);
            allDependenciesPath.add(dependencyPath);
        }
        return allDependenciesPath;
    }

    /**
     * Collects all dependencies from the given dependency node and adds them to the given set.
     *
     * @param node The dependency node to collect dependencies from.
     * @param dependencies The set to add the collected dependencies to.
     */
    private static void collectDependencies(DependencyNode node, Set<Dependency> dependencies) {
        if (node == null) {
            return;
        }

        // The graph root is the project itself, so each module's own artifact is collected
        // alongside its dependencies.
        Artifact artifact = node.getArtifact();
        Dependency dependency = new Dependency();
        dependency.setGroupId(artifact.getGroupId());
        dependency.setArtifactId(artifact.getArtifactId());
        dependency.setVersion(artifact.getVersion());
        dependency.setScope(artifact.getScope());
        dependency.setType(artifact.getType());

        dependencies.add(dependency);

        // Recursively collect dependencies from the children of the dependency nodes
        for (DependencyNode child : node.getChildren()) {
            collectDependencies(child, dependencies);
        }
    }

    /**
     * Write the existing jar file paths of the maven dependencies to the jar list file as JSON
     *
     * @param platForm - the platform
     * @param dependenciesPath - list of jar file path
     * @param jarListPath - the jar list file path
     * @throws IOException - if the jar list file cannot be created or written
     */
    public static void copyMavenDependenciesPath(Enum platForm, List<Path> dependenciesPath, Path jarListPath) throws IOException {
        // Only UNIX skips; MAC, WINDOWS and any other platform write the file.
        if (SystemPlatform.UNIX.equals(platForm)) {
            log.info("Skip copying maven dependencies for Unix platform");
            return;
        }
        int countSuccess = 0;
        int countFailure = 0;
        // Create the jarList.json file from all dependencies of the project
        try {
            Files.createDirectories(jarListPath.getParent());
            if (!Files.exists(jarListPath)) {
                Files.createFile(jarListPath);
                log.info("File created: " + jarListPath);
            }
        } catch (IOException e) {
            throw new IOException("Failed to create file or directory for path: " + jarListPath, e);
        }
        String key = "jarFiles";
        JSONObject json = new JSONObject();
        JSONArray jarFilesArray = new JSONArray();
        // Loop through the dependencies paths and add them to the jarFilesArray if the file exists
        for (Path path : dependenciesPath) {
            // Paths that do not exist locally are left out of the JSON and only counted.
            if (!Files.exists(path)) {
                countFailure++;
                continue;
            }
            jarFilesArray.put(path.toAbsolutePath());
            countSuccess++;
        }
        // Write jarFilesArray to jarListPath
        log.info("Success for copying path: " + countSuccess);
        json.put(key, jarFilesArray);
        // TRUNCATE_EXISTING replaces whatever an earlier run wrote. The JSON is indented by four
        // spaces.
        try (BufferedWriter writer = Files.newBufferedWriter(jarListPath, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            writer.write(json.toString(4));
        } catch (IOException e) {
            throw new IOException("Failed to write JSON file: " + jarListPath, e);
        }

        log.info("jarList.json created: " + jarListPath);
    }

    /**
     * Processes a list of Maven projects (a root project and/or its modules), building the dependency graph
     * of each one and collecting all of its dependencies, direct and transitive, into the provided set.
     *
     * @param projects The list of Maven projects to process, which may include a root project and/or submodules.
     * @param dependencyGraphBuilder The dependency graph builder used to resolve the dependencies of each project/module.
     * @param allDependencies A set to store all collected dependencies from the project and its submodules.
     * @param session The current Maven session, which provides access to all projects and build metadata.
     */
    public static void processModuleWithSubmodules(List<MavenProject> projects, DependencyGraphBuilder dependencyGraphBuilder, Set<Dependency> allDependencies, MavenSession session) {
        for (MavenProject project : projects) {
            log.info("Processing project/module: " + project.getArtifactId());
            ProjectBuildingRequest buildingRequest = session.getProjectBuildingRequest();
            buildingRequest.setProject(project);
            try {
                DependencyNode node = dependencyGraphBuilder.buildDependencyGraph(buildingRequest, null);
                // Results accumulate in the caller's set. If one project fails, the dependencies
                // of the projects before it stay in the set.
                collectDependencies(node, allDependencies);
            } catch (DependencyGraphBuilderException e) {
                throw new RuntimeException("Failed to build dependency graph for module: " + project.getArtifactId(), e);
            }
        }
    }
}
