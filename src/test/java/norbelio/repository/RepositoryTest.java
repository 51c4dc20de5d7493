/*
 * Checks that the repository, read through NorbeLio's static lookups, resolves the test web
 * application, an entity, a menu, a UI module and its section JSPs from the layered configuration.
 * Class setup points NORBELIO_HOME at the test home when no value is set, creates the top layer
 * folder, and removes any menu option file an earlier run saved there. Class teardown removes that
 * file again. Both flush the cache so later lookups read the files afresh. One test writes a
 * changed menu option to the top layer and rereads it after another flush.
 */
package norbelio.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Enumeration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The repository loads the test configuration (src/test/norbelio-home) and saves to its top
 * layer, through NorbeLio's public calls.
 */
public class RepositoryTest {

	private static final String TOP_LAYER_DIR = "target/test-site";
	/**
	 * The file saveToFile writes for the logout option in the top layer. While it exists, lookups
	 * of logout find this copy instead of the core one.
	 */
	private static final File SAVED_OPTION = new File(TOP_LAYER_DIR + "/dataModel/menuOption.logout.xml");

	@BeforeClass
	public static void createTopLayer() throws Exception {
		// An explicit system property is kept; only a missing one is set to the test home.
		if (System.getProperty(NorbeLio.NORBELIO_HOME_PROPERTY) == null) {
			System.setProperty(NorbeLio.NORBELIO_HOME_PROPERTY, "src/test/norbelio-home");
		}
		new File(TOP_LAYER_DIR).mkdirs();
		// Deleted before any test, so a file left by an earlier run cannot make logout come from
		// the top layer.
		SAVED_OPTION.delete();
		NorbeLio.flushCache();
	}

	@AfterClass
	public static void removeSavedOption() throws Exception {
		SAVED_OPTION.delete();
		NorbeLio.flushCache();
	}

	@Test
	public void loadsCurrentWebappAndItsLayers() throws Exception {
		TWebapp webapp = NorbeLio.getCurrentWebapp();
		assertEquals("ttsvr-test", webapp.getName());
		assertEquals("jdbc:mariadb://127.0.0.1:3306/" + norbelio.test.TestDb.name(), webapp.getDbUrl());
		// Three layers, with core at the bottom and test-site at the top.
		assertEquals(3, webapp.numProjectLayers());
		assertEquals("core", webapp.getBottomLayer().getName());
		assertEquals("test-site", webapp.getTopLayer().getName());
		assertEquals("/norbelio/basic/login.jsp", webapp.getLoginUrl());
	}

	@Test
	public void loadsAnEntityWithItsAttributesAndTable() throws Exception {
		DDEntity entity = NorbeLio.findEntity("phinza", EntityType.TABLE, "sysUserMaster");
		assertEquals("sys_user_master", entity.getTableName());
		assertTrue(entity.findAttribute("userCode").g_PrimaryKey());
		assertEquals("initial_menu", entity.findAttribute("initialMenu").g_DatabaseColumn());
		assertEquals("INTEGER", entity.findAttribute("companyNo").g_ColumnType());
		assertNull(entity.findAttribute("noSuchAttribute"));
	}

	@Test
	public void loadsAMenuWithItsOptions() throws Exception {
		Enumeration<DDItemOnMenu> items = NorbeLio.findMenu("mainMenu").getItemsOnMenu();
		DDItemOnMenu first = items.nextElement();
		assertEquals("coCompany", first.getName());
		assertEquals("Setup", first.getTab());

		DDMenuOption option = NorbeLio.findMenuOption(first.getName());
		assertEquals("norbelio.misc.GenericTableEditUIM", option.getUiModule());
		assertEquals("in", option.getModuleInput());
		assertTrue(option.getModuleData().contains("<entityName>coCompany</entityName>"));
	}

	@Test
	public void loadsAUimDefinitionWithItsPanelsAndTheirJsps() throws Exception {
		DDUiModule uim = NorbeLio.findUiModule("norbelio.misc.PagenoMaintenanceUIM");
		assertEquals("Page numbers", uim.getLabel());
		assertEquals(4, uim.numPanels());
		assertEquals("/norbelio/misc/multiPartPage.jsp", uim.findPage("page").getJspFile());

		DDSectionMode details = (DDSectionMode) uim.findPanel("details");
		assertEquals("/norbelio/misc/pagenoMaintenance-details.jsp",
				NorbeLio.findSectionType(details.getType()).getSectionJsp(details));
		DDSectionMode search = (DDSectionMode) uim.findPanel("search");
		assertEquals("/generic/genericSectionEdit.jsp",
				NorbeLio.findSectionType(search.getType()).getSectionJsp(search));
	}

	@Test
	public void aChangedMenuOptionSavesToTheTopLayerAndReadsBack() throws Exception {
		TProject top = NorbeLio.getCurrentWebapp().getTopLayer();
		DDMenuOption coreOption = NorbeLio.findMenuOption("logout");
		assertEquals("core", coreOption.getLayer().getName());

		// Adds a new option of the same name in the top layer and fills in only the fields set
		// below. The UI module and input are copied from core, so the reread option still runs
		// LogoutUIM.
		DDMenuOption option = NorbeLio.addMenuOption("logout", top);
		option.setLabel("Sign out");
		option.setUiModule(coreOption.getUiModule());
		option.setModuleInput(coreOption.getModuleInput());
		option.saveToFile();
		assertTrue(SAVED_OPTION.isFile());

		// Without the flush, the cached core option would be returned instead of the file just
		// written.
		NorbeLio.flushCache();
		DDMenuOption reread = NorbeLio.findMenuOption("logout");
		// After the flush, the top layer's copy takes the place of the core option.
		assertEquals(top.getName(), reread.getLayer().getName());
		assertEquals("Sign out", reread.getLabel());
		assertEquals("norbelio.basic.LogoutUIM", reread.getUiModule());
	}
}
