/*
 * Generates a new application skeleton in the Gradle project directory from template resources
 * found under the classpath package templates. The task action first fills a Jinjava context from
 * the configured inputs; each getter supplies a default when its field is null. It then renders or
 * copies every resource of the selected template groups into a temporary directory. Finally it
 * copies the regular files from there into the project directory and deletes the temporary
 * directory. Files ending in .template are rendered with the context, other resources are copied
 * byte for byte, and output paths are rendered as well, so placeholders in resource paths expand.
 */
package org.seldania.framework.task;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.hubspot.jinjava.Jinjava;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.CaseUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.scanners.Scanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;

/**
 * Gradle task; the two boolean generate flags choose the application template groups, and
 * developmentEnvironment chooses the environment group.
 */
public class CreateAppSkeletonTask extends DefaultTask {

	/**
	 * Root package passed to ClasspathHelper.forPackage, so every classpath root holding a
	 * templates package is scanned.
	 */
	private final static String TEMPLATES_PACKAGE = "templates";
	/**
	 * Resource path prefixes, one per template group; the prefix is also stripped from each
	 * resource name to give the output path relative to the output directory.
	 */
	private final static String TEMPLATES_PATH_COMMON = "templates/common/";
	private final static String TEMPLATES_PATH_WEB_API = "templates/web-api/";
	private final static String TEMPLATES_PATH_BACKOFFICE = "templates/backoffice/";
	private final static String TEMPLATES_PATH_FULL = "templates/full/";
	private final static String TEMPLATES_PATH_DOCKER_DEVELOPMENT_ENVIRONMENT = "templates/dockerdev/";
	private final static String TEMPLATES_PATH_DOCKER_SELDANIA_DEVELOPMENT_ENVIRONMENT = "templates/dockerdevjamgo/";
	private final static String TEMPLATES_PATH_MINIKUBE_DEVELOPMENT_ENVIRONMENT = "templates/minikubedev/";

	/**
	 * Marks a resource to be rendered through Jinjava rather than copied; the suffix is dropped
	 * from the output name.
	 */
	private final static String TEMPLATE_SUFFIX = ".template";
	/**
	 * Templates ending with this are read and written as ISO-8859-1, the encoding
	 * java.util.Properties uses for load and store; all other templates use UTF-8.
	 */
	private final static String PROPERTIES_TEMPLATE_SUFFIX = ".properties.template";
	private final static String APPLICATION_CLASS_SUFFIX = "BackofficeApplication";
	/**
	 * Recognised developmentEnvironment values; any value other than the two docker ones,
	 * including the default, selects the minikube templates.
	 */
	private final static String DOCKER_DEVELOPMENT_ENVIRONMENT = "docker";
	private final static String MINIKUBE_DEVELOPMENT_ENVIRONMENT = "minikube";
	private final static String DOCKER_SELDANIA_DEVELOPMENT_ENVIRONMENT = "dockerSeldania";

	private final Logger logger = Logging.getLogger(this.getClass());

	@Input
	private String groupId;

	@Input
	private String organizationName;

	@Input
	private String appName;

	@Input
	private String themeName;

	@Input
	private String appDescription;

	@Input
	private String dbName;

	@Input
	private String dbSchema;

	@Input
	private String dbUser;

	@Input
	private String dbPassword;

	@Input
	private String appPackage;

	@Input
	private String frameworkVersion;

	@Input
	private String dockerRepository;

	/**
	 * Applies only to the final copy into the project directory; rendering into the temp dir
	 * always overwrites.
	 */
	@Input
	private boolean overwrite = false;

	/**
	 * Selects the backoffice group and, together with generateWebApiApp, the full group.
	 */
	@Input
	private boolean generateBackofficeApp = true;

	@Input
	private boolean generateWebApiApp = true;

	@Input
	private String licenseName;

	@Input
	private String licenseUrl;

	@Input
	private String organizationEmail;

	@Input
	private String organizationUrl;

	@Input
	private String developmentEnvironment;

	/**
	 * Renderer and variable map built by initializeJinjavaContext; processResource, renderTemplate
	 * and createFile all read them, so they stay null until the task action has started.
	 */
	private Jinjava jinjava;

	private Map<String, Object> jinjavaContext;

	/**
	 * Absolute project directory, the target of the final copy; set in the task action after the
	 * context is built.
	 */
	private String pwd;

