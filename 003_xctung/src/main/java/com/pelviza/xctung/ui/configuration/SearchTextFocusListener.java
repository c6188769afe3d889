package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;

/**
 * Listener that highlights the searched settings while the Search Text has the focus
 * and removes the highlight when the focus is lost.
 * 
 */
class SearchTextFocusListener implements FocusListener {

	/* Class attributes. */
	private SearchToolItem item;
	
	/**
	 * Creates the focus listener.
	 * 
	 * @param item The search tool item that instantiated this listener.
	 */
	SearchTextFocusListener(SearchToolItem item) {
		this.item = item;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent)
	 */
	@Override
	public void focusLost(FocusEvent event) {
		// Highlights last only while the field has focus. Leaving the field clears them but keeps
		// the typed text and its background colour.
		XctungPlugin.getDefault().getConfigurationPerspectiveManager().unHighlightSettings();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
	 */
	@Override
	public void focusGained(FocusEvent event) {
		// Regaining focus reapplies the highlight for the current text. The background is left as
		// the last modify event set it.
		XctungPlugin.getDefault().getConfigurationPerspectiveManager().highlightSetting(item.searchText.getText());
	}

}
