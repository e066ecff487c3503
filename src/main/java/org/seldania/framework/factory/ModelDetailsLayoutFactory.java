/*
 * Generates the Java source of a prototype-scoped Spring component that shows one model class as a
 * Vaadin details form; the component extends CrudDetailsLayout or, for category models,
 * CategoryDetailsLayout, in both cases parameterized by the model type. createSource loads the
 * model class, turns each instance field into a FieldHelper chosen by the field's type, and sorts
 * the helpers by generated field name. Each helper contributes a private component field, a
 * private addXxxField method that builds, configures, places and binds that component, and a call
 * statement. For non-category models the call statements are collected, in sorted order, into a
 * generated createMainPanel override. The assembled TypeSpec is rendered through the inherited
 * getSourceCode.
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
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.element.Modifier;
import javax.persistence.Column;
import javax.persistence.ManyToOne;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Relies on inherited AbstractModelFactory helpers for loading and inspecting the model
 * (getModelClass, getInstanceFields, getFieldClass, isCategory, isInCollection, isEmail,
 * getFieldClassFromCollection) and for rendering (getSourceCode); inner helper classes reach this
 * instance's ClassName fields through ModelDetailsLayoutFactory.this.
 */
public class ModelDetailsLayoutFactory extends AbstractModelFactory {

    /**
     * Package and simple name of the superclass used for non-category models, combined into
     * superclassName in the constructor and parameterized with the model type, e.g.
     * CrudDetailsLayout<Customer>.
     */
    public static final String DETAILS_LAYOUT_SUPERCLASS_PACKAGE = "org.seldania.ui.layout.crud";
    public static final String DETAILS_LAYOUT_SUPERCLASS_NAME = "CrudDetailsLayout";

    /**
     * Package and simple name of the superclass used when isCategory reports the model as a
     * category; such layouts get no mainFormLayout field and no createMainPanel method.
     */
    public static final String CATEGORY_DETAILS_LAYOUT_SUPERCLASS_PACKAGE = "org.seldania.ui.layout.details";
    public static final String CATEGORY_DETAILS_LAYOUT_SUPERCLASS_NAME = "CategoryDetailsLayout";

    /**
     * Appended to the model's simple name to form the generated class name, so a model named
     * Customer yields CustomerDetailsLayout in baseDetailsLayoutPackage.
     */
    public static final String DETAILS_LAYOUT_CLASS_SUFFIX = "DetailsLayout";

    /**
     * Any field whose class is assignable to this type is treated as a reference to another model
     * and rendered as a combo box, or as a multi combo box when isInCollection is true.
     */
    private final Class<?> baseModelClass;
    private final ClassName superclassName;
    private final ClassName categorySuperclassName;
    /**
     * Used for the generated mainFormLayout field, for the cast of the panel's form layout and as
     * the first parameter type of every generated addXxxField method.
     */
    private final ClassName seldaniaFormLayoutClassName = ClassName.get("org.seldania.ui.component", "SeldaniaFormLayout");
    /**
     * Refers to the nested type ComponentColspan inside SeldaniaComponentConstants; it is the type
     * of the colspan parameter on every generated addXxxField method.
     */
    private final ClassName seldaniaComponentColspan = ClassName.get("org.seldania.vaadin.components", "SeldaniaComponentConstants", "ComponentColspan");
    /**
     * Generated code casts componentBuilderFactory to this project-specific class before calling
     * builder methods such as createTextFieldBuilder, so those builder methods must exist on this
     * type.
     */
    private final ClassName projectComponentBuilderFactoryClassName;
    /**
     * Package of every generated details layout class; the model's own package plays no part in
     * it.
     */
    private final String baseDetailsLayoutPackage;

