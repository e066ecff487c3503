/*
 * Generates Java source for a public interface that declares four abstract CRUD methods for one
 * model class, each documented with OpenAPI annotations. createSource resolves the model class
 * from its name and derives two names from its simple name: the interface (placed in the
 * controller package) and the DTO it uses (placed in the DTO package). createMethods then builds
 * findAll, create, update and delete in that order. The finished TypeSpec goes to the inherited
 * getSourceCode, and its result is returned as source text.
 */
package org.seldania.framework.factory;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.Modifier;

/**
 * Fields hold only package names and annotation names, so one instance can generate interfaces for
 * many model classes in turn.
 */
public class ModelCrudControllerInterfaceFactory extends AbstractModelFactory {

    /**
     * Appended to the model's simple name; a model Book yields the interface
     * BookControllerInterface.
     */
    public final static String CONTROLLER_INTERFACE_CLASS_SUFFIX = "ControllerInterface";

    private final Class<?> baseModelClass;
    private final String baseDtoPackage;
    private final String baseControllerPackage;
    /**
     * The OpenAPI annotation types are referenced only by package and simple name, so generation
     * does not need them on this classpath, but compiling the generated interface does.
     */
    private final ClassName operationAnnotationClassName;
    private final ClassName parameterAnnotationClassName;
    private final ClassName requestBodyAnnotationClassName;

    public ModelCrudControllerInterfaceFactory(URLClassLoader classLoader,
                                               Class<?> baseModelClass,
                                               String baseDtoPackage,
                                               String baseControllerPackage) {
        super(classLoader);
        this.baseModelClass = baseModelClass;
        this.baseDtoPackage = baseDtoPackage;
        this.baseControllerPackage = baseControllerPackage;

        // Operation documents each method; Parameter and RequestBody document the id and DTO
        // parameters.
        this.operationAnnotationClassName =
                ClassName.get("io.swagger.v3.oas.annotations", "Operation");
        this.parameterAnnotationClassName =
                ClassName.get("io.swagger.v3.oas.annotations",
                        "Parameter");
        this.requestBodyAnnotationClassName =
                ClassName.get("io.swagger.v3.oas.annotations.parameters",
                        "RequestBody");
    }

    @Override
    public String createSource(String modelClassName) {
        // The name is resolved through the inherited getModelClass, which is given the class
        // loader passed to the constructor.
        Class<?> modelClass = getModelClass(modelClassName);

        // For a model Book, this gives the interface baseControllerPackage.BookControllerInterface
        // and the DTO type baseDtoPackage.BookDto.
        ClassName interfaceClassName = ClassName.get(
                this.baseControllerPackage,
                getControllerInterfaceClassName(modelClass));
        ClassName crudDtoClassName = ClassName.get(
                this.baseDtoPackage,
                getCrudDtoClassName(modelClass));

        // The generated interface declares its methods in this list's order.
        List<MethodSpec> methods = createMethods(modelClass, crudDtoClassName);
        TypeSpec typeSpec =
                TypeSpec.interfaceBuilder(interfaceClassName)
                        .addModifiers(Modifier.PUBLIC)
                        .addMethods(methods)
                        .build();
        // The interface's package decides where the generated source belongs.
        return getSourceCode(interfaceClassName.packageName(), typeSpec);
    }

    private List<MethodSpec> createMethods(Class<?> modelClass,
                                           ClassName crudDtoClassName) {
        List<MethodSpec> methods = new ArrayList<>();

        // The order findAll, create, update, delete comes from this call sequence, so reordering
        // these calls reorders the generated methods.
        createGetMethod(methods, modelClass, crudDtoClassName);
        createPostMethod(methods, modelClass, crudDtoClassName);
        createPutMethod(methods, modelClass, crudDtoClassName);
        createDeleteMethod(methods, modelClass, crudDtoClassName);

        return methods;
    }

