/*
 * Generates Java source for a DTO class that mirrors the instance fields of one model class. Each
 * field is given a FieldHelper subtype based on its type, and the subtype decides the DTO field's
 * type and name. The helpers are sorted by model field name and then emit a private field plus a
 * getter and setter. The class extends either ModelDto or CategoryDto, depending on isCategory.
 * Inherited helpers from AbstractModelFactory resolve classes, list fields and render the source.
 */
package org.seldania.framework.factory;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.lang.reflect.Field;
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

public class ModelDtoFactory extends AbstractModelFactory {

    /**
     * Appended to a model's simple name to name its DTO; ModelCrudControllerInterfaceFactory and
     * the model-reference helpers use it too, so a field typed Author always maps to AuthorDto.
     */
    public final static String DTO_CLASS_SUFFIX = "Dto";

    /**
     * Any field whose type is assignable to this class is treated as a reference to another model
     * and mapped to that model's DTO.
     */
    private final Class<?> baseModelClass;
    private final String baseDtoPackage;

    public ModelDtoFactory(URLClassLoader classLoader, Class<?> baseModelClass, String baseDtoPackage) {
        super(classLoader);
        this.baseModelClass = baseModelClass;
        this.baseDtoPackage = baseDtoPackage;
    }

    @Override
    public String createSource(String modelClassName) {
        Class<?> modelClass = getModelClass(modelClassName);

        ClassName dtoClassName = ClassName.get(this.baseDtoPackage, getDtoClassName(modelClass));

        Set<Field> instanceFields = getInstanceFields(modelClass);
        // Sorting uses the model field name, not the DTO field name, so a binary field photo
        // renamed photoId still sorts as photo; this keeps the generated field and accessor order
        // stable whatever order getInstanceFields returns.
        List<FieldHelper> instanceFieldHelpers = instanceFields
                .stream()
                .map(field -> createFieldHelpers(field))
                .flatMap(Collection::stream)
                .sorted((FieldHelper h1, FieldHelper h2) -> h1.getInstanceFieldName().compareTo(h2.getInstanceFieldName()))
                .collect(Collectors.toList());

        List<FieldSpec> fields = new ArrayList<>();
        List<MethodSpec> methods = new ArrayList<>();
        // Each helper adds its field to fields and its two accessors to methods, so all fields
        // come first and then the accessors in the same sorted order.
        processInstanceFields(instanceFieldHelpers, fields, methods, modelClass);

        ClassName superclassTypeName = ClassName.get("org.seldania.web.services.dto", "ModelDto");

        // Only the superclass changes for categories; fields and methods are the same either way.
        if (isCategory(modelClass)) {
            superclassTypeName = ClassName.get("org.seldania.web.services.dto", "CategoryDto");
        }

        TypeSpec typeSpec =
                TypeSpec.classBuilder(dtoClassName)
                        .addModifiers(Modifier.PUBLIC)
                        .superclass(superclassTypeName)
                        .addFields(fields)
                        .addMethods(methods)
                        .build();
        return getSourceCode(dtoClassName.packageName(), typeSpec);
    }

    private void processInstanceFields(List<FieldHelper> instanceFieldHelpers, List<FieldSpec> fields, List<MethodSpec> methods, Class<?> modelClass) {
        instanceFieldHelpers.forEach(fieldHelper -> processInstanceField(fieldHelper, fields, methods, modelClass));
    }

    private void processInstanceField(FieldHelper fieldHelper,
                                      List<FieldSpec> fields,
                                      List<MethodSpec> methods,
                                      Class<?> modelClass) {

        fieldHelper.createField(fields);
        fieldHelper.createGetterAndSetterMethods(methods);
    }

    private String getDtoClassName(Class<?> modelClass) {
        return modelClass.getSimpleName() + DTO_CLASS_SUFFIX;
    }

    // Chooses how each model field is represented in the generated DTO.
    private List<FieldHelper> createFieldHelpers(Field field) {
        // The type comes from the inherited getFieldClass, not directly from field.getType(), so
        // collection fields are classified by the type it reports.
        Class<?> fieldType = this.getFieldClass(field);

        List<FieldHelper> helpers = new ArrayList<>();
        // Branches are tested in order and the first match wins, so String, primitives, Boolean
        // and Number are handled before the name-suffix and model checks.
        if (String.class.isAssignableFrom(fieldType)) {
            helpers.add(new StringFieldHelper(field));
        } else if (fieldType.isPrimitive()) {
            helpers.add(new PrimitiveFieldHelper(field));
        } else if (fieldType == Boolean.class || fieldType == boolean.class) {
            helpers.add(new BooleanFieldHelper(field));
        } else if (Number.class.isAssignableFrom(fieldType)) {
            helpers.add(new NumericFieldHelper(field));
        } else if (fieldType.getName().endsWith(LOCALIZED_STRING_CLASS_NAME)) {
            helpers.add(new StringFieldHelper(field));
        } else if (LocalDateTime.class.isAssignableFrom(fieldType)) {
            helpers.add(new StringFieldHelper(field));
        } else if (LocalDate.class.isAssignableFrom(fieldType)) {
            helpers.add(new StringFieldHelper(field));
        } else if (fieldType.getName().endsWith(BINARY_RESOURCE_CLASS_NAME)) {
            helpers.add(new BinaryResourceFieldHelper(field));
        } else if (this.baseModelClass.isAssignableFrom(fieldType)) {
            boolean isInCollection = this.isInCollection(field);
            if (isInCollection) {
                helpers.add(new ModelCollectionFieldHelper(field));
            } else {
                helpers.add(new ModelFieldHelper(field));
            }
        } else if (fieldType.isEnum()) {
            // Enums are exposed as String.
            helpers.add(new StringFieldHelper(field));
        } else {
            // Anything unmatched still produces a field, typed Object, so generation does not fail
            // on unknown types.
            helpers.add(new UnknownFieldHelper(field));
        }

        return helpers;
    }