    /**
     * Only stores configuration and precomputes ClassName values; no model class is read until
     * createSource is called, and one factory can produce sources for many models.
     */
    public ModelDetailsLayoutFactory(URLClassLoader classLoader, Class<?> baseModelClass, String baseDetailsLayoutPackage, String componentBuilderFactoryPackage, String componentBuilderFactoryClassName) {
        super(classLoader);

        this.baseModelClass = baseModelClass;
        this.superclassName = ClassName.get(ModelDetailsLayoutFactory.DETAILS_LAYOUT_SUPERCLASS_PACKAGE, ModelDetailsLayoutFactory.DETAILS_LAYOUT_SUPERCLASS_NAME);
        this.categorySuperclassName = ClassName.get(ModelDetailsLayoutFactory.CATEGORY_DETAILS_LAYOUT_SUPERCLASS_PACKAGE, ModelDetailsLayoutFactory.CATEGORY_DETAILS_LAYOUT_SUPERCLASS_NAME);
        this.projectComponentBuilderFactoryClassName = ClassName.get(componentBuilderFactoryPackage, componentBuilderFactoryClassName);
        this.baseDetailsLayoutPackage = baseDetailsLayoutPackage;
    }

    /**
     * Returns the complete source text of one details layout class. Member order in the output
     * follows insertion order: mainFormLayout first (non-category only), then one component field
     * per model field; methods are createMainPanel (non-category only), then the addXxxField
     * methods, then getTargetObjectClass.
     */
    @Override
    public String createSource(String modelClassName) {
        // Loads the model through the inherited getModelClass, which is given the class loader
        // passed to the constructor.
        final Class<?> modelClass = this.getModelClass(modelClassName);

        // For example a model class Customer gives the ClassName
        // baseDetailsLayoutPackage.CustomerDetailsLayout.
        final ClassName detailsLayoutClassName = ClassName.get(this.baseDetailsLayoutPackage, this.getDetailsLayoutClassName(modelClass));
        // The result is a Set, whose iteration order the Set interface does not fix, so the
        // helpers are sorted just below to give a stable field and method order in the generated
        // class.
        final Set<Field> instanceFields = this.getInstanceFields(modelClass);
        // Create field helpers for model fields
        final List<FieldHelper> instanceFieldHelpers = instanceFields.stream()
                .map(field -> this.createFieldHelper(field))
                .sorted((h1, h2) -> h1.getFieldName().compareTo(h2.getFieldName()))
                .collect(Collectors.toList());

        // Comparison is on the generated name (field name plus "Field") using String.compareTo,
        // which is case sensitive; fields a and aB therefore sort as aBField before aField,
        // because 'B' (66) precedes 'F' (70).
        final List<FieldSpec> fields = new ArrayList<>();
        // Category layouts get no mainFormLayout; the per-field statements referencing it are
        // still built below but are only emitted inside createMainPanel, which category layouts
        // never receive.
        if (!this.isCategory(modelClass)) {
            fields.add(FieldSpec.builder(this.seldaniaFormLayoutClassName, "mainFormLayout", Modifier.PRIVATE).build());
        }

        // methods collects the final method list, fieldMethods holds the addXxxField methods until
        // they can be appended after createMainPanel, and statements holds the call to each add
        // method in sorted field order.
        final List<MethodSpec> methods = new ArrayList<>();
        final List<MethodSpec> fieldMethods = new ArrayList<>();
        final List<CodeBlock> statements = new ArrayList<>();

        // Process model instance fields and add corresponding methods and statements to assemble the panel
        this.processInstanceFields(instanceFieldHelpers, fields, fieldMethods, statements, modelClass);

        // Must run after processInstanceFields, because createMainPanel copies the statements
        // list, which is filled only by that call.
        if (!this.isCategory(modelClass)) {
            this.addCreateMainPanelMethod(methods, statements, modelClass);
        }
        // Appending here places the per-field add methods after createMainPanel and before
        // getTargetObjectClass in the output.
        methods.addAll(fieldMethods);

        this.addGetTargetObjectClassMethod(methods, modelClass);

        // TypeName.get on a Class gives the raw model type, used as the single type argument of
        // the chosen superclass.
        final TypeName modelClassTypeName = TypeName.get(modelClass);
        final TypeName superclassTypeName;
        if (this.isCategory(modelClass)) {
            superclassTypeName = ParameterizedTypeName.get(this.categorySuperclassName, modelClassTypeName);
        }
        else {
            superclassTypeName = ParameterizedTypeName.get(this.superclassName, modelClassTypeName);
        }
        // The generated class is a Spring @Component with prototype scope, written as @Scope(value
        // = BeanDefinition.SCOPE_PROTOTYPE), carries @SuppressWarnings("serial") from the
        // inherited helper, and is public.
        final TypeSpec typeSpec = TypeSpec.classBuilder(detailsLayoutClassName)
                .addAnnotation(Component.class)
                .addAnnotation(AnnotationSpec.builder(Scope.class)
                        .addMember("value", "$T.SCOPE_PROTOTYPE", BeanDefinition.class)
                        .build())
                .addAnnotation(this.createSuppressWarningsAnnotationSpec("serial"))
                .addModifiers(Modifier.PUBLIC)
                .superclass(superclassTypeName)
                .addFields(fields)
                .addMethods(methods)
                .build();
        // The package name passed here is baseDetailsLayoutPackage, taken back from the ClassName
        // built at the top.
        return this.getSourceCode(detailsLayoutClassName.packageName(), typeSpec);
    }

