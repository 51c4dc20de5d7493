/*
 * Hierarchies (norbelio.hierarchy.FsaHierarchy) on a page: a request to the module that owns
 * the hierarchy (url: its servlet with ?uimId=...). selectNode redraws the whole section
 * ("section<n>"); expandNode and collapseNode redraw only the node (element elementId).
 */
function fsaHierarchyOp(url, sectionNo, op, nodeId, elementId) {
	var req = new XMLHttpRequest();
	req.open('GET', url + '&section=' + sectionNo + '&op=' + op + '&nodeId=' + encodeURIComponent(nodeId), true);
	req.onreadystatechange = function() {
		if (req.readyState == 4) {
			if (op == 'selectNode') {
				document.getElementById('section' + sectionNo).innerHTML = req.responseText;
			} else {
				document.getElementById(elementId).outerHTML = req.responseText;
			}
		}
	};
	req.send(null);
	return false;
}
