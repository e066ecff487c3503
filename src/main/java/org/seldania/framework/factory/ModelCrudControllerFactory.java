/*
 * Generates the source of a Spring REST controller for one model class, given the packages for its
 * DTO and its controller. createSource loads the model and derives the controller, interface and
 * DTO names from its simple name. It then builds the method list and wraps it in a public class
 * that extends ServiceController and implements the interface. The emitted methods rely on the
 * superclass for service lookup and DTO conversion, and their mappings sit under the class-level
 * /api prefix.
 */
package org.seldania.framework.factory;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.Modifier;

public class ModelCrudControllerFactory extends AbstractModelFactory {

    public static final String CONTROLLER_CLASS_SUFFIX = "Controller";

    private final Class<?> baseModelClass;
    private final String baseDtoPackage;
    private final String baseControllerPackage;

    public ModelCrudControllerFactory(URLClassLoader classLoader, Class<?> baseModelClass, String baseDtoPackage,
                                      String baseControllerPackage) {
        super(classLoader);
        this.baseModelClass = baseModelClass;
        this.baseDtoPackage = baseDtoPackage;
        this.baseControllerPackage = baseControllerPackage;
    }

    /**
     * For model Product with DTO package p.dto and controller package p.web, this yields
     * p.web.ProductController, which implements p.web.ProductControllerInterface and exchanges
     * p.dto.ProductDto.
     */
    @Override
    public String createSource(String modelClassName) {
        final Class<?> modelClass = this.getModelClass(modelClassName);
        final ClassName controllerClassName = ClassName.get(this.baseControllerPackage, this.getControllerClassName(modelClass));
        final ClassName interfaceClassName = ClassName.get(this.baseControllerPackage, this.getControllerInterfaceClassName(modelClass));
        final ClassName crudDtoClassName = ClassName.get(this.baseDtoPackage, this.getCrudDtoClassName(modelClass));

        final List<MethodSpec> methods = createMethods(modelClass, crudDtoClassName);
        // ServiceController is referenced only by name, so it is never loaded here. The generated
        // class extends it and inherits getService(Class) and convertToDto from it.
        final ClassName superclassTypeName = ClassName.get("org.seldania.web.services.controller", "ServiceController");

        // Method paths below are relative to the /api mapping, so the Product list is served at
        // /api/products.
        final TypeSpec typeSpec = TypeSpec.classBuilder(controllerClassName)
                .addAnnotation(AnnotationSpec.builder(ClassName.get("org.springframework.web.bind.annotation", "CrossOrigin"))
                        .addMember("origins", "$S", "*")
                        .addMember("maxAge", "$L", 3600)
                        .build())
                .addAnnotation(ClassName.get("org.springframework.web.bind.annotation", "RestController"))
                .addAnnotation(AnnotationSpec.builder(ClassName.get("org.springframework.web.bind.annotation", "RequestMapping"))
                        .addMember("value", "$S", "/api")
                        .build())
                .addModifiers(Modifier.PUBLIC)
                .superclass(superclassTypeName)
                .addSuperinterface(interfaceClassName)
                .addMethods(methods)
                .build();
        // The file's package is the controller package, the same one the interface ClassName uses,
        // so the generated file needs no import for the interface.
        return this.getSourceCode(controllerClassName.packageName(), typeSpec);
    }

    /**
     * Methods appear in the generated class in the order they are added here: the four endpoints
     * first, then the private helpers convertToEntity and getService.
     */
    private List<MethodSpec> createMethods(Class<?> modelClass, ClassName crudDtoClassName) {
        final List<MethodSpec> methods = new ArrayList<>();

        this.createGetMethod(methods, modelClass, crudDtoClassName);
        this.createPostMethod(methods, modelClass, crudDtoClassName);
        this.createPutMethod(methods, modelClass, crudDtoClassName);
        this.createDeleteMethod(methods, modelClass, crudDtoClassName);
        this.createConvertToEntityMethod(methods, modelClass, crudDtoClassName);
        this.createGetServiceMethod(methods, modelClass);

        return methods;
    }

    private void createGetMethod(List<MethodSpec> methods, Class<?> modelClass, ClassName crudDtoClassName) {
        // For Product this is List<ProductDto>, and JavaPoet adds the java.util.List import when
        // the file is written.
        final TypeName listOfDto = ParameterizedTypeName.get(ClassName.get("java.util", "List"), crudDtoClassName); // List<crudDto>
        // findAll loads every entity through the generated getService and passes the list to the
        // inherited convertToDto, together with both class literals.
        final MethodSpec.Builder builder = MethodSpec.methodBuilder("findAll")
                .addAnnotation(Override.class)
                .addAnnotation(AnnotationSpec.builder(ClassName.get("org.springframework.web.bind.annotation", "GetMapping"))
                        .addMember("value", "$S", this.getMethodPath(modelClass))
                        .build())
                .addModifiers(Modifier.PUBLIC)
                .returns(listOfDto)
                .addStatement("final $T elements = this.getService().findAll()", ParameterizedTypeName.get(ClassName.get("java.util", "List"), // List<entity>
                        ClassName.get(modelClass)))
                .addStatement("return this.convertToDto(elements, $T.class, $T.class)", modelClass, crudDtoClassName);
        methods.add(builder.build());
    }