    /**
     * Runs the helpers in list order, so after this call fields, fieldMethods and statements all
     * follow the sorted helper order.
     */
    private void processInstanceFields(final List<FieldHelper> instanceFieldHelpers, final List<FieldSpec> fields, final List<MethodSpec> fieldMethods, final List<CodeBlock> statements, final Class<?> modelClass) {
        instanceFieldHelpers.forEach(fieldHelper -> this.processInstanceField(fieldHelper, fields, fieldMethods, statements, modelClass));
    }

    /**
     * Appends to three shared lists at once: the component field, the add method and the statement
     * that calls it with the layout, its i18n key and a fixed twelve-column span.
     */
    private void processInstanceField(final FieldHelper fieldHelper, final List<FieldSpec> fields, final List<MethodSpec> fieldMethods, final List<CodeBlock> statements, final Class<?> modelClass) {
        fields.add(fieldHelper.createField());
        final MethodSpec fieldMethod = fieldHelper.createMethod(modelClass);
        fieldMethods.add(fieldMethod);
        // For field name in model Customer this emits this.addNameField(this.mainFormLayout,
        // "customer.name", SeldaniaComponentConstants.ComponentColspan.TWELVE_COLUMNS); $S quotes
        // the key and $L copies the span expression verbatim as code.
        final CodeBlock statement = CodeBlock.builder()
                .add("this.$L(this.mainFormLayout, $S, $L)", fieldMethod.name, fieldHelper.getFieldI18NParameterName(modelClass), "SeldaniaComponentConstants.ComponentColspan.TWELVE_COLUMNS")
                .build();
        statements.add(statement);
    }

    /**
     * Generates the createMainPanel override: it builds a CrudDetailsPanel titled by the message
     * form.basic.info, stores its form layout in mainFormLayout, runs every collected add call and
     * returns the panel.
     */
    private void addCreateMainPanelMethod(final List<MethodSpec> methods, final List<CodeBlock> statements, final Class<?> modelClass) {
        // Besides being the return type, naming the class here makes JavaPoet import it, which the
        // plain text CrudDetailsPanel in panelBlock relies on to compile.
        final ClassName crudDetailsPanelClassName = ClassName.get("org.seldania.ui.layout.crud", "CrudDetailsPanel");
        // Written as literal code; componentBuilderFactory and messageSource are referenced, not
        // declared, by the generated class.
        final CodeBlock panelBlock = CodeBlock.builder()
                .add("final CrudDetailsPanel mainPanel = this.componentBuilderFactory.createCrudDetailsPanelBuilder()\n")
                .add(".setName(this.messageSource.getMessage($S)).build()", "form.basic.info")
                .build();
        // The assignment of mainFormLayout comes before the add calls because each call passes
        // this.mainFormLayout as an argument; in the other order every call would receive the
        // field's earlier value.
        final Builder builder = MethodSpec.methodBuilder("createMainPanel")
                .addModifiers(Modifier.PROTECTED)
                .addAnnotation(Override.class)
                .returns(crudDetailsPanelClassName)
                .addStatement(panelBlock)
                .addStatement("this.mainFormLayout = ($T) mainPanel.getFormLayout()", this.seldaniaFormLayoutClassName)
                .addCode("\n");
        // Each collected CodeBlock becomes one statement, so the order of add calls, and hence of
        // components on the form, is the sorted field order.
        statements.forEach(codeBlock -> builder.addStatement(codeBlock));
        // The blank lines only separate the setup, the add calls and the return in the generated
        // source.
        builder.addCode("\n")
               .addStatement("return mainPanel");
        methods.add(builder.build());
    }

