/*
 * Generates a new application's starting files from classpath resources under templates/. Each
 * resource ending in .template is rendered with Jinjava against a context built from the task
 * inputs, and every other resource is copied byte for byte. The task action first builds the
 * shared jinjava engine and its context and records the project directory in pwd, then scans the
 * classpath and passes each resource to processResource. copyResource and renderTemplate both send
 * their output path through createFile, which renders the path as a template too and creates
 * missing parent directories. A file that already exists is left alone unless overwrite is set.
 */
package org.seldania.framework;

import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.hubspot.jinjava.Jinjava;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.CaseUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;

public class CreateAppSkeletonTask extends DefaultTask {
	/**
	 * Package used to find the classpath roots that hold templates; TEMPLATES_PATH is the same
	 * prefix as it appears in resource names, and it is stripped to get output paths.
	 */
	private static final String TEMPLATES_PACKAGE = "templates";
	private static final String TEMPLATES_PATH = TEMPLATES_PACKAGE + "/";
	private static final String TEMPLATE_SUFFIX = ".template";
	/**
	 * Tested before the plain suffix applies, so e.g. app.properties.template is read and written
	 * as ISO-8859-1, the encoding java.util.Properties uses for streams, while every other
	 * template uses UTF-8.
	 */
	private static final String PROPERTIES_TEMPLATE_SUFFIX = ".properties" + TEMPLATE_SUFFIX;
	private static final String APPLICATION_CLASS_SUFFIX = "Application";

	private final Logger logger = Logging.getLogger(getClass());

	@Input
	private String groupId = "org.seldania";

	@Input
	private String appName = "demo";

	@Input
	private String appDescription = "Demo Backoffice";

	@Input
	private String packageName;

	@Input
	private String mainClass;

	@Input
	private String seldaniaFrameworkVersion;

	/**
	 * When false, an output file that already exists at its rendered path is kept unchanged; when
	 * true, it is replaced.
	 */
	@Input
	private boolean overwrite = false;

