/*
 * Gradle task that generates one details-layout Java source for each model entity inside the
 * backoffice UI project. createFactory turns the four @Input strings into a
 * ModelDetailsLayoutFactory, loading the base model class by name through the inherited
 * classLoader. createSourceFilePath and createSourceFile map an entity class to its target
 * directory and file name. performTask hands off to the inherited executeTask only when a
 * backoffice UI project path is present.
 */
package org.seldania.framework.task;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.seldania.framework.factory.AbstractModelFactory;
import org.seldania.framework.factory.ModelDetailsLayoutFactory;

public class CreateModelDetailsLayoutsTask extends AbstractModelTask {

   @Input
   private String baseModelClass;
   @Input
   private String baseDetailsLayoutPackage;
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

   public String getBaseDetailsLayoutPackage() {
      return this.baseDetailsLayoutPackage;
   }

   public void setBaseDetailsLayoutPackage(final String baseDetailsLayoutPackage) {
      this.baseDetailsLayoutPackage = baseDetailsLayoutPackage;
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
      // With no backoffice UI project there is nowhere to write the layouts, so the task logs an
      // error and returns without throwing.
      if (this.getBackofficeUiProjectPath() != null) {
         this.executeTask();
      } else {
         this.getLogger().error("Backoffice UI project is not present");
      }
   }

   @Override
   protected AbstractModelFactory createFactory() {
      try {
         // The override declares no checked exceptions, so ClassNotFoundException is rethrown
         // wrapped in a RuntimeException that keeps it as the cause.
         return new ModelDetailsLayoutFactory(this.classLoader, this.classLoader.loadClass(this.baseModelClass), this.baseDetailsLayoutPackage,
               this.componentBuilderFactoryPackage, this.componentBuilderFactoryClassName);
      } catch (final ClassNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   protected String createSourceFilePath(final Class<?> entityClass) {
      // Example on Unix: project path /work/ui and package com.acme.ui.details give /work/ui/<main
      // dir>/com/acme/ui/details. replace is literal rather than a regex, so every dot becomes a
      // separator. A null package throws NullPointerException here.
      final String sourceFilePath = new StringBuilder()
            .append(this.getBackofficeUiProjectPath())
            .append(File.separator)
            .append(DEFAULT_MAIN_DIRECTORY)
            .append(File.separator)
            .append(this.getBaseDetailsLayoutPackage().replace(".", File.separator))
            .toString();
      return sourceFilePath;
   }

   @Override
   protected File createSourceFile(final String sourceFilePath, final Class<?> entityClass) {
      // capitalize uppercases only the first character, so entity class order yields
      // OrderDetailsLayout.java; getSimpleName drops the package.
      final String sourceFileName = new StringBuilder()
            .append(sourceFilePath)
            .append(File.separator)
            .append(StringUtils.capitalize(entityClass.getSimpleName()))
            .append("DetailsLayout")
            .append(".java")
            .toString();
      final File sourceFile = new File(sourceFileName);
      return sourceFile;
   }

}