    /**
     * Emits protected Class<Model> getTargetObjectClass() returning the model class literal, e.g.
     * return Customer.class;.
     */
    private void addGetTargetObjectClassMethod(final List<MethodSpec> methods, final Class<?> modelClass) {
        final MethodSpec.Builder builder = MethodSpec.methodBuilder("getTargetObjectClass")
                .addModifiers(Modifier.PROTECTED)
                .addAnnotation(Override.class)
                .returns(ParameterizedTypeName.get(Class.class, modelClass))
                .addStatement("return $T.class", modelClass);
        methods.add(builder.build());
    }

    /**
     * Uses the simple name only, so two models with the same simple name in different packages map
     * to the same layout class name.
     */
    private String getDetailsLayoutClassName(final Class<?> modelClass) {
        return modelClass.getSimpleName() + ModelDetailsLayoutFactory.DETAILS_LAYOUT_CLASS_SUFFIX;
    }

    // Helper methods and classes
    private FieldHelper createFieldHelper(final Field field) {
        // The branches below are checked in order and the first match wins, so a type that passes
        // more than one test gets the helper of the earliest one.
        final Class<?> fieldType = this.getFieldClass(field);
        FieldHelper helper = null;
        // isAssignableFrom on String matches only String itself, as String is final.
        if (String.class.isAssignableFrom(fieldType)) {
            helper = new TextFieldHelper(field);
        }
        else if (fieldType == Boolean.class || fieldType == boolean.class) {
            helper = new CheckboxHelper(field);
        }
        else if (fieldType == Integer.class || fieldType == int.class) {
            helper = new IntegerFieldHelper(field);
        }
        else if (fieldType == Double.class || fieldType == double.class) {
            helper = new NumberFieldHelper(field);
        }
        else if (BigDecimal.class.isAssignableFrom(fieldType)) {
            helper = new BigDecimalFieldHelper(field);
        }
        else if (fieldType.getName().endsWith(LOCALIZED_STRING_CLASS_NAME)) {
            helper = new LocalizedTextFieldHelper(field);
        }
        else if (LocalDateTime.class.isAssignableFrom(fieldType)) {
            helper = new DateTimePickerHelper(field);
        }
        else if (LocalDate.class.isAssignableFrom(fieldType)) {
            helper = new DatePickerHelper(field);
        }
        else if (fieldType.getName().endsWith(BINARY_RESOURCE_CLASS_NAME)) {
            helper = new BinaryResourceFieldHelper(field);
        }
        else if (this.baseModelClass.isAssignableFrom(fieldType)) {
            final boolean isInCollection = this.isInCollection(field);
            if (isInCollection) {
                helper = new ModelMultiComboBoxHelper(field);
            }
            else {
                helper = new ModelComboBoxHelper(field);
            }
        }
        else if (fieldType.isEnum()) {
            helper = new EnumComboBoxHelper(field);
        }
        else if (this.isEmail(fieldType)) {
            helper = new EmailHelper(field);
        }
        else {
            helper = new UnknownFieldHelper(field);
        }
        return helper;
    }

    /**
     * A helper for the creation of a model field to add to the details layout.
     *
     */
    abstract class FieldHelper {

