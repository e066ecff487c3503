/*
 * Generates a test-side builder class for each JPA @Entity found in the project's compiled
 * classes. The task action builds a URLClassLoader over the compileJava output directory and the
 * compileClasspath files, loads the configured base model class through it for a
 * ModelBuilderFactory, and scans a base package for entity types. For each entity it asks the
 * factory for source text and writes it under src/test/java in a builder subpackage, skipping
 * files that already exist.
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
import org.apache.commons.lang3.StringUtils;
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

public class CreateModelBuildersTask extends DefaultTask {
	private static final String DEFAULT_LOG_LEVEL = "ERROR";
	private static final String DEFAULT_TEST_DIRECTORY = "src/test/java";

	private final Logger logger = Logging.getLogger(getClass());

	@Input
	private String baseModelClass;

	@Input
	private String[] basePackages;

	public String getBaseModelClass() {
		return baseModelClass;
	}

	public void setBaseModelClass(String baseModelClass) {
		this.baseModelClass = baseModelClass;
	}

	public String[] getBasePackages() {
		return basePackages;
	}

	public void setBasePackages(String[] basePackages) {
		this.basePackages = basePackages;
	}

	@TaskAction
	void performCreateModelBuildersTask() throws ClassNotFoundException, IOException {
		// A null or empty array ends the task before any class loading or file writing.
		if (ArrayUtils.isEmpty(basePackages)) {
			return;
		}
		System.out.println(basePackages[0]);

		URL[] classPath = getClassPath();
		this.logger.info("ClassPath: " + Arrays.toString(classPath));

		// The project's own classes are not on the plugin's classpath, so a separate loader is
		// built; it delegates to the current context loader before searching its own URLs.
		final URLClassLoader classLoader = new URLClassLoader(classPath, Thread.currentThread().getContextClassLoader());
		// loadClass throws ClassNotFoundException, which fails the task, when baseModelClass is
		// not found, so the project must already be compiled.
		final ModelBuilderFactory modelBuilderFactory = new ModelBuilderFactory(classLoader.loadClass(this.baseModelClass));

		final Reflections reflections = new Reflections(new ConfigurationBuilder()
				.addClassLoader(classLoader)
				.setScanners(new SubTypesScanner(), new TypeAnnotationsScanner())
				.setUrls(ClasspathHelper.forPackage(this.basePackages[0], classLoader))
				.filterInputsBy(new FilterBuilder().includePackage(this.basePackages[0])));

		final Set<Class<?>> entityClasses = reflections.getTypesAnnotatedWith(Entity.class);
		entityClasses.forEach(eachEntityClass -> {
			// Output location is derived from the entity's package, e.g.
			// org.seldania.demo.model.Customer gives
			// <projectDir>/src/test/java/org/seldania/demo/model/builder/CustomerBuilder.java.
			String sourceFilePath = this.getProject().getProjectDir().getAbsolutePath() + File.separator + DEFAULT_TEST_DIRECTORY + File.separator
					+ (eachEntityClass.getPackage().getName() + ".builder").replace(".", File.separator);
			String sourceFileName = sourceFilePath
					+ File.separator
					+ StringUtils.capitalize(eachEntityClass.getSimpleName()) + "Builder" + ".java";
			File sourceFile = new File(sourceFileName);
			// Existing builders are never overwritten, so edits made to them survive repeated
			// runs; an IOException is printed and the next entity is still processed.
			if (!sourceFile.exists()) {
				try {
					this.createDirectories(sourceFilePath);
					String modelBuilderCode = modelBuilderFactory.createBuilderSource(eachEntityClass.getTypeName(), classLoader);
					CharSink sink = Files.asCharSink(sourceFile, Charsets.UTF_8);
					sink.write(modelBuilderCode);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		// Closed after the loop, since the factory is handed this loader for every entity it
		// generates.
		classLoader.close();
	}

	private URI getCompiledClassesDir() {
		return this.getProject().getTasks().withType(JavaCompile.class).getByName("compileJava")
				.getDestinationDir().toURI();
	}

	private URL[] getClassPath() throws MalformedURLException {
		List<URL> urls = new ArrayList<>();

		// The compiled classes directory comes first, so it is searched before the jars and
		// directories of compileClasspath.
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
