/*
 * Generates Java source for a Spring repository class for one model. The class is public,
 * annotated with @Repository, and extends the supplied base repository class parameterized by the
 * model. Its only method is a protected getModelClass override returning the model's class
 * literal. The class name is the model's simple name plus Repository, and its package is the
 * model's package with the last segment swapped for repository, both computed by the public static
 * helpers.
 */
package org.seldania.framework.factory;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.lang.model.element.Modifier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Repository;

public class ModelRepositoryFactory extends AbstractModelFactory {

	public static final String REPOSITORY_SUPERCLASS_NAME = "ModelRepository";
	public static final String REPOSITORY_CLASS_SUFFIX = "Repository";
	public static final String REPOSITORY_PACKAGE_SUFFIX = ".repository";

	private static final Map<Class<?>, Class<?>> PRIMITIVE_CLASSES;
	static {
		PRIMITIVE_CLASSES = new HashMap<>();
		PRIMITIVE_CLASSES.put(int.class, Integer.class);
		PRIMITIVE_CLASSES.put(long.class, Long.class);
		PRIMITIVE_CLASSES.put(short.class, Short.class);
		PRIMITIVE_CLASSES.put(byte.class, Byte.class);
		PRIMITIVE_CLASSES.put(float.class, Float.class);
		PRIMITIVE_CLASSES.put(double.class, Double.class);
		PRIMITIVE_CLASSES.put(char.class, Character.class);
		PRIMITIVE_CLASSES.put(boolean.class, Boolean.class);
	}

	/**
	 * Supplied as a Class, so it must be loadable by the generator itself; the generated
	 * superclass is this class with the model type as its single type argument.
	 */
	private final Class<?> baseRepositoryClass;

	public ModelRepositoryFactory(final Class<?> baseRepositoryClass, final URLClassLoader classLoader) {
		super(classLoader);

		this.baseRepositoryClass = baseRepositoryClass;
	}

	@Override
	public String createSource(final String modelClassName) {
		final Class<?> modelClass = this.getModelClass(modelClassName);
		// For com.acme.model.Customer this yields com.acme.repository.CustomerRepository.
		final ClassName repositoryClassName = ClassName.get(getRepositoryPackageName(modelClass), getRepositoryClassName(modelClass));
		final List<MethodSpec> repositoryMethods = new ArrayList<>();

		this.addGetModelClass(repositoryMethods, modelClass);

		final TypeName modelClassTypeName = TypeName.get(modelClass);
		final TypeName superclassTypeName = ParameterizedTypeName.get(ClassName.get(this.baseRepositoryClass), modelClassTypeName);

		final TypeSpec repositorySpec = TypeSpec.classBuilder(repositoryClassName)
				.addModifiers(Modifier.PUBLIC)
				.addAnnotation(Repository.class)
				.superclass(superclassTypeName)
				.addMethods(repositoryMethods)
				.build();

		return this.getSourceCode(repositoryClassName.packageName(), repositorySpec);
	}

	private void addGetModelClass(final List<MethodSpec> methodSpecs, final Class<?> modelClass) {
		final TypeName returnTypeName = ParameterizedTypeName.get(Class.class, modelClass);
		final MethodSpec.Builder getModelClassSpecBuilder = MethodSpec.methodBuilder("getModelClass")
				.addAnnotation(Override.class)
				.addModifiers(Modifier.PROTECTED)
				.returns(returnTypeName);

		this.addReturnStatement(getModelClassSpecBuilder, modelClass);

		methodSpecs.add(getModelClassSpecBuilder.build());
	}

	/**
	 * The statement is written as plain text with the simple name, e.g. return Customer.class, not
	 * through $T, so that simple name has to resolve inside the generated file.
	 */
	private void addReturnStatement(final MethodSpec.Builder methodBuilder, final Class<?> modelClass) {
		final StringBuilder statementBuilder = new StringBuilder();

		statementBuilder.append("return ").append(modelClass.getSimpleName()).append(".class");

		methodBuilder.addStatement(statementBuilder.toString());
	}
	
	/**
	 * Customer gives CustomerRepository; being static, the name can be computed without a factory
	 * instance.
	 */
	public static String getRepositoryClassName(final Class<?> modelClass) {
		return modelClass.getSimpleName() + REPOSITORY_CLASS_SUFFIX;
	}

	/**
	 * Replaces the last package segment with "repository", so com.acme.model gives
	 * com.acme.repository. For a package with no dot, lastIndexOf returns -1, left returns "", and
	 * the result is "repository". getPackage() can be null for a class in the default package.
	 */
	public static String getRepositoryPackageName(final Class<?> modelClass) {
		final String modelClassPackageName = modelClass.getPackage().getName();
		String basePackageName = StringUtils.left(modelClassPackageName, StringUtils.lastIndexOf(modelClassPackageName, "."));
		// removeStart drops the leading dot left when the package had no dot, turning .repository
		// into repository.
		basePackageName = StringUtils.removeStart(basePackageName + REPOSITORY_PACKAGE_SUFFIX, ".");
		
		return basePackageName;
	}
}
