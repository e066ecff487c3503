/*
 * Generates, with JavaPoet, the Java source of a Spring prototype-scoped search specification
 * class for one model class. createSource loads the model class, turns each of its instance fields
 * into one or more FieldHelper objects chosen by the field's type, and sorts them by model field
 * name. Each helper adds a private nullable criterion field, a getter and setter, and a guarded
 * code block to the generated apply(CriteriaBuilder) method. The blocks are collected in a shared
 * list and joined into apply only after every helper has run.
 */
package org.seldania.framework.factory;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.squareup.javapoet.WildcardTypeName;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URLClassLoader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.lang.model.element.Modifier;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Model search specification definition builder. Search specification classes contain the available search criteria for
 * the matching model classes.
 * </p>
 *
 */
public class ModelSearchSpecificationFactory extends AbstractModelFactory {
    /**
     * Appended to the model's simple name, so a model class Order yields a generated class named
     * OrderTableSearchSpecification.
     */
    public static final String SEARCH_SPECIFICATION_CLASS_SUFFIX = "TableSearchSpecification";

    /**
     * Any field whose type is assignable to this class is treated as a reference to another model
     * and searched by equality.
     */
    private final Class<?> baseModelClass;
    /**
     * Package of every generated class, whatever package the model class is in.
     */
    private final String baseSearchSpecificationPackage;

    public ModelSearchSpecificationFactory(URLClassLoader classLoader, Class<?> baseModelClass, String baseSearchSpecificationPackage) {
        super(classLoader);
        this.baseModelClass = baseModelClass;
        this.baseSearchSpecificationPackage = baseSearchSpecificationPackage;
    }

    /**
     * Returns the complete source text and does not compile it.
     */
    @Override
    public String createSource(String modelClassName) {
        final Class<?> modelClass = this.getModelClass(modelClassName);

        final ClassName searchSpecificationClassName = ClassName.get(this.baseSearchSpecificationPackage, this.getSearchSpecificationClassName(modelClass));

        final Set<Field> instanceFields = this.getInstanceFields(modelClass, false);
        // A range-typed field yields two helpers with the same model field name, so both land next
        // to each other. The sort makes generated members follow field-name order, not the
        // iteration order of the field set.
        final List<FieldHelper> instanceFieldHelpers = instanceFields.stream().map(field -> this.createFieldHelpers(field)).flatMap(Collection::stream)
                .sorted((h1, h2) -> h1.getInstanceFieldName().compareTo(h2.getInstanceFieldName())).collect(Collectors.toList());

        final List<FieldSpec> fields = new ArrayList<>();
        final List<MethodSpec> methods = new ArrayList<>();
        final List<MethodSpec> fieldMethods = new ArrayList<>();
        final List<CodeBlock> statements = new ArrayList<>();

        // A single pass fills the field, accessor and statement lists, with each helper appending
        // to all three in the same sorted order.
        this.processInstanceFields(instanceFieldHelpers, fields, fieldMethods, statements, modelClass);

        // The order of adds is the order of the generated source: the constructors first, then the
        // accessors, then apply.
        addConstructors(methods);
        methods.addAll(fieldMethods);
        // Must run after processInstanceFields, because apply's body is built from the statements
        // that step collects.
        this.createApplyMethod(modelClass, methods, statements);

        // The superclass is referenced only by name, so it is not loaded here. The generated code
        // compiles only where that class exists with the constructors and methods the generated
        // code calls.
        final ClassName superclassTypeName = ClassName.get("org.seldania.model.search", "ModelSearchSpecification");

        // The Scope annotation is written as @Scope(BeanDefinition.SCOPE_PROTOTYPE), so the Spring
        // container creates a new specification object each time one is requested.
        TypeSpec typeSpec = TypeSpec.classBuilder(searchSpecificationClassName)
                .addAnnotation(Component.class)
                .addAnnotation(AnnotationSpec.builder(Scope.class).addMember("value", "$T.SCOPE_PROTOTYPE", BeanDefinition.class).build())
                .addModifiers(Modifier.PUBLIC)
                .superclass(superclassTypeName)
                .addFields(fields)
                .addMethods(methods)
                .build();

        return this.getSourceCode(searchSpecificationClassName.packageName(), typeSpec);
    }

