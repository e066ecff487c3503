/*
 * Generates <Entity>Controller.java source files in the web api project using
 * ModelCrudControllerFactory. Through its overrides of AbstractModelTask, the class supplies the
 * factory, the target directory and the per-entity file name. The factory is built from the base
 * model class, loaded through the inherited classLoader, plus the DTO and controller packages.
 * When the web api project path is null, nothing is generated and an error is logged.
 */
package org.seldania.framework.task;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.seldania.framework.factory.AbstractModelFactory;
import org.seldania.framework.factory.ModelCrudControllerFactory;

public class CreateCrudControllerTask extends AbstractModelTask {

	@Input
	private String baseModelClass;

	@Input
	private String baseDtoPackage;

	@Input
	private String baseControllerPackage;

	public String getBaseModelClass() {
		return this.baseModelClass;
	}

	public void setBaseModelClass(String baseModelClass) {
		this.baseModelClass = baseModelClass;
	}

	public String getBaseDtoPackage() {
		return this.baseDtoPackage;
	}

	public void setBaseDtoPackage(String baseDtoPackage) {
		this.baseDtoPackage = baseDtoPackage;
	}

	public String getBaseControllerPackage() {
		return this.baseControllerPackage;
	}

	public void setBaseControllerPackage(String baseControllerPackage) {
		this.baseControllerPackage = baseControllerPackage;
	}

	@TaskAction
	void performTask() throws ClassNotFoundException, IOException {
		// A null web api path means there is no project to write into, so executeTask is skipped.
		if (this.getWebApiProjectPath() != null) {			
			this.executeTask();
		} else {
			this.getLogger().error("Web Api project is not present");			
		}
	}

	@Override
	protected AbstractModelFactory createFactory() {
		// The base model class is loaded by name through the inherited classLoader; a missing
		// class becomes an unchecked exception because this override declares none.
		try {
			return new ModelCrudControllerFactory(this.classLoader, this.classLoader.loadClass(this.baseModelClass),
					this.baseDtoPackage, this.baseControllerPackage);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected String createSourceFilePath(Class<?> entityClass) {
		// The directory does not depend on the entity: every file goes under the web api project's
		// DEFAULT_MAIN_DIRECTORY at the controller package, e.g. com.acme.web becomes
		// com/acme/web.
		return new StringBuilder()
				.append(this.getWebApiProjectPath())
				.append(File.separator)
				.append(DEFAULT_MAIN_DIRECTORY)
				.append(File.separator)
				.append(this.getBaseControllerPackage().replace(".", File.separator))
				.toString();
	}

	@Override
	protected File createSourceFile(String sourceFilePath, Class<?> entityClass) {
		// An entity Order gives OrderController.java; capitalize only raises the first letter.
		String sourceFileName = new StringBuilder()
				.append(sourceFilePath)
				.append(File.separator)
				.append(StringUtils.capitalize(entityClass.getSimpleName()))
				.append("Controller")
				.append(".java")
				.toString();
		return new File(sourceFileName);
	}
}
