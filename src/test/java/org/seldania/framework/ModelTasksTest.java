/*
 * Tests the model code generators against the test entities under com.acme.model. Each test builds
 * the root shop with its child projects in a temporary folder through TestProjects, sets the
 * tasks' packages, runs one or more tasks, and reads the generated sources as text, checking
 * fragments rather than whole files. The generators write into the source roots of sibling
 * projects, and nothing is written when a needed sibling is missing. Existing files are kept
 * unless overwrite is set, in which case they are backed up first.
 */
package org.seldania.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.seldania.framework.task.AbstractModelTask;

class ModelTasksTest {

	/**
	 * Paths below the root project folder; the packages in them are the ones
	 * TestProjects.configured sets, so com.acme.ui.menu maps to UI plus menu/.
	 */
	private static final String UI = "shop-backoffice-ui/src/main/java/com/acme/ui/";
	private static final String API = "shop-web-api/src/main/java/com/acme/api/";
	private static final String SEARCH = "shop-model/src/main/java/com/acme/model/search/";
	private static final String I18N = "shop-services/src/main/resources/i18n/";

	@TempDir
	File dir;

	/**
	 * A root with model, services, web-api and backoffice-ui children, with every model task
	 * configured.
	 */
	private TestProjects projects() {
		return TestProjects.all(this.dir).configured();
	}

	/**
	 * Each fragment is checked on its own so a failure names the missing fragment and prints the
	 * whole text; the message is built only on failure.
	 */
	private static void assertContains(final String text, final String... parts) {
		for (final String part : parts) {
			assertTrue(text.contains(part), () -> part + " not in:\n" + text);
		}
	}

	@Test
	void createModelRepositoriesWritesARepositoryExtendingTheBaseRepositoryTypedToTheEntity() throws IOException {
		// A repository takes the entity's package with its last segment replaced by repository:
		// com.acme.model.Customer gives com.acme.repository, and com.acme.model.sales.Invoice
		// gives com.acme.model.repository.
		final TestProjects projects = this.projects().run("createModelRepositories");

		assertContains(projects.read("shop-model/src/main/java/com/acme/repository/CustomerRepository.java"), "package com.acme.repository;",
				"@Repository", "public class CustomerRepository extends BaseRepository<Customer>", "return Customer.class;");
		assertContains(projects.read("shop-model/src/main/java/com/acme/model/repository/InvoiceRepository.java"),
				"import com.acme.model.sales.Invoice;", "extends BaseRepository<Invoice>");
	}

	@Test
	void createMenuItemsWritesAMenuItemWithAnIconForModelsButNotForCategories() throws IOException {
		// Invoice is a plain model and gets an icon; Tag extends Category and gets none.
		final TestProjects projects = this.projects().run("createMenuItems");

		assertContains(projects.read(UI + "menu/InvoiceMenuItem.java"), "package com.acme.ui.menu;",
				"public class InvoiceMenuItem extends ModelMenuItemDef<Invoice>", "super(Invoice.class);", "this.setIcon(VaadinIcon.HEART);");
		assertFalse(projects.read(UI + "menu/TagMenuItem.java").contains("setIcon"));
	}

	@Test
	void createLayoutDefsWritesAColumnPerFieldReadingEnumsUnderTheirMessageKeys() throws IOException {
		// Enum columns show the message under entity.field.CONSTANT, dates go through
		// DATE_FORMATTER, and the inherited createdBy gets a column too.
		final TestProjects projects = this.projects().run("createLayoutDefs");

		assertContains(projects.read(UI + "layoutdef/InvoiceLayoutDef.java"), "public class InvoiceLayoutDef extends ModelLayoutDef<Invoice>",
				"getMessage(\"invoice.invoiceState.\" + o.getInvoiceState().name())", "ModelLayoutDef.DATE_FORMATTER.format(o.getIssueDate())",
				".setValueProvider(o -> o.getCreatedBy())", ".detailsLayoutClass(InvoiceDetailsLayout.class)",
				".searchLayoutClass(InvoiceSearchLayout.class)");
		// A Boolean is read through get, a boolean through is; an array of enums or dates is left to the developer
		assertContains(projects.read(UI + "layoutdef/ShipmentLayoutDef.java"), ".setValueProvider(o -> o.getInsured())",
				".setValueProvider(o -> o.isFragile())", "// TODO: add value provider for field \"carriers\"",
				"// TODO: add value provider for field \"deliveryDates\"");
	}

