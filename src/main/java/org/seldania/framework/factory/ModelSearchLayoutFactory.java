/*
 * Generates the Java source of a Vaadin search form class for one model class, using JavaPoet.
 * createSource loads the model class and turns each instance field into zero, one or two
 * FieldHelper objects, chosen by the field's type. It sorts the helpers by layout field name, then
 * lets each one add a private component field, a private add method and a call statement to shared
 * lists. Only after every helper has run does it build createPanel() from the collected
 * statements. The generated class extends CrudSearchLayout, typed by the model's
 * TableSearchSpecification class, and is annotated as a prototype-scoped Spring component.
 */
package org.seldania.framework.factory;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.MethodSpec.Builder;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URLClassLoader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.element.Modifier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

public class ModelSearchLayoutFactory extends AbstractModelFactory {

	/**
	 * Appended to the model's simple name to name the generated class, e.g. Customer becomes
	 * CustomerSearchLayout.
	 */
	public final static String SEARCH_LAYOUT_CLASS_SUFFIX = "SearchLayout";

	/**
	 * Fields whose type is assignable to this class are rendered as model combo boxes, unless
	 * isInCollection reports them as part of a collection.
	 */
	private final Class<?> baseModelClass;
	private final String baseSearchLayoutPackage;
	private final String baseSearchSpecificationPackage;

	/**
	 * Used as the type of the panel parameter in every generated add method.
	 */
	private final ClassName crudDetailsPanelClassName = ClassName.get("org.seldania.ui.layout.crud", "CrudDetailsPanel");
	/**
	 * Nested class reference, so generated code names the type as
	 * SeldaniaComponentConstants.ComponentColspan.
	 */
	private final ClassName seldaniaComponentColspan = ClassName.get("org.seldania.vaadin.components", "SeldaniaComponentConstants", "ComponentColspan");
	/**
	 * Generated add methods cast this.componentBuilderFactory to this project-specific type before
	 * calling its create*Builder methods.
	 */
	private final ClassName projectComponentBuilderFactoryClassName;

	public ModelSearchLayoutFactory(URLClassLoader classLoader, Class<?> baseModelClass, String baseSearchLayoutPackage, String baseSearchSpecificationPackage, String componentBuilderFactoryPackage, String componentBuilderFactoryClassName) {
		super(classLoader);
		this.baseModelClass = baseModelClass;
		this.baseSearchLayoutPackage = baseSearchLayoutPackage;
		this.baseSearchSpecificationPackage = baseSearchSpecificationPackage;
		this.projectComponentBuilderFactoryClassName = ClassName.get(componentBuilderFactoryPackage, componentBuilderFactoryClassName);
	}

