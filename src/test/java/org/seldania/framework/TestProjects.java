package org.seldania.framework;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;
import org.seldania.framework.task.AbstractModelTask;

/**
 * A Gradle multi-project built in-process with ProjectBuilder, as Gradle would build it: a root
 * and its children, the model one with the java plugin and then this plugin applied by id. The
 * test entities sit on the test classpath, which the tasks' class loader reaches as its parent.
 */
final class TestProjects {

	static final String BASE_PACKAGE = "com.acme.model";
	static final String BASE_MODEL_CLASS = "com.acme.base.BaseModel";

	/**
	 * One table serves every task: a task gets only the keys it has as properties.
	 */
	private static final String[][] SETTINGS = { { "baseModelClass", BASE_MODEL_CLASS }, { "baseModelBuilderPackage", "com.acme.base.builder" },
			{ "baseRepositoryClass", "com.acme.base.BaseRepository" }, { "baseMenuItemPackage", "com.acme.ui.menu" },
			{ "baseLayoutDefPackage", "com.acme.ui.layoutdef" }, { "baseDetailsLayoutPackage", "com.acme.ui.details" },
			{ "baseSearchLayoutPackage", "com.acme.ui.search" }, { "componentBuilderFactoryPackage", "com.acme.ui" },
			{ "componentBuilderFactoryClassName", "ShopComponentBuilderFactory" }, { "baseSearchSpecificationPackage", "com.acme.model.search" },
			{ "baseDtoPackage", "com.acme.api.dto" }, { "baseControllerPackage", "com.acme.api.controller" } };

	final File dir;
	final Project root;
	final Project model;

	/**
	 * Children are named "shop" plus each suffix; the first names the model project.
	 */
	TestProjects(final File dir, final String... suffixes) {
		this.dir = dir;
		// The root is named shop and lives in dir/shop; children get folders inside it, and all
		// share the temp Gradle home.
		this.root = ProjectBuilder.builder().withName("shop").withProjectDir(new File(dir, "shop"))
				.withGradleUserHomeDir(new File(dir, "gradle-home")).build();
		Project first = null;
		for (final String suffix : suffixes) {
			final Project child = ProjectBuilder.builder().withName("shop" + suffix).withParent(this.root)
					.withProjectDir(new File(this.root.getProjectDir(), "shop" + suffix)).build();
			// Only the first child becomes the model project; with no suffix at all, model stays
			// null and the next line fails.
			first = first == null ? child : first;
		}
		this.model = first;
		// java goes first, as in a build.gradle; the plugin's tasks depend on its compileJava.
		this.model.getPluginManager().apply("java");
		this.model.getPluginManager().apply("org.seldania.framework");
	}

	static TestProjects all(final File dir) {
		return new TestProjects(dir, "-model", "-services", "-web-api", "-backoffice-ui");
	}

	/**
	 * Sets every model task's packages and classes as a model project's build.gradle does.
	 */
	TestProjects configured() {
		this.model.getTasks().withType(AbstractModelTask.class).forEach(task -> {
			task.setBasePackages(new String[] { BASE_PACKAGE });
			for (final String[] setting : SETTINGS) {
				if (task.hasProperty(setting[0])) {
					task.setProperty(setting[0], setting[1]);
				}
			}
		});
		return this;
	}

	@SuppressWarnings("unchecked")
	<T extends Task> T task(final String name) {
		// Unchecked: a wrong type fails only where the caller assigns the result.
		return (T) this.model.getTasks().getByName(name);
	}

	/**
	 * Runs the task's actions, as Gradle does once its dependencies have run.
	 */
	static void run(final Task task) {
		// Dependencies such as compileJava are not run; the entities come from the test classpath.
		task.getActions().forEach(action -> action.execute(task));
	}

	/**
	 * Runs the model project's task of that name.
	 */
	TestProjects run(final String name) {
		run(this.task(name));
		return this;
	}

	File file(final String path) {
		return new File(this.root.getProjectDir(), path);
	}

	String read(final String path) throws IOException {
		return Files.readString(this.file(path).toPath(), StandardCharsets.ISO_8859_1);
	}

}