        /**
         * The reflected model field drives every name the helper produces: the component field,
         * the add method, the i18n key and the getter and setter used in the binding.
         */
        protected final Field field;

        FieldHelper(final Field field) {
            this.field = field;
        }

        Field getField() {
            return this.field;
        }

        /**
         * For a model field firstName this gives firstNameField, used both as the generated
         * field's name and as the sort key in createSource.
         */
        String getFieldName() {
            return String.format("%sField",  this.field.getName());
        }

        /**
         * Every component field is emitted as private with an explicit null initializer; the add
         * method assigns the real component.
         */
        FieldSpec createField() {
            final TypeName fieldSpecClass = this.getFieldType();
            final String fieldName = this.getFieldName();

            final FieldSpec fieldSpec = FieldSpec.builder(fieldSpecClass, fieldName, Modifier.PRIVATE)
                .initializer("null")
                .build();
            return fieldSpec;
        }

        /**
         * Builds the whole private add method for this field, including creation, required
         * marking, placement on formLayout and binding.
         */
        abstract MethodSpec createMethod(final Class<?> modelClass);

        /**
         * The Vaadin or project component type declared for the generated field; some helpers
         * return a parameterized type.
         */
        abstract TypeName getFieldType();

        /**
         * Returns true if the field is marked as required when mapped as a column in a database table.
         */
        protected boolean isRequired(final Field field) {
            // @Column is checked first and decides alone when present, so @ManyToOne is not
            // consulted on a field that carries both.
            final Column columnAnnotation = field.getAnnotation(Column.class);
            if (columnAnnotation != null) {
                // JPA's nullable defaults to true, so a bare @Column means not required; only
                // nullable = false makes the field required.
                return !columnAnnotation.nullable();
            }
            // JPA's optional defaults to true, so a bare @ManyToOne is not required; only optional
            // = false makes it required.
            final ManyToOne manyToOneAnnotation = field.getAnnotation(ManyToOne.class);
            if (manyToOneAnnotation != null) {
                return !manyToOneAnnotation.optional();
            }
            // A field with neither annotation is never treated as required.
            return false;
        }

        /**
         * Returns an unfinished builder so each subclass can append its own statements before
         * calling build.
         */
        protected MethodSpec.Builder createFieldMethod() {
            // StringUtils.capitalize upper-cases only the first character, so field firstName
            // gives addFirstNameField.
            final String methodName = String.format("add%sField",  StringUtils.capitalize(this.field.getName()));
            return MethodSpec.methodBuilder(methodName)
                    .addModifiers(Modifier.PRIVATE)
                    .addParameter(ModelDetailsLayoutFactory.this.seldaniaFormLayoutClassName, "formLayout", Modifier.FINAL)
                    .addParameter(String.class, "fieldKey", Modifier.FINAL)
                    .addParameter(ModelDetailsLayoutFactory.this.seldaniaComponentColspan, "colspan", Modifier.FINAL);
        }

        /**
         * The setter name is always built as set plus the capitalised field name. The getter name
         * is supplied by the caller because primitive boolean fields use an "is" prefix.
         */
        protected void addBinderBlock(final Builder methodBuilder, final Class<?> modelClass, final String fieldName, final String getterMethodName) {
            // Produces one chained statement, e.g.
            // this.binder.forField(this.nameField).asRequired(...).bind(o -> o.getName(), (o,v) ->
            // o.setName(v)); binder is referenced, not declared, by the generated class.
            final CodeBlock.Builder binderBlock = CodeBlock.builder().add("this.binder.forField(this.$L)\n", fieldName);
            // The asRequired step appears only for required fields and looks up the message
            // required.field with the field's i18n key as its parameter.
            if (this.isRequired(this.field)) {
                binderBlock.add(".asRequired(this.messageSource.getMessageForField($S, $S))\n", "required.field", this.getFieldI18NParameterName(modelClass));
            }
            // The generated model class must have a setter named set plus the capitalized field
            // name and the getter passed in; otherwise the generated source does not compile.
            binderBlock.add(".bind(o -> o.$L(), (o,v) -> o.set$L(v))", getterMethodName, StringUtils.capitalize(this.field.getName()));
            methodBuilder.addStatement(binderBlock.build());
        }

