/*
 * Generates one Java source file for each JPA entity or mapped superclass found among the
 * project's compiled classes, using a factory that subclasses provide. executeTask() checks the
 * include and exclude options first. initTask() then builds a class loader from the
 * compiled-classes directory and the compile classpath, scans the first base package, and stores
 * the filtered classes in entityClasses. After that the factory is created, and each class goes
 * through executeTask(Class). That method asks the subclass for the file path, skips an existing
 * file or backs it up, and writes UTF-8 code. Further helpers locate sibling Gradle projects by
 * the ending of their names.
 */
package org.seldania.framework.task;

import com.google.common.base.Charsets;
import com.google.common.io.CharSink;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.persistence.Entity;
import javax.persistence.MappedSuperclass;

import org.apache.commons.lang3.ArrayUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.compile.JavaCompile;
import org.seldania.framework.factory.AbstractModelFactory;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

/**
 * Subclasses decide where each file goes and what code it holds, through the three abstract hooks.
 */
public abstract class AbstractModelTask extends DefaultTask {

	public static final String DEFAULT_MAIN_DIRECTORY = "src/main/java";

	private static final String BACKOFFICE_APP_PROJECT_NAME_SUFFIX = "-backoffice-app";
	private static final String BACKOFFICE_UI_PROJECT_NAME_SUFFIX = "-backoffice-ui";
	private static final String MODEL_PROJECT_NAME_SUFFIX = "-model";
	private static final String SERVICES_PROJECT_NAME_SUFFIX = "-services";
	private static final String WEB_API_PROJECT_NAME_SUFFIX = "-web-api";
	protected static final String DEFAULT_LOG_LEVEL = "ERROR";

	protected final Logger logger = Logging.getLogger(this.getClass());

	// Main packages
	@Input
	protected String[] basePackages;

	/**
	 * Canonical class names to keep. The default empty array means no include filter.
	 */
	@Input
	private String[] includedEntities = new String[0];

	/**
	 * Canonical class names to drop. It cannot be combined with includedEntities.
	 */
	@Input
	private String[] excludedEntities = new String[0];

	@Input
	protected boolean overwrite;

	/**
	 * These three are null until executeTask() runs; initTask() sets classLoader and
	 * entityClasses, and createFactory() sets factory.
	 */
	protected AbstractModelFactory factory;
	protected URLClassLoader classLoader;
	protected Set<Class<?>> entityClasses;

	public AbstractModelTask() {
		super();
		this.setGroup("Seldania Framework model");
	}

	public String[] getBasePackages() {
		return this.basePackages;
	}

	public void setBasePackages(String[] basePackages) {
		this.basePackages = basePackages;
	}

	@Internal
	public String getBasePackage() {
		// Only the first entry is used as the scan root. initTask() rejects a null or empty array
		// before calling this.
		return this.basePackages[0];
	}

	public String[] getIncludedEntities() {
		return this.includedEntities;
	}

	public void setIncludedEntities(String[] includedEntities) {
		this.includedEntities = includedEntities;
	}

	public String[] getExcludedEntities() {
		return this.excludedEntities;
	}

	public void setExcludedEntities(String[] excludedEntities) {
		this.excludedEntities = excludedEntities;
	}