	@Override
	public String createSource(String fullyQualifiedModelClassName) {
		// For a model such as com.example.Customer, the generated class is CustomerSearchLayout in
		// baseSearchLayoutPackage, and the specification is CustomerTableSearchSpecification in
		// baseSearchSpecificationPackage.
		Class<?> modelClass = this.getModelClass(fullyQualifiedModelClassName);

		ClassName modelClassTableSearchSpecificationClassName = ClassName.get(this.baseSearchSpecificationPackage, modelClass.getSimpleName() + "TableSearchSpecification");

		ClassName searchLayoutClassName = ClassName.get(this.baseSearchLayoutPackage, this.getSearchLayoutClassName(modelClass));

		// Fields.
		final Set<Field> instanceFields = this.getInstanceFields(modelClass, false);
		// flatMap is needed because range types yield a From and a To helper, and model fields in
		// collections yield none. Sorting fixes the order of the generated fields, add methods and
		// createPanel calls, whatever order the Set iterates in. For example, fields name and
		// price give nameField, priceFromField, priceToField. compareTo is case-sensitive, so
		// upper-case names sort first.
		final List<FieldHelper> instanceFieldHelpers = instanceFields.stream()
				.map(field -> this.createFieldHelpers(field))
				.flatMap(Collection::stream)
				.sorted((h1, h2) -> h1.getSearchLayoutFieldName().compareTo(h2.getSearchLayoutFieldName()))
				.collect(Collectors.toList());

		List<FieldSpec> fields = new ArrayList<>();
		List<MethodSpec> methods = new ArrayList<>();
		// Kept apart from methods so the add methods can be placed after createPanel.
		List<MethodSpec> fieldMethods = new ArrayList<>();
		// Each entry becomes one line of the generated createPanel body.
		List<CodeBlock> statements = new ArrayList<>();

		// Process instance fields.
		this.processInstanceFields(instanceFieldHelpers, fields, fieldMethods, statements, modelClass);

		// Create 'createPanel()' method.
		this.createCreatePanelMethod(modelClass, methods, statements);

		// The generated method order is createPanel, then the sorted add methods, then
		// getTargetObjectClass.
		methods.addAll(fieldMethods);

		// Process other methods.
		this.addGetTargetObjectClassMethod(methods, modelClassTableSearchSpecificationClassName);

		// TypeSpec.
		ClassName superclassName = ClassName.get("org.seldania.ui.layout.crud", "CrudSearchLayout");
		// E.g. CrudSearchLayout<CustomerTableSearchSpecification>.
		TypeName superclassTypeName = ParameterizedTypeName.get(superclassName, modelClassTableSearchSpecificationClassName);

		// SCOPE_PROTOTYPE makes Spring create a new layout instance for each lookup or injection,
		// rather than sharing one.
		TypeSpec typeSpec = TypeSpec
				.classBuilder(searchLayoutClassName)
				.addAnnotation(Component.class)
				.addAnnotation(
						AnnotationSpec.builder(Scope.class)
						.addMember("value", "$T.SCOPE_PROTOTYPE", BeanDefinition.class)
						.build()
						)
				.addAnnotation(this.createSuppressWarningsAnnotationSpec("serial"))
				.addModifiers(Modifier.PUBLIC)
				.superclass(superclassTypeName)
				.addFields(fields)
				.addMethods(methods)
				.build();

		return this.getSourceCode(searchLayoutClassName.packageName(), typeSpec);
	}

	/**
	 * Helpers run in sorted order, so all three output lists keep the same field order.
	 */
	private void processInstanceFields(List<FieldHelper> instanceFieldHelpers, List<FieldSpec> fields, List<MethodSpec> fieldMethods, List<CodeBlock> statements, Class<?> modelClass) {
		instanceFieldHelpers.forEach(fieldHelper -> this.processInstanceField(fieldHelper, fields, fieldMethods, statements, modelClass));
	}

	/**
	 * Every helper gets all three calls. NoFieldHelper makes them all no-ops, and
	 * UnknownFieldHelper adds only a field and a comment line.
	 */
	private void processInstanceField(FieldHelper fieldHelper, List<FieldSpec> fields, List<MethodSpec> fieldMethods, List<CodeBlock> statements, Class<?> modelClass) {
		fieldHelper.createLayoutField(fields);
		fieldHelper.createAddFieldMethods(fieldMethods);
		fieldHelper.createAddFieldStatements(modelClass, statements);
	}

	/**
	 * Must run after processInstanceFields, because it reads the finished statements list. With no
	 * statements, the generated method just builds the panel and returns it.
	 */
	private void createCreatePanelMethod(Class<?> modelClass, List<MethodSpec> methods, List<CodeBlock> statements) {
		// CrudDetailsPanel appears here as plain text, not $T. It resolves in the generated file
		// because the same class is the method's return type, which makes JavaPoet import it. The
		// panel title comes from the message key form.basic.info.
		CodeBlock panelBlock = CodeBlock.builder()
				.add("final CrudDetailsPanel panel = this.componentBuilderFactory.createCrudDetailsPanelBuilder()\n")
				.add(".setName(this.messageSource.getMessage($S)).build()", "form.basic.info")
				.build();

		MethodSpec.Builder builder = MethodSpec.methodBuilder("createPanel")
			.addModifiers(Modifier.PUBLIC)
			.returns(ClassName.get("org.seldania.ui.layout.crud", "CrudDetailsPanel"))
			.addStatement(panelBlock)
			.addCode("\n");
		// Each statement was built with addStatement, so it already ends with its semicolon and
		// newline.
		statements.forEach(statement -> builder.addCode(statement));
		builder.addCode("\n").addStatement("return panel");

		methods.add(builder.build());
	}