        /**
         * Lower-cases the whole simple name and keeps the field name as is, so Customer.firstName
         * becomes customer.firstName; createSource passes this key to each add call.
         */
        protected String getFieldI18NParameterName(final Class<?> modelClass) {
            return String.format("%s.%s", modelClass.getSimpleName().toLowerCase(), this.field.getName());
        }

    }

    /**
     * Helper for String fields
     */
    class TextFieldHelper extends FieldHelper {

        public TextFieldHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("com.vaadin.flow.component.textfield", "TextField");
        }

        /**
         * Each create method follows the same sequence: build the component through the cast
         * project factory, mark required fields, add it to formLayout with the passed key and
         * colspan, then bind it.
         */
        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // $L inserts the field name and $T the project factory type, which JavaPoet also
            // imports into the generated file.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createTextFieldBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            // setRequiredIndicatorVisible only shows the marker; the validation itself comes from
            // asRequired in the binder block.
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            // The getter name is passed explicitly as get plus the capitalized field name, the
            // same form used by most helpers.
            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for String fields shown as a text area
     */
    class TextAreaHelper extends FieldHelper {

        public TextAreaHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("com.vaadin.flow.component.textfield", "TextArea");
        }

        /**
         * Same sequence as TextFieldHelper, differing only in the TextArea type and the
         * createTextAreaBuilder call.
         */
        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createTextAreaBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for Checkbox fields
     */
    class CheckboxHelper extends FieldHelper {