	@Test
	void createDetailsLayoutsWritesAFormFieldPerFieldKind() throws IOException {
		// Each field kind gets its own component: text for String, a decimal field, a date picker,
		// a combo box for the enum, a model combo for the many-to-one and a multi combo for the
		// list; version gets none.
		final TestProjects projects = this.projects().run("createDetailsLayouts");

		final String layout = projects.read(UI + "details/InvoiceDetailsLayout.java");
		assertContains(layout, "public class InvoiceDetailsLayout extends CrudDetailsLayout<Invoice>", "private TextField referenceField",
				"private BigDecimalField amountField", "private DatePicker issueDateField", "private ComboBox<InvoiceStatus> invoiceStateField",
				"private ModelComboBox<Customer> customerField", "private ModelMultiComboBox<InvoiceLine> linesField",
				"private TextField createdByField", "((ShopComponentBuilderFactory) this.componentBuilderFactory).createEnumComboBoxBuilder(InvoiceStatus.class)",
				".bind(o -> o.getIssueDate(), (o,v) -> o.setIssueDate(v));");
		assertFalse(layout.contains("versionField"), layout);
		assertContains(projects.read(UI + "details/ShipmentDetailsLayout.java"), ".bind(o -> o.getInsured(), (o,v) -> o.setInsured(v));",
				".bind(o -> o.isFragile(), (o,v) -> o.setFragile(v));");
	}

	@Test
	void createSearchLayoutsWritesRangesForNumbersAndDatesAndLeavesListsOut() throws IOException {
		// The decimal and the date each get a from/to pair, such as amountFromField and
		// amountToField, while the one-to-many lines get no field at all.
		final TestProjects projects = this.projects().run("createSearchLayouts");

		final String layout = projects.read(UI + "search/InvoiceSearchLayout.java");
		assertContains(layout, "extends CrudSearchLayout<InvoiceTableSearchSpecification>", "private BigDecimalField amountFromField",
				"private BigDecimalField amountToField", "\"invoice.issueDate.from\"", "private ComboBox<InvoiceStatus> invoiceStateField",
				"private ModelComboBox<Customer> customerField", "private TextField createdByField");
		assertFalse(layout.contains("linesField"), layout);
	}

	@Test
	void createSearchSpecificationsWritesTheSearchFieldsOfTheEntity() throws IOException {
		// Search fields start out null; ranged fields appear as From and To pairs, such as
		// amountFrom and issueDateTo.
		final TestProjects projects = this.projects().run("createSearchSpecifications");

		assertContains(projects.read(SEARCH + "InvoiceTableSearchSpecification.java"), "package com.acme.model.search;",
				"public class InvoiceTableSearchSpecification extends ModelSearchSpecification", "private BigDecimal amountFrom = null;",
				"private LocalDate issueDateTo = null;", "private InvoiceStatus invoiceState = null;", "private Customer customer = null;",
				"private String createdBy = null;");
	}

	@Test
	void createModelDtosWritesDtosReferringToTheDtosOfRelatedModels() throws IOException {
		// Related models appear as their DTOs, the enum as a String, and the leading space in "
		// id;" matches only a field named exactly id.
		final TestProjects projects = this.projects().run("createModelDtos");

		final String dto = projects.read(API + "dto/InvoiceDto.java");
		assertContains(dto, "public class InvoiceDto extends ModelDto", "private CustomerDto customer;", "private List<InvoiceLineDto> lines;",
				"private String invoiceState;", "private BigDecimal amount;", "private String createdBy;");
		assertFalse(dto.contains(" id;") || dto.contains(" version;"), dto);
	}

	@Test
	void createCrudControllerInterfacesWritesTheCrudOperationsOnTheDto() throws IOException {
		final TestProjects projects = this.projects().run("createCrudControllerInterfaces");

		assertContains(projects.read(API + "controller/InvoiceControllerInterface.java"), "public interface InvoiceControllerInterface",
				"List<InvoiceDto> findAll();", "void create(", "void update(", "void delete(");
	}

	@Test
	void createCrudControllersWritesARestControllerImplementingTheInterface() throws IOException {
		final TestProjects projects = this.projects().run("createCrudControllers");

		// The REST path is the lower-case plural of the entity name, so Invoice maps to /invoices.
		assertContains(projects.read(API + "controller/InvoiceController.java"),
				"public class InvoiceController extends ServiceController implements InvoiceControllerInterface", "@GetMapping(\"/invoices\")",
				"@DeleteMapping(\"/invoices/{id}\")", "this.convertToDto(elements, Invoice.class, InvoiceDto.class)",
				"BasicModelEntityService<Invoice, Long> getService()");
	}