	private static final String DEFAULT_LICENSE_NAME = "The GNU Affero General Public License, Version 3.0";
	private static final String DEFAULT_LICENSE_URL = "https://www.gnu.org/licenses/agpl.txt";

	public String getGroupId() {
		return Optional.ofNullable(this.groupId).orElse("org.seldania");
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getOrganizationName() {
		// Without an explicit name, the last segment of the group id is used: "org.seldania" gives
		// "seldania".
		return Optional.ofNullable(this.organizationName).orElse(
				Lists.reverse(Splitter.on('.').splitToList(this.getGroupId()))
				.get(0));
	}

	private String getOrganizationNameLowerCase() {
		return this.getOrganizationName().toLowerCase();
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getAppName() {
		return Optional.ofNullable(this.appName).orElse("demo");
	}

	/**
	 * Removes whitespace, hyphens and underscores, then lowercases: "Demo App" gives "demoapp"; it
	 * feeds the default schema and package.
	 */
	private String getAppNameLowerCase() {
		return this.getAppName().replaceAll("[\\s-_]", "").toLowerCase();
	}

	/**
	 * Upper camel case with hyphen, underscore and space as word breaks: "demo-app" gives
	 * "DemoApp".
	 */
	private String getAppNameCamelCase() {
		return CaseUtils.toCamelCase(this.getAppName(), true, new char[] { '-', '_', ' ' });
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Theme, description and database name default to the app name, so setting only appName
	 * changes all of them.
	 */
	public String getThemeName() {
		return Optional.ofNullable(this.themeName).orElse(this.getAppName());
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public String getAppDescription() {
		return Optional.ofNullable(this.appDescription).orElse(this.getAppName());
	}

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	public String getDbName() {
		return Optional.ofNullable(this.dbName).orElse(this.getAppName());
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbSchema() {
		return Optional.ofNullable(this.dbSchema).orElse(this.getAppNameLowerCase());
	}

	public void setDbSchema(String dbSchema) {
		this.dbSchema = dbSchema;
	}

	/**
	 * Database user and password both default to the lowercased organization name.
	 */
	public String getDbUser() {
		return Optional.ofNullable(this.dbUser).orElse(this.getOrganizationNameLowerCase());
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPassword() {
		return Optional.ofNullable(this.dbPassword).orElse(this.getOrganizationNameLowerCase());
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public String getAppPackage() {
		// Defaults to the group id plus the lowercased app name, e.g. org.seldania.demo.
		return Optional.ofNullable(this.appPackage).orElse(StringUtils.joinWith(".", this.getGroupId(), this.getAppNameLowerCase()));
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public boolean isGenerateBackofficeApp() {
		return generateBackofficeApp;
	}

	public void setGenerateBackofficeApp(boolean generateBackofficeApp) {
		this.generateBackofficeApp = generateBackofficeApp;
	}

	public boolean isGenerateWebApiApp() {
		return generateWebApiApp;
	}

	public void setGenerateWebApiApp(boolean generateWebApiApp) {
		this.generateWebApiApp = generateWebApiApp;
	}

	/**
	 * No default, so the framework_version template variable is null unless this is set.
	 */
	public String getFrameworkVersion() {
		return this.frameworkVersion;
	}

	public void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	public String getDockerRepository() {
		// Falls back to the organization name as given, not lowercased.
		return Optional.ofNullable(this.dockerRepository).orElse(this.getOrganizationName());
	}

	public void setDockerRepository(String dockerRepository) {
		this.dockerRepository = dockerRepository;
	}

	public String getLicenseName() {
		return Optional.ofNullable(this.licenseName).orElse(DEFAULT_LICENSE_NAME);
	}

	public void setLicenseName(String licenseName) {
		this.licenseName = licenseName;
	}

	public String getLicenseUrl() {
		return Optional.ofNullable(this.licenseUrl).orElse(DEFAULT_LICENSE_URL);
	}

	public void setLicenseUrl(String licenseUrl) {
		this.licenseUrl = licenseUrl;
	}

	public String getOrganizationEmail() {
		return Optional.ofNullable(this.organizationEmail).orElse("info@organization.example");
	}

	public void setOrganizationEmail(String organizationEmail) {
		this.organizationEmail = organizationEmail;
	}

	public String getOrganizationUrl() {
		return Optional.ofNullable(this.organizationUrl).orElse("https://organization.example");
	}

	public void setOrganizationUrl(String organizationUrl) {
		this.organizationUrl = organizationUrl;
	}

	/**
	 * A null value selects "minikube", which the task action handles in its final else branch.
	 */
	public String getDevelopmentEnvironment() {
		return Optional.ofNullable(this.developmentEnvironment).orElse("minikube");
	}

	public void setDevelopmentEnvironment(String developmentEnvironment) {
		this.developmentEnvironment = developmentEnvironment;
	}

	@TaskAction
	void performCreateAppSkeletonTask() throws ClassNotFoundException, IOException {
		this.logger.info("Start create app skeleton...");
		// Must run first: every later render, including path rendering in createFile, reads the
		// renderer and context created here.
		this.initializeJinjavaContext();
		this.pwd = this.getProject().getProjectDir().getAbsolutePath();

		// ResourcesScanner indexes the non-class resources of the scanned URLs by path, which the
		// prefix filters below compare against.
		Reflections reflections = new Reflections(
				new ConfigurationBuilder()
				.setUrls(ClasspathHelper.forPackage(TEMPLATES_PACKAGE))
				.setScanners(new ResourcesScanner()));

		// Everything is rendered here first and copied to the project dir at the end, then the
		// temp dir is deleted; each group is processed with overwrite true so a later group's file
		// replaces an earlier one.
		String tempDir = Files.createTempDir().getAbsolutePath();

		// Generamos primero los ficheros comunes
		reflections.getResources(Pattern.compile(".*\\.*")).stream()
		.filter(each -> each.startsWith(TEMPLATES_PATH_COMMON))
		.forEach(each -> this.processResource(each, TEMPLATES_PATH_COMMON, tempDir, true));

		// Y ahora los específicos del webapi
		if (this.isGenerateWebApiApp()) {
			// The pattern accepts any name, so only the startsWith prefix selects a group's
			// resources; the scan is queried again for each group.
			reflections.getResources(Pattern.compile(".*\\.*")).stream()
			.filter(each -> each.startsWith(TEMPLATES_PATH_WEB_API))
			.forEach(each -> this.processResource(each, TEMPLATES_PATH_WEB_API, tempDir, true));
		}

		// Y ahora los específicos del backoffice
		if (this.isGenerateBackofficeApp()) {
			reflections.getResources(Pattern.compile(".*\\.*")).stream()
			.filter(each -> each.startsWith(TEMPLATES_PATH_BACKOFFICE))
			.forEach(each -> this.processResource(each, TEMPLATES_PATH_BACKOFFICE, tempDir, true));
		}

		// Y los específicos cuando se generan webapi y backoffice
		if (this.isGenerateWebApiApp() && this.isGenerateBackofficeApp()) {
			// The full group is written after the web api and backoffice groups, so its files
			// replace theirs where paths coincide.
			reflections.getResources(Pattern.compile(".*\\.*")).stream()
			.filter(each -> each.startsWith(TEMPLATES_PATH_FULL))
			.forEach(each -> this.processResource(each, TEMPLATES_PATH_FULL, tempDir, true));
		}

		// Y los del entorno de desarrollo elegido
		if (DOCKER_DEVELOPMENT_ENVIRONMENT.equals(this.getDevelopmentEnvironment())) {
			// Exactly one environment branch runs.
			reflections.getResources(Pattern.compile(".*\\.*")).stream()
			.filter(each -> each.startsWith(TEMPLATES_PATH_DOCKER_DEVELOPMENT_ENVIRONMENT))
			.forEach(each -> this.processResource(each, TEMPLATES_PATH_DOCKER_DEVELOPMENT_ENVIRONMENT, tempDir, true));
		} else if (DOCKER_SELDANIA_DEVELOPMENT_ENVIRONMENT.equals(this.getDevelopmentEnvironment())) {
			// dockerSeldania writes the docker group first and then its own group on top; both use
			// overwrite true, so a path present in both ends up with the second group's content.
			reflections.getResources(Pattern.compile(".*\\.*")).stream()
			.filter(each -> each.startsWith(TEMPLATES_PATH_DOCKER_DEVELOPMENT_ENVIRONMENT))
			.forEach(each -> this.processResource(each, TEMPLATES_PATH_DOCKER_DEVELOPMENT_ENVIRONMENT, tempDir, true));

			reflections.getResources(Pattern.compile(".*\\.*")).stream()
			.filter(each -> each.startsWith(TEMPLATES_PATH_DOCKER_SELDANIA_DEVELOPMENT_ENVIRONMENT))
			.forEach(each -> this.processResource(each, TEMPLATES_PATH_DOCKER_SELDANIA_DEVELOPMENT_ENVIRONMENT, tempDir, true));
		} else {
			// Reached for "minikube", the default, and for any unrecognised value.
			reflections.getResources(Pattern.compile(".*\\.*")).stream()
			.filter(each -> each.startsWith(TEMPLATES_PATH_MINIKUBE_DEVELOPMENT_ENVIRONMENT))
			.forEach(each -> this.processResource(each, TEMPLATES_PATH_MINIKUBE_DEVELOPMENT_ENVIRONMENT, tempDir, true));
		}

		// Only regular files are walked; directories are recreated on demand by createFile, so
		// empty directories in the temp tree are not carried over.
		try (Stream<Path> files = java.nio.file.Files.walk(Paths.get(tempDir))) {
			// Here the task's own overwrite flag applies, unlike the temp phase.
			files.filter(each -> java.nio.file.Files.isRegularFile(each))
			.forEach(each -> this.copyFile(each, tempDir, this.pwd, this.overwrite));
		}
		// Project.delete removes the temp tree recursively; it is not reached if a copy above
		// throws.
		this.getProject().delete(tempDir);
	}

	private void initializeJinjavaContext() {
		Properties pluginProperties = new Properties();
		// In the version lookup, a missing or unreadable file yields "unknown", while a loaded
		// file without a version key leaves the value null.
		String pluginVersion = null;
		// A missing plugin.properties gives a null stream, which load rejects, so a missing or
		// unreadable file yields "unknown"; a loaded file without "version" leaves the value null.
		try (InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream("plugin.properties")) {
			pluginProperties.load(input);
			pluginVersion = pluginProperties.getProperty("version");
		} catch (IOException | NullPointerException e) {
			pluginVersion = "unknown";
		}

		// A fresh renderer and map on each run, so the variables reflect the inputs at execution
		// time.
		this.jinjava = new Jinjava();
		this.jinjavaContext = new HashMap<>();
		this.jinjavaContext.put("group_id", this.getGroupId());
		this.jinjavaContext.put("organization_name", this.getOrganizationName());
		this.jinjavaContext.put("organization_name_lower_case", this.getOrganizationNameLowerCase());
		// Version of this plugin from plugin.properties, distinct from framework_version.
		this.jinjavaContext.put("framework_plugin_version", pluginVersion);
		this.jinjavaContext.put("app_name", this.getAppName());
		this.jinjavaContext.put("app_name_lower_case", this.getAppNameLowerCase());
		this.jinjavaContext.put("app_name_camel_case", this.getAppNameCamelCase());
		this.jinjavaContext.put("theme_name", this.getThemeName());
		this.jinjavaContext.put("app_description", this.getAppDescription());
		this.jinjavaContext.put("db_name", this.getDbName());
		this.jinjavaContext.put("db_schema", this.getDbSchema());
		this.jinjavaContext.put("db_user", this.getDbUser());
		this.jinjavaContext.put("db_password", this.getDbPassword());
		this.jinjavaContext.put("framework_version", this.getFrameworkVersion());
		this.jinjavaContext.put("app_package", this.getAppPackage());
		// Package with dots turned into slashes, for use in resource paths.
		this.jinjavaContext.put("app_package_path", this.getAppPackage().replace('.', '/'));
		this.jinjavaContext.put("docker_repository", this.getDockerRepository());
		this.jinjavaContext.put("license_name", this.getLicenseName());
		this.jinjavaContext.put("license_url", this.getLicenseUrl());
		this.jinjavaContext.put("organization_email", this.getOrganizationEmail());
		this.jinjavaContext.put("organization_url", this.getOrganizationUrl());
		this.jinjavaContext.put("development_environment", this.getDevelopmentEnvironment());
	}

	/**
	 * Routes by suffix only: .template resources are rendered, everything else, binary files
	 * included, is copied unchanged.
	 */
	private void processResource(final String resourceName, final String pathPrefix, final String outputDir, final boolean overwrite) {
		if (resourceName.endsWith(TEMPLATE_SUFFIX)) {
			this.renderTemplate(resourceName, pathPrefix, outputDir, overwrite);
		} else {
			this.copyResource(resourceName, pathPrefix, outputDir, overwrite);
		}
	}

	private void copyResource(final String resourceName, final String pathPrefix, final String outputDir, final boolean overwrite) {
		try {
			// Resources.getResource throws IllegalArgumentException when the resource is not
			// found, which is not caught here.
			ByteSource resource = Resources.asByteSource(Resources.getResource(resourceName));
			String outputFileName = StringUtils.removeStart(resourceName, pathPrefix);
			File outputFile = this.createFile(outputFileName, outputDir);

			// Every call in this class passes overwrite true, so in the temp phase this write
			// always happens.
			if (!outputFile.exists() || overwrite) {
				resource.copyTo(Files.asByteSink(outputFile));
			}
		} catch (IOException e) {
			// Wrapped unchecked because this runs inside stream forEach lambdas, which cannot
			// throw IOException.
			throw new RuntimeException(e);
		}
	}

	private void renderTemplate(final String templateName, final String pathPrefix, final String outputDir, final boolean overwrite) {
		Charset templateCharset = Charsets.UTF_8; // for non properties file
		if (templateName.endsWith(PROPERTIES_TEMPLATE_SUFFIX)) {
			// propierties file
			templateCharset = Charsets.ISO_8859_1;
		}
		try {
			String template = Resources.toString(Resources.getResource(templateName), templateCharset);
			// The suffix is removed before the prefix: templates/common/build.gradle.template
			// gives build.gradle.
			String outputFileName = StringUtils.removeStart(StringUtils.removeEnd(templateName, TEMPLATE_SUFFIX), pathPrefix);
			File outputFile = this.createFile(outputFileName, outputDir);
			// File.length returns 0 for a file that does not exist, so this is true for a missing
			// or empty settings.gradle, letting it be written even without overwrite.
			boolean overwriteSettings = outputFile.length() == 0 && outputFile.getName().equals("settings.gradle");
			this.logger.info(String.format("Output file: %s, length: %s", outputFile.getName(), String.valueOf(outputFile.length())));
			if (!outputFile.exists() || overwrite || overwriteSettings) {
				// The rendered text is written in the same charset the template was read with.
				Files.asCharSink(outputFile, templateCharset).write(this.jinjava.render(template, this.jinjavaContext));
				// Shell scripts get the executable flag after writing; copyFile sets it again on
				// the final file.
				if (outputFile.getName().endsWith(".sh")) {
					outputFile.setExecutable(true);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Used both when writing into the temp dir and when copying to the project dir, so each output
	 * path passes through Jinjava in both phases.
	 */
	private File createFile(final String fileName, final String outputDir) throws IOException {
		// The whole output path is run through Jinjava, so placeholders in resource names expand;
		// e.g. {{app_package_path}} with package org.seldania.demo becomes org/seldania/demo.
		String outputFileName = this.jinjava.render(Paths.get(outputDir, fileName).toString(), this.jinjavaContext);
		this.logger.info(outputFileName);
		File outputFile = new File(outputFileName);
		// Creates any missing parent directories so nested output paths can be written; the file
		// itself is not created.
		Files.createParentDirs(outputFile);
		return outputFile;
	}

	/**
	 * Copies one file from the temp tree to the same relative path under targetDir.
	 */
	private void copyFile(final Path filePath, final String sourceDir, final String targetDir, final boolean overwrite) {
		File inputFile = filePath.toFile();

		try {
			// Stripping sourceDir from the absolute temp path leaves the path relative to the temp
			// root, which createFile joins onto targetDir.
			File outputFile = this.createFile(StringUtils.removeStart(filePath.toString(), sourceDir), targetDir);
			// An existing empty file is replaced even when overwrite is false, and a missing file
			// also reads as length 0.
			if (!outputFile.exists() || overwrite || outputFile.length() == 0) {
				Files.copy(inputFile, outputFile);

				if (outputFile.getName().endsWith(".sh")) {
					outputFile.setExecutable(true);
				}
			}
		} catch (IOException e) {
			// Unchecked for the same reason as in copyResource: this runs inside a forEach lambda.
			throw new RuntimeException(e);
		}
	}
}
