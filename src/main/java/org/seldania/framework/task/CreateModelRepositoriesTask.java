/*
 * Gradle task that generates a repository Java source for each model entity inside the project the
 * task belongs to, rather than in a configured sibling project. createFactory loads the configured
 * base repository type for ModelRepositoryFactory. Each repository's package and class name come
 * from that factory's static helpers, called with the entity class.
 */
package org.seldania.framework.task;

import java.io.File;
import java.io.IOException;

import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.seldania.framework.factory.AbstractModelFactory;
import org.seldania.framework.factory.ModelRepositoryFactory;

public class CreateModelRepositoriesTask extends AbstractModelTask {

   @Input
   private String baseRepositoryClass;

   public String getBaseRepositoryClass() {
      return this.baseRepositoryClass;
   }

   public void setBaseRepositoryClass(final String baseRepositoryClass) {
      this.baseRepositoryClass = baseRepositoryClass;
   }

   @TaskAction
   void performTask() throws ClassNotFoundException, IOException {
      // No path check here, because output goes under this Gradle project's own directory.
      this.executeTask();
   }

   @Override
   protected AbstractModelFactory createFactory() {
      try {
         return new ModelRepositoryFactory(this.classLoader.loadClass(this.baseRepositoryClass), this.classLoader);
      } catch (final ClassNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   protected String createSourceFilePath(final Class<?> entityClass) {
      // The package comes from ModelRepositoryFactory for the given entity, not from a task input.
      final String sourceFilePath = new StringBuilder()
            .append(this.getProject().getProjectDir().getAbsolutePath())
            .append(File.separator)
            .append(DEFAULT_MAIN_DIRECTORY)
            .append(File.separator)
            .append(ModelRepositoryFactory.getRepositoryPackageName(entityClass).replace(".", File.separator))
            .toString();
      return sourceFilePath;
   }

   @Override
   protected File createSourceFile(final String sourceFilePath, final Class<?> entityClass) {
      // The class name is also taken from ModelRepositoryFactory, so the file name needs no
      // capitalize or suffix here.
      final String sourceFileName = new StringBuilder()
            .append(sourceFilePath)
            .append(File.separator)
            .append(ModelRepositoryFactory.getRepositoryClassName(entityClass))
            .append(".java")
            .toString();
      final File sourceFile = new File(sourceFileName);
      return sourceFile;
   }

}
