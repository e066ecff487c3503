/*
 * Generates a main-source repository class for each JPA @Entity found in the project's compiled
 * classes. The task action builds a URLClassLoader over the compileJava output directory and the
 * compileClasspath files, loads the configured base repository class through it for a
 * ModelRepositoryFactory, and scans a base package for entity types. For each entity, the
 * factory's static helpers give the target package and class name, and the factory produces the
 * source text, which is written under src/main/java unless the file already exists.
 */
package org.seldania.framework;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;

import org.apache.commons.lang3.ArrayUtils;
import org.gradle.api.DefaultTask;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.compile.JavaCompile;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public class CreateModelRepositoriesTask extends DefaultTask {
	private static final String DEFAULT_LOG_LEVEL = "ERROR";
	private static final String DEFAULT_MAIN_DIRECTORY = "src/main/java";

	private final Logger logger = Logging.getLogger(getClass());

	@Input
	private String baseRepositoryClass;

	@Input
	private String[] basePackages;

	public String getBaseRepositoryClass() {
		return baseRepositoryClass;
	}

	public void setBaseRepositoryClass(String baseRepositoryClass) {
		this.baseRepositoryClass = baseRepositoryClass;
	}

	public String[] getBasePackages() {
		return basePackages;
	}

	public void setBasePackages(String[] basePackages) {
		this.basePackages = basePackages;
	}

	@TaskAction
	void performCreateModelRepositoriesTask() throws ClassNotFoundException, IOException {
		// A null or empty array ends the task before any class loading or file writing.
		if (ArrayUtils.isEmpty(basePackages)) {
			return;
		}

		URL[] classPath = getClassPath();
		this.logger.info("ClassPath: " + Arrays.toString(classPath));

		// The project's classes are not visible to the plugin itself, so this loader supplies
		// them; it delegates to the current context loader before its own URLs.
		final URLClassLoader classLoader = new URLClassLoader(classPath, Thread.currentThread().getContextClassLoader());
		// loadClass throws ClassNotFoundException, failing the task, when baseRepositoryClass
		// cannot be found on the compiled classpath.
		final ModelRepositoryFactory modelRepositeryFactory
				= new ModelRepositoryFactory(classLoader.loadClass(this.baseRepositoryClass));

		final Reflections reflections = new Reflections(new ConfigurationBuilder()
				.addClassLoader(classLoader)
				.setScanners(new SubTypesScanner(), new TypeAnnotationsScanner())
				.setUrls(ClasspathHelper.forPackage(this.basePackages[0], classLoader))
				.filterInputsBy(new FilterBuilder().includePackage(this.basePackages[0])));

		final Set<Class<?>> entityClasses = reflections.getTypesAnnotatedWith(Entity.class);
		entityClasses.forEach(eachEntityClass -> {
			// Directory and file name come from ModelRepositoryFactory, so the generated path
			// matches the package and class name the factory uses.
			String sourceFilePath = this.getProject().getProjectDir().getAbsolutePath() + File.separator + DEFAULT_MAIN_DIRECTORY + File.separator
					+ ModelRepositoryFactory.getRepositoryPackageName(eachEntityClass).replace(".", File.separator);
			String sourceFileName = sourceFilePath
					+ File.separator
					+ ModelRepositoryFactory.getRepositoryClassName(eachEntityClass) + ".java";
			File sourceFile = new File(sourceFileName);
			// Existing repository files are never replaced, so edits to them are kept; an
			// IOException is printed and the loop goes on with the next entity.
			if (!sourceFile.exists()) {
				try {
					this.createDirectories(sourceFilePath);
					String source = modelRepositeryFactory.createRepositorySource(eachEntityClass.getTypeName(), classLoader);
					CharSink sink = Files.asCharSink(sourceFile, Charsets.UTF_8);
					sink.write(source);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		// Closed only after the loop, because the factory receives this loader for every entity it
		// generates.
		classLoader.close();
	}

	private URI getCompiledClassesDir() {
		return this.getProject().getTasks().withType(JavaCompile.class).getByName("compileJava")
				.getDestinationDir().toURI();
	}

	private URL[] getClassPath() throws MalformedURLException {
		List<URL> urls = new ArrayList<>();

		// Compiled project classes are listed first, ahead of the jars and directories from
		// compileClasspath, so they take precedence in lookup.
		urls.add(this.getCompiledClassesDir().toURL());
		for (File eachFile : this.getProject().getConfigurations().findByName("compileClasspath").getFiles()) {
			urls.add(eachFile.toURI().toURL());
		}

		return urls.toArray(new URL[urls.size()]);
	}

	private void createDirectories(String pathString) throws IOException {
		Path path = Paths.get(pathString);

		java.nio.file.Files.createDirectories(path);
	}

}
