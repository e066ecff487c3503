/*
 * Gradle task that generates one menu-item Java source for each model entity in the backoffice UI
 * project. A single package input does two jobs: it configures the ModelMenuItemFactory and it
 * sets the directory the files go to. Generation is skipped with an error log when no backoffice
 * UI project path is set.
 */
package org.seldania.framework.task;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.seldania.framework.factory.AbstractModelFactory;
import org.seldania.framework.factory.ModelMenuItemFactory;

public class CreateModelMenuItemsTask extends AbstractModelTask {

   @Input
   private String baseMenuItemPackage;

   public String getBaseMenuItemPackage() {
      return this.baseMenuItemPackage;
   }

   public void setBaseMenuItemPackage(final String baseMenuItemPackage) {
      this.baseMenuItemPackage = baseMenuItemPackage;
   }

   @TaskAction
   void performTask() throws ClassNotFoundException, IOException {
      // A missing backoffice UI project leads to an error log, not an exception.
      if (this.getBackofficeUiProjectPath() != null) {
         this.executeTask();
      } else {
         this.getLogger().error("Backoffice UI project is not present");
      }
   }

   @Override
   protected AbstractModelFactory createFactory() {
      return new ModelMenuItemFactory(this.classLoader, this.baseMenuItemPackage);
   }

   @Override
   protected String createSourceFilePath(final Class<?> entityClass) {
      // Example: package com.acme.ui.menu becomes the subdirectory com/acme/ui/menu under the
      // project's main directory.
      final String sourceFilePath = new StringBuilder()
            .append(this.getBackofficeUiProjectPath())
            .append(File.separator)
            .append(DEFAULT_MAIN_DIRECTORY)
            .append(File.separator)
            .append(this.getBaseMenuItemPackage().replace(".", File.separator))
            .toString();
      return sourceFilePath;
   }

   @Override
   protected File createSourceFile(final String sourceFilePath, final Class<?> entityClass) {
      // Entity Product maps to ProductMenuItem.java.
      final String sourceFileName = new StringBuilder()
            .append(sourceFilePath)
            .append(File.separator)
            .append(StringUtils.capitalize(entityClass.getSimpleName()))
            .append("MenuItem")
            .append(".java")
            .toString();
      final File sourceFile = new File(sourceFileName);
      return sourceFile;
   }

}
