/*
 * Callback through which the search control highlights matching nodes, learns whether any matched,
 * and clears highlights.
 */
package com.pelviza.xctung.uicomponents.widgets.searchnodes;

import java.util.regex.Pattern;

public interface SearchNodesInterface {
	public boolean highlightNodes(Pattern searchPattern, SearchFilter attributeToSearch);

	public void unHighlightNodes();
}
