/*
 * Gradle task that generates one search-layout Java source for each model entity in the backoffice
 * UI project. createFactory loads the base model class and hands a ModelSearchLayoutFactory five
 * further settings: the search layout and search specification packages and the component builder
 * factory's package and class name. Only the search layout package determines where files are
 * written. The inherited executeTask runs only when a backoffice UI project path is set.
 */
package org.seldania.framework.task;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.seldania.framework.factory.AbstractModelFactory;
import org.seldania.framework.factory.ModelSearchLayoutFactory;

public class CreateModelSearchLayoutsTask extends AbstractModelTask {

   @Input
   private String baseModelClass;
   @Input
   private String baseSearchLayoutPackage;
   @Input
   private String baseSearchSpecificationPackage;
   @Input
   private String componentBuilderFactoryPackage;
   @Input
   private String componentBuilderFactoryClassName;

   public String getBaseModelClass() {
      return this.baseModelClass;
   }

   public void setBaseModelClass(final String baseModelClass) {
      this.baseModelClass = baseModelClass;
   }

   public String getBaseSearchLayoutPackage() {
      return this.baseSearchLayoutPackage;
   }

   public void setBaseSearchLayoutPackage(final String baseSearchLayoutPackage) {
      this.baseSearchLayoutPackage = baseSearchLayoutPackage;
   }

   public String getBaseSearchSpecificationPackage() {
      return this.baseSearchSpecificationPackage;
   }

   public void setBaseSearchSpecificationPackage(final String baseSearchSpecificationPackage) {
      this.baseSearchSpecificationPackage = baseSearchSpecificationPackage;
   }

   public String getComponentBuilderFactoryPackage() {
      return this.componentBuilderFactoryPackage;
   }

   public void setComponentBuilderFactoryPackage(final String componentBuilderFactoryPackage) {
      this.componentBuilderFactoryPackage = componentBuilderFactoryPackage;
   }

   public String getComponentBuilderFactoryClassName() {
      return this.componentBuilderFactoryClassName;
   }

   public void setComponentBuilderFactoryClassName(final String componentBuilderFactoryClassName) {
      this.componentBuilderFactoryClassName = componentBuilderFactoryClassName;
   }

   @TaskAction
   void performTask() throws ClassNotFoundException, IOException {
      // With no backoffice UI project the task logs an error and does nothing else.
      if (this.getBackofficeUiProjectPath() != null) {
         this.executeTask();
      } else {
         this.getLogger().error("Backoffice UI project is not present");
      }
   }

   @Override
   protected AbstractModelFactory createFactory() {
      try {
         // The argument order must match the constructor: class loader, base model class, then the
         // four strings. A missing base model class is wrapped in a RuntimeException that keeps it
         // as the cause.
         return new ModelSearchLayoutFactory(this.classLoader, this.classLoader.loadClass(this.baseModelClass), this.baseSearchLayoutPackage,
               this.baseSearchSpecificationPackage, this.componentBuilderFactoryPackage, this.componentBuilderFactoryClassName);
      } catch (final ClassNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   protected String createSourceFilePath(final Class<?> entityClass) {
      // Example on Unix: project path /work/ui and package com.acme.ui.search give /work/ui/<main
      // dir>/com/acme/ui/search; the replacement is literal, so every dot becomes a separator.
      final String sourceFilePath = new StringBuilder()
            .append(this.getBackofficeUiProjectPath())
            .append(File.separator)
            .append(DEFAULT_MAIN_DIRECTORY)
            .append(File.separator)
            .append(this.getBaseSearchLayoutPackage().replace(".", File.separator))
            .toString();
      return sourceFilePath;
   }

   @Override
   protected File createSourceFile(final String sourceFilePath, final Class<?> entityClass) {
      // Entity order yields OrderSearchLayout.java, since capitalize uppercases only the first
      // character.
      final String sourceFileName = new StringBuilder()
            .append(sourceFilePath)
            .append(File.separator)
            .append(StringUtils.capitalize(entityClass.getSimpleName()))
            .append("SearchLayout")
            .append(".java")
            .toString();
      final File sourceFile = new File(sourceFileName);
      return sourceFile;
   }

}
