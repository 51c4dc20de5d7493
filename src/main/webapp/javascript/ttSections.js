/*
 * Sections of a multi-part page (dashboards, attachments, audit notes, hierarchy, search popup):
 * the page sets the global servletUrl (its module's URL with ?uimId=...); a section's content
 * is the module's answer to servletUrl&section=<n>&<query>, loaded into the element "section<n>".
 */
function ttLoad(sectionNo, query) {
	return ttSetSectionUrl(sectionNo, servletUrl + '&section=' + sectionNo + '&' + query);
}

/* The named fields of a form as "&name=value..." (unchecked boxes and radios left out). */
function ttFormQuery(formId) {
	var f = document.getElementById(formId);
	var query = '';
	for (var i = 0; i < f.elements.length; i++) {
		var e = f.elements[i];
		if (e.name && !((e.type == 'checkbox' || e.type == 'radio') && !e.checked)) {
			query += '&' + encodeURIComponent(e.name) + '=' + encodeURIComponent(e.value);
		}
	}
	return query;
}

/* The module's section callbacks are plain functions of the page. */
function appSetCallbacks(sectionNo) {
}

/*
 * Search popups of fields (JspHelper.linkEntityField): the page sets contextPath and uimClass.
 * jspPopupSearch opens norbelio.search.PopupServlet for the field (named "<section>_<field>",
 * "null_<field>" outside a section); the popup hands the chosen record back to ttPopupReturn.
 */
function jspPopupSearch(name) {
	var field = name.replace(/^null_/, '');
	window.open(contextPath + '/servlet/norbelio.search.PopupServlet?fieldName=' + encodeURIComponent(field)
		+ '&module=' + encodeURIComponent(uimClass), 'searchPopup', 'width=640,height=480,scrollbars=yes');
	return false;
}

/* The record chosen in a field's popup: its key and its descriptions. */
function ttPopupReturn(field, key, descriptions) {
	document.getElementsByName(field)[0].value = key;
	var desc = document.getElementsByName(field + '_searchDescription');
	if (desc.length > 0) {
		desc[0].value = descriptions.join(' - ');
	}
	if (window[field + 'Chosen']) {
		window[field + 'Chosen'](key, descriptions);
	}
}

/* Empty a field with a search popup. */
function clearSearch(name) {
	var field = name.replace(/^null_/, '');
	document.getElementsByName(field)[0].value = '';
	document.getElementsByName(field + '_searchDescription')[0].value = '';
	return false;
}