	@Test
	void createI18NPropertiesAddsTheMissingKeysToBothMessageFilesAndKeepsTranslations() throws IOException {
		// The Catalan file starts with one translated key and the Spanish one starts empty; after
		// the run both hold every missing key with a bracketed placeholder value, such as
		// invoice.amount.from=[amountFrom].
		final TestProjects projects = this.projects();
		final File i18n = projects.file(I18N);
		i18n.mkdirs();
		Files.writeString(new File(i18n, "messages_ca_ES.properties").toPath(), "invoice.reference=Refer\\u00e8ncia\n");
		Files.writeString(new File(i18n, "messages_es_ES.properties").toPath(), "");

		projects.run("createI18NProperties");

		for (final String file : new String[] { "messages_ca_ES.properties", "messages_es_ES.properties" }) {
			assertContains(projects.read(I18N + file), "invoice._table=[Invoice]", "invoice.createdBy=[createdBy]", "invoice.amount.from=[amountFrom]",
					"invoice.invoiceState.PAID=[PAID]", "customer.email=[email]");
		}
		// The existing translation is kept, though its escape is expected with upper-case hex
		// digits.
		assertContains(projects.read(I18N + "messages_ca_ES.properties"), "invoice.reference=Refer\\u00E8ncia");
	}

	@Test
	void includedAndExcludedEntitiesFilterByFullyQualifiedName() {
		TestProjects projects = this.projects();
		// Entities are matched by fully qualified name, so "Tag" alone matches nothing and only
		// CustomerDto is written.
		projects.<AbstractModelTask>task("createModelDtos").setIncludedEntities(new String[] { "com.acme.model.Customer", "Tag" });
		projects.run("createModelDtos");
		assertEquals(Arrays.asList("CustomerDto.java"), Arrays.asList(projects.file(API + "dto").list()));

		// A second set of projects in its own subfolder with only model and web-api children:
		// excluding com.acme.model.sales.Invoice, which is a prefix of InvoiceLine's name, still
		// writes InvoiceLineDto, so exclusion is by exact name.
		projects = new TestProjects(new File(this.dir, "excluded"), "-model", "-web-api").configured();
		projects.<AbstractModelTask>task("createModelDtos").setExcludedEntities(new String[] { "com.acme.model.sales.Invoice" });
		projects.run("createModelDtos");
		assertFalse(projects.file(API + "dto/InvoiceDto.java").exists());
		assertTrue(projects.file(API + "dto/InvoiceLineDto.java").exists());
	}

	@Test
	void anExistingFileIsSkippedOrWithOverwriteBackedUpAndWrittenAnew() throws IOException {
		final TestProjects projects = this.projects();
		final File dto = projects.file(API + "dto/CustomerDto.java");
		dto.getParentFile().mkdirs();
		Files.writeString(dto.toPath(), "// mine");

		// Without overwrite, the existing file stays as it is.
		projects.run("createModelDtos");
		assertEquals("// mine", projects.read(API + "dto/CustomerDto.java"));

		projects.<AbstractModelTask>task("createModelDtos").setOverwrite(true);
		projects.run("createModelDtos");
		assertContains(projects.read(API + "dto/CustomerDto.java"), "public class CustomerDto");
		// With overwrite, the old content goes to exactly one file whose name starts with
		// CustomerDto.backup., and the DTO is written anew.
		final String[] backups = dto.getParentFile().list((parent, name) -> name.startsWith("CustomerDto.backup."));
		assertEquals(1, backups.length);
		assertEquals("// mine", Files.readString(new File(dto.getParentFile(), backups[0]).toPath(), StandardCharsets.UTF_8));
	}

	@Test
	void aTaskWhoseSiblingProjectIsMissingWritesNothing() throws IOException {
		// Only model and services exist, so neither the DTO task, which writes to web-api, nor the
		// menu task, which writes to backoffice-ui, may leave a .java file anywhere in the folder.
		new TestProjects(this.dir, "-model", "-services").configured().run("createModelDtos").run("createMenuItems");

		try (Stream<Path> files = Files.walk(this.dir.toPath())) {
			assertEquals(0, files.filter(path -> path.toString().endsWith(".java")).count());
		}
	}

	@Test
	void aCategoryKeepsNameAndDescriptionOutOfItsDtoButSearchesThem() throws IOException {
		// Tag's DTO extends CategoryDto and leaves name and description out, while its search
		// specification still searches both.
		final TestProjects projects = this.projects().run("createModelDtos").run("createSearchSpecifications");

		final String dto = projects.read(API + "dto/TagDto.java");
		assertContains(dto, "public class TagDto extends CategoryDto", "private Integer position;");
		assertFalse(dto.contains("name") || dto.contains("description"), dto);
		assertContains(projects.read(SEARCH + "TagTableSearchSpecification.java"), "private String name = null;", "private String description = null;");
	}

}
