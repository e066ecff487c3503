/*
 * Gradle task that generates one layout-definition Java source for each model entity in the
 * backoffice UI project. createFactory hands a ModelLayoutDefFactory three packages: the
 * layout-def package and the details and search layout packages. Only the layout-def package
 * decides where files are written; the other two reach the factory alone. Generation runs only
 * when a backoffice UI project path is set.
 */
package org.seldania.framework.task;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.TaskAction;
import org.seldania.framework.factory.AbstractModelFactory;
import org.seldania.framework.factory.ModelLayoutDefFactory;

public class CreateModelLayoutDefsTask extends AbstractModelTask {

   @Input
   private String baseLayoutDefPackage;
   @Input
   private String baseDetailsLayoutPackage;
   @Input
   private String baseSearchLayoutPackage;

   public String getBaseLayoutDefPackage() {
      return this.baseLayoutDefPackage;
   }

   public void setBaseLayoutDefPackage(final String baseLayoutDefPackage) {
      this.baseLayoutDefPackage = baseLayoutDefPackage;
   }

   public String getBaseDetailsLayoutPackage() {
      return this.baseDetailsLayoutPackage;
   }

   public void setBaseDetailsLayoutPackage(final String baseDetailsLayoutPackage) {
      this.baseDetailsLayoutPackage = baseDetailsLayoutPackage;
   }

   public String getBaseSearchLayoutPackage() {
      return this.baseSearchLayoutPackage;
   }

   public void setBaseSearchLayoutPackage(final String baseSearchLayoutPackage) {
      this.baseSearchLayoutPackage = baseSearchLayoutPackage;
   }

   @TaskAction
   void performTask() throws ClassNotFoundException, IOException {
      // Without the backoffice UI project the task only logs an error and returns.
      if (this.getBackofficeUiProjectPath() != null) {
         this.executeTask();
      } else {
         this.getLogger().error("Backoffice UI project is not present");
      }
   }

   @Override
   protected AbstractModelFactory createFactory() {
      // No class is loaded here, so this factory creation cannot fail with ClassNotFoundException.
      return new ModelLayoutDefFactory(this.classLoader, this.getBaseLayoutDefPackage(), this.getBaseDetailsLayoutPackage(), this.getBaseSearchLayoutPackage());
   }

   @Override
   protected String createSourceFilePath(final Class<?> entityClass) {
      // Package com.acme.ui.defs under project path /work/ui resolves to /work/ui/<main
      // dir>/com/acme/ui/defs on Unix; a null package throws NullPointerException.
      final String sourceFilePath = new StringBuilder()
            .append(this.getBackofficeUiProjectPath())
            .append(File.separator)
            .append(DEFAULT_MAIN_DIRECTORY)
            .append(File.separator)
            .append(this.getBaseLayoutDefPackage().replace(".", File.separator))
            .toString();
      return sourceFilePath;
   }

   @Override
   protected File createSourceFile(final String sourceFilePath, final Class<?> entityClass) {
      // Entity invoice yields InvoiceLayoutDef.java, since capitalize uppercases only the first
      // letter.
      final String sourceFileName = new StringBuilder()
            .append(sourceFilePath)
            .append(File.separator)
            .append(StringUtils.capitalize(entityClass.getSimpleName()))
            .append("LayoutDef")
            .append(".java")
            .toString();
      final File sourceFile = new File(sourceFileName);
      return sourceFile;
   }

}