	/**
	 * Assigned by initializeJinjavaContext, with pwd set by the task action; all three must be set
	 * before any resource is processed, because createFile and renderTemplate read them.
	 */
	private Jinjava jinjava;
	private Map<String, Object> jinjavaContext;
	private String pwd;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	/**
	 * Derived lazily from groupId and appName when not set, e.g. "org.seldania" and "demo" give
	 * "org.seldania.demo"; the result is cached, so later changes to either field are not reflected.
	 */
	public String getPackageName() {
		if (packageName == null) {
			packageName = StringUtils.joinWith(".", getGroupId(), getAppName());
		}

		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Defaults to the package plus the capitalized app name and "Application", e.g.
	 * "org.seldania.demo.DemoApplication"; cached after the first call like getPackageName.
	 */
	public String getMainClass() {
		if (mainClass == null) {
			System.out.println("*** packageName: " + getPackageName());
			mainClass = StringUtils.joinWith(".", getPackageName(), StringUtils.capitalize(getAppName()) + APPLICATION_CLASS_SUFFIX);
		}

		return mainClass;
	}

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public String getSeldaniaFrameworkVersion() {
		return seldaniaFrameworkVersion;
	}

	public void setSeldaniaFrameworkVersion(String seldaniaFrameworkVersion) {
		this.seldaniaFrameworkVersion = seldaniaFrameworkVersion;
	}

	@TaskAction
	void performCreateAppSkeletonTask() throws ClassNotFoundException, IOException {
		// Must run before the scan below, since processResource renders both content and paths
		// with jinjava and jinjavaContext.
		initializeJinjavaContext();

		// Output paths are resolved against the project directory rather than the working
		// directory of the Gradle process.
		pwd = this.getProject().getProjectDir().getAbsolutePath();

		// forPackage yields whole classpath roots that contain a templates package, so the scan
		// can list unrelated resources from those roots; the prefix filter below keeps only names
		// under templates/.
		final Reflections reflections = new Reflections(new ConfigurationBuilder()
				.setUrls(ClasspathHelper.forPackage(TEMPLATES_PACKAGE))
				.setScanners(new ResourcesScanner()));

		// The pattern matches any resource name, so the startsWith filter does the real selection.
		reflections.getResources(Pattern.compile(".*\\.*")).stream()
				.filter(each -> each.startsWith(TEMPLATES_PATH))
				.forEach(each -> processResource(each));
	}

	/**
	 * If plugin.properties is missing or cannot be read the version becomes "unknown"; a missing
	 * resource yields a null stream, which load rejects.
	 */
	private void initializeJinjavaContext() {
		Properties pluginProperties = new Properties();
		String pluginVersion = null;

		try (InputStream input = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("plugin.properties")) {
			pluginProperties.load(input);
			pluginVersion = pluginProperties.getProperty("version");

		} catch (IOException | NullPointerException e) {
			pluginVersion = "unknown";
		}

		this.jinjava = new Jinjava();
		this.jinjavaContext = new HashMap<>();

		this.jinjavaContext.put("group_id", getGroupId());
		this.jinjavaContext.put("seldania_framework_plugin_version", pluginVersion);
		// Whitespace is removed and the rest lowercased, e.g. "My App" gives "myapp";
		// app_name_camel_case splits on hyphen, underscore and space and capitalizes the first
		// letter as well, so "My App" gives "MyApp".
		this.jinjavaContext.put("app_name", getAppName().replaceAll("[\\s-_]", "").toLowerCase());
		this.jinjavaContext.put("app_name_camel_case", CaseUtils.toCamelCase(getAppName(), true, '-', '_', ' '));
		this.jinjavaContext.put("app_description", getAppDescription());
		// getMainClass and getPackageName fill in and cache their defaults here when those inputs
		// were not set.
		this.jinjavaContext.put("main_class", getMainClass());
		this.jinjavaContext.put("seldania_framework_version", getSeldaniaFrameworkVersion());
		this.jinjavaContext.put("app_package", getPackageName());
		// Turns "org.seldania.demo" into "org/seldania/demo" so templated output paths land in the
		// package directory.
		this.jinjavaContext.put("app_package_path", getPackageName().replace('.', '/'));
	}

	private void processResource(String resourceName) {
		// Only the suffix decides: a .template resource is rendered and loses the suffix in its
		// output name, any other resource is copied under its own name.
		if (resourceName.endsWith(TEMPLATE_SUFFIX)) {
			renderTemplate(resourceName);
		} else {
			copyResource(resourceName);
		}
	}

	private void copyResource(String resourceName) {
		try {
			ByteSource resource = Resources.asByteSource(Resources.getResource(resourceName));
			// Only the templates/ prefix is removed, e.g. templates/config/a.txt becomes
			// config/a.txt before createFile resolves it under the project directory.
			String outputFileName = StringUtils.removeStart(resourceName, TEMPLATES_PATH);
			File outputFile = createFile(outputFileName);

			// The existence check runs on the rendered path, so a file written by an earlier run
			// is skipped unless overwrite is true.
			if (!outputFile.exists() || overwrite) {
				resource.copyTo(Files.asByteSink(outputFile));
			}

		} catch (IOException e) {
			// The error is printed and the task goes on, so the remaining resources are still
			// processed.
			e.printStackTrace();
		}
	}

	private void renderTemplate(String templateName) {
		Charset templateCharset = Charsets.UTF_8;
		if (templateName.endsWith(PROPERTIES_TEMPLATE_SUFFIX)) {
			templateCharset = Charsets.ISO_8859_1;
		}

		try {
			String template = Resources.toString(Resources.getResource(templateName), templateCharset);

			// Both suffix and prefix are removed, e.g. templates/bin/run.sh.template becomes
			// bin/run.sh.
			String outputFileName = StringUtils.removeStart(
					StringUtils.removeEnd(templateName, TEMPLATE_SUFFIX), TEMPLATES_PATH);

			File outputFile = createFile(outputFileName);

			if (!outputFile.exists() || overwrite) {
				// The rendered text is written in the same charset the template was read with.
				Files.asCharSink(outputFile, templateCharset).write(jinjava.render(template, jinjavaContext));
				// Tested on the final file name, so a script rendered from a .sh.template file
				// gets the executable bit.
				if (outputFile.getName().endsWith(".sh")) {
					outputFile.setExecutable(true);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private File createFile(String fileName) throws IOException {
		// The output path itself may contain template variables, so it is rendered too
		String outputFileName = jinjava.render(Paths.get(pwd, fileName).toString(), jinjavaContext);
		logger.info(outputFileName);
		// The file is returned without being created; callers decide whether to write it based on
		// exists().
		File outputFile = new File(outputFileName);
		// Creating missing directories lets templated paths, such as a package directory built
		// from app_package_path, be written directly.
		Files.createParentDirs(outputFile);
		return outputFile;
	}
}