	/**
	 * Generates an override that returns the specification class literal, e.g. return
	 * CustomerTableSearchSpecification.class.
	 */
	private void addGetTargetObjectClassMethod(List<MethodSpec> methods, ClassName modelTableSearchSpecificationClass) {
		Builder builder = MethodSpec.methodBuilder("getTargetObjectClass")
			.addModifiers(Modifier.PROTECTED)
			.addAnnotation(Override.class)
			.returns(ParameterizedTypeName.get(ClassName.get("java.lang", "Class"), modelTableSearchSpecificationClass))
			.addStatement("return $T.class", modelTableSearchSpecificationClass);

		methods.add(builder.build());
	}

	private String getSearchLayoutClassName(Class<?> modelClass) {
		return modelClass.getSimpleName() + ModelSearchLayoutFactory.SEARCH_LAYOUT_CLASS_SUFFIX;
	}

	/**
	 * The first matching branch wins, so String is tested before the name-suffix checks and the
	 * model class before enums. For example, an int field age yields IntegerFieldHelpers for
	 * ageFrom and ageTo, which generate ageFromField and ageToField. A model-typed field inside a
	 * collection gets an empty list and is left out of the layout entirely.
	 */
	private List<FieldHelper> createFieldHelpers(Field field) {
		Class<?> fieldType = this.getFieldClass(field);
		List<FieldHelper> helpers = new ArrayList<>();

		if (String.class.isAssignableFrom(fieldType)) {
			helpers.add(new TextFieldHelper(field));
		} else if (fieldType == Integer.class || fieldType == int.class) {
			// From field.
			helpers.add(new IntegerFieldHelper(field, "From"));
			helpers.add(new IntegerFieldHelper(field, "To"));
		} else if (fieldType == Double.class || fieldType == double.class) {
			// From field.
			helpers.add(new NumberFieldHelper(field, "From"));
			helpers.add(new NumberFieldHelper(field, "To"));
		} else if (BigDecimal.class.isAssignableFrom(fieldType)) {
			helpers.add(new BigDecimalFieldHelper(field, "From"));
			helpers.add(new BigDecimalFieldHelper(field, "To"));
		} else if (fieldType.getName().endsWith(LOCALIZED_STRING_CLASS_NAME)) {
			helpers.add(new TextFieldHelper(field));
		} else if (LocalDateTime.class.isAssignableFrom(fieldType)) {
			// From field.
			helpers.add(new DateTimePickerHelper(field, "From"));
			helpers.add(new DateTimePickerHelper(field, "To"));
		} else if (LocalDate.class.isAssignableFrom(fieldType)) {
			helpers.add(new DatePickerHelper(field, "From"));
			helpers.add(new DatePickerHelper(field, "To"));
		} else if (fieldType.getName().endsWith(BINARY_RESOURCE_CLASS_NAME)) {
			helpers.add(new NoFieldHelper(field));
		} else if (baseModelClass.isAssignableFrom(fieldType)) {
			// Only this branch can leave the list empty.
			boolean isInCollection = this.isInCollection(field);
			if (!isInCollection) {
				helpers.add(new ModelComboBoxHelper(field));
			}
		} else if (fieldType.isEnum()) {
			helpers.add(new EnumComboBoxHelper(field));
		} else if (this.isEmail(fieldType)) {
			helpers.add(new EmailFieldHelper(field));
		} else {
			helpers.add(new UnknownFieldHelper(field));
		}

		return helpers;
	}

	/**
	 * Derives every generated name from the model field. For field name, these are layout field
	 * nameField, method addNameField, and binder accessors getName and setName on the
	 * specification.
	 */
	abstract class FieldHelper {

		protected final Field instanceField;

		FieldHelper(Field instanceField) {
			this.instanceField = instanceField;
		}

		Field getInstanceField() {
			return this.instanceField;
		}

		String getInstanceFieldName() {
			return this.getInstanceField().getName();
		}

		/**
		 * Subclasses override this to append a suffix, and the layout field, add method and binder
		 * names all derive from it.
		 */
		String getSearchSpecificationFieldName() {
			return this.getInstanceField().getName();
		}

		String getSearchLayoutFieldName() {
			return String.format("%sField", this.getSearchSpecificationFieldName());
		}

		abstract TypeName getLayoutFieldType();

