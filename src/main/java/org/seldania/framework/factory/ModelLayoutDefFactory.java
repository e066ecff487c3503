/*
 * Generates Java source for a layout-definition class for one model class. The result is a public
 * class annotated with LayoutDefComponent that extends ModelLayoutDef parameterized by the model.
 * createSource loads the model class and gathers its instance fields, then adds a constructor plus
 * getBackofficeLayoutDef and getModelClass methods. getBackofficeLayoutDef's body is a single
 * fluent builder chain assembled from nested CodeBlocks, with one column definition per instance
 * field whose value provider is picked by the field's type. All names derive from the model's
 * simple name, so a model Customer yields CustomerLayoutDef, CustomerDetailsLayout and
 * CustomerSearchLayout in the three configured packages.
 */
package org.seldania.framework.factory;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.lang.model.element.Modifier;

import org.apache.commons.lang3.StringUtils;

public class ModelLayoutDefFactory extends AbstractModelFactory {
	public static final String LAYOUT_DEF_ANNOTATION_PACKAGE = "org.seldania.ui.layout.defs";
	public static final String LAYOUT_DEF_ANNOTATION_NAME = "LayoutDefComponent";

	public static final String LAYOUT_DEF_SUPERCLASS_PACKAGE = "org.seldania.ui.layout.defs";
	public static final String LAYOUT_DEF_SUPERCLASS_NAME = "ModelLayoutDef";

	public static final String LAYOUT_DEF_CLASS_SUFFIX = "LayoutDef";

	/**
	 * Package that receives the generated class; the details and search packages only hold classes
	 * that the generated body names, and this factory does not create them.
	 */
	private final String baseLayoutDefPackage;
	private final String baseDetailsLayoutPackage;
	private final String baseSearchLayoutPackage;

	private final ClassName annotationClassName;
	private final ClassName superclassName;
	/**
	 * ClassName.get builds these from package and simple name strings, so the referenced classes
	 * need not be loadable by the generator, only where the generated source compiles.
	 */
	private final ClassName localizedMessageServiceClassName;
	private final ClassName localizedObjectServiceClassName;
	private final ClassName emailValueObjetClassName;
	private final ClassName methodReturnTypeClassName;

	public ModelLayoutDefFactory(final URLClassLoader classLoader, final String baseLayoutDefPackage,	final String baseDetailsLayoutPackage, final String baseSearchLayoutPackage) {
		super(classLoader);

		this.baseLayoutDefPackage = baseLayoutDefPackage;
		this.baseDetailsLayoutPackage = baseDetailsLayoutPackage;
		this.baseSearchLayoutPackage = baseSearchLayoutPackage;

		this.localizedMessageServiceClassName = ClassName.get("org.seldania.services.impl", "LocalizedMessageService");
		this.localizedObjectServiceClassName = ClassName.get("org.seldania.services.impl", "LocalizedObjectService");
		// Return type of getBackofficeLayoutDef, parameterized twice with the model type, e.g.
		// CrudLayoutDef<Customer, Customer>.
		this.methodReturnTypeClassName = ClassName.get("org.seldania.ui.layout.crud", "CrudLayoutDef");
		this.emailValueObjetClassName = ClassName.get("org.seldania.model.valueobjects", "Email");

		this.annotationClassName = ClassName.get(LAYOUT_DEF_ANNOTATION_PACKAGE, LAYOUT_DEF_ANNOTATION_NAME);
		this.superclassName = ClassName.get(LAYOUT_DEF_SUPERCLASS_PACKAGE, LAYOUT_DEF_SUPERCLASS_NAME);
	}

	@Override
	public String createSource(final String modelClassName) {
		final Class<?> modelClass = this.getModelClass(modelClassName);
		final ClassName layoutDefClassName = ClassName.get(this.baseLayoutDefPackage, this.getLayoutDefClassName(modelClass));
		// Each field in this set becomes one column definition, emitted in the set's iteration
		// order.
		final Set<Field> instanceFields = this.getInstanceFields(modelClass, false);
		final List<MethodSpec> methods = new ArrayList<>();

		final TypeName modelClassTypeName = TypeName.get(modelClass);
		final TypeName superclassTypeName = ParameterizedTypeName.get(this.superclassName, modelClassTypeName);

		this.addConstructor(methods, modelClass);
		this.addMethods(methods, instanceFields, modelClass, modelClassTypeName, this.baseDetailsLayoutPackage, this.baseSearchLayoutPackage);

		final TypeSpec typeSpec = TypeSpec.classBuilder(layoutDefClassName)
				.addAnnotation(this.annotationClassName)
				.addModifiers(Modifier.PUBLIC)
				.superclass(superclassTypeName)
				.addMethods(methods)
				.build();

		// The package comes from the generated ClassName, so the source file is written for
		// baseLayoutDefPackage.
		return this.getSourceCode(layoutDefClassName.packageName(), typeSpec);
	}

