/*
 * The JavaScript the application's pages share.
 */

/* Load a URL's answer (an HTML fragment) into the page's container "section<n>". */
function ttSetSectionUrl(sectionNo, url) {
	var req = new XMLHttpRequest();
	req.open('GET', url, true);
	req.onreadystatechange = function() {
		if (req.readyState == 4) {
			var container = document.getElementById('section' + sectionNo);
			if (container != null) {
				container.innerHTML = req.responseText;
			}
		}
	};
	req.send(null);
	return false;
}

/* Fill the login form's hidden fields: screen size and time zone offset. */
function ttLoginFormFill(form) {
	form.screenWidth.value = screen.width;
	form.screenHeight.value = screen.height;
	form.timeZoneOffset.value = new Date().getTimezoneOffset();
	return true;
}
