/*
 * Registers the Seldania Framework code-generation tasks on a Gradle project when the plugin is
 * applied. Each generator task is created from its task class under a fixed name and made to
 * depend on compileJava, so project classes are compiled before any generator runs. Three
 * aggregate tasks without actions then chain the generators: one for search, one for CRUD web
 * services, and one for the whole model set, which also includes the other two aggregates.
 */
package org.seldania.framework;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.seldania.framework.task.CreateAppSkeletonTask;
import org.seldania.framework.task.CreateCrudControllerInterfaceTask;
import org.seldania.framework.task.CreateCrudControllerTask;
import org.seldania.framework.task.CreateModelBuildersTask;
import org.seldania.framework.task.CreateModelDetailsLayoutsTask;
import org.seldania.framework.task.CreateModelDtosTask;
import org.seldania.framework.task.CreateModelI18NPropertiesTask;
import org.seldania.framework.task.CreateModelLayoutDefsTask;
import org.seldania.framework.task.CreateModelMenuItemsTask;
import org.seldania.framework.task.CreateModelRepositoriesTask;
import org.seldania.framework.task.CreateModelSearchLayoutsTask;
import org.seldania.framework.task.CreateModelSearchSpecificationsTask;

public class SeldaniaFrameworkPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {

        // findByName returns null when no task of that name exists; this one reference is passed
        // to every dependsOn call below.
        Task compileJava = project.getTasks().findByName("compileJava");

        //
        // Grouped tasks
        //

        Task createAppSkeleton = project.getTasks().create("createAppSkeleton", CreateAppSkeletonTask.class);
        // createAppSkeleton is not a dependency of any aggregate task below, so it only runs when
        // invoked by name.
        createAppSkeleton.dependsOn(compileJava);

        Task createModelBuilders = project.getTasks().create("createModelBuilders", CreateModelBuildersTask.class);
        createModelBuilders.dependsOn(compileJava);

        Task createModelRepositories = project.getTasks().create("createModelRepositories", CreateModelRepositoriesTask.class);
        // createModelRepositories is likewise left out of createAllModelStuff and runs only when
        // named directly.
        createModelRepositories.dependsOn(compileJava);

        // The Gradle name is the string argument, which here drops the 'Model' part of the
        // variable name, as do the next five tasks; command lines must use these strings, not the
        // variable names.
        Task createModelMenuItems = project.getTasks().create("createMenuItems", CreateModelMenuItemsTask.class);
        createModelMenuItems.dependsOn(compileJava);

        Task createModelLayoutDefs = project.getTasks().create("createLayoutDefs", CreateModelLayoutDefsTask.class);
        createModelLayoutDefs.dependsOn(compileJava);

        Task createModelDetailsLayouts = project.getTasks().create("createDetailsLayouts", CreateModelDetailsLayoutsTask.class);
        createModelDetailsLayouts.dependsOn(compileJava);

        Task createModelI18NProperties = project.getTasks().create("createI18NProperties", CreateModelI18NPropertiesTask.class);
        createModelI18NProperties.dependsOn(compileJava);

        Task createModelSearchSpecifications = project.getTasks().create("createSearchSpecifications", CreateModelSearchSpecificationsTask.class);
        createModelSearchSpecifications.dependsOn(compileJava);

        Task createModelSearchLayouts = project.getTasks().create("createSearchLayouts", CreateModelSearchLayoutsTask.class);
        createModelSearchLayouts.dependsOn(compileJava);

        // Unlike the previous six tasks, this one keeps 'Model' in its Gradle name.
        Task createModelDtos = project.getTasks().create("createModelDtos", CreateModelDtosTask.class);
        createModelDtos.dependsOn(compileJava);

        Task createCrudControllerInterfaces = project.getTasks().create("createCrudControllerInterfaces", CreateCrudControllerInterfaceTask.class);
        createCrudControllerInterfaces.dependsOn(compileJava);

        Task createCrudControllers = project.getTasks().create("createCrudControllers", CreateCrudControllerTask.class);
        createCrudControllers.dependsOn(compileJava);

        //
        // Aux tasks
        //

        Task createSearch = project.getTasks().create("createSearchTask");
        // The aux tasks have no action of their own; they exist only to pull in their
        // dependencies, and the group lists them under one heading in Gradle's task listing.
        createSearch.setGroup("Seldania Framework model grouped");
        createSearch.setDescription("Executes both 'createSearchSpecifications' and 'createSearchLayouts' tasks");
        // dependsOn sets no order between the two tasks, so Gradle may run them in either order
        // once compileJava is done.
        createSearch.dependsOn(createModelSearchSpecifications, createModelSearchLayouts);

        Task createCrudWebServices = project.getTasks().create("createCrudWebServices");
        createCrudWebServices.setGroup("Seldania Framework model grouped");
        createCrudWebServices.setDescription("Executes both 'createCrudControllers' and 'createCrudControllerInterfaces' tasks");
        createCrudWebServices.dependsOn(createCrudControllerInterfaces, createCrudControllers);

        Task createAllModelStuff = project.getTasks().create("createAllModelStuff");
        createAllModelStuff.setGroup("Seldania Framework model grouped");
        createAllModelStuff.setDescription("Executes all 'Seldania Framework model' tasks");
        // createSearch and createCrudWebServices are aggregates themselves, so this task
        // transitively pulls in every generator except createAppSkeleton and
        // createModelRepositories.
        createAllModelStuff.dependsOn(createModelBuilders, createModelMenuItems, createModelLayoutDefs,
                createModelDetailsLayouts, createModelI18NProperties, createSearch, createModelDtos, createCrudWebServices);
    }

}