    private void processInstanceFields(List<FieldHelper> instanceFieldHelpers, List<FieldSpec> fields, List<MethodSpec> fieldMethods, List<CodeBlock> statements,
            final Class<?> modelClass) {
        instanceFieldHelpers.forEach(fieldHelper -> this.processInstanceField(fieldHelper, fields, fieldMethods, statements, modelClass));
    }

    private void processInstanceField(FieldHelper fieldHelper, List<FieldSpec> fields, List<MethodSpec> fieldMethods, List<CodeBlock> statements,
            final Class<?> modelClass) {
        fieldHelper.createField(fields);
        fieldHelper.createGetterAndSetterMethods(fieldMethods);
        fieldHelper.createApplyStatement(statements);
    }

    /**
     * The generated constructors call super() and super(locale), so the superclass must provide a
     * no-argument constructor and a Locale constructor.
     */
    private void addConstructors(List<MethodSpec> methods) {
        final MethodSpec defaultConstructor = MethodSpec.constructorBuilder()
                .addModifiers(Modifier.PUBLIC)
                .addStatement("super()")
                .build();

        final MethodSpec constructorWithLocale = MethodSpec.constructorBuilder()
                .addModifiers(Modifier.PUBLIC)
                .addParameter(TypeName.get(Locale.class), "locale", Modifier.FINAL)
                .addStatement("super(locale)")
                .build();

        methods.add(defaultConstructor);
        methods.add(constructorWithLocale);
    }

    /**
     * The generated method is public void apply(final CriteriaBuilder<?> cb). With no usable
     * fields, its body is empty.
     */
    private void createApplyMethod(final Class<?> modelClass, List<MethodSpec> methods, List<CodeBlock> statements) {
        final MethodSpec.Builder builder = MethodSpec.methodBuilder("apply")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(ParameterizedTypeName.get(ClassName.get("com.blazebit.persistence", "CriteriaBuilder"), WildcardTypeName.subtypeOf(Object.class)), "cb",
                        Modifier.FINAL);

        // Each block already ends with a blank line, so the criteria appear one after another in
        // sorted field order.
        statements.forEach(statement -> builder.addCode(statement));

        methods.add(builder.build());
    }

    private String getSearchSpecificationClassName(Class<?> modelClass) {
        return modelClass.getSimpleName() + SEARCH_SPECIFICATION_CLASS_SUFFIX;
    }

    /**
     * The order of the checks matters. A type is handled by the first branch it matches, and the
     * localized-string and binary-resource checks compare only the end of the fully qualified
     * class name. Numeric and date types get a From and a To helper. For example, an int field age
     * yields ageFrom (greater-or-equal) and ageTo (less-or-equal), both of type Integer.
     */
    private List<FieldHelper> createFieldHelpers(Field field) {
        final Class<?> fieldType = this.getFieldClass(field);

        final List<FieldHelper> helpers = new ArrayList<>();

        if (String.class.isAssignableFrom(fieldType)) {
            helpers.add(new StringFieldHelper(field));
        } else if (fieldType == Integer.class || fieldType == int.class) {
            helpers.add(new IntegerFieldHelper(field, "From"));
            helpers.add(new IntegerFieldHelper(field, "To"));
        } else if (fieldType == Double.class || fieldType == double.class) {
            helpers.add(new DoubleFieldHelper(field, "From"));
            helpers.add(new DoubleFieldHelper(field, "To"));
        } else if (BigDecimal.class.isAssignableFrom(fieldType)) {
            helpers.add(new BigDecimalFieldHelper(field, "From"));
            helpers.add(new BigDecimalFieldHelper(field, "To"));
        } else if (fieldType.getName().endsWith(LOCALIZED_STRING_CLASS_NAME)) {
            helpers.add(new LocalizedStringHelper(field));
        } else if (LocalDateTime.class.isAssignableFrom(fieldType)) {
            helpers.add(new LocalDateTimeFieldHelper(field, "From"));
            helpers.add(new LocalDateTimeFieldHelper(field, "To"));
        } else if (LocalDate.class.isAssignableFrom(fieldType)) {
            helpers.add(new LocalDateFieldHelper(field, "From"));
            helpers.add(new LocalDateFieldHelper(field, "To"));
        } else if (fieldType.getName().endsWith(BINARY_RESOURCE_CLASS_NAME)) {
            // The helper produces no field, no accessors and no criterion, so such fields are left
            // out of the search.
            helpers.add(new NoFieldHelper(field));
        } else if (this.baseModelClass.isAssignableFrom(fieldType)) {
            // A model reference for which isInCollection is true gets no helper at all, so the
            // returned list is empty and the field contributes nothing.
            boolean isInCollection = this.isInCollection(field);
            if (!isInCollection) {
                helpers.add(new ModelFieldHelper(field));
            }
        } else if (fieldType.isEnum()) {
            helpers.add(new EnumFieldHelper(field));
        } else if (this.isEmail(fieldType)) {
            helpers.add(new EmailFieldHelper(field));
        } else {
            // The fallback still produces a field and accessors typed Object, but no query
            // criterion.
            helpers.add(new UnknownFieldHelper(field));
        }

        return helpers;
    }