    private void createGetMethod(List<MethodSpec> methods, Class<?> modelClass, ClassName crudDtoClassName) {

        // The return type is java.util.List parameterized with the DTO type, so JavaPoet emits an
        // import for both.
        TypeName listOfDto = ParameterizedTypeName.get(
                ClassName.get("java.util", "List"),
                crudDtoClassName);
        // ABSTRACT is needed because JavaPoet accepts an interface method only if it is abstract,
        // static or default; this builder adds no body.
        MethodSpec.Builder builder =
                MethodSpec.methodBuilder("findAll")
                        .addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT)
                        .addAnnotation(AnnotationSpec.builder(operationAnnotationClassName)
                                .addMember("summary", "$S",
                                        String.format("Retorna tots els objectes de tipus %s", modelClass.getSimpleName()))
                                .addMember("description", "$S", "").build())
                        .returns(listOfDto);
        methods.add(builder.build());
    }

    private void createPostMethod(List<MethodSpec> methods, Class<?> modelClass, ClassName crudDtoClassName) {

        // No return type is set here, so JavaPoet declares the method void; update and delete are
        // built the same way.
        MethodSpec.Builder builder =
                MethodSpec.methodBuilder("create")
                        .addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT)
                        .addAnnotation(AnnotationSpec.builder(operationAnnotationClassName)
                                .addMember("summary", "$S",
                                        String.format("Crea un nou objecte de tipus %s", modelClass.getSimpleName()))
                                .addMember("description", "$S", "").build())
                        .addParameter(ParameterSpec.builder(crudDtoClassName, "dto", Modifier.FINAL)
                                .addAnnotation(AnnotationSpec.builder(requestBodyAnnotationClassName)
                                        .addMember("description", "$S","DTO amb les dades de creació")
                                        .build())
                                .build());
        methods.add(builder.build());
    }

    private void createPutMethod(List<MethodSpec> methods, Class<?> modelClass, ClassName crudDtoClassName) {

        MethodSpec.Builder builder =
                MethodSpec.methodBuilder("update")
                        .addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT)
                        .addAnnotation(AnnotationSpec.builder(operationAnnotationClassName)
                                .addMember("summary", "$S",
                                        String.format("Modifica un objecte de tipus %s", modelClass.getSimpleName()))
                                .addMember("description", "$S", "").build())
                        .addParameter(ParameterSpec.builder(crudDtoClassName, "dto", Modifier.FINAL)
                                .addAnnotation(AnnotationSpec.builder(requestBodyAnnotationClassName)
                                        .addMember("description", "$S","DTO amb les dades a modificar")
                                        .build())
                                .build());
        methods.add(builder.build());
    }

    private void createDeleteMethod(List<MethodSpec> methods, Class<?> modelClass, ClassName crudDtoClassName) {

        MethodSpec.Builder builder =
                MethodSpec.methodBuilder("delete")
                        .addModifiers(Modifier.PUBLIC, Modifier.ABSTRACT)
                        .addAnnotation(AnnotationSpec.builder(operationAnnotationClassName)
                                .addMember("summary", "$S",
                                        String.format("Elimina un objecte de tipus %s", modelClass.getSimpleName()))
                                .addMember("description", "$S", "").build())
                        .addParameter(ParameterSpec.builder(Long.class, "id", Modifier.FINAL)
                                .addAnnotation(AnnotationSpec.builder(parameterAnnotationClassName)
                                        .addMember("description", "$S", "Id de l'objecte a esborrar")
                                        .build())
                                .build());
        methods.add(builder.build());
    }

    private String getControllerInterfaceClassName(Class<?> modelClass) {
        return modelClass.getSimpleName() + CONTROLLER_INTERFACE_CLASS_SUFFIX;
    }

    private String getCrudDtoClassName(Class<?> modelClass) {
        // Uses the suffix from ModelDtoFactory, so the DTO type named here matches the class name
        // that ModelDtoFactory generates for the same model.
        return modelClass.getSimpleName() + ModelDtoFactory.DTO_CLASS_SUFFIX;
    }
}
