/*
 * Tests what applying the plugin sets up in the model project: the task names with their direct
 * dependencies, and the builders that createModelBuilders writes. Dependencies are compared as
 * sets of names, one level deep, so the tests pin the edges but not the whole graph. The builder
 * test configures only that one task by hand, not through TestProjects.configured, then reads the
 * generated builders under the testFixtures source root.
 */
package org.seldania.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.Task;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.seldania.framework.task.CreateModelBuildersTask;

class SeldaniaFrameworkPluginTest {

	@TempDir
	File dir;

	/**
	 * The names of the task's direct dependencies, with order and duplicates ignored.
	 */
	private static Set<String> dependencies(final Task task) {
		return task.getTaskDependencies().getDependencies(task).stream().map(Task::getName).collect(Collectors.toSet());
	}

	@Test
	void applyingThePluginRegistersItsTasksWithTheirDependencies() {
		final TestProjects projects = TestProjects.all(this.dir);

		for (final String name : new String[] { "createAppSkeleton", "createModelBuilders", "createModelRepositories", "createMenuItems",
				"createLayoutDefs", "createDetailsLayouts", "createI18NProperties", "createSearchSpecifications", "createSearchLayouts",
				"createModelDtos", "createCrudControllerInterfaces", "createCrudControllers" }) {
			// Every generator depends directly on compileJava and on nothing else.
			assertEquals(Set.of("compileJava"), dependencies(projects.task(name)), name);
		}
		// The aggregate tasks depend only on other plugin tasks: createAllModelStuff reaches
		// createSearchSpecifications only through createSearchTask, and leaves out
		// createAppSkeleton and createModelRepositories.
		assertEquals(Set.of("createSearchSpecifications", "createSearchLayouts"), dependencies(projects.task("createSearchTask")));
		assertEquals(Set.of("createCrudControllerInterfaces", "createCrudControllers"), dependencies(projects.task("createCrudWebServices")));
		assertEquals(Set.of("createModelBuilders", "createMenuItems", "createLayoutDefs", "createDetailsLayouts", "createI18NProperties",
				"createSearchTask", "createModelDtos", "createCrudWebServices"), dependencies(projects.task("createAllModelStuff")));
	}

	@Test
	void createModelBuildersWritesBuildersInTheBuilderPackageBelowTheBasePackage() throws Exception {
		final TestProjects projects = TestProjects.all(this.dir);
		final CreateModelBuildersTask task = projects.task("createModelBuilders");
		// Only the settings this generator reads are set.
		task.setBasePackages(new String[] { TestProjects.BASE_PACKAGE });
		task.setBaseModelClass(TestProjects.BASE_MODEL_CLASS);
		task.setBaseModelBuilderPackage("com.acme.base.builder");

		TestProjects.run(task);

		// The builder package inserts builder after the base package: com.acme.model.sales.Invoice
		// gives com.acme.model.builder.sales.InvoiceBuilder.
		final String fixtures = "shop-model/src/testFixtures/java/com/acme/model/builder/";
		assertTrue(projects.file(fixtures + "CustomerBuilder.java").isFile());
		final String invoiceBuilder = projects.read(fixtures + "sales/InvoiceBuilder.java");
		assertTrue(invoiceBuilder.startsWith("package com.acme.model.builder.sales;"), invoiceBuilder);
		assertTrue(invoiceBuilder.contains("import com.acme.base.builder.ModelBuilder;"), invoiceBuilder);
		assertTrue(invoiceBuilder.contains("public class InvoiceBuilder extends ModelBuilder<Invoice>"), invoiceBuilder);
		// The nested model and the collection refer to builders under the same rule
		assertTrue(invoiceBuilder.contains("import com.acme.model.builder.CustomerBuilder;"), invoiceBuilder);
		// A nested model is built only when its with flag is set, and a collection is filled with
		// as many built items as its count field says.
		assertTrue(invoiceBuilder.contains("this.withCustomer ? new CustomerBuilder(this.entityManager, this).buildOne()"), invoiceBuilder);
		assertTrue(invoiceBuilder.contains("new ArrayList<InvoiceLine>(new InvoiceLineBuilder(this.entityManager, this).build(this.linesCount))"), invoiceBuilder);
		// Inherited fields are kept, id and version left out
		assertTrue(invoiceBuilder.contains("invoice.setCreatedBy(createdBy);"), invoiceBuilder);
		assertTrue(!invoiceBuilder.contains("setVersion"), invoiceBuilder);
		// Each default has the field's own type: boxed short and BigDecimal, arrays, an enum constant by name
		final String shipmentBuilder = projects.read(fixtures + "sales/ShipmentBuilder.java");
		// Each default matches the field's type: a cast short, BigDecimal.valueOf(1), a
		// one-element String array of class name, field name and suffix, and the first enum
		// constant POST, alone or in an array.
		for (final String line : new String[] { "final short parcels = Optional.ofNullable(this.parcels).orElse((short) 1);",
				"final BigDecimal weight = Optional.ofNullable(this.weight).orElse(java.math.BigDecimal.valueOf(1));",
				"final String[] labels = Optional.ofNullable(this.labels).orElse(new String[]{ Shipment.class.getSimpleName() + \" labels \" + this.currentSuffix });",
				"final Carrier carrier = Optional.ofNullable(this.carrier).orElse(Carrier.POST);",
				"final Carrier[] carriers = Optional.ofNullable(this.carriers).orElse(new Carrier[]{ Carrier.POST });" }) {
			assertTrue(shipmentBuilder.contains(line), line + " not in:\n" + shipmentBuilder);
		}
	}

}