		/**
		 * Creates the search layout fields.
		 *
		 * @param fields
		 */
		void createLayoutField(List<FieldSpec> fields) {
			// The generated field starts as null and is assigned inside its add method, which
			// createPanel calls.
			TypeName fieldSpecClass = this.getLayoutFieldType();
			String fieldName = this.getSearchLayoutFieldName();

			FieldSpec fieldSpec = FieldSpec.builder(fieldSpecClass, fieldName, Modifier.PRIVATE)
					.initializer("null")
					.build();

			fields.add(fieldSpec);
		}

		/**
		 * Creates the builder of the add field method, with its panel, fieldKey and colspan parameters.
		 */
		protected Builder createFieldMethod() {
			return this.createFieldMethod(this.getAddFieldMethodName());
		}

		/**
		 * All three parameters are final and are forwarded unchanged to panel.addFormComponent.
		 */
		protected Builder createFieldMethod(String methodName) {
			return MethodSpec.methodBuilder(methodName)
					.addModifiers(Modifier.PRIVATE)
					.addParameter(ModelSearchLayoutFactory.this.crudDetailsPanelClassName, "panel", Modifier.FINAL)
					.addParameter(String.class, "fieldKey", Modifier.FINAL)
					.addParameter(ModelSearchLayoutFactory.this.seldaniaComponentColspan, "colspan", Modifier.FINAL);
		}

		/**
		 * Adds the binder for the field.
		 *
		 * @param methodBuilder
		 */
		protected void addBinderBlock(Builder methodBuilder, String fieldName) {
			// Accessors are built from the specification field name, not the model field. A
			// suffixed field priceFrom binds getPriceFrom and setPriceFrom.
			this.addBinderBlock(methodBuilder, fieldName, "get" + StringUtils.capitalize(this.getSearchSpecificationFieldName()), "set" + StringUtils.capitalize(this.getSearchSpecificationFieldName()));
		}

		protected void addBinderBlock(Builder methodBuilder, String fieldName, String getterMethodName, String setterMethodName) {
			// Generates, for example, this.binder.forField(this.nameField).bind(o -> o.getName(),
			// (o,v) -> o.setName(v)). The generated class doesn't declare binder itself.
			CodeBlock.Builder binderBlock = CodeBlock.builder()
					.add("this.binder.forField(this.$L)\n", fieldName);
			binderBlock.add(".bind(o -> o.$L(), (o,v) -> o.$L(v))", getterMethodName, setterMethodName);
			methodBuilder.addStatement(binderBlock.build());
		}

		protected String getAddFieldMethodName() {
			// E.g. priceFromField becomes addPriceFromField.
			return String.format("add%s", StringUtils.capitalize(this.getSearchLayoutFieldName()));
		}

		/**
		 * Creates the add field method(s).
		 *
		 * @param fieldMethods
		 */
		abstract void createAddFieldMethods(List<MethodSpec> fieldMethods);

		/**
		 * Creates the add field statement in createPanel() method.
		 *
		 * @param modelClass
		 * @param statements
		 */
		void createAddFieldStatements(Class<?> modelClass, List<CodeBlock> statements) {
			// Generates a call such as this.addNameField(panel, "<key>",
			// SeldaniaComponentConstants.ComponentColspan.TWELVE_COLUMNS). The key is quoted
			// through $S. The colspan is inserted as literal text through $L, so JavaPoet adds no
			// import for it.
			CodeBlock statement = CodeBlock.builder()
					.addStatement("this.$L(panel, $S, $L)", this.getAddFieldMethodName(), this.getFieldI18NParameterName(modelClass), "SeldaniaComponentConstants.ComponentColspan.TWELVE_COLUMNS")
					.build();

			statements.add(statement);
		}

		protected String getFieldI18NParameterName(Class<?> modelClass) {
			// Passes the model field itself, so From and To helpers of one field share the same
			// base key.
			return ModelSearchLayoutFactory.this.getFieldI18NParameterName(modelClass, this.getInstanceField());
		}

	}

	/**
	 * Adds a range suffix to the specification name and the i18n key. Field price with suffix From
	 * gives specification field priceFrom, layout field priceFromField and key base plus ".from".
	 * The one-argument constructor sets an empty suffix, so specification names stay unchanged.
	 */
	abstract class FieldWithSuffixHelper extends FieldHelper {

		private final String fieldNameSuffix;

		FieldWithSuffixHelper(Field instanceField) {
			super(instanceField);
			this.fieldNameSuffix = "";
		}

