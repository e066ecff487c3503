/*
 * Generates the Java source text of a fluent builder class for the named entity class, loaded
 * through the configured class loader. createSource gathers the entity's non-static fields and
 * gives each one a nullable builder field and a chaining setter. It adds a boolean flag for each
 * field typed as a nested model and an int count for each collection field, then adds two
 * constructors and a basicBuild override, and renders the class with JavaPoet into a String. The
 * generated basicBuild first computes one local per field, from the set value, a type-based
 * default or a nested builder's output. It then creates the entity, calls its setter for each
 * local and returns it.
 */
package org.seldania.framework.factory;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.squareup.javapoet.WildcardTypeName;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLClassLoader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.reflections.ReflectionUtils;

public class ModelBuilderFactory extends AbstractModelFactory {

	/**
	 * Public so other code can predict generated names; the superclass name is joined with the
	 * configured package in the constructor.
	 */
	public static final String BUILDER_SUPERCLASS_NAME = "ModelBuilder";
	public static final String BUILDER_CLASS_SUFFIX = "Builder";
	public static final String BUILDER_PACKAGE_SUFFIX = ".builder";
	/**
	 * Prefix and suffix name the extra builder fields: a model field address gets withAddress, a
	 * collection field orders gets ordersCount.
	 */
	private static final String WITH_FIELD_PREFIX = "with";
	private static final String COUNT_FIELD_SUFFIX = "Count";

