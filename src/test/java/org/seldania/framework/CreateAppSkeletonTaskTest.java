/*
 * Tests the app skeleton task by applying the java plugin and the plugin to a fresh project in a
 * temporary folder, configuring the task as a build script would, and running its actions through
 * TestProjects.run. Each test then reads what was written under the project folder and checks file
 * contents and which files exist. The app name my-shop and the group com.acme are expected to give
 * the name myshop and the package com.acme.myshop. Existing files are part of the input: the task
 * keeps them unless they are empty.
 */
package org.seldania.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.seldania.framework.task.CreateAppSkeletonTask;

class CreateAppSkeletonTaskTest {

	/**
	 * JUnit injects a new empty folder for each test, so no test sees files left by another.
	 */
	@TempDir
	File dir;

	/**
	 * A folder with the java plugin and this plugin applied, and createAppSkeleton configured as a
	 * build.gradle configures it.
	 */
	private CreateAppSkeletonTask task() {
		// The Gradle user home sits beside app rather than inside it, so files() and the
		// placeholder check walk only what the task writes.
		final Project project = ProjectBuilder.builder().withProjectDir(new File(this.dir, "app"))
				.withGradleUserHomeDir(new File(this.dir, "gradle-home")).build();
		project.getPluginManager().apply("java");
		project.getPluginManager().apply("org.seldania.framework");
		// The cast holds only if the plugin registers createAppSkeleton with that type; otherwise
		// the test fails with a ClassCastException.
		final CreateAppSkeletonTask task = (CreateAppSkeletonTask) project.getTasks().getByName("createAppSkeleton");
		task.setAppName("my-shop");
		task.setGroupId("com.acme");
		task.setFrameworkVersion("2.1.0");
		return task;
	}

	private String read(final String path) throws IOException {
		return Files.readString(this.file(path).toPath());
	}

	private File file(final String path) {
		// Paths are relative to the app project folder.
		return new File(this.dir, "app/" + path);
	}

	private List<String> files() throws IOException {
		final Path app = new File(this.dir, "app").toPath();
		try (Stream<Path> files = Files.walk(app)) {
			// Each entry is a path relative to app, such as myshop-model/build.gradle, in sorted
			// order.
			return files.filter(Files::isRegularFile).map(path -> app.relativize(path).toString()).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void theDefaultRunWritesTheFiveProjectsRenderedWithAMinikubeEnvironment() throws IOException {
		TestProjects.run(this.task());

		// The hyphen is dropped from my-shop in the root name and in every included project.
		assertEquals("rootProject.name = 'myshop'\n\ninclude 'myshop-model'\ninclude 'myshop-services'\ninclude 'myshop-web-api'\n"
				+ "include 'myshop-backoffice-ui'\ninclude 'myshop-backoffice-app'\n", this.read("settings.gradle"));
		assertTrue(this.read("myshop-backoffice-app/src/main/java/com/acme/myshop/MyShopBackofficeApplication.java")
				.contains("package com.acme.myshop;\n"));
		assertTrue(this.read("myshop-model/build.gradle").contains("basePackages = ['com.acme.myshop.model.entity']"));
		assertTrue(this.read("myshop-backoffice-app/src/main/resources/application.properties").contains("spring.datasource.username=acme"));
		assertTrue(this.read("build.gradle").contains("classpath 'org.seldania:seldania-framework-plugin:1.0.0-SNAPSHOT'"));
		// The Catalan message file is written, but empty.
		assertEquals(0, this.file("myshop-services/src/main/resources/i18n/messages_ca_ES.properties").length());
		assertTrue(this.file("minikube-start.sh").canExecute());
		assertTrue(this.file("k8s/myshop.yml").isFile());
		// Minikube is the default environment, so no compose file is written.
		assertFalse(this.file("docker-compose.yml").exists());
		// Both the path and the content of every written file must be free of an unfilled {{
		// placeholder.
		for (final String file : this.files()) {
			assertFalse(file.contains("{{") || this.read(file).contains("{{"), file);
		}
	}

	@Test
	void withoutTheBackofficeTheWebApiProjectsAreWritten() throws IOException {
		final CreateAppSkeletonTask task = this.task();
		task.setGenerateBackofficeApp(false);

		TestProjects.run(task);

		// With the backoffice off, settings.gradle ends at the web API project, and no written
		// path mentions backoffice.
		assertTrue(this.read("settings.gradle").endsWith("include 'myshop-services'\ninclude 'myshop-web-api'\n"));
		assertTrue(this.file("myshop-web-api/build.gradle").isFile());
		assertFalse(this.files().stream().anyMatch(file -> file.contains("backoffice")));
	}

	@Test
	void dockerWritesAComposeFileAndDockerSeldaniaAddsItsOverride() throws IOException {
		final CreateAppSkeletonTask task = this.task();
		task.setDevelopmentEnvironment("docker");

		TestProjects.run(task);

		assertTrue(this.read("docker-compose.yml").contains("image: acme/myshop-backoffice-app:latest"));
		assertFalse(this.file("docker-compose.override.yml").exists());
		assertFalse(this.file("minikube-start.sh").exists());

		// The second run writes into the same folder, where the first run's files already exist,
		// so the test only checks for the override file it adds.
		task.setDevelopmentEnvironment("dockerSeldania");
		TestProjects.run(task);

		assertTrue(this.file("docker-compose.override.yml").isFile());
	}

	@Test
	void anExistingFileIsKeptWithoutOverwriteButAnEmptySettingsGradleIsFilled() throws IOException {
		this.file("myshop-model").mkdirs();
		// An empty settings.gradle counts as missing and is filled, while a build.gradle with
		// content is left alone.
		Files.writeString(this.file("settings.gradle").toPath(), "");
		Files.writeString(this.file("myshop-model/build.gradle").toPath(), "// mine");

		TestProjects.run(this.task());

		assertTrue(this.read("settings.gradle").startsWith("rootProject.name = 'myshop'"));
		assertEquals("// mine", this.read("myshop-model/build.gradle"));
	}

}