    /**
     * Common contract of all helpers. The generated field name and type come from
     * getSearchSpecificationFieldName and getFieldType, and the accessor names are derived from
     * that field name.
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
         * Defaults to the model field's own name; suffixed helpers override it.
         */
        String getSearchSpecificationFieldName() {
            return this.getInstanceFieldName();
        }

        /**
         * Every criterion starts as null, and the generated apply code treats null (or, for text,
         * no text) as not set. For this reason, getFieldType must return a reference type, which
         * is why int and double map to Integer and Double.
         */
        void createField(List<FieldSpec> fields) {
            final TypeName fieldSpecClass = this.getFieldType();
            final String fieldName = this.getSearchSpecificationFieldName();

            FieldSpec fieldSpec = FieldSpec.builder(fieldSpecClass, fieldName, Modifier.PRIVATE)
                    .initializer("null")
                    .build();

            fields.add(fieldSpec);
        }

        abstract TypeName getFieldType();

        void createGetterAndSetterMethods(List<MethodSpec> fieldMethods) {
            fieldMethods.add(this.createGetterMethod());
            fieldMethods.add(this.createSetterMethod());
        }

        MethodSpec createGetterMethod() {
            return MethodSpec.methodBuilder(this.getGetterMethodName())
                    .addModifiers(Modifier.PUBLIC)
                    .returns(this.getFieldType())
                    .addStatement("return this.$L", this.getSearchSpecificationFieldName())
                    .build();
        }

        /**
         * The parameter has the same name as the field, so the generated body writes this.x = x.
         */
        MethodSpec createSetterMethod() {
            final String parameterName = this.getSearchSpecificationFieldName();
            return MethodSpec.methodBuilder(this.getSetterMethodName())
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(this.getFieldType(), parameterName, Modifier.FINAL)
                    .addStatement("this.$L = $L", this.getSearchSpecificationFieldName(), parameterName)
                    .build();
        }

        /**
         * StringUtils.capitalize only upper-cases the first letter, so ageFrom becomes getAgeFrom.
         */
        String getGetterMethodName() {
            return String.format("get%s", StringUtils.capitalize(this.getSearchSpecificationFieldName()));
        }

        String getSetterMethodName() {
            return String.format("set%s", StringUtils.capitalize(this.getSearchSpecificationFieldName()));
        }

