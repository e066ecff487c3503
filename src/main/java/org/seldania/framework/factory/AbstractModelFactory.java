/*
 * Provides the shared base for source generators that inspect compiled model classes through a
 * given class loader and emit Java source with JavaPoet. The constructor resolves three framework
 * value types so that subclasses can classify classes by assignability. Subclasses implement
 * createSource and build on helpers that load a model by name, select its persisted fields,
 * resolve element types of array and collection fields, and render a TypeSpec to text.
 */
package org.seldania.framework.factory;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.TypeSpec;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.reflections.ReflectionUtils;

public abstract class AbstractModelFactory {

    public static final String LOCALIZED_STRING_CLASS_NAME = "LocalizedString";
    public static final String BINARY_RESOURCE_CLASS_NAME = "BinaryResource";

    private static final String CATEGORY_CLASS_NAME = "org.seldania.model.entity.Category";
    private static final String EMAIL_CLASS_NAME = "org.seldania.model.valueobjects.Email";
    private static final String IBAN_CLASS_NAME = "org.seldania.model.valueobjects.IBAN";

    protected final URLClassLoader classLoader;

    private final Class<?> categoryClass;
    protected final Class<?> emailClass;
    protected final Class<?> ibanClass;

    /**
     * The value types are resolved once, through the same loader as the models, because
     * isAssignableFrom only matches classes from one loader; a same-named class from another
     * loader would not match.
     */
    public AbstractModelFactory(URLClassLoader classLoader) {
        this.classLoader = classLoader;
        this.categoryClass = ReflectionUtils.forName(CATEGORY_CLASS_NAME, this.classLoader);
        this.emailClass = ReflectionUtils.forName(EMAIL_CLASS_NAME, this.classLoader);
        this.ibanClass = ReflectionUtils.forName(IBAN_CLASS_NAME, this.classLoader);
    }

    protected boolean isAbstract(Class<?> modelClass) {
        return Modifier.isAbstract(modelClass.getModifiers());
    }

    protected boolean isCategory(Class<?> clazz) {
        return this.categoryClass.isAssignableFrom(clazz);
    }

    protected boolean isEmail(Class<?> clazz) {
        return this.emailClass.isAssignableFrom(clazz);
    }

    protected boolean isIBAN(Class<?> clazz) {
        return this.ibanClass.isAssignableFrom(clazz);
    }

    protected Class<?> getModelClass(String modelClassName) {
        return ReflectionUtils.forName(modelClassName, this.classLoader);
    }

    protected Set<Field> getInstanceFields(Class<?> modelClass) {
        return this.getInstanceFields(modelClass, true);
    }

    @SuppressWarnings("unchecked")
    protected Set<Field> getInstanceFields(Class<?> modelClass, boolean excludeCategoryFields) {
        final Set<Field> instanceFields = ReflectionUtils.getAllFields(modelClass,
                field -> !Modifier.isStatic(field.getModifiers()),
                field -> !Modifier.isTransient(field.getModifiers()),
                field -> !field.isAnnotationPresent(Transient.class),
                field -> !field.getName().equals("id"),
                field -> !field.getName().equals("version"));
        // For Category and its subclasses, name and description are also dropped unless the caller
        // passes false; for example, a subclass with fields name, description and color yields
        // only color.
        if (excludeCategoryFields && isCategory(modelClass)) {
            return instanceFields.stream()
                    .filter(field -> !field.getName().equals("name"))
                    .filter(field -> !field.getName().equals("description"))
                    .collect(Collectors.toSet());
        }
        return instanceFields;
    }

    /**
     * Renders the type into source text for the given package, indented with tabs and with no
     * imports for java.lang types.
     */
    protected String getSourceCode(String packageName, TypeSpec typeSpec) {
        final JavaFile javaFile = JavaFile.builder(packageName, typeSpec)
                .indent("\t")
                .skipJavaLangImports(true)
                .build();
        StringWriter writer = new StringWriter();
        try {
            javaFile.writeTo(writer);
        } catch (IOException e) {
            // writeTo declares IOException, so it is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

    /**
     * Returns the element type for array and collection fields and the declared type otherwise:
     * String[] gives String, List<Tag> gives Tag, and a Map field, not being a Collection, stays
     * Map.
     */
    protected Class<?> getFieldClass(Field field) {
        Class<?> fieldType = field.getType();

        if (fieldType.isArray()) {
            fieldType = fieldType.getComponentType();
        } else {
            if (Collection.class.isAssignableFrom(fieldType)) {
                fieldType = getFieldClassFromCollection(field);
            }
        }
        return fieldType;
    }

    protected Class<?> getFieldClassFromCollection(Field field) {
        final Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            // Takes the first type argument. When that argument is not a plain class, such as a
            // wildcard or a nested parameterized type, the cast throws ClassCastException.
            return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        throw new RuntimeException("Collection without generic type:" + field);
    }

    protected boolean isInCollection(Field field) {
        return Collection.class.isAssignableFrom(field.getType());
    }

    public abstract String createSource(String modelClassName);

    /**
     * Receives a model class and a field and returns the I18N property name for that instance field.
     * It will be usually based on the entity table name and the field name.
     *
     * @param modelClass The entity to which the field belongs
     * @param field      The field which will generate the property name
     * @return The name of the I18N property for that model class field
     */
    public String getFieldI18NParameterName(Class<?> modelClass, Field field) {
        // The key joins the lower-cased simple class name and the field name, so Product.price
        // gives product.price.
        String tableName = modelClass.getSimpleName().toLowerCase();
        // The name and description of any Category subclass share the category prefix, so
        // Brand.name gives category.name while Brand.country gives brand.country.
        if (isCategory(modelClass) && ("name".equals(field.getName()) || "description".equals(field.getName()))) {
            tableName = "category";
        }
        return String.format("%s.%s", tableName, field.getName());
    }

    protected AnnotationSpec createSuppressWarningsAnnotationSpec(String value) {
        return AnnotationSpec.builder(ClassName.get("java.lang", "SuppressWarnings"))
                .addMember("value", "$S", value)
                .build();
    }

}
