package org.seldania.framework;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.reflections.ReflectionUtils;
import org.springframework.stereotype.Repository;

/**
 * Creates ModelRepository source code.
 */
public class ModelRepositoryFactory {

	// TODO Somehow add auditable fields to the list of excluded fields.
	public static final String REPOSITORY_SUPERCLASS_NAME = "ModelRepository";
	public static final String REPOSITORY_CLASS_SUFFIX = "Repository";
	public static final String REPOSITORY_PACKAGE_SUFFIX = ".repository";

	private static final Map<Class<?>, Class<?>> PRIMITIVE_CLASSES = new HashMap<>();
	static {

		PRIMITIVE_CLASSES.put(int.class, Integer.class);
		PRIMITIVE_CLASSES.put(long.class, Long.class);
		PRIMITIVE_CLASSES.put(short.class, Short.class);
		PRIMITIVE_CLASSES.put(byte.class, Byte.class);
		PRIMITIVE_CLASSES.put(float.class, Float.class);
		PRIMITIVE_CLASSES.put(double.class, Double.class);
		PRIMITIVE_CLASSES.put(char.class, Character.class);
		PRIMITIVE_CLASSES.put(boolean.class, Boolean.class);
	}

	private final Class<?> baseRepositoryClass;

	/**
	 * The class passed here becomes the raw superclass of every generated repository.
	 */
	public ModelRepositoryFactory(Class<?> baseRepositoryClass) {
		this.baseRepositoryClass = baseRepositoryClass;
	}

	/**
	 * Returns the source code for the passed model class.
	 *
	 * @param modelClassName
	 *            The model class name to create a ModelRepository for.
	 * @param classLoader
	 *            classLoader da aplicación
	 * @return a String composed of the source code.
	 */
	public String createRepositorySource(String modelClassName, URLClassLoader classLoader) {
		// Obtain model class
		Class<?> modelClass = ReflectionUtils.forName(modelClassName, classLoader);

		// Generate class name
		ClassName repositoryClassName = ClassName.get(getRepositoryPackageName(modelClass), getRepositoryClassName(modelClass));

		// Get all fields of the model class
		List<Field> instanceFields = new ArrayList<>();
		// getAllFields also walks superclasses, so inherited fields are collected alongside the
		// model's own.
		for (Field eachField : ReflectionUtils.getAllFields(modelClass)) {
			// Check if field is not static nor excluded
			if (!Modifier.isStatic(eachField.getModifiers()) && eachField.getName() != "id" && eachField.getName() != "version") {
				// The collected fields are not passed to any generator below, so this list does
				// not change the produced source.
				instanceFields.add(eachField);
			}
		}

		// Add methods to javaClass
		List<MethodSpec> repositoryMethods = new ArrayList<>();
		// getModelClass is the only method generated; everything else must come from the base
		// repository class.
		this.addGetModelClass(repositoryMethods, modelClass);

		// Create TypeName for extending ModelRepository<ModelClass>
		TypeName modelClassTypeName = TypeName.get(modelClass);
		// The superclass is the base repository class parameterized with the model type, such as
		// BaseRepo<Person>, so the base class must declare exactly one type parameter.
		TypeName superclassTypeName = ParameterizedTypeName.get(ClassName.get(this.baseRepositoryClass), modelClassTypeName);

		// Add class annotations
		TypeSpec repositorySpec = TypeSpec.classBuilder(repositoryClassName)
				.addModifiers(javax.lang.model.element.Modifier.PUBLIC)
				.addAnnotation(Repository.class).superclass(superclassTypeName).addMethods(repositoryMethods).build();

		// Create JavaFile
		JavaFile repositoryJavaFile = JavaFile.builder(repositoryClassName.packageName(), repositorySpec).indent("\t").skipJavaLangImports(true)
				.build();
		StringWriter writer = new StringWriter();

		// Writing to a StringWriter keeps the source in memory; no file is created here.
		try {
			repositoryJavaFile.writeTo(writer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If writing throws, the trace is printed and whatever text was written so far is
		// returned, possibly an empty string, rather than an exception.
		return writer.toString();
	}

	/**
	 * Adding annotated method getModelClass()
	 *
	 * @param methodSpecs
	 *            List of method specs from the repository.
	 * @param modelClass
	 *            The given model class.
	 */
	private void addGetModelClass(List<MethodSpec> methodSpecs, Class<?> modelClass) {
		// Create return type (Class<ModelClass>)
		TypeName returnTypeName = ParameterizedTypeName.get(Class.class, modelClass);

		// Begin method signature
		MethodSpec.Builder getModelClassSpecBuilder = MethodSpec.methodBuilder("getModelClass").addAnnotation(Override.class)
				.addModifiers(javax.lang.model.element.Modifier.PROTECTED).returns(returnTypeName);

		// Add return statement
		this.addReturnStatement(getModelClassSpecBuilder, modelClass);

		methodSpecs.add(getModelClassSpecBuilder.build());
	}

	/**
	 * Adds a return statement of the model class literal to a method.
	 *
	 * @param methodBuilder
	 *            the builder of the method that is adding the return statement.
	 * @param modelClass
	 *            The model class.
	 */
	private void addReturnStatement(MethodSpec.Builder methodBuilder, Class<?> modelClass) {
		// Create return statement
		StringBuilder statementBuilder = new StringBuilder();

		// Only the simple name is written into the statement, so the generated code compiles only
		// if that name resolves in the repository's package or its imports.
		statementBuilder.append("return ").append(modelClass.getSimpleName()).append(".class");

		methodBuilder.addStatement(statementBuilder.toString());
	}

	/**
	 *
	 * @param modelClass
	 *            given model class
	 * @return the repository class name for the model.
	 */
	public static String getRepositoryClassName(Class<?> modelClass) {
		// Appends the suffix to the simple name, so Person gives PersonRepository; nested classes
		// use only their own simple name.
		return modelClass.getSimpleName() + REPOSITORY_CLASS_SUFFIX;
	}

	/**
	 *
	 * @param modelClass
	 *            given model class
	 * @return the repository package name for the model.
	 */
	public static String getRepositoryPackageName(Class<?> modelClass) {
		String modelClassPackageName = modelClass.getPackage().getName();
		// Drops the last package segment and appends the suffix: "com.acme.model" becomes
		// "com.acme", then "com.acme.repository", making the repository a sibling package of the
		// model package; "model" becomes "repository".
		String basePackageName = StringUtils.left(modelClassPackageName, StringUtils.lastIndexOf(modelClassPackageName, "."));

		return StringUtils.removeStart(basePackageName + REPOSITORY_PACKAGE_SUFFIX, ".");
	}
}