	/**
	 * The generated constructor hands both services to the ModelLayoutDef constructor in this
	 * order; the generated lambdas read this.messageSource and this.localizedObjectService, which
	 * the generated class itself never declares.
	 */
	private void addConstructor(final List<MethodSpec> methodSpecs, final Class<?> modelClass) {
		methodSpecs.add(MethodSpec.constructorBuilder()
				.addModifiers(Modifier.PUBLIC)
				.addParameter(this.localizedMessageServiceClassName, "messageSource", Modifier.FINAL)
				.addParameter(this.localizedObjectServiceClassName, "localizedObjectService", Modifier.FINAL)
				.addStatement("super(messageSource, localizedObjectService)")
				.build());
	}

	private void addMethods(final List<MethodSpec> methodSpecs, final Set<Field> instanceFields, final Class<?> modelClass, final TypeName modelClassTypeName, final String baseDetailsLayoutPackage,
			final String baseSearchLayoutPackage) {
		// These classes appear only as class literals, e.g. CustomerDetailsLayout.class, so they
		// must exist wherever the generated source is compiled.
		final ClassName detailsLayoutClassName = ClassName.get(baseDetailsLayoutPackage, modelClass.getSimpleName() + "DetailsLayout");
		final ClassName searchLayoutClassName = ClassName.get(baseSearchLayoutPackage, modelClass.getSimpleName() + "SearchLayout");

		// $> and $< raise and lower JavaPoet's indent, so the columns and the detailsLayoutClass
		// line print one level deeper than modelGridDef(); each $> needs a matching $< or every
		// later line stays indented.
		final CodeBlock.Builder modelGridDefBlockBuilder = CodeBlock.builder()
				.add("$>")
				.add(".setEntityClass($T.class)\n", modelClass);
		this.addColumnDefBlocks(modelGridDefBlockBuilder, modelClass, instanceFields);
		modelGridDefBlockBuilder.add(".detailsLayoutClass($T.class)\n", detailsLayoutClassName)
				.add("$<");

		// One return expression: the cast together with the unchecked suppression turns
		// builderEntity's result into CrudLayoutDef<Model, Model>. For Customer the id is customer
		// and the message keys are customer._table and customer._description.
		final CodeBlock methodBodyBlock = CodeBlock.builder()
				.add("return (CrudLayoutDef<$T, $T>) CrudLayoutDef.<$T> builderEntity()\n", modelClass, modelClass, modelClass)
				.add(".setId($S)\n", modelClass.getSimpleName().toLowerCase())
				.add(".setNameSupplier(() -> this.messageSource.getMessage($S))\n", String.format("%s._table", modelClass.getSimpleName().toLowerCase()))
				.add(".setDescriptionSupplier(() -> this.messageSource.getMessage($S))\n", String.format("%s._description", modelClass.getSimpleName().toLowerCase()))
				.add(".modelGridDef()\n")
				.add(modelGridDefBlockBuilder.build())
				.add(".end()\n")
				.add(".setSearchEnabled(true)\n")
				.add(".searchLayoutClass($T.class)\n", searchLayoutClassName)
				.add(".tableLayoutVerticalConfig()\n")
				.add(".build()")
				.build();

		// The formatter tags wrap the single statement so a formatter honoring them keeps the
		// chained layout; addStatement adds the closing semicolon after methodBodyBlock.
		final MethodSpec.Builder builder = MethodSpec.methodBuilder("getBackofficeLayoutDef")
				.addModifiers(Modifier.PUBLIC)
				.addAnnotation(Override.class)
				.addAnnotation(this.createSuppressWarningsAnnotationSpec("unchecked"))
				.returns(ParameterizedTypeName.get(this.methodReturnTypeClassName, modelClassTypeName, modelClassTypeName))
				.addComment("@formatter:off")
				.addStatement(methodBodyBlock)
				.addComment("@formatter:on");
		methodSpecs.add(builder.build());

		this.addGetModelClassMethod(methodSpecs, modelClass);
	}

	private void addColumnDefBlocks(final CodeBlock.Builder modelGridDefBlockBuilder, final Class<?> modelClass, final Set<Field> instanceFields) {
		instanceFields.forEach(field -> this.addColumnDefBlock(modelGridDefBlockBuilder, modelClass, field));
	}

	private void addColumnDefBlock(final CodeBlock.Builder modelGridDefBlockBuilder, final Class<?> modelClass, final Field field) {
		final CodeBlock.Builder builder = CodeBlock.builder()
				.add(".columnDef()\n")
				.add("$>")
				.add(".setId($S)\n", field.getName())
				.add(".setCaptionSupplier(() -> this.messageSource.getMessage($S))\n", this.getFieldI18NParameterName(modelClass, field));

		this.addValueProviderCode(builder, modelClass, field);
		builder.add("$<").add(".end()\n");

		modelGridDefBlockBuilder.add(builder.build());
	}

