/*
 * Generates Java source for a menu-item class for one model. The class is public, annotated with
 * MenuItemComponent, extends ModelMenuItemDef parameterized by the model, and is named after the
 * model plus MenuItem in baseMenuItemPackage. Its only member is a constructor that passes the
 * model's class literal to the superclass, sets the HEART icon unless isCategory reports the model
 * as a category, and sets order 1.
 */
package org.seldania.framework.factory;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.lang.model.element.Modifier;

public class ModelMenuItemFactory extends AbstractModelFactory {

	/**
	 * VaadinIcon is referenced only by name, so it is needed where the generated source compiles,
	 * not by the generator.
	 */
	private static final String VAADIN_ICON_PACKAGE = "com.vaadin.flow.component.icon";
	private static final String VAADIN_ICON_CLASS = "VaadinIcon";

	public static final String MENU_ITEM_ANNOTATION_PACKAGE = "org.seldania.ui.layout.menu";
	public static final String MENU_ITEM_ANNOTATION_NAME = "MenuItemComponent";

	public static final String MENU_ITEM_SUPERCLASS_PACKAGE = "org.seldania.ui.layout.menu";
	public static final String MENU_ITEM_SUPERCLASS_NAME = "ModelMenuItemDef";

	public static final String MENU_ITEM_CLASS_SUFFIX = "MenuItem";

	private final String baseMenuItemPackage;

	private final ClassName annotationClassName;
	private final ClassName superclassName;

	private final ClassName vaadinIconClassName;

	public ModelMenuItemFactory(final URLClassLoader classLoader, final String baseMenuItemPackage) {
		super(classLoader);

		this.baseMenuItemPackage = baseMenuItemPackage;

		this.annotationClassName = ClassName.get(MENU_ITEM_ANNOTATION_PACKAGE, MENU_ITEM_ANNOTATION_NAME);
		this.superclassName = ClassName.get(MENU_ITEM_SUPERCLASS_PACKAGE, MENU_ITEM_SUPERCLASS_NAME);
		this.vaadinIconClassName = ClassName.get(VAADIN_ICON_PACKAGE, VAADIN_ICON_CLASS);
	}

	@Override
	public String createSource(final String modelClassName) {
		final Class<?> modelClass = this.getModelClass(modelClassName);
		final List<MethodSpec> methods = new ArrayList<>();

		this.addConstructor(methods, modelClass);

		final ClassName menuItemClassName = ClassName.get(this.baseMenuItemPackage, this.getMenuItemClassName(modelClass));
		final TypeName superclassTypeName = ParameterizedTypeName.get(this.superclassName, TypeName.get(modelClass));

		final TypeSpec typeSpec = TypeSpec.classBuilder(menuItemClassName)
				.addAnnotation(this.annotationClassName)
				.addModifiers(Modifier.PUBLIC)
				.superclass(superclassTypeName)
				.addMethods(methods)
				.build();

		return this.getSourceCode(menuItemClassName.packageName(), typeSpec);
	}

	private void addConstructor(final List<MethodSpec> methodSpecs, final Class<?> modelClass) {
		// super(...) must stay the first statement of the generated constructor, so the icon and
		// order calls are added after it; for Order the body starts with super(Order.class).
		final MethodSpec.Builder builder = MethodSpec.constructorBuilder()
				.addModifiers(Modifier.PUBLIC)
				.addStatement("super($T.class)", modelClass);
		if (!this.isCategory(modelClass)) {
			builder.addStatement("this.setIcon($T.HEART)", this.vaadinIconClassName);
		}
		// Every generated item gets order 1, whatever the model.
		builder.addStatement("this.setOrder(1)");

		methodSpecs.add(builder.build());
	}

	private String getMenuItemClassName(final Class<?> modelClass) {
		return modelClass.getSimpleName() + MENU_ITEM_CLASS_SUFFIX;
	}
}
