// The stand-in for Gradle in the start (example/run.sh): no Gradle install can be had here, so this
// does Gradle's part with Gradle's own ProjectBuilder from the gradle-api jar. It creates the
// projects, evaluates their build scripts and runs tasks; all the work is the plugin's.

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Usage: GradleHost &lt;projectDir&gt; &lt;task&gt;...
 */
public class GradleHost {

	/**
	 * Tasks this host has already started; it is never cleared, so within one process a task runs
	 * at most once, even when several requested tasks depend on it.
	 */
	private final Set<Task> done = new HashSet<>();

	public static void main(final String[] args) {
		try {
			// The canonical file makes getName return the real folder name even when the argument
			// is "." or ends in a separator.
			final File projectDir = new File(args[0]).getCanonicalFile();
			// The root is named after its folder and gets a fresh temporary Gradle user home on
			// every run.
			final Project root = ProjectBuilder.builder().withName(projectDir.getName()).withProjectDir(projectDir)
					.withGradleUserHomeDir(Files.createTempDirectory("gradle-user-home").toFile()).build();
			final List<Project> projects = new ArrayList<>(List.of(root));
			// Only direct subfolders holding a build.gradle become child projects; if projectDir
			// is not a directory, listFiles returns null, the sort throws, and the run ends in
			// BUILD FAILED.
			final File[] children = projectDir.listFiles(child -> new File(child, "build.gradle").isFile());
			// listFiles gives no fixed order, so sorting fixes the order of the child projects,
			// and with it the order in which tasks of the same name run.
			Arrays.sort(children);
			for (final File child : children) {
				projects.add(ProjectBuilder.builder().withName(child.getName()).withParent(root).withProjectDir(child).build());
			}
			// Every script is applied only once all projects exist, root first, so any project can
			// be looked up while a script is being evaluated.
			for (final Project project : projects) {
				if (project.file("build.gradle").isFile()) {
					project.apply(Map.of("from", project.file("build.gradle")));
				}
			}

			final GradleHost host = new GradleHost();
			for (final String name : Arrays.copyOfRange(args, 1, args.length)) {
				final List<Task> tasks = projects.stream().map(project -> project.getTasks().findByName(name)).filter(task -> task != null).toList();
				// When no project has the task, getByName on the root throws, so an unknown name
				// fails the build with Gradle's own message.
				if (tasks.isEmpty()) {
					root.getTasks().getByName(name);
				}
				tasks.forEach(host::run);
			}
			System.out.println("BUILD SUCCESSFUL");
			// The exit code, 0 here and 1 below, tells the calling script the result.
			System.exit(0);
		} catch (final Throwable e) {
			System.out.println("BUILD FAILED");
			// Walks the cause chain so the innermost error is printed as well as the exceptions
			// that wrap it.
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				System.out.println(cause);
			}
			System.exit(1);
		}
	}

	/**
	 * Runs the task once, after the tasks it depends on.
	 */
	private void run(final Task task) {
		// The task is marked before its dependencies run, so a dependency cycle returns here
		// instead of recursing forever.
		if (!this.done.add(task)) {
			return;
		}
		task.getTaskDependencies().getDependencies(task).forEach(this::run);
		System.out.println("> Task " + task.getPath());
		// JavaCompile tasks are not run through their actions; compile does their work with the
		// JDK's compiler.
		if (task instanceof JavaCompile) {
			compile((JavaCompile) task);
		} else {
			task.getActions().forEach(action -> action.execute(task));
		}
	}

	private static void compile(final JavaCompile task) {
		final Set<File> sources = task.getSource().getFiles();
		// With no sources, not even the destination folder is created.
		if (sources.isEmpty()) {
			return;
		}
		final File destination = task.getDestinationDirectory().get().getAsFile();
		destination.mkdirs();
		// On a runtime without the compiler this returns null, and the call below then fails the
		// build.
		final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null)) {
			// Only the destination and the classpath come from the task; none of the task's other
			// compile options are passed on.
			final List<String> options = List.of("-d", destination.getPath(), "-cp", task.getClasspath().getAsPath());
			// The null writer sends the compiler's messages to System.err, and call returns false
			// if any source has errors.
			if (!compiler.getTask(null, files, null, options, null, files.getJavaFileObjectsFromFiles(sources)).call()) {
				throw new GradleException("Compilation failed; see the compiler error output for details.");
			}
		} catch (final IOException e) {
			throw new GradleException(e.getMessage(), e);
		}
	}

}