	/**
	 * Branches are tried top to bottom and the first match wins, so a String[] field takes the
	 * String branch and boolean fields are caught before the general primitive test. Getters use
	 * the capitalized field name, e.g. field amount gives o.getAmount().
	 */
	private void addValueProviderCode(final CodeBlock.Builder builder, final Class<?> modelClass, final Field field) {
		Class<?> fieldType = field.getType();

		// For arrays the component type picks the branch, but the generated getter still returns
		// the whole array; an array whose elements the value provider would read gets a TODO.
		if (fieldType.isArray()) {
			fieldType = fieldType.getComponentType();
		}

		if (String.class.isAssignableFrom(fieldType)) {
			builder.add(".setValueProvider(o -> o.get$L())\n", StringUtils.capitalize(field.getName()));
		} else if (fieldType == Boolean.class || fieldType == boolean.class) {
			// A primitive boolean field uses an is-prefixed getter; a Boolean, as every other
			// branch, uses get.
			builder.add(".setValueProvider(o -> o.$L$L())\n", field.getType() == boolean.class ? "is" : "get", StringUtils.capitalize(field.getName()));
		} else if (fieldType == Character.class || fieldType == char.class) {
			builder.add(".setValueProvider(o -> o.get$L())\n", StringUtils.capitalize(field.getName()));
		} else if (Number.class.isAssignableFrom(fieldType) || fieldType.isPrimitive()) {
			builder.add(".setValueProvider(o -> o.get$L())\n", StringUtils.capitalize(field.getName()));
		} else if (field.getType().isArray()) {
			builder.add("// TODO: add value provider for field $S of type $S\n", field.getName(), field.getType().getTypeName());
		} else if (fieldType.getName().endsWith(LOCALIZED_STRING_CLASS_NAME)) {
			builder.add(".setValueProvider(o -> this.localizedObjectService.getValue(o.get$L()))\n", StringUtils.capitalize(field.getName()));
		} else if (LocalDate.class.isAssignableFrom(fieldType)) {
			// DATE_FORMATTER and DATETIME_FORMATTER are referenced as static members of
			// ModelLayoutDef through its ClassName.
			builder.add(".setValueProvider(o -> $T.DATE_FORMATTER.format(o.get$L()))\n", this.superclassName, StringUtils.capitalize(field.getName()));
		} else if (LocalDateTime.class.isAssignableFrom(fieldType)) {
			builder.add(".setValueProvider(o -> $T.DATETIME_FORMATTER.format(o.get$L()))\n", this.superclassName, StringUtils.capitalize(field.getName()));
		} else if (fieldType.isEnum()) {
			// The message key is model name, field name and enum constant joined by dots, e.g.
			// model Order, field status, value OPEN gives order.status.OPEN; the field name keeps
			// its original case.
			builder.add(".setValueProvider(o -> this.messageSource.getMessage($S + o.get$L().name()))\n", String.format("%s.%s.", modelClass.getSimpleName().toLowerCase(), field.getName()),
					StringUtils.capitalize(field.getName()));
		} else if (this.isEmail(fieldType)) {
			// Optional turns a null Email here, or a null IBAN below, into a null cell value
			// instead of calling getValue on null.
			builder.add(".setValueProvider(o -> $T.ofNullable(o.get$L()).map(email -> email.getValue()).orElse(null))\n", Optional.class, StringUtils.capitalize(field.getName()));
		} else if (this.isIBAN(fieldType)) {
			builder.add(".setValueProvider(o -> $T.ofNullable(o.get$L()).map(iban -> iban.getValue()).orElse(null))\n", Optional.class, StringUtils.capitalize(field.getName()));
		} else {
			builder.add("// TODO: add value provider for field $S of type $S\n", field.getName(), fieldType.getName());
		}
	}

	/**
	 * Emits getModelClass returning the model's class literal with a Class<Model> return type.
	 */
	private void addGetModelClassMethod(final List<MethodSpec> methods, final Class<?> modelClass) {
		final MethodSpec.Builder builder = MethodSpec.methodBuilder("getModelClass")
				.addModifiers(Modifier.PUBLIC)
				.addAnnotation(Override.class)
				.returns(ParameterizedTypeName.get(Class.class, modelClass))
				.addStatement("return $T.class", modelClass);

		methods.add(builder.build());
	}

	private String getLayoutDefClassName(final Class<?> modelClass) {
		return modelClass.getSimpleName() + LAYOUT_DEF_CLASS_SUFFIX;
	}
}
