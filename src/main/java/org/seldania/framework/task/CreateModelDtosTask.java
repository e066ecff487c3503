/*
 * Gradle task that generates one DTO Java source for each model entity inside the web API project.
 * createFactory builds a ModelDtoFactory from the loaded base model class and the DTO package. The
 * two path methods place each entity's file under that same package. Work starts only when a web
 * API project path is set.
 */
package org.seldania.framework.task;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.seldania.framework.factory.AbstractModelFactory;
import org.seldania.framework.factory.ModelDtoFactory;

public class CreateModelDtosTask extends AbstractModelTask {

   @Input
   private String baseModelClass;
   @Input
   private String baseDtoPackage;

   public String getBaseModelClass() {
      return this.baseModelClass;
   }

   public void setBaseModelClass(final String baseModelClass) {
      this.baseModelClass = baseModelClass;
   }

   public String getBaseDtoPackage() {
      return this.baseDtoPackage;
   }

   public void setBaseDtoPackage(final String baseDtoPackage) {
      this.baseDtoPackage = baseDtoPackage;
   }

   @TaskAction
   void performTask() throws ClassNotFoundException, IOException {
      // A missing web API project is only logged as an error, so the build continues.
      if (this.getWebApiProjectPath() != null) {
         this.executeTask();
      } else {
         this.getLogger().error("Web Api project is not present");
      }
   }

   @Override
   protected AbstractModelFactory createFactory() {
      try {
         return new ModelDtoFactory(this.classLoader, this.classLoader.loadClass(this.baseModelClass), this.baseDtoPackage);
      } catch (final ClassNotFoundException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   protected String createSourceFilePath(final Class<?> entityClass) {
      // Path pattern: project path, main directory, then the DTO package with each dot turned into
      // a separator, so com.acme.api.dto becomes com/acme/api/dto.
      final String sourceFilePath = new StringBuilder()
            .append(this.getWebApiProjectPath())
            .append(File.separator)
            .append(DEFAULT_MAIN_DIRECTORY)
            .append(File.separator)
            .append(this.getBaseDtoPackage().replace(".", File.separator))
            .toString();
      return sourceFilePath;
   }

   @Override
   protected File createSourceFile(final String sourceFilePath, final Class<?> entityClass) {
      // Entity Customer maps to CustomerDto.java in that directory.
      final String sourceFileName = new StringBuilder()
            .append(sourceFilePath)
            .append(File.separator)
            .append(StringUtils.capitalize(entityClass.getSimpleName()))
            .append("Dto")
            .append(".java")
            .toString();
      final File sourceFile = new File(sourceFileName);
      return sourceFile;
   }

}
