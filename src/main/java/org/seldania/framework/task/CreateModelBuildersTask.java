/*
 * Generates <Entity>Builder.java source files under this project's test fixtures source directory
 * using ModelBuilderFactory. The class supplies the factory, the directory and the per-entity file
 * name through its overrides of AbstractModelTask. Unlike the controller tasks, it writes into the
 * current project rather than the web api project, and the target directory depends on the entity.
 */
package org.seldania.framework.task;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.seldania.framework.factory.AbstractModelFactory;
import org.seldania.framework.factory.ModelBuilderFactory;

public class CreateModelBuildersTask extends AbstractModelTask {

	private static final String DEFAULT_FIXTURES_DIRECTORY = "src/testFixtures/java";

	@Input
	private String baseModelClass;

	@Input
	private String baseModelBuilderPackage;

	public String getBaseModelClass() {
		return this.baseModelClass;
	}

	public void setBaseModelClass(String baseModelClass) {
		this.baseModelClass = baseModelClass;
	}

	public String getBaseModelBuilderPackage() {
		return this.baseModelBuilderPackage;
	}

	public void setBaseModelBuilderPackage(String baseModelBuilderPackage) {
		this.baseModelBuilderPackage = baseModelBuilderPackage;
	}

	@TaskAction
	void performTask() throws ClassNotFoundException, IOException {
		// Runs without checking for a web api project, since output goes into this project.
		this.executeTask();
	}

	@Override
	protected AbstractModelFactory createFactory() {
		// Argument order differs from the controller factories: model class, builder package,
		// inherited base package, then class loader; a missing model class becomes an unchecked
		// exception.
		try {
			return new ModelBuilderFactory(this.classLoader.loadClass(this.baseModelClass), this.baseModelBuilderPackage, this.getBasePackage(), this.classLoader);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected String createSourceFilePath(Class<?> entityClass) {
		// The package comes from ModelBuilderFactory for this entity and the base package, and its
		// dots become separators below src/testFixtures/java of this project.
		String packageName = ModelBuilderFactory.getBuilderPackageName(entityClass, this.getBasePackage());
		return new StringBuilder()
				.append(this.getProject().getProjectDir().getAbsolutePath())
				.append(File.separator)
				.append(DEFAULT_FIXTURES_DIRECTORY)
				.append(File.separator)
				.append(packageName.replace(".", File.separator))
				.toString();
	}

	@Override
	protected File createSourceFile(String sourceFilePath, Class<?> entityClass) {
		// An entity Order gives OrderBuilder.java.
		String sourceFileName = new StringBuilder()
				.append(sourceFilePath)
				.append(File.separator)
				.append(StringUtils.capitalize(entityClass.getSimpleName()))
				.append("Builder")
				.append(".java")
				.toString();
		return new File(sourceFileName);
	}
}
