/*
 * PagenoMaintenanceUIM (page norbelio/misc/multiPartPage.jsp): the callbacks of its sections.
 */
function listPageNumbers() {
	return ttLoad(1, 'op=search' + ttFormQuery('section0_form'));
}
function savePageNumbers() {
	return ttLoad(1, 'op=savePageNumbers' + ttFormQuery('section1_form'));
}
function resetPageNumbers() {
	return ttLoad(1, 'op=reset');
}