		public FieldWithSuffixHelper(Field instanceField, String fieldNameSuffix) {
			super(instanceField);
			this.fieldNameSuffix = fieldNameSuffix;
		}

		@Override
		String getSearchSpecificationFieldName() {
			return super.getSearchSpecificationFieldName() + this.fieldNameSuffix;
		}

		@Override
		protected String getFieldI18NParameterName(Class<?> modelClass) {
			// The suffix is lower-cased for the key, so "To" becomes ".to".
			return super.getFieldI18NParameterName(modelClass) + "." + this.fieldNameSuffix.toLowerCase();
		}

	}

	/**
	 * Used for String fields and for types whose name ends with LOCALIZED_STRING_CLASS_NAME. Both
	 * produce a plain TextField bound to the same-named specification property.
	 */
	class TextFieldHelper extends FieldHelper {

		TextFieldHelper(Field field) {
			super(field);
		}

		@Override
		TypeName getLayoutFieldType() {
			return ClassName.get("com.vaadin.flow.component.textfield", "TextField");
		}

		@Override
		void createAddFieldMethods(List<MethodSpec> fieldMethods) {
			String fieldName = this.getSearchLayoutFieldName();
			MethodSpec.Builder builder = this.createFieldMethod();

			// The generated method builds the component first, then adds it to the panel, then
			// binds it. So the binder always receives a non-null field.
			builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createTextFieldBuilder().build()", fieldName, ModelSearchLayoutFactory.this.projectComponentBuilderFactoryClassName);
			builder.addStatement("panel.addFormComponent(this.$L, fieldKey, colspan)", fieldName);
			this.addBinderBlock(builder, fieldName);
			fieldMethods.add(builder.build());
		}

	}

	/**
	 * Created in From/To pairs for LocalDate fields. Unlike the other helpers, it also turns on
	 * the picker's clear button.
	 */
	class DatePickerHelper extends FieldWithSuffixHelper {

		DatePickerHelper(Field field) {
			super(field);
		}

		DatePickerHelper(Field field, String fieldNameSuffix) {
			super(field, fieldNameSuffix);
		}

		@Override
		TypeName getLayoutFieldType() {
			return ClassName.get("com.vaadin.flow.component.datepicker", "DatePicker");
		}

		@Override
		void createAddFieldMethods(List<MethodSpec> fieldMethods) {
			String fieldName = this.getSearchLayoutFieldName();
			MethodSpec.Builder fieldBuilder = this.createFieldMethod();

			fieldBuilder.addStatement("this.$L = (($T) this.componentBuilderFactory).createDateFieldBuilder().build()", fieldName, ModelSearchLayoutFactory.this.projectComponentBuilderFactoryClassName);
			fieldBuilder.addStatement("this.$L.setClearButtonVisible(true)", fieldName);
			fieldBuilder.addStatement("panel.addFormComponent(this.$L, fieldKey, colspan)", fieldName);
			this.addBinderBlock(fieldBuilder, fieldName);
			fieldMethods.add(fieldBuilder.build());
		}

	}

	/**
	 * Created in From/To pairs for LocalDateTime fields. It follows the same build, add, bind
	 * sequence through createDateTimeFieldBuilder.
	 */
	class DateTimePickerHelper extends FieldWithSuffixHelper {

		DateTimePickerHelper(Field field) {
			super(field);
		}

		DateTimePickerHelper(Field field, String fieldNameSuffix) {
			super(field, fieldNameSuffix);
		}

		@Override
		TypeName getLayoutFieldType() {
			return ClassName.get("com.vaadin.flow.component.datetimepicker", "DateTimePicker");
		}

		@Override
		void createAddFieldMethods(List<MethodSpec> fieldMethods) {
			String fieldName = this.getSearchLayoutFieldName();
			MethodSpec.Builder fieldBuilder = this.createFieldMethod();

			fieldBuilder.addStatement("this.$L = (($T) this.componentBuilderFactory).createDateTimeFieldBuilder().build()", fieldName, ModelSearchLayoutFactory.this.projectComponentBuilderFactoryClassName);
			fieldBuilder.addStatement("// TODO: this.$L.setClearButtonVisible(true)", fieldName);
			fieldBuilder.addStatement("panel.addFormComponent(this.$L, fieldKey, colspan)", fieldName);
			this.addBinderBlock(fieldBuilder, fieldName);
			fieldMethods.add(fieldBuilder.build());
		}

	}