    /**
     * create converts the request body into an entity and saves it. No return type is set, so the
     * generated method is void and sends no body.
     */
    private void createPostMethod(List<MethodSpec> methods, Class<?> modelClass, ClassName crudDtoClassName) {
        final MethodSpec.Builder builder = MethodSpec.methodBuilder("create")
                .addAnnotation(Override.class)
                .addAnnotation(AnnotationSpec.builder(ClassName.get("org.springframework.web.bind.annotation", "PostMapping"))
                        .addMember("value", "$S", this.getMethodPath(modelClass))
                        .build())
                .addModifiers(Modifier.PUBLIC)
                .addParameter(ParameterSpec.builder(crudDtoClassName, "dto", Modifier.FINAL)
                        .addAnnotation(ClassName.get("org.springframework.web.bind.annotation", "RequestBody"))
                        .build())
                .addStatement("final $T item = this.convertToEntity(dto)", ClassName.get(modelClass))
                .addStatement("this.getService().save(item)");
        methods.add(builder.build());
    }

    /**
     * update matches create apart from its path. It is mapped to /products/{id}, but the id saved
     * is the one inside the DTO, which convertToEntity copies.
     */
    private void createPutMethod(List<MethodSpec> methods, Class<?> modelClass, ClassName crudDtoClassName) {
        final MethodSpec.Builder builder = MethodSpec.methodBuilder("update")
                .addAnnotation(Override.class)
                .addAnnotation(AnnotationSpec.builder(ClassName.get("org.springframework.web.bind.annotation", "PutMapping"))
                        .addMember("value", "$S", this.getMethodPathWithId(modelClass))
                        .build())
                .addModifiers(Modifier.PUBLIC)
                .addParameter(ParameterSpec.builder(crudDtoClassName, "dto", Modifier.FINAL)
                        .addAnnotation(ClassName.get("org.springframework.web.bind.annotation", "RequestBody"))
                        .build())
                .addStatement("final $T item = this.convertToEntity(dto)", ClassName.get(modelClass))
                .addStatement("this.getService().save(item)");
        methods.add(builder.build());
    }

    /**
     * delete reads the id from the path and asks the service for an entity reference with that id.
     * It then passes the reference to delete as a one-element list.
     */
    private void createDeleteMethod(List<MethodSpec> methods, Class<?> modelClass, ClassName crudDtoClassName) {
        final MethodSpec.Builder builder = MethodSpec.methodBuilder("delete")
                .addAnnotation(Override.class)
                .addAnnotation(AnnotationSpec.builder(ClassName.get("org.springframework.web.bind.annotation", "DeleteMapping"))
                        .addMember("value", "$S", this.getMethodPathWithId(modelClass))
                        .build())
                .addModifiers(Modifier.PUBLIC)
                .addParameter(ParameterSpec.builder(Long.class, "id", Modifier.FINAL)
                        .addAnnotation(ClassName.get("org.springframework.web.bind.annotation", "PathVariable"))
                        .build())
                .addStatement("final $T item = this.getService().createReference(id)", ClassName.get(modelClass))
                .addStatement("this.getService().delete($T.singletonList(item))", ClassName.get("java.util", "Collections"));
        methods.add(builder.build());
    }

    private void createConvertToEntityMethod(List<MethodSpec> methods, Class<?> modelClass, ClassName crudDtoClassName) {
        final CodeBlock codeBlock = CodeBlock.builder()
                .add("final $L item = new $L();\n", modelClass.getSimpleName(), modelClass.getSimpleName())
                .add("item.setId(dto.getId());\n")
                .add("item.setVersion(dto.getVersion());\n")
                .add("// TODO Add code needed to convert DTO to entity\n")
                .add("return item;\n")
                .build();

        final MethodSpec.Builder builder = MethodSpec.methodBuilder("convertToEntity")
                .addModifiers(Modifier.PRIVATE)
                .addParameter(crudDtoClassName, "dto", Modifier.FINAL)
                .returns(modelClass)
                .addCode(codeBlock);
        methods.add(builder.build());
    }

    /**
     * Emits a private getService() typed as BasicModelEntityService<Product, Long> that delegates
     * to the inherited getService(Class). The endpoint bodies above call this no-argument form.
     */
    private void createGetServiceMethod(List<MethodSpec> methods, Class<?> modelClass) {
        final MethodSpec.Builder builder = MethodSpec.methodBuilder("getService")
                .addModifiers(Modifier.PRIVATE)
                .returns(ParameterizedTypeName.get(ClassName.get("org.seldania.services.impl", "BasicModelEntityService"),
                        TypeName.get(modelClass), TypeName.get(Long.class)))
                .addStatement("return this.getService($T.class)", modelClass);
        methods.add(builder.build());
    }

    /**
     * Each of these names appends a fixed suffix to the simple name: Product gives
     * ProductController, ProductDto and ProductControllerInterface.
     */
    private String getControllerClassName(Class<?> modelClass) {
        return modelClass.getSimpleName() + ModelCrudControllerFactory.CONTROLLER_CLASS_SUFFIX;
    }

    private String getCrudDtoClassName(Class<?> modelClass) {
        return modelClass.getSimpleName() + "Dto";
    }

    private String getControllerInterfaceClassName(Class<?> modelClass) {
        return modelClass.getSimpleName() + "ControllerInterface";
    }

    /**
     * Lower-cases the simple name and appends a literal s: Product gives /products and OrderLine
     * gives /orderlines.
     */
    private String getMethodPath(Class<?> modelClass) {
        return String.format("/%ss", modelClass.getSimpleName().toLowerCase());
    }

    /**
     * Appends the path variable segment, for example /products/{id}.
     */
    private String getMethodPathWithId(Class<?> modelClass) {
        return String.format("%s/{id}", this.getMethodPath(modelClass));
    }
}
