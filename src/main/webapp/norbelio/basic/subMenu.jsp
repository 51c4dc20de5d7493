<%@ page contentType="text/html; charset=UTF-8" %><%@
 page import="java.util.*, java.net.URLEncoder, com.evnoria.misc.AltLang, norbelio.basic.MainMenuUIM,
 norbelio.misc.JspHelper, norbelio.misc.ServletUiModule, norbelio.repository.*" %><%--
  Section 1 of MainMenuUIM's page (an HTML fragment): the tabs of the user's menu (session
  "norbelio.menu"), "favorites" first, and the items of the selected tab: menu options (links
  that enter the option's module, and add it to the favourites) and menus (links that open the
  menu's options below). The favourites tab lists the user's favourites; in edit mode each can
  be removed.
--%><%!
	static String enc(String s) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}
	static String optionLabel(String name, AltLang lang) throws Exception {
		DDMenuOption mo = NorbeLio.findMenuOption(name);
		if (mo == null) {
			return name;
		}
		String label = mo.getLabel(lang);
		return (label == null || label.equals("")) ? name : label;
	}
%><%
	JspHelper jh = JspHelper.getJspHelper(pageContext, "norbelio/basic/subMenu.jsp");
	AltLang lang = jh.getLang();
	String url = jh.getString("servletUrl") + "?uimId=" + jh.getUimDataStoredInSession().getUimId();
	String menuName = (String) session.getAttribute("norbelio.menu");
	DDMenu menu = NorbeLio.findMenu(menuName);
	String favoritesTab = DDFavoritesMenu.FAVORITES_TAB;

	// The tabs of the user's menu, in the order their first items come
	List<String> tabs = new ArrayList<String>();
	List<DDItemOnMenu> items = new ArrayList<DDItemOnMenu>();
	if (menu != null) {
		for (Enumeration<DDItemOnMenu> e = menu.getItemsOnMenu(); e.hasMoreElements();) {
			DDItemOnMenu item = e.nextElement();
			items.add(item);
			String tab = item.getTab() == null ? "" : item.getTab();
			if (!tabs.contains(tab)) {
				tabs.add(tab);
			}
		}
	}
	String selectedTab = (String) session.getAttribute(MainMenuUIM.SESSION_VARIABLE_SELECTED_TAB);
	if (selectedTab == null || (!selectedTab.equals(favoritesTab) && !tabs.contains(selectedTab))) {
		selectedTab = tabs.isEmpty() ? favoritesTab : tabs.get(0);
	}
	String selectedMenu = (String) session.getAttribute(MainMenuUIM.SESSION_VARIABLE_SELECTED_MENU);
	String favMode = (String) session.getAttribute(MainMenuUIM.SESSION_VARIABLE_FAVOURITES_MODE);
	boolean editFavorites = favMode != null && favMode.toUpperCase().startsWith("Y");
%><ul class="ttTabs">
<%	List<String> allTabs = new ArrayList<String>();
	allTabs.add(favoritesTab);
	allTabs.addAll(tabs);
	for (String tab : allTabs) {
		String label = tab.equals(favoritesTab) ? lang.getString("Favourites", null, "subMenu.jsp")
				: (tab.equals("") ? lang.getString("Menu", null, "subMenu.jsp") : lang.getString(tab, null, "subMenu.jsp"));
		String tabUrl = url + "&section=1&selectedTab=" + enc(tab);
%>	<li class="<%= tab.equals(selectedTab) ? "ttSelected" : "" %>"><a class="ttTab" href="#" onclick="return ttSetSectionUrl(1, '<%= ServletUiModule.quotedString(tabUrl) %>')"><%= ServletUiModule.htmlString(label) %></a></li>
<%	} %></ul>
<ul class="ttOptions" id="options-<%= ServletUiModule.quotedString(selectedTab) %>">
<%	if (selectedTab.equals(favoritesTab)) {
		DDFavoritesMenu favorites = DDFavoritesMenu.getFavorites(request, response);
		for (Enumeration<DDItemOnMenu> e = favorites.getItemsOnMenu(); e.hasMoreElements();) {
			String name = e.nextElement().getName();
%>	<li><a class="ttOption" href="<%= ServletUiModule.quotedString(url + "&menuOption=" + enc(name)) %>"><%= ServletUiModule.htmlString(optionLabel(name, lang)) %></a><%
			if (editFavorites) {
%><a class="ttFavAction" href="#" onclick="return ttSetSectionUrl(1, '<%= ServletUiModule.quotedString(url + "&op=removeFavorite&menuOption=" + enc(name)) %>')"><%= lang.getString("remove", null, "subMenu.jsp") %></a><%
			} %></li>
<%		} %>	<li><a class="ttFavAction" href="#" onclick="return ttSetSectionUrl(1, '<%= ServletUiModule.quotedString(url + "&op=toggleEditFavorites") %>')"><%= editFavorites ? lang.getString("Done", null, "subMenu.jsp") : lang.getString("Edit favourites", null, "subMenu.jsp") %></a></li>
<%	} else {
		for (DDItemOnMenu item : items) {
			String tab = item.getTab() == null ? "" : item.getTab();
			if (!tab.equals(selectedTab)) {
				continue;
			}
			String name = item.getName();
			if (!item.isMenu()) {
%>	<li><a class="ttOption" href="<%= ServletUiModule.quotedString(url + "&menuOption=" + enc(name)) %>"><%= ServletUiModule.htmlString(optionLabel(name, lang)) %></a><a class="ttFavAction" href="#" onclick="return ttSetSectionUrl(1, '<%= ServletUiModule.quotedString(url + "&op=addFavorite&menuOption=" + enc(name)) %>')"><%= lang.getString("add to favourites", null, "subMenu.jsp") %></a></li>
<%			} else {
				DDMenu sub = NorbeLio.findMenu(name);
				String subLabel = (sub == null || sub.getLabel().equals("")) ? name : sub.getLabel();
%>	<li><a class="ttMenu" href="#" onclick="return ttSetSectionUrl(1, '<%= ServletUiModule.quotedString(url + "&section=1&selectedMenu=" + enc(name)) %>')"><%= ServletUiModule.htmlString(lang.getString(subLabel, null, "subMenu.jsp")) %></a><%
				if (sub != null && name.equals(selectedMenu)) {
%><ul>
<%					for (Enumeration<DDItemOnMenu> e = sub.getItemsOnMenu(); e.hasMoreElements();) {
						DDItemOnMenu subItem = e.nextElement();
						if (subItem.isMenu()) {
							continue;
						}
						String subName = subItem.getName();
%>		<li><a class="ttOption" href="<%= ServletUiModule.quotedString(url + "&menuOption=" + enc(subName)) %>"><%= ServletUiModule.htmlString(optionLabel(subName, lang)) %></a><a class="ttFavAction" href="#" onclick="return ttSetSectionUrl(1, '<%= ServletUiModule.quotedString(url + "&op=addFavorite&menuOption=" + enc(subName)) %>')"><%= lang.getString("add to favourites", null, "subMenu.jsp") %></a></li>
<%					} %></ul><%
				} %></li>
<%			}
		}
	} %></ul>