	/**
	 * Created in From/To pairs for int and Integer fields. It renders as Vaadin IntegerField
	 * components.
	 */
	class IntegerFieldHelper extends FieldWithSuffixHelper {

		IntegerFieldHelper(Field field) {
			super(field);
		}

		IntegerFieldHelper(Field field, String fieldNameSuffix) {
			super(field, fieldNameSuffix);
		}

		@Override
		TypeName getLayoutFieldType() {
			return ClassName.get("com.vaadin.flow.component.textfield", "IntegerField");
		}

		@Override
		void createAddFieldMethods(List<MethodSpec> fieldMethods) {
			String fieldName = this.getSearchLayoutFieldName();
			MethodSpec.Builder fieldBuilder = this.createFieldMethod();

			fieldBuilder.addStatement("this.$L = (($T) this.componentBuilderFactory).createIntegerFieldBuilder().build()", fieldName, ModelSearchLayoutFactory.this.projectComponentBuilderFactoryClassName);
			fieldBuilder.addStatement("panel.addFormComponent(this.$L, fieldKey, colspan)", fieldName);
			this.addBinderBlock(fieldBuilder, fieldName);
			fieldMethods.add(fieldBuilder.build());
		}

	}

	/**
	 * Created in From/To pairs for double and Double fields. It renders as Vaadin NumberField
	 * components.
	 */
	class NumberFieldHelper extends FieldWithSuffixHelper {

		NumberFieldHelper(Field field) {
			super(field);
		}

		NumberFieldHelper(Field field, String fieldNameSuffix) {
			super(field, fieldNameSuffix);
		}

		@Override
		TypeName getLayoutFieldType() {
			return ClassName.get("com.vaadin.flow.component.textfield", "NumberField");
		}

		@Override
		void createAddFieldMethods(List<MethodSpec> fieldMethods) {
			String fieldName = this.getSearchLayoutFieldName();
			MethodSpec.Builder fieldBuilder = this.createFieldMethod();

			fieldBuilder.addStatement("this.$L = (($T) this.componentBuilderFactory).createNumberFieldBuilder().build()", fieldName, ModelSearchLayoutFactory.this.projectComponentBuilderFactoryClassName);
			fieldBuilder.addStatement("panel.addFormComponent(this.$L, fieldKey, colspan)", fieldName);
			this.addBinderBlock(fieldBuilder, fieldName);
			fieldMethods.add(fieldBuilder.build());
		}

	}

	/**
	 * Created in From/To pairs for BigDecimal fields. It renders as Vaadin BigDecimalField
	 * components.
	 */
	class BigDecimalFieldHelper extends FieldWithSuffixHelper {

		BigDecimalFieldHelper(Field field) {
			super(field);
		}

		BigDecimalFieldHelper(Field field, String fieldNameSuffix) {
			super(field, fieldNameSuffix);
		}

		@Override
		TypeName getLayoutFieldType() {
			return ClassName.get("com.vaadin.flow.component.textfield", "BigDecimalField");
		}

		@Override
		void createAddFieldMethods(List<MethodSpec> fieldMethods) {
			String fieldName = this.getSearchLayoutFieldName();
			MethodSpec.Builder fieldBuilder = this.createFieldMethod();

			fieldBuilder.addStatement("this.$L = (($T) this.componentBuilderFactory).createBigDecimalFieldBuilder().build()", fieldName, ModelSearchLayoutFactory.this.projectComponentBuilderFactoryClassName);
			fieldBuilder.addStatement("panel.addFormComponent(this.$L, fieldKey, colspan)", fieldName);
			this.addBinderBlock(fieldBuilder, fieldName);
			fieldMethods.add(fieldBuilder.build());
		}

	}

	/**
	 * Types the combo box by the enum field's declared type and passes that enum's class literal
	 * to the builder, e.g. ComboBox<Status> with createEnumComboBoxBuilder(Status.class).
	 */
	class EnumComboBoxHelper extends FieldHelper {

		public EnumComboBoxHelper(Field field) {
			super(field);
		}