        public CheckboxHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("com.vaadin.flow.component.checkbox", "Checkbox");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // The builder call is named createCheckBoxBuilder with a capital B, which the project
            // factory class must match exactly.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createCheckBoxBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            // A primitive boolean is read through an "is" getter, e.g. isActive for a field named
            // active; a Boolean, as every other helper, uses "get".
            this.addBinderBlock(builder, modelClass, fieldName, (this.field.getType() == boolean.class ? "is" : "get") + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for Integer fields
     */
    class IntegerFieldHelper extends FieldHelper {

        public IntegerFieldHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("com.vaadin.flow.component.textfield", "IntegerField");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // IntegerField is chosen for both Integer and int fields by createFieldHelper.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createIntegerFieldBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for Double fields
     */
    class NumberFieldHelper extends FieldHelper {

        public NumberFieldHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("com.vaadin.flow.component.textfield", "NumberField");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // NumberField is chosen for both Double and double fields by createFieldHelper.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createNumberFieldBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for BigDecimal fields
     */
    class BigDecimalFieldHelper extends FieldHelper {

        public BigDecimalFieldHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("com.vaadin.flow.component.textfield", "BigDecimalField");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // BigDecimalField is chosen for BigDecimal and anything assignable to it.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createBigDecimalFieldBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for LocalizedString fields
     */
    class LocalizedTextFieldHelper extends FieldHelper {

        public LocalizedTextFieldHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("org.seldania.ui.component", "LocalizedTextField");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // Uses the project's LocalizedTextField component and its builder on the project
            // factory.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createLocalizedTextFieldBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for LocalizedTextArea fields
     */
    class LocalizedTextAreaHelper extends FieldHelper {

        public LocalizedTextAreaHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("org.seldania.ui.component", "LocalizedTextArea");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // Same sequence as LocalizedTextFieldHelper with the LocalizedTextArea component and
            // builder.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createLocalizedTextAreaBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for LocalizedTextEditor fields
     */
    class LocalizedTextEditorHelper extends FieldHelper {

        public LocalizedTextEditorHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("org.seldania.ui.component", "LocalizedTextEditor");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // Same sequence with the LocalizedTextEditor component and builder.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createLocalizedTextEditorBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for LocalDateTime fields
     */
    class DateTimePickerHelper extends FieldHelper {

        public DateTimePickerHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("com.vaadin.flow.component.datetimepicker", "DateTimePicker");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // LocalDateTime fields use a builder named createDateTimeFieldBuilder, while the
            // declared field type is DateTimePicker.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createDateTimeFieldBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for DATE fields
     */
    class DatePickerHelper extends FieldHelper {

        public DatePickerHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("com.vaadin.flow.component.datepicker", "DatePicker");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // LocalDate fields use createDateFieldBuilder, while the declared field type is
            // DatePicker.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createDateFieldBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            // The two settings are exclusive: a required date shows the required marker, an
            // optional date instead gets a clear button so the value can be emptied.
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            else {
                builder.addStatement("this.$L.setClearButtonVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for BinaryResource fields
     */
    class BinaryResourceFieldHelper extends FieldHelper {

        public BinaryResourceFieldHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("org.seldania.ui.component", "BinaryResourceField");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // The BinaryResourceField component is the project's own type, created through its
            // builder on the project factory.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createBinaryResourceFieldBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for model fields
     */
    class ModelComboBoxHelper extends FieldHelper {

        public ModelComboBoxHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            // Parameterized with the referenced model type, e.g. a field of type Country gives
            // ModelComboBox<Country>.
            return ParameterizedTypeName.get(ClassName.get("org.seldania.ui.component", "ModelComboBox"), TypeName.get(this.field.getType()));
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // The referenced model class literal is passed to the builder, e.g.
            // createModelComboBoxBuilder(Country.class).
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createModelComboBoxBuilder($T.class).build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName, this.field.getType());
            // The generated label lambda calls toListString on each item, so the referenced model
            // type must provide that method for the generated source to compile.
            builder.addStatement("this.$L.setItemLabelGenerator(item -> item.toListString())", fieldName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for collection of model fields
     */
    class ModelMultiComboBoxHelper extends FieldHelper {

        /**
         * Element type of the collection, resolved once in the constructor and used for both the
         * field's type argument and the builder's class argument.
         */
        private final Class<?> fieldClass;

        public ModelMultiComboBoxHelper(final Field field) {
            super(field);
            // Resolved through the inherited getFieldClassFromCollection rather than from the
            // field's declared type, which is the collection type itself.
            this.fieldClass = ModelDetailsLayoutFactory.this.getFieldClassFromCollection(this.field);
        }

        @Override
        TypeName getFieldType() {
            // Gives, for example, ModelMultiComboBox<Tag> for a collection of Tag models.
            return ParameterizedTypeName.get(ClassName.get("org.seldania.ui.component", "ModelMultiComboBox"), TypeName.get(this.fieldClass));
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // The binding still uses the collection getter and setter, so the component's value
            // type must match the model's collection type.
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createModelMultiComboBoxBuilder($T.class).build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName, this.fieldClass);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for collection of model fields
     */
    class ModelOneToManyHelper extends FieldHelper {

        /**
         * Element type of the collection held by the parent model, resolved through
         * getFieldClassFromCollection.
         */
        private final Class<?> fieldClass;
        /**
         * The class that declares the field, taken from Field.getDeclaringClass, which can be a
         * superclass of the model class passed to createMethod.
         */
        private final Class<?> declaringClass;

        public ModelOneToManyHelper(final Field field) {
            super(field);
            this.fieldClass = ModelDetailsLayoutFactory.this.getFieldClassFromCollection(this.field);
            this.declaringClass = field.getDeclaringClass();
        }

        @Override
        TypeName getFieldType() {
            return ParameterizedTypeName.get(ClassName.get("org.seldania.ui.component", "ModelOneToMany"), TypeName.get(this.fieldClass));
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            // Explicit type arguments <element, declaring class> are written before the builder
            // call, e.g. <InvoiceLine, Invoice> createModelOneToManyBuilder(InvoiceLine.class).
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).<$T, $T> createModelOneToManyBuilder($T.class).build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName, this.fieldClass, this.declaringClass, this.fieldClass);
            // The parent setter name is set plus the declaring class's capitalized simple name;
            // for declaring class Invoice the element must offer setInvoice, which here receives
            // the layout's current target object.
            builder.addStatement("this.$L.setParentSetter((o, v) -> o.set$L(this.getTargetObject()))",
                    fieldName, StringUtils.capitalize(this.declaringClass.getSimpleName()));
            // New elements are added straight into the parent's collection through the field's
            // getter, e.g. this.getTargetObject().getLines().add(o) for field lines.
            builder.addStatement("this.$L.setAddToParent((o, v) -> this.getTargetObject().get$L().add(o))",
                    fieldName, StringUtils.capitalize(this.field.getName()));
            // No required indicator is set here; a required mapping still gets asRequired through
            // addBinderBlock.
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for enumerated fields
     */
    class EnumComboBoxHelper extends FieldHelper {

        public EnumComboBoxHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            // Parameterized with the enum type, e.g. ComboBox<Status>, and the same class literal
            // is passed to createEnumComboBoxBuilder.
            return ParameterizedTypeName.get(ClassName.get("com.vaadin.flow.component.combobox", "ComboBox"), TypeName.get(this.field.getType()));
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createEnumComboBoxBuilder($T.class).build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName, this.field.getType());
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            this.addBinderBlock(builder, modelClass, fieldName, "get" + StringUtils.capitalize(this.field.getName()));

            return builder.build();
        }

    }

    /**
     * Helper for email fields
     */
    class EmailHelper extends FieldHelper {

        EmailHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("com.vaadin.flow.component.textfield", "EmailField");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            final String fieldName = this.getFieldName();
            final Builder builder = this.createFieldMethod();
            builder.addStatement("this.$L = (($T) this.componentBuilderFactory).createEmailFieldBuilder().build()",
                    fieldName, ModelDetailsLayoutFactory.this.projectComponentBuilderFactoryClassName);
            if (this.isRequired(this.field)) {
                builder.addStatement("this.$L.setRequiredIndicatorVisible(true)", fieldName);
            }
            builder.addStatement("formLayout.addFormComponent(this.$L, fieldKey, colspan)", fieldName);

            // The converter maps an empty input to null and any other text to a new instance of
            // the inherited emailClass built from it; back to the UI, null becomes an empty string
            // and a value shows its getValue result.
            final CodeBlock.Builder binderBlock = CodeBlock.builder().add("this.binder.forField(this.$L)\n", fieldName)
                .add(".withConverter((v -> v.isEmpty() ? null : new $T(v)), e -> e == null ? \"\" : e.getValue())\n", ModelDetailsLayoutFactory.this.emailClass);
            // asRequired is added after withConverter in the chain, with the same message key and
            // field i18n key as in addBinderBlock.
            if (this.isRequired(this.field)) {
                binderBlock.add(".asRequired(this.messageSource.getMessageForField($S, $S))\n", "required.field", this.getFieldI18NParameterName(modelClass));
            }
            // Uses get plus the capitalized name for the getter, like the shared binder block; the
            // binding is built here because addBinderBlock has no converter step.
            binderBlock.add(".bind(o -> o.get$L(), (o,v) -> o.set$L(v))", StringUtils.capitalize(this.field.getName()), StringUtils.capitalize(this.field.getName()));
            builder.addStatement(binderBlock.build());

            return builder.build();
        }

    }

    /**
     * Helper for unknown field types
     */
    class UnknownFieldHelper extends FieldHelper {

        public UnknownFieldHelper(final Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            // Declares the generated field as java.lang.Object.
            return ClassName.get("java.lang", "Object");
        }

        @Override
        MethodSpec createMethod(final Class<?> modelClass) {
            // The generated add method keeps the three standard parameters but its body is only a
            // comment with the field name and type; it creates, places and binds no component, so
            // the generated field keeps its null initializer.
            final Builder builder = this.createFieldMethod();
            return builder
                .addComment("TODO: field type not processed yet (field name: $L, type: $T)", this.field.getName(), this.field.getType())
                .build();
        }

    }

}