        abstract void createApplyStatement(List<CodeBlock> statements);
    }

    /**
     * Adds a fixed suffix to the generated name so that two criteria can be derived from one model
     * field. With the one-argument constructor, the suffix is empty and the name stays unchanged.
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

        public String getFieldNameSuffix() {
            return this.fieldNameSuffix;
        }

        @Override
        String getSearchSpecificationFieldName() {
            // For example, a field price with suffix To becomes priceTo.
            return super.getSearchSpecificationFieldName() + this.fieldNameSuffix;
        }
    }

    class StringFieldHelper extends FieldHelper {
        StringFieldHelper(Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("java.lang", "String");
        }

        /**
         * The generated check uses Spring's org.springframework.util.StringUtils, not the
         * commons-lang3 class imported here, so it is named by ClassName to get the right import
         * in the output. The field name goes in as a string literal ($S). The value is wrapped in
         * % on both sides, so the input ann matches Joanne.
         */
        @Override
        void createApplyStatement(List<CodeBlock> statements) {
            final CodeBlock statement = CodeBlock.builder()
                    .beginControlFlow("if ($T.hasText(this.$L))", ClassName.get("org.springframework.util", "StringUtils"), this.getSearchSpecificationFieldName())
                    .addStatement("cb.where($S).like(false).value($S + this.$L + $S).noEscape()", this.getInstanceFieldName(), "%",
                            this.getSearchSpecificationFieldName(), "%")
                    .endControlFlow()
                    .add("\n")
                    .build();

            statements.add(statement);
        }
    }

    /**
     * Inherits all of the String behaviour unchanged: a String field and a like criterion with
     * surrounding wildcards.
     */
    class EmailFieldHelper extends StringFieldHelper {
        EmailFieldHelper(Field field) {
            super(field);
        }
    }

    /**
     * Searched through a text criterion even though the model type is not a String.
     */
    class LocalizedStringHelper extends FieldHelper {
        LocalizedStringHelper(Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("java.lang", "String");
        }

        /**
         * Unlike the plain string case, the where expression is emitted as code ($L), not as a
         * literal. The generated class builds it at run time with String.format and its own
         * getLocaleCode(). For example, a field title and locale code de give JSON_GET(title,
         * 'de').
         */
        @Override
        void createApplyStatement(List<CodeBlock> statements) {
            final CodeBlock statement = CodeBlock.builder()
                    .beginControlFlow("if ($T.hasText(this.$L))", ClassName.get("org.springframework.util", "StringUtils"), this.getSearchSpecificationFieldName())
                    .addStatement("cb.where($L).like(false).value($S + this.$L + $S).noEscape()",
                            "String.format(\"JSON_GET(" + this.getInstanceFieldName() + ", '%s')\", this.getLocaleCode())", "%",
                            this.getSearchSpecificationFieldName(), "%")
                    .endControlFlow()
                    .add("\n")
                    .build();

            statements.add(statement);
        }
    }

    /**
     * Turns one bound into one comparison. For example, if (this.priceFrom != null)
     * cb.where("price").ge(this.priceFrom) makes both range ends inclusive.
     */
    abstract class InRangeFieldHelper extends FieldWithSuffixHelper {
        private static final String SUFFIX_FROM = "FROM";
        private static final String SUFFIX_TO = "TO";

        private static final String COMPARISON_METHOD_EQ = "eq";
        private static final String COMPARISON_METHOD_LE = "le";
        private static final String COMPARISON_METHOD_GE = "ge";

        public InRangeFieldHelper(Field instanceField, String fieldNameSuffix) {
            super(instanceField, fieldNameSuffix);
        }

        /**
         * The suffix is compared ignoring case, so From maps to ge and To to le. Any other suffix,
         * including an empty one, maps to eq.
         */
        String getComparisonMethod() {
            if (InRangeFieldHelper.SUFFIX_FROM.equalsIgnoreCase(this.getFieldNameSuffix())) {
                return InRangeFieldHelper.COMPARISON_METHOD_GE;
            } else if (InRangeFieldHelper.SUFFIX_TO.equalsIgnoreCase(this.getFieldNameSuffix())) {
                return InRangeFieldHelper.COMPARISON_METHOD_LE;
            } else {
                return InRangeFieldHelper.COMPARISON_METHOD_EQ;
            }
        }

        @Override
        void createApplyStatement(List<CodeBlock> statements) {
            final CodeBlock statement = CodeBlock.builder()
                    .beginControlFlow("if (this.$L != null)", this.getSearchSpecificationFieldName())
                    .addStatement("cb.where($S).$L(this.$L)", this.getInstanceFieldName(), this.getComparisonMethod(), this.getSearchSpecificationFieldName())
                    .endControlFlow()
                    .add("\n")
                    .build();

            statements.add(statement);
        }
    }

    class LocalDateTimeFieldHelper extends InRangeFieldHelper {
        LocalDateTimeFieldHelper(Field field, String fieldNameSuffix) {
            super(field, fieldNameSuffix);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("java.time", "LocalDateTime");
        }
    }

    class LocalDateFieldHelper extends InRangeFieldHelper {
        LocalDateFieldHelper(Field field, String fieldNameSuffix) {
            super(field, fieldNameSuffix);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("java.time", "LocalDate");
        }
    }

    /**
     * Used for both int and Integer model fields; the wrapper type keeps null available as the
     * unset state.
     */
    class IntegerFieldHelper extends InRangeFieldHelper {
        IntegerFieldHelper(Field field, String fieldNameSuffix) {
            super(field, fieldNameSuffix);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("java.lang", "Integer");
        }
    }

    /**
     * Also used for primitive double fields, so the criterion can be null.
     */
    class DoubleFieldHelper extends InRangeFieldHelper {
        DoubleFieldHelper(Field field, String fieldNameSuffix) {
            super(field, fieldNameSuffix);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("java.lang", "Double");
        }
    }

    class BigDecimalFieldHelper extends InRangeFieldHelper {
        BigDecimalFieldHelper(Field field, String fieldNameSuffix) {
            super(field, fieldNameSuffix);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("java.math", "BigDecimal");
        }
    }

    /**
     * The criterion has the model's own enum type and is matched by equality only.
     */
    class EnumFieldHelper extends FieldHelper {
        EnumFieldHelper(Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            // The enum type is taken from the declared field type, not from getFieldClass, so the
            // generated import names that declared type.
            return TypeName.get(this.getInstanceField().getType());
        }

        @Override
        void createApplyStatement(List<CodeBlock> statements) {
            final CodeBlock statement = CodeBlock.builder()
                    .beginControlFlow("if (this.$L != null)", this.getSearchSpecificationFieldName())
                    .addStatement("cb.where($S).eq(this.$L)", this.getInstanceFieldName(), this.getSearchSpecificationFieldName())
                    .endControlFlow()
                    .add("\n")
                    .build();

            statements.add(statement);
        }
    }

    /**
     * Matches a single referenced model object by equality. References inside collections never
     * reach this helper.
     */
    class ModelFieldHelper extends FieldHelper {
        ModelFieldHelper(Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return TypeName.get(this.getInstanceField().getType());
        }

        @Override
        void createApplyStatement(List<CodeBlock> statements) {
            final CodeBlock statement = CodeBlock.builder()
                    .beginControlFlow("if (this.$L != null)", this.getSearchSpecificationFieldName())
                    .addStatement("cb.where($S).eq(this.$L)", this.getInstanceFieldName(), this.getSearchSpecificationFieldName())
                    .endControlFlow()
                    .add("\n")
                    .build();

            statements.add(statement);
        }
    }

    /**
     * Every generation step is a no-op, so getFieldType is never reached through the normal flow
     * of createSource.
     */
    class NoFieldHelper extends FieldHelper {
        NoFieldHelper(Field field) {
            super(field);
        }

        @Override
        void createField(List<FieldSpec> fields) {
        }

        @Override
        void createGetterAndSetterMethods(List<MethodSpec> fieldMethods) {
        }

        @Override
        void createApplyStatement(List<CodeBlock> statements) {
        }

        @Override
        TypeName getFieldType() {
            // Fails loudly if some path tries to produce a field or accessor for an excluded
            // field.
            throw new RuntimeException("Unexpected method execution");
        }
    }

    /**
     * Keeps the value settable on the generated class while leaving the query unchanged.
     */
    class UnknownFieldHelper extends FieldHelper {
        UnknownFieldHelper(Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("java.lang", "Object");
        }

        @Override
        void createApplyStatement(List<CodeBlock> statements) {
            // Emits a comment into the generated apply method that names the model field and its
            // type. $T also adds that type to the generated imports.
            final CodeBlock statement = CodeBlock.builder()
                    .add("// TODO: field type not processed yet (field name: $L, type: $T)\n", this.getInstanceFieldName(), this.instanceField.getType())
                    .add("\n")
                    .build();

            statements.add(statement);
        }
    }
}