		@Override
		TypeName getLayoutFieldType() {
			// Uses getType() directly, so the generic argument is the field's raw declared class.
			return ParameterizedTypeName.get(ClassName.get("com.vaadin.flow.component.combobox", "ComboBox"), TypeName.get(this.getInstanceField().getType()));
		}

		@Override
		void createAddFieldMethods(List<MethodSpec> fieldMethods) {
			String fieldName = this.getSearchLayoutFieldName();
			MethodSpec.Builder fieldBuilder = this.createFieldMethod();

			fieldBuilder.addStatement("this.$L = (($T) this.componentBuilderFactory).createEnumComboBoxBuilder($T.class).build()", fieldName, ModelSearchLayoutFactory.this.projectComponentBuilderFactoryClassName, this.getInstanceField().getType());
			fieldBuilder.addStatement("panel.addFormComponent(this.$L, fieldKey, colspan)", fieldName);
			this.addBinderBlock(fieldBuilder, fieldName);
			fieldMethods.add(fieldBuilder.build());
		}

	}

	/**
	 * Renders a single model reference as a ModelComboBox typed by the field's declared class.
	 */
	class ModelComboBoxHelper extends FieldHelper {

		ModelComboBoxHelper(Field instanceField) {
			super(instanceField);
		}

		@Override
		TypeName getLayoutFieldType() {
			return ParameterizedTypeName.get(ClassName.get("org.seldania.ui.component", "ModelComboBox"), TypeName.get(this.getInstanceField().getType()));
		}

		@Override
		void createAddFieldMethods(List<MethodSpec> fieldMethods) {
			String fieldName = this.getSearchLayoutFieldName();
			Builder builder = this.createFieldMethod();

			builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createModelComboBoxBuilder($T.class).build()", fieldName, ModelSearchLayoutFactory.this.projectComponentBuilderFactoryClassName, this.getInstanceField().getType());
			// Generated item labels call toListString() on each model item, so the model type must
			// provide that method.
			builder.addStatement("this.$L.setItemLabelGenerator(item -> item.toListString())", fieldName);
			builder.addStatement("panel.addFormComponent(this.$L, fieldKey, colspan)", fieldName);
			this.addBinderBlock(builder, fieldName);
			fieldMethods.add(builder.build());
		}

	}

	/**
	 * Chosen when isEmail accepts the field type. It overrides nothing, so it generates exactly
	 * the same TextField code as TextFieldHelper.
	 */
	class EmailFieldHelper extends TextFieldHelper {

		EmailFieldHelper(Field field) {
			super(field);
		}

	}

	/**
	 * Used for types whose name ends with BINARY_RESOURCE_CLASS_NAME. These fields contribute no
	 * field, method or createPanel line.
	 */
	class NoFieldHelper extends FieldHelper {

		NoFieldHelper(Field field) {
			super(field);
		}

		@Override
		void createLayoutField(List<FieldSpec> fields) {
			// Do nothing.
		}

		@Override
		void createAddFieldMethods(List<MethodSpec> fieldMethods) {
			// Do nothing.
		}

		@Override
		void createAddFieldStatements(Class<?> modelClass, List<CodeBlock> statements) {
			// Do nothing.
		}

		@Override
		TypeName getLayoutFieldType() {
			// Not reached here: getLayoutFieldType is only called from createLayoutField, which
			// this class overrides to do nothing.
			throw new RuntimeException();
		}

	}

	/**
	 * The catch-all for unmatched types. It still declares an Object field initialized to null,
	 * but generates no add method and no binding.
	 */
	class UnknownFieldHelper extends FieldHelper {

		UnknownFieldHelper(Field field) {
			super(field);
		}

		@Override
		TypeName getLayoutFieldType() {
			return ClassName.get("java.lang", "Object");
		}

		@Override
		void createAddFieldMethods(List<MethodSpec> fieldMethods) {
			// Do nothing.
		}

		@Override
		void createAddFieldStatements(Class<?> modelClass, List<CodeBlock> statements) {
			// Uses add rather than addStatement, so the line in createPanel is a comment with no
			// semicolon. It names the layout field and the model field's type.
			CodeBlock statement = CodeBlock.builder()
					.add("// TODO: field type not processed yet (field name: $L, type: $T)\n", this.getSearchLayoutFieldName(), this.instanceField.getType())
					.build();

			statements.add(statement);
		}

	}

}
