package norbelio.misc;

import static norbelio.misc.MiscTestSupport.count;
import static norbelio.misc.MiscTestSupport.db;
import static norbelio.misc.MiscTestSupport.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

import norbelio.test.WebServer.Browser;

/**
 * GenericTableEditUIM through HTTP on the companies (menu option coCompany, entity
 * phinza.D.coCompany): search, list, select, edit and save, add and save, an existing key and an
 * empty mandatory field refused, delete.
 */
public class GenericTableEditTest
{
	/**
	 * Each test gets a freshly logged-in browser, so no screen state carries over between tests.
	 */
	Browser b;

	@Before
	public void login() throws Exception
	{
		b = MiscTestSupport.login();
	}

	/** Enter a menu option; returns its first page. */
	String enter(String menuOption) throws Exception
	{
		String page = b.get(MiscTestSupport.MENU + "?menuOption=" + menuOption);
		assertEquals(page, 200, b.getStatus());
		return page;
	}

	/** Post the page's form with the given fields. */
	String post(String page, String... params) throws Exception
	{
		// The form posts to the module's own uimId. Browser paths leave out /ttsvr, as MENU does,
		// so the group drops it.
		String action = first(page, "action=\"/ttsvr(/servlet/norbelio\\.misc\\.GenericTableEditUIM\\?uimId=\\d+)\"");
		String result = b.post(action, params);
		assertEquals(result, 200, b.getStatus());
		return result;
	}

	@Test
	public void searchListEditAndSave() throws Exception
	{
		// replace into gives company 701 known values even if an earlier run changed it.
		MiscTestSupport.dbUpdate("replace into co_company (company_no, company_name, dflt_language) values (?, ?, ?)",
				701, "Search me Ltd", "EN");
		String page = enter("coCompany");
		assertTrue(page, page.contains("Companies - Search"));
		assertTrue(page, page.contains("name='section0_companyName'"));

		// A search that finds nothing, then one that finds the company
		page = post(page, "previousMode", "", "section0_companyName", "No such company%", "searchButton", "Search");
		assertTrue(page, page.contains("No records found."));
		page = post(page, "previousMode", "searchResult", "searchButton", "Search again");
		assertTrue(page, page.contains("Companies - Search"));
		page = post(page, "previousMode", "", "section0_companyName", "Search me%", "searchButton", "Search");
		assertEquals(page, 1, count(page, "class=\"ttRow\""));
		assertTrue(page, page.contains("<td>Search me Ltd</td>"));

		// Select it, change the name and save: back on the list with the new name
		page = post(page, "previousMode", "searchResult", "section0_rowIndex", "0");
		assertTrue(page, page.contains("Companies - Edit"));
		assertTrue(page, page.contains("value=\"Search me Ltd\""));
		// The key field is posted with the edit, next to the changed name and language.
		page = post(page, "previousMode", "searchResult", "editMode", "editMode", "section0_companyNo", "701", "section0_companyName",
				"Found and changed", "section0_dfltLanguage", "FR", "saveButton", "Save");
		assertTrue(page, page.contains("<td>Found and changed</td>"));
		assertEquals("Found and changed", db("select company_name from co_company where company_no=?", 701));
		assertEquals("FR", db("select dflt_language from co_company where company_no=?", 701));
	}

	@Test
	public void addAndSaveAndRefuseAnEmptyKey() throws Exception
	{
		// Deleting first lets the add succeed on a rerun.
		MiscTestSupport.dbUpdate("delete from co_company where company_no=?", 702);
		String page = enter("coCompany");
		page = post(page, "previousMode", "", "addButton", "Add");
		assertTrue(page, page.contains("Companies - Add"));
		// The add page marks fields with the highlight class.
		assertTrue(page, page.contains("class='textFieldHighlight'"));

		page = post(page, "previousMode", "", "section0_companyNo", "702", "section0_companyName", "Added Ltd", "section0_dfltLanguage", "EN",
				"saveNewButton", "Save");
		assertEquals("Added Ltd", db("select company_name from co_company where company_no=?", 702));

		// Cancel goes back to the menu
		page = post(page, "previousMode", "", "cancelButton", "Cancel");
		assertTrue(page, page.contains("<title>Main menu</title>"));

		// The same number again: the add page says so, and the company stays as it was
		page = enter("coCompany");
		page = post(page, "previousMode", "", "addButton", "Add");
		page = post(page, "previousMode", "", "section0_companyNo", "702", "section0_companyName", "Twice Ltd",
				"section0_dfltLanguage", "EN", "saveNewButton", "Save");
		assertTrue(page, page.contains("Record already exists"));
		assertEquals("Added Ltd", db("select company_name from co_company where company_no=?", 702));
		// Cancel on the add page goes back to the search page, and cancel there to the menu
		page = post(page, "previousMode", "", "cancelButton", "Cancel");
		assertTrue(page, page.contains("Companies - Search"));
		// This page is not checked. The next enter starts the screen again.
		post(page, "previousMode", "", "cancelButton", "Cancel");

		// The company number is mandatory: without it nothing is saved
		page = enter("coCompany");
		page = post(page, "previousMode", "", "addButton", "Add");
		String refused = post(page, "previousMode", "", "section0_companyNo", "", "section0_companyName", "No number Ltd", "saveNewButton",
				"Save");
		// A missing key gives a page of its own titled Error, not a message on the add page as a
		// duplicate key does.
		assertTrue(refused, refused.contains("<title>Error</title>"));
		assertFalse(refused, refused.contains("class=\"ttRow\""));
		assertNull(db("select company_no from co_company where company_name=?", "No number Ltd"));
	}

	@Test
	public void deleteWithTheConfiguredAction() throws Exception
	{
		// The company is put back in case an earlier run already deleted it.
		MiscTestSupport.dbUpdate("replace into co_company (company_no, company_name, dflt_language) values (?, ?, ?)",
				703, "Delete me Ltd", "EN");

		String page = enter("coCompany");
		// Searching by key lists only 703, so row 0 is that company.
		page = post(page, "previousMode", "", "section0_companyNo", "703", "searchButton", "Search");
		page = post(page, "previousMode", "searchResult", "section0_rowIndex", "0");
		assertTrue(page, page.contains("name=\"deleteButton\""));
		page = post(page, "previousMode", "searchResult", "editMode", "editMode", "section0_companyNo", "703", "section0_companyName",
				"Delete me Ltd", "section0_dfltLanguage", "EN", "deleteButton", "Delete");
		assertFalse(page, page.contains("Delete me Ltd"));
		// After the delete the list is shown again, and the demo company is still on it.
		assertTrue(page, page.contains("<td>Demo company</td>"));
		assertNull(db("select company_name from co_company where company_no=?", 703));
	}
}
