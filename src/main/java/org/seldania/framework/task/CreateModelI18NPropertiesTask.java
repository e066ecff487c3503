/*
 * Gradle task that adds i18n message properties for each model entity to two fixed locale files in
 * the services project. It does not create one file per entity. Its executeTask(Class) override
 * instead writes every entity into both messages_ca_ES and messages_es_ES through a
 * ModelI18NPropertiesFactory. For that reason createSourceFile is not used here and throws.
 */
package org.seldania.framework.task;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.gradle.api.tasks.TaskAction;
import org.gradle.tooling.model.UnsupportedMethodException;
import org.seldania.framework.factory.AbstractModelFactory;
import org.seldania.framework.factory.ModelI18NPropertiesFactory;

public class CreateModelI18NPropertiesTask extends AbstractModelTask {

   @TaskAction
   void performTask() throws ClassNotFoundException, IOException {
      // Unlike most sibling tasks this one has no project-path check; a null services path is
      // appended as the text null.
      this.executeTask();
   }

   @Override
   protected void executeTask(final Class<?> entityClass) {
      final String sourceFilePath = this.createSourceFilePath(entityClass);
      final List<String> fileNames = Arrays.asList(
            "messages_ca_ES.properties",
            "messages_es_ES.properties");
      // Each entity is written to both locale files, in list order. The cast works only while the
      // inherited factory field holds a ModelI18NPropertiesFactory, such as the one createFactory
      // returns.
      fileNames.forEach(fileName -> {
         final String sourceFileName = new StringBuilder()
               .append(sourceFilePath)
               .append(File.separator)
               .append(fileName)
               .toString();
         final File sourceFile = new File(sourceFileName);
         // For an ordinary class getTypeName gives the fully qualified name, for example
         // com.acme.model.Customer, and that name is passed to createProperties.
         System.out.println(String.format("Creating properties for %s in file %s", entityClass.getTypeName(), sourceFile.getAbsolutePath()));
         ((ModelI18NPropertiesFactory) this.factory).createProperties(sourceFile, entityClass.getTypeName());
      });
   }

   @Override
   protected AbstractModelFactory createFactory() {
      // Only the class loader is needed; this task has no base class or package input.
      return new ModelI18NPropertiesFactory(this.classLoader);
   }

   @Override
   protected String createSourceFilePath(final Class<?> entityClass) {
      final String sourceFilePath = new StringBuilder().append(this.getServicesProjectPath()).append(File.separator).append("src").append(File.separator)
            .append("main").append(File.separator).append("resources").append(File.separator).append("i18n").toString();
      return sourceFilePath;
   }

   @Override
   protected File createSourceFile(final String sourceFilePath, final Class<?> entityClass) {
      // File names are built in executeTask(Class), so any call here throws
      // UnsupportedMethodException.
      throw new UnsupportedMethodException("Method not available");
   }

}