    /**
     * Default behaviour copies the model field's declared type and name; subclasses override
     * getFieldType or getDtoFieldName to change the mapping.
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
         * Getter, setter and field names all derive from this, so overriding it renames all three
         * together.
         */
        String getDtoFieldName() {
            return this.getInstanceFieldName();
        }

        /**
         * Each helper adds exactly one private field with no initializer.
         */
        void createField(List<FieldSpec> fields) {
            TypeName fieldSpecClass = this.getFieldType();
            String fieldName = this.getDtoFieldName();
            FieldSpec fieldSpec =
                    FieldSpec
                            .builder(fieldSpecClass, fieldName, Modifier.PRIVATE)
                            .build();
            fields.add(fieldSpec);
        }

        /**
         * TypeName.get on the raw Class loses any generic arguments, so a List<String> field would
         * be emitted as List.
         */
        TypeName getFieldType() {
            return TypeName.get(this.getInstanceField().getType());
        }

        /**
         * The getter is added before the setter.
         */
        void createGetterAndSetterMethods(List<MethodSpec> fieldMethods) {
            fieldMethods.add(this.createGetterMethod());
            fieldMethods.add(this.createSetterMethod());
        }

        MethodSpec createGetterMethod() {
            return MethodSpec
                    .methodBuilder(this.getGetterMethodName())
                    .addModifiers(Modifier.PUBLIC)
                    .returns(this.getFieldType())
                    .addStatement("return this.$L", this.getDtoFieldName())
                    .build();
        }

        MethodSpec createSetterMethod() {
            String parameterName = this.getDtoFieldName();
            return MethodSpec
                    .methodBuilder(this.getSetterMethodName())
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(this.getFieldType(), parameterName, Modifier.FINAL)
                    .addStatement("this.$L = $L", this.getDtoFieldName(), parameterName)
                    .build();
        }

        String getGetterMethodName() {
            // For a field active, capitalize gives getActive and setActive; booleans also use the
            // get prefix, not is.
            return String.format("get%s", StringUtils.capitalize(this.getDtoFieldName()));
        }

        String getSetterMethodName() {
            return String.format("set%s", StringUtils.capitalize(this.getDtoFieldName()));
        }
    }

    class StringFieldHelper extends FieldHelper {

        StringFieldHelper(Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            // Overriding only the type keeps the model field's name, so a LocalDate birthDate
            // becomes String birthDate.
            return ClassName.get("java.lang", "String");
        }
    }

    class PrimitiveFieldHelper extends FieldHelper {

        PrimitiveFieldHelper(Field instanceField) {
            super(instanceField);
        }
    }

    class BooleanFieldHelper extends FieldHelper {

        BooleanFieldHelper(Field instanceField) {
            super(instanceField);
        }
    }

    class NumericFieldHelper extends FieldHelper {

        NumericFieldHelper(Field instanceField) {
            super(instanceField);
        }
    }

    // Binary resources are exposed in the DTO only by their id.
    class BinaryResourceFieldHelper extends FieldHelper {

        BinaryResourceFieldHelper(Field instanceField) {
            super(instanceField);
        }

        @Override
        TypeName getFieldType() {
            return ClassName.get("java.lang", "Long");
        }

        @Override
        String getDtoFieldName() {
            return super.getDtoFieldName() + "Id";
        }
    }

    class ModelFieldHelper extends FieldHelper {

        ModelFieldHelper(Field instanceField) {
            super(instanceField);
        }

        @Override
        TypeName getFieldType() {
            // Always uses the DTO package and the simple name, so referenced models must have
            // their DTOs generated in that package; two models with the same simple name map to
            // the same DTO.
            String packageName = baseDtoPackage;
            String className = this.getInstanceField().getType().getSimpleName() + DTO_CLASS_SUFFIX;
            return ClassName.get(packageName, className);
        }
    }

    class ModelCollectionFieldHelper extends FieldHelper {

        ModelCollectionFieldHelper(Field instanceField) {
            super(instanceField);
        }

        @Override
        TypeName getFieldType() {
            // For a field Set<Author> authors, the element class comes from
            // getFieldClassFromCollection, the raw type stays Set and the result is
            // Set<AuthorDto>; JavaPoet's ClassName.get rejects array and primitive types here.
            Class<?> fieldType = getFieldClassFromCollection(this.getInstanceField());
            String packageName = baseDtoPackage;
            String className = fieldType.getSimpleName() + DTO_CLASS_SUFFIX;
            ClassName rawType = ClassName.get(getInstanceField().getType());
            ClassName argumentType = ClassName.get(packageName, className);
            return ParameterizedTypeName.get(rawType, argumentType);
        }
    }

    class UnknownFieldHelper extends FieldHelper {

        UnknownFieldHelper(Field field) {
            super(field);
        }

        @Override
        TypeName getFieldType() {
            // Object accepts any value, so the setter cannot reject mismatched types.
            return ClassName.get("java.lang", "Object");
        }
    }
}