	/**
	 * Maps each of the eight primitive types to its wrapper; getFieldType uses it so a builder
	 * field for a primitive entity field can hold null, meaning "not set".
	 */
	private static final Map<Class<?>, Class<?>> PRIMITIVE_CLASSES;
	static
	{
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
	 * Any field whose type is assignable to this class gets a with flag, and in basicBuild a
	 * nested builder call.
	 */
	private final Class<?> baseModelClass;
	private final ClassName superclassName;
	private final String basePackage;

	/**
	 * The ModelBuilder superclass is looked up in baseModelBuilderPackage. The base model class
	 * decides which fields count as nested models.
	 */
	public ModelBuilderFactory(final Class<?> baseModelClass, final String baseModelBuilderPackage, final String basePackage, final URLClassLoader classLoader) {
		super(classLoader);
		this.baseModelClass = baseModelClass;
		this.basePackage = basePackage;
		// Generated builders extend this name parameterized with their entity type, and the
		// parentBuilder constructor parameter uses it with a wildcard.
		this.superclassName = ClassName.get(baseModelBuilderPackage, ModelBuilderFactory.BUILDER_SUPERCLASS_NAME);
	}

	@Override
	public String createSource(final String modelClassName) {
		System.out.println("Reflection classLoader: " + Arrays.toString(classLoader.getURLs()));
		final Class<?> modelClass = this.getModelClass(modelClassName);
		// For an entity Invoice the builder class is InvoiceBuilder, in the package from
		// getBuilderPackageName.
		final ClassName builderClassName = ClassName.get(this.getBuilderPackageName(modelClass), this.getBuilderClassName(modelClass));

		final List<Field> instanceFields = new ArrayList<>();
		// ReflectionUtils.getAllFields also returns superclass fields; static ones are skipped
		// because they are not per-instance state, and this one list drives both the builder
		// members and basicBuild.
		for (final Field eachField: ReflectionUtils.getAllFields(modelClass)) {
			if (!Modifier.isStatic(eachField.getModifiers()) && eachField.getName() != "id" && eachField.getName() != "version") {
				instanceFields.add(eachField);
			}
		}

		final List<FieldSpec> builderFields = new ArrayList<>();
		final List<MethodSpec> builderMethods = new ArrayList<>();

		// Methods end up in list order: plain setters, then with setters, then count setters, then
		// the two constructors, then basicBuild.
		this.addFields(builderFields, builderMethods, instanceFields, builderClassName);
		this.addConstructors(builderMethods);
		this.addBasicBuild(builderMethods, instanceFields, modelClass);


		/**
		 * Build the superclass type.
		 */
		final TypeName modelClassTypeName = TypeName.get(modelClass);
		// For Invoice this gives ModelBuilder<Invoice>, so basicBuild's return type matches the
		// superclass type argument.
		final TypeName superclassTypeName = ParameterizedTypeName.get(this.superclassName, modelClassTypeName);


		/**
		 * Build class.
		 */
		final TypeSpec builderSpec = TypeSpec.classBuilder(builderClassName)
				.addModifiers(javax.lang.model.element.Modifier.PUBLIC)
				.superclass(superclassTypeName)
				.addFields(builderFields)
				.addMethods(builderMethods)
				.build();

		/**
		 * Build JavaFile.
		 */
		final JavaFile builderJavaFile = JavaFile
				.builder(builderClassName.packageName(), builderSpec)
				.indent("\t")
				.skipJavaLangImports(true)
				.build();

		/**
		 * Build JavaFile into a String.
		 */
		final StringWriter writer = new StringWriter();
		// The JavaFile writes the package line, imports (java.lang ones skipped) and the class
		// with tab indentation into the in-memory writer.
		try {
			builderJavaFile.writeTo(writer);
		} catch (final IOException e) {
			e.printStackTrace();
		}

		return writer.toString();
	}

	/**
	 * Makes three passes over the same fields, so the generated class lists all plain fields
	 * first, then all with flags, then all counts, each followed in the method list by its setter.
	 */
	private void addFields(final List<FieldSpec> fieldSpecs, final List<MethodSpec> methodSpecs, final List<Field> fields, final ClassName builderClassName) {
		fields.forEach(eachField -> {
			fieldSpecs.add(this.createField(eachField));
			methodSpecs.add(this.createSetter(eachField, builderClassName));
		});

		// A field typed as a base model subclass, e.g. Address address, also gets boolean
		// withAddress and a no-arg setWithAddress().
		fields
		.stream()
		.filter(eachField -> this.baseModelClass.isAssignableFrom(eachField.getType()))
		.forEach(eachField -> {
			fieldSpecs.add(this.createWithField(eachField));
			methodSpecs.add(this.createWithSetter(eachField, builderClassName));
		});

		// A Collection field, e.g. List<Order> orders, also gets int ordersCount and a setter
		// taking that count.
		fields
		.stream()
		.filter(eachField -> Collection.class.isAssignableFrom(eachField.getType()))
		.forEach(eachField -> {
			fieldSpecs.add(this.createCountField(eachField));
			methodSpecs.add(this.createCountSetter(eachField, builderClassName));
		});
	}

	/**
	 * Starts at null so basicBuild's Optional.ofNullable sees an untouched field as unset;
	 * getFieldType boxes primitives so null is a legal initializer.
	 */
	private FieldSpec createField(final Field field) {
		final Type fieldSpecClass = this.getFieldType(field);
		final FieldSpec fieldSpec = FieldSpec.builder(fieldSpecClass, field.getName(), javax.lang.model.element.Modifier.PRIVATE).initializer("null").build();
		return fieldSpec;
	}

	/**
	 * The flag starts false; only the generated no-arg setter turns it on, and basicBuild then
	 * builds a nested model instead of using the plain field.
	 */
	private FieldSpec createWithField(final Field field) {
		final FieldSpec fieldSpec = FieldSpec.builder(boolean.class, this.getWithFieldName(field), javax.lang.model.element.Modifier.PRIVATE).initializer("false").build();
		return fieldSpec;
	}

	private FieldSpec createCountField(final Field field) {
		final FieldSpec fieldSpec = FieldSpec.builder(int.class, this.getCountFieldName(field), javax.lang.model.element.Modifier.PRIVATE).initializer("0").build();
		return fieldSpec;
	}

	/**
	 * Both constructors just forward to ModelBuilder: one takes an EntityManager, the other also
	 * takes a parent builder.
	 */
	private void addConstructors(final List<MethodSpec> methodSpecs) {
		methodSpecs.add(MethodSpec.constructorBuilder()
				.addModifiers(javax.lang.model.element.Modifier.PUBLIC)
				.addParameter(EntityManager.class, "entityManager", javax.lang.model.element.Modifier.FINAL)
				.addStatement("super($N)", "entityManager")
				.build());

		// Typed ModelBuilder<?> so a builder of any entity can be the parent; basicBuild's nested
		// builders pass this here.
		final ParameterSpec modelBuilderParameter = ParameterSpec.builder(
				ParameterizedTypeName.get(this.superclassName, WildcardTypeName.subtypeOf(Object.class)),
				"parentBuilder", javax.lang.model.element.Modifier.FINAL).build();
		methodSpecs.add(MethodSpec.constructorBuilder()
				.addModifiers(javax.lang.model.element.Modifier.PUBLIC)
				.addParameter(EntityManager.class, "entityManager", javax.lang.model.element.Modifier.FINAL)
				.addParameter(modelBuilderParameter)
				.addStatement("super($N, $N)", "entityManager", "parentBuilder")
				.build());
	}

	/**
	 * Generated form for String name: public InvoiceBuilder setName(final String name) { this.name
	 * = name; return this; }, returning the builder so calls chain.
	 */
	private MethodSpec createSetter(final Field field, final ClassName builderClassName) {
		final MethodSpec setterSpec = MethodSpec.methodBuilder("set" + StringUtils.capitalize(field.getName()))
				.addModifiers(javax.lang.model.element.Modifier.PUBLIC)
				.returns(builderClassName)
				.addParameter(this.getFieldType(field), field.getName(), javax.lang.model.element.Modifier.FINAL)
				.addStatement("this.$N = $N", field.getName(), field.getName())
				.addStatement("return this")
				.build();
		return setterSpec;
	}

	/**
	 * Takes no argument and only sets the flag to true, returning the builder for chaining.
	 */
	private MethodSpec createWithSetter(final Field field, final ClassName builderClassName) {
		final String fieldName = getWithFieldName(field);
		final MethodSpec setterSpec = MethodSpec.methodBuilder("set" + StringUtils.capitalize(fieldName))
				.addModifiers(javax.lang.model.element.Modifier.PUBLIC)
				.returns(builderClassName)
				.addStatement("this.$N = true", fieldName)
				.addStatement("return this")
				.build();
		return setterSpec;
	}

	/**
	 * The int parameter is stored in the <name>Count field; a value above zero makes basicBuild
	 * build that many elements through the element's builder.
	 */
	private MethodSpec createCountSetter(final Field field, final ClassName builderClassName) {
		final String fieldName = getCountFieldName(field);
		final MethodSpec setterSpec = MethodSpec.methodBuilder("set" + StringUtils.capitalize(this.getWithFieldName(field)))
				.addModifiers(javax.lang.model.element.Modifier.PUBLIC)
				.returns(builderClassName)
				.addParameter(int.class, fieldName, javax.lang.model.element.Modifier.FINAL)
				.addStatement("this.$N = $N", fieldName, fieldName)
				.addStatement("return this")
				.build();
		return setterSpec;
	}

	/**
	 * All locals are declared before the entity is created so every setter call can refer to them;
	 * the blank lines only space out the generated body.
	 */
	private void addBasicBuild(final List<MethodSpec> methodSpecs, final List<Field> fields, final Class<?> modelClass) {
		final MethodSpec.Builder basicBuildSpecBuilder = MethodSpec.methodBuilder("basicBuild")
				.addAnnotation(Override.class)
				.addModifiers(javax.lang.model.element.Modifier.PROTECTED)
				.returns(modelClass);

		fields.forEach(eachField -> this.addValueStatement(basicBuildSpecBuilder, eachField, modelClass));
		basicBuildSpecBuilder.addCode("\n");
		this.addResultInstanceStatement(basicBuildSpecBuilder, modelClass);
		fields.forEach(eachField -> this.addSetResultStatement(basicBuildSpecBuilder, eachField, modelClass));
		basicBuildSpecBuilder.addCode("\n");
		this.addReturnInstanceStatement(basicBuildSpecBuilder, modelClass);

		methodSpecs.add(basicBuildSpecBuilder.build());
	}

	/**
	 * Branch order matters: String comes first, and boolean and char are caught before the
	 * isPrimitive test, so the number branch only sees numeric primitives and Number subclasses
	 * such as BigDecimal.
	 */
	private void addValueStatement(final MethodSpec.Builder methodBuilder, final Field field, final Class<?> modelClass) {
		Class<?> fieldType = field.getType();

		// For arrays, the element type picks the branch below, but the generated code still uses
		// the field's own array type, with the element default as its one element.
		if (fieldType.isArray()) {
			fieldType = fieldType.getComponentType();
		}

		if (String.class.isAssignableFrom(fieldType)) {
			this.addStringValueStatement(methodBuilder, field, modelClass);
		} else if (fieldType == Boolean.class || fieldType == boolean.class) {
			this.addBooleanValueStatement(methodBuilder, field, modelClass);
		} else if (fieldType == Character.class || fieldType == char.class) {
			this.addCharacterValueStatement(methodBuilder, field, modelClass);
		} else if (Number.class.isAssignableFrom(fieldType) || fieldType.isPrimitive()) {
			this.addNumberValueStatement(methodBuilder, field, modelClass);
		}  else if (ArrayUtils.contains(fieldType.getInterfaces(), Temporal.class)) {
			this.addTemporalValueStatement(methodBuilder, field, modelClass);
		} else if (Collection.class.isAssignableFrom(fieldType)) {
			this.addCollectionValueStatement(methodBuilder, field, modelClass);
		} else if (this.baseModelClass.isAssignableFrom(fieldType)) {
			this.addModelValueStatement(methodBuilder, field, modelClass);
		} else if (fieldType.isEnum()) {
			this.addEnumValueStatement(methodBuilder, field, modelClass);
		} else {
			this.addTodoValueStatement(methodBuilder, field, modelClass);
		}
	}

	/**
	 * For field name of Customer this yields final String name =
	 * Optional.ofNullable(this.name).orElse(Customer.class.getSimpleName() + " name " +
	 * this.currentSuffix).
	 */
	private void addStringValueStatement(final MethodSpec.Builder methodSpecBuilder, final Field field, final Class<?> modelClass) {
		final StringBuilder statementBuilder = new StringBuilder();
		statementBuilder
		.append("final $T ").append(field.getName())
		.append(" = $T.ofNullable(this.").append(field.getName()).append(")")
		.append(".orElse($L)");

		methodSpecBuilder.addStatement(statementBuilder.toString(), this.getFieldType(field), Optional.class,
				this.getDefaultValue(field, CodeBlock.of("$T.class.getSimpleName() + \" " + field.getName() + " \" + this.currentSuffix", modelClass)));
	}

	/**
	 * Same Optional pattern with 'A' as default, wrapped as a one-element array for char[] fields.
	 */
	private void addCharacterValueStatement(final MethodSpec.Builder methodSpecBuilder, final Field field, final Class<?> modelClass) {
		final StringBuilder statementBuilder = new StringBuilder();
		statementBuilder
		.append("final $T ").append(field.getName())
		.append(" = $T.ofNullable(this.").append(field.getName()).append(")")
		.append(".orElse($L)");

		methodSpecBuilder.addStatement(statementBuilder.toString(), this.getFieldType(field), Optional.class, this.getDefaultValue(field, CodeBlock.of("'A'")));
	}

	/**
	 * The declared local type is the field's own type, so an int field gives final int count =
	 * Optional.ofNullable(this.count).orElse(1).
	 */
	private void addNumberValueStatement(final MethodSpec.Builder methodSpecBuilder, final Field field, final Class<?> modelClass) {
		final StringBuilder statementBuilder = new StringBuilder();
		statementBuilder
		.append("final $T ").append(field.getName())
		.append(" = $T.ofNullable(this.").append(field.getName()).append(")")
		.append(".orElse(");

		if (field.getType().isArray()) {
			statementBuilder.append("new $T{ ");
			// Array defaults get five elements from indexes 0 to 4, e.g. a long[] field gives new
			// long[]{ 0L, 1L, 2L, 3L, 4L }.
			IntStream.range(0, 5).forEach(i -> {
				if (i > 0) {
					statementBuilder.append(", ");
				}
				statementBuilder.append(this.getNumberValue(field, i));
			});
			statementBuilder.append(" })");
			methodSpecBuilder.addStatement(statementBuilder.toString(), field.getType(), Optional.class, field.getType());
		} else {
			// Single values always use base value 1, e.g. a Double field gives orElse(1.0).
			statementBuilder.append(this.getNumberValue(field, 1)).append(")");
			methodSpecBuilder.addStatement(statementBuilder.toString(), field.getType(), Optional.class);
		}
	}

	/**
	 * Writes the value so the default compiles for the field's type, or for an array field its
	 * element type. Long gives "1L", double gives "1.0", float gives "1.0f", short and byte a cast
	 * such as "(short) 1", BigDecimal and BigInteger their valueOf(1), and other types keep "1".
	 */
	private String getNumberValue(final Field field, final int baseValue) {
		String value = String.valueOf(baseValue);
		final Class<?> type = this.getFieldClass(field);

		if (type == Long.class || type == long.class) {
			value = value + "L";
		} else if (type == Double.class || type == double.class) {
			value = value + ".0";
		} else if (type == Float.class || type == float.class) {
			value = value + ".0f";
		} else if (type == Short.class || type == short.class) {
			value = "(short) " + value;
		} else if (type == Byte.class || type == byte.class) {
			value = "(byte) " + value;
		} else if (type == BigDecimal.class || type == BigInteger.class) {
			// The fully qualified name goes in literally, e.g. java.math.BigDecimal.valueOf(1), so
			// no import is needed.
			value = type.getName() + ".valueOf(" + value + ")";
		}

		return value;
	}

	/**
	 * Only exact LocalDate, LocalTime and LocalDateTime fields get a parsed default; other
	 * Temporal types, and arrays of them because getType() is then the array class, fall back to
	 * the placeholder.
	 */
	private void addTemporalValueStatement(final MethodSpec.Builder methodSpecBuilder, final Field field, final Class<?> modelClass) {
		String defaultValue = null;

		if (field.getType() == LocalDate.class) {
			defaultValue = "2017-10-01";
		} else if (field.getType() == LocalTime.class) {
			defaultValue = "09:00:00";
		} else if (field.getType() == LocalDateTime.class) {
			defaultValue = "2017-10-01T09:00:00";
		}

		final StringBuilder statementBuilder = new StringBuilder();
		if (defaultValue != null) {
			statementBuilder
			.append("final $T ").append(field.getName())
			.append(" = $T.ofNullable(this.").append(field.getName()).append(")")
			.append(".orElse($T.parse(\"").append(defaultValue).append("\"))");
			methodSpecBuilder.addStatement(statementBuilder.toString(), field.getType(), Optional.class, field.getType());
		} else {
			this.addTodoValueStatement(methodSpecBuilder, field, modelClass);
		}
	}

	/**
	 * Default false, or a one-element array for boolean[] fields, via getDefaultValue.
	 */
	private void addBooleanValueStatement(final MethodSpec.Builder methodSpecBuilder, final Field field, final Class<?> modelClass) {
		final StringBuilder statementBuilder = new StringBuilder();
		statementBuilder
		.append("final $T ").append(field.getName())
		.append(" = $T.ofNullable(this.").append(field.getName()).append(")")
		.append(".orElse($L)");

		methodSpecBuilder.addStatement(statementBuilder.toString(), this.getFieldType(field), Optional.class, this.getDefaultValue(field, CodeBlock.of("false")));
	}

	/**
	 * The default is the enum's first declared constant, by its name. An enum with no constants
	 * makes the [0] index throw while the source is being generated.
	 */
	private void addEnumValueStatement(final MethodSpec.Builder methodSpecBuilder, final Field field, final Class<?> modelClass) {
		// getFieldClass supplies the class whose constants are read, while the declared local type
		// uses field.getType().
		final Class<?> enumClass = this.getFieldClass(field);
		final StringBuilder statementBuilder = new StringBuilder();
		statementBuilder
		.append("final $T ").append(field.getName())
		.append(" = $T.ofNullable(this.").append(field.getName()).append(")")
		.append(".orElse($L)");

		methodSpecBuilder.addStatement(statementBuilder.toString(), field.getType(), Optional.class,
				this.getDefaultValue(field, CodeBlock.of("$T.$L", enumClass, ((Enum<?>) enumClass.getEnumConstants()[0]).name())));
	}

	/**
	 * An array field takes the element default as its one element, e.g. new String[]{ ... }.
	 */
	private CodeBlock getDefaultValue(final Field field, final CodeBlock value) {
		return field.getType().isArray() ? CodeBlock.of("new $T{ $L }", field.getType(), value) : value;
	}

	/**
	 * Emits a placeholder comment line in place of the local declaration, for types with no
	 * default rule.
	 */
	private void addTodoValueStatement(final MethodSpec.Builder methodSpecBuilder, final Field field, final Class<?> modelClass) {
		final StringBuilder statementBuilder = new StringBuilder();
		statementBuilder.append("// TODO: initialize ").append(field.getName()).append(" default value");
		methodSpecBuilder.addStatement(statementBuilder.toString());
	}

	/**
	 * The field must be declared with a class type argument, e.g. List<Order>; a raw collection
	 * type or a wildcard argument makes a cast throw while generating, and an interface element
	 * type gets the placeholder.
	 */
	private void addCollectionValueStatement(final MethodSpec.Builder methodSpecBuilder, final Field field, final Class<?> modelClass) {
		final ParameterizedType genericType = (ParameterizedType) field.getGenericType();
		final Class<?> collectionModelClass = (Class<?>) genericType.getActualTypeArguments()[0];
		if (collectionModelClass.isInterface()) {
			this.addTodoValueStatement(methodSpecBuilder, field, modelClass);
		} else {
			ParameterizedTypeName collectionClassName;
			// Set fields get a LinkedHashSet copy and every other collection an ArrayList,
			// parameterized with the element class.
			if (Set.class.isAssignableFrom(field.getType())) {
				collectionClassName = ParameterizedTypeName.get(LinkedHashSet.class, collectionModelClass);
			} else {
				collectionClassName = ParameterizedTypeName.get(ArrayList.class, collectionModelClass);
			}
			final ClassName modelBuilder = ClassName.get(this.getBuilderPackageName(collectionModelClass), this.getBuilderClassName(collectionModelClass));
			final String countVariableName = field.getName() + ModelBuilderFactory.COUNT_FIELD_SUFFIX;

			final StringBuilder statementBuilder = new StringBuilder();
			// For List<Order> orders this yields final List<Order> orders = this.ordersCount > 0 ?
			// new ArrayList<Order>(new OrderBuilder(this.entityManager,
			// this).build(this.ordersCount)) : this.orders.
			statementBuilder
			.append("final $T ").append(field.getName())
			.append(" = this.").append(countVariableName)
			.append(" > 0 ")
			.append("? new $T(new $T(this.entityManager, this).build(this.").append(countVariableName)
			.append(")) : this.").append(field.getName());

			methodSpecBuilder.addStatement(statementBuilder.toString(), getFieldType(field), collectionClassName, modelBuilder);
		}
	}

	/**
	 * For Address address this yields final Address address = this.withAddress ? new
	 * AddressBuilder(this.entityManager, this).buildOne() : this.address.
	 */
	private void addModelValueStatement(final MethodSpec.Builder methodSpecBuilder, final Field field, final Class<?> modelClass) {
		final StringBuilder statementBuilder = new StringBuilder();
		statementBuilder
		.append("final $T ").append(field.getName())
		.append(" = this.").append(ModelBuilderFactory.WITH_FIELD_PREFIX).append(StringUtils.capitalize(field.getName()))
		.append(" ? new $T(this.entityManager, this).buildOne()")
		.append(" : this.").append(field.getName());

		final ClassName modelBuilder = ClassName.get(this.getBuilderPackageName(field.getType()), this.getBuilderClassName(field.getType()));
		methodSpecBuilder.addStatement(statementBuilder.toString(), field.getType(), modelBuilder);
	}

	/**
	 * Names the local after the entity, so Invoice gives final Invoice invoice = new Invoice();
	 * the entity needs an accessible no-arg constructor for the generated code to compile.
	 */
	private void addResultInstanceStatement(final MethodSpec.Builder methodBuilder, final Class<?> modelClass) {
		final StringBuilder statementBuilder = new StringBuilder();
		statementBuilder
		.append("final $T ").append(StringUtils.uncapitalize(modelClass.getSimpleName()))
		.append(" = new $T()");

		methodBuilder.addStatement(statementBuilder.toString(), modelClass, modelClass);
	}

	/**
	 * Emits e.g. invoice.setTotal(total); the entity must have a set<Name> method for every field
	 * kept by createSource.
	 */
	private void addSetResultStatement(final MethodSpec.Builder methodBuilder, final Field field, final Class<?> modelClass) {
		final StringBuilder statementBuilder = new StringBuilder();
		statementBuilder
		.append(StringUtils.uncapitalize(modelClass.getSimpleName()))
		.append(".set").append(StringUtils.capitalize(field.getName())).append("(").append(field.getName()).append(")");

		methodBuilder.addStatement(statementBuilder.toString());
	}

	/**
	 * Returns the same local created by addResultInstanceStatement, e.g. return invoice.
	 */
	private void addReturnInstanceStatement(final MethodSpec.Builder methodBuilder, final Class<?> modelClass) {
		final StringBuilder statementBuilder = new StringBuilder();
		statementBuilder
		.append("return ")
		.append(StringUtils.uncapitalize(modelClass.getSimpleName()));

		methodBuilder.addStatement(statementBuilder.toString());
	}

	private Class<?> getFieldSpecClass(final Field field) {
		final Class<?> fieldType = field.getType();
		final String fieldTypeName = fieldType.getName();
		if (fieldTypeName.equals(String.class.getName())) {
			return String.class;
		} else if (fieldTypeName.equals("boolean")) {
			return Boolean.class;
		} else {
			return fieldType;
		}
	}

	private String getFieldTypeName(final Field field) {
		if (Collection.class.isAssignableFrom(field.getType())) {
			final ParameterizedType genericType = (ParameterizedType) field.getGenericType();
			final Class<?> collectionModelClass = (Class<?>) genericType.getActualTypeArguments()[0];
			return field.getType().getSimpleName() + "<" + collectionModelClass.getSimpleName() + ">";
		} else {
			return field.getType().getSimpleName();
		}
	}

	/**
	 * Collections keep their generic type, e.g. List<Order>, so builder fields and setters stay
	 * typed; non-array primitives are boxed through PRIMITIVE_CLASSES; all other types, arrays
	 * included, pass through unchanged.
	 */
	private Type getFieldType(final Field field) {
		if (Collection.class.isAssignableFrom(field.getType())) {
			return field.getGenericType();
		} else if (!field.getType().isArray() && field.getType().isPrimitive()) {
			return ModelBuilderFactory.PRIMITIVE_CLASSES.get(field.getType());
		}
		return field.getType();
	}

	/**
	 * Nested model and collection element builders are referenced by this same rule, e.g. Order
	 * gives OrderBuilder.
	 */
	private String getBuilderClassName(final Class<?> modelClass) { return modelClass.getSimpleName() + ModelBuilderFactory.BUILDER_CLASS_SUFFIX; }
	private String getBuilderPackageName(final Class<?> modelClass) { return getBuilderPackageName(modelClass, this.basePackage); }

	/**
	 * Builders sit in the ".builder" package below the base package, keeping the entity's
	 * subpackage: com.acme.model.sales.Invoice with base com.acme.model gives
	 * com.acme.model.builder.sales.
	 */
	public static String getBuilderPackageName(final Class<?> entityClass, final String basePackage) {
		// An entity directly in the base package leaves nothing after removeStart, so
		// com.acme.model.Invoice with base com.acme.model gives com.acme.model.builder.
		return basePackage + ModelBuilderFactory.BUILDER_PACKAGE_SUFFIX + StringUtils.removeStart(entityClass.getPackage().getName(), basePackage);
	}

	/**
	 * Field address gives withAddress here and ordersCount from the count helper for field orders.
	 */
	private String getWithFieldName(final Field field) { return ModelBuilderFactory.WITH_FIELD_PREFIX + StringUtils.capitalize(field.getName()); }
	private String getCountFieldName(final Field field) { return field.getName() + ModelBuilderFactory.COUNT_FIELD_SUFFIX; }

}
