/*
 * Gradle task that generates one table search specification Java source for each model entity. The
 * files go to the backoffice model project, not the UI project. createFactory loads the base model
 * class and builds a ModelSearchSpecificationFactory with the specification package. The same
 * package sets each file's directory.
 */
package org.seldania.framework.task;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.seldania.framework.factory.AbstractModelFactory;
import org.seldania.framework.factory.ModelSearchSpecificationFactory;

public class CreateModelSearchSpecificationsTask extends AbstractModelTask {

   @Input
   private String baseModelClass;
   @Input
   private String baseSearchSpecificationPackage;

   public String getBaseModelClass() {
      return this.baseModelClass;
   }

   public void setBaseModelClass(final String baseModelClass) {
      this.baseModelClass = baseModelClass;
   }

   public String getBaseSearchSpecificationPackage() {
      return this.baseSearchSpecificationPackage;
   }

   public void setBaseSearchSpecificationPackage(final String baseSearchSpecificationPackage) {
      this.baseSearchSpecificationPackage = baseSearchSpecificationPackage;
   }

   @TaskAction
   void performTask() throws ClassNotFoundException, IOException {
      // This task has no project-path check; a null backoffice model path is appended to the path
      // as the text null.
      this.executeTask();
   }

   @Override
   protected AbstractModelFactory createFactory() {
      try {
         // The ClassNotFoundException is wrapped because the override declares no checked
         // exceptions.
         return new ModelSearchSpecificationFactory(this.classLoader, this.classLoader.loadClass(this.baseModelClass), this.baseSearchSpecificationPackage);
      } catch (final ClassNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   protected String createSourceFilePath(final Class<?> entityClass) {
      // Package com.acme.model.search becomes the subdirectory com/acme/model/search under the
      // backoffice model project's main directory.
      final String sourceFilePath = new StringBuilder()
            .append(this.getBackofficeModelProjectPath())
            .append(File.separator)
            .append(DEFAULT_MAIN_DIRECTORY)
            .append(File.separator)
            .append(this.getBaseSearchSpecificationPackage().replace(".", File.separator))
            .toString();
      return sourceFilePath;
   }

   @Override
   protected File createSourceFile(final String sourceFilePath, final Class<?> entityClass) {
      // Entity Customer maps to CustomerTableSearchSpecification.java.
      final String sourceFileName = new StringBuilder()
            .append(sourceFilePath)
            .append(File.separator)
            .append(StringUtils.capitalize(entityClass.getSimpleName()))
            .append("TableSearchSpecification")
            .append(".java")
            .toString();
      final File sourceFile = new File(sourceFileName);
      return sourceFile;
   }

}