	public boolean isOverwrite() {
		return this.overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	private List<String> getIncludedEntitiesClassNames() {
		// A fixed-size list view over the array; the filter predicate builds it again on each
		// call.
		return Arrays.asList(this.includedEntities);
	}

	private List<String> getExcludedEntitiesClassNames() {
		return Arrays.asList(this.excludedEntities);
	}

	/**
	 * Call order matters: validation, then initTask(), then the factory, then per-class
	 * generation.
	 */
	protected void executeTask() throws ClassNotFoundException, IOException {
		if (this.hasIncludedEntities()) {
			System.out.println("- Included entities: " + String.join(", ", this.getIncludedEntities()));
		}
		if (this.hasExcludedEntities()) {
			System.out.println("- Excluded entities: " + String.join(", ", this.getExcludedEntities()));
		}
		// Include and exclude lists are mutually exclusive; the check runs before scanning and
		// fails only this task.
		if (this.hasIncludedEntities() && this.hasExcludedEntities()) {
			System.out.println("ERROR: you cannot define included and excluded entities at the same time");
			throw new InvalidUserDataException("Included and excluded entities cannot be defined at the same time");
		}
		System.out.println("- Overwrite: " + Boolean.toString(this.isOverwrite()));

		this.initTask();

		this.factory = this.createFactory();

		// The class loader holds the classpath jars open, so it is closed once the sources are
		// written.
		try {
			// A RuntimeException from one class stops the classes still to come, but the finally
			// block still closes the loader.
			this.entityClasses.forEach(eachEntityClass -> this.executeTask(eachEntityClass));
		} finally {
			this.classLoader.close();
		}
	}

	private boolean hasExcludedEntities() {
		return this.getExcludedEntities().length > 0;
	}

	private boolean hasIncludedEntities() {
		return this.getIncludedEntities().length > 0;
	}

	protected void initTask() throws ClassNotFoundException, IOException {

		// With no base packages there is nothing to scan, and the task fails.
		if (ArrayUtils.isEmpty(this.basePackages)) {
			throw new InvalidUserDataException("No base package given in basePackages");
		}

		final String basePackage = this.getBasePackage();

		System.out.println("Base package: " + basePackage);

		final URL[] classPath = this.getClassPath();
		// The loader delegates to its parent first, so classes the context loader can see are
		// loaded from there rather than from classPath.
		this.classLoader = new URLClassLoader(classPath, Thread.currentThread().getContextClassLoader());

		// Both scanners are needed for getTypesAnnotatedWith. The URL set and the input filter
		// keep the scan inside the base package.
		final Reflections reflections = new Reflections(new ConfigurationBuilder().addClassLoader(this.classLoader)
				.setScanners(new SubTypesScanner(), new TypeAnnotationsScanner())
				.setUrls(ClasspathHelper.forPackage(basePackage, this.classLoader))
				.filterInputsBy(new FilterBuilder().includePackage(basePackage)));

		// Matching is by canonical name. With includedEntities {"com.acme.Order"}, only that class
		// passes; a nested class must be written with dots, as "com.acme.Outer.Inner".
		Predicate<Class<?>> filterPredicate = clazz -> true;
		if (this.hasIncludedEntities()) {
			filterPredicate = clazz -> this.getIncludedEntitiesClassNames().contains(clazz.getCanonicalName());
		} else if (this.hasExcludedEntities()) {
			filterPredicate = clazz -> !this.getExcludedEntitiesClassNames().contains(clazz.getCanonicalName());
		}

		final Set<Class<?>> mappedSuperclasses = reflections.getTypesAnnotatedWith(MappedSuperclass.class);
		final Set<Class<?>> entities = reflections.getTypesAnnotatedWith(Entity.class);
		// Being a Set, the union counts a class once even if it carries both annotations.
		entities.addAll(mappedSuperclasses);
		// The collected set has no defined order, so files may be generated in any order.
		this.entityClasses = entities.stream().filter(filterPredicate).collect(Collectors.toSet());
	}

	protected void executeTask(Class<?> entityClass) {
		final String sourceFilePath = this.createSourceFilePath(entityClass);

		final File sourceFile = this.createSourceFile(sourceFilePath, entityClass);
		if (sourceFile.exists()) {
			if (!this.isOverwrite()) {
				System.out.println(String.format("Skipping class %s, file already exists (%s)", entityClass.getTypeName(), sourceFile.getAbsolutePath()));
				return;
			} else {
				System.out.println(String.format("Renaming class %s, file already exists (%s)", entityClass.getTypeName(), sourceFile.getAbsolutePath()));
				this.renameFile(sourceFile);
			}
		}

		// Checked again because a successful rename in the overwrite branch makes the file
		// disappear; if the rename failed, nothing is written and the class is skipped.
		if (!sourceFile.exists()) {
			System.out.println(String.format("Creating file %s for class %s", sourceFile.getAbsolutePath(), entityClass.getTypeName()));
			try {
				this.createDirectories(sourceFilePath);

				// The factory receives the type name only, not the loaded class.
				final String javaCode = this.factory.createSource(entityClass.getTypeName());

				// The sink creates the file or replaces its contents.
				final CharSink sink = Files.asCharSink(sourceFile, Charsets.UTF_8);
				sink.write(javaCode);

			} catch (IOException e) {
				// Wrapping the IOException lets it escape the forEach lambda, which cannot throw
				// checked exceptions.
				throw new RuntimeException(e);
			}
		}
	}

	private void renameFile(File sourceFile) {
		// A timestamp down to the millisecond makes repeated backups of the same file unlikely to
		// collide.
		String sufix = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").format(LocalDateTime.now());
		String sourceFilePath = sourceFile.getAbsolutePath();
		// Dropping the last five characters assumes the path ends in ".java"; for example
		// "Foo.java" becomes "Foo.backup.20240101120000123". A failed rename leaves the file in
		// place and says so.
		final File destinationFile = new File(sourceFilePath.substring(0, sourceFilePath.length() - 5) + ".backup." + sufix);
		final boolean renamed = sourceFile.renameTo(destinationFile);
		System.out.println(String.format(renamed ? "Renamed file to %s" : "Could not rename file to %s, the class is skipped", destinationFile.getAbsolutePath()));
	}

	protected abstract AbstractModelFactory createFactory();

	protected abstract String createSourceFilePath(Class<?> entityClass);

	protected abstract File createSourceFile(String sourceFilePath, Class<?> entityClass);

	private URL[] getClassPath() throws MalformedURLException {
		final List<URL> urls = new ArrayList<>();
		// The compiled-classes directory goes first, so the project's own classes come before its
		// dependencies in the search order.
		urls.add(this.getCompiledClassesDir().toURL());

		// Each file of the compileClasspath configuration, a jar or a directory, becomes one URL.
		for (final File eachFile : this.getProject().getConfigurations().findByName(JavaPlugin.COMPILE_CLASSPATH_CONFIGURATION_NAME).getFiles()) {
			urls.add(eachFile.toURI().toURL());
		}

		return urls.toArray(new URL[urls.size()]);
	}

	private URI getCompiledClassesDir() {
		// This reads the output directory of the compileJava task, so the Java plugin must be
		// applied. Classes only show up in the scan once they have been compiled there.
		return this.getProject().getTasks().withType(JavaCompile.class).getByName(JavaPlugin.COMPILE_JAVA_TASK_NAME).getDestinationDirectory().getAsFile().get().toURI();
	}

	/**
	 * Creates every missing directory along the path and does nothing if the directory already
	 * exists. It is called with sourceFilePath, so that value must name a directory.
	 */
	public void createDirectories(String pathString) throws IOException {
		final Path path = Paths.get(pathString);
		java.nio.file.Files.createDirectories(path);
	}

	/**
	 * Each of these getters returns the absolute directory of a sibling project whose name ends in
	 * the given suffix, or null if none matches.
	 */
	@Internal
	public String getBackofficeAppProjectPath() {
		return this.getProjectPath(BACKOFFICE_APP_PROJECT_NAME_SUFFIX);
	}

	@Internal
	public String getBackofficeUiProjectPath() {
		return this.getProjectPath(BACKOFFICE_UI_PROJECT_NAME_SUFFIX);
	}

	@Internal
	public String getBackofficeModelProjectPath() {
		return this.getProjectPath(MODEL_PROJECT_NAME_SUFFIX);
	}

	@Internal
	public String getServicesProjectPath() {
		return this.getProjectPath(SERVICES_PROJECT_NAME_SUFFIX);
	}

	@Internal
	public String getWebApiProjectPath() {
		return this.getProjectPath(WEB_API_PROJECT_NAME_SUFFIX);
	}

	private String getProjectPath(String suffix) {
		// getAllprojects() on the parent also includes the parent itself. If several names match,
		// the first one in set iteration order wins.
		final Set<Project> projects = this.getProject().getParent().getAllprojects();
		return projects.stream().filter(eachProject -> eachProject.getName().endsWith(suffix)).findFirst().map(o -> o.getProjectDir().getAbsolutePath())
				.orElse(null);
	}

}
