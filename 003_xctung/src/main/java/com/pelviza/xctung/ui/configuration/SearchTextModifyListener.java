package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Listener used to check if a parameter exists every time the Search Text is modified.
 * 
 */
class SearchTextModifyListener implements ModifyListener {
	
	/* Class attributes. */
	private SearchToolItem item;
	
	/**
	 * Creates the modify listener.
	 * 
	 * @param item The search tool item that instantiates this listener.
	 */
	SearchTextModifyListener(SearchToolItem item) {
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	@Override
	public void modifyText(ModifyEvent event) {
		// The highlight request goes out on every change, including one that clears the field,
		// before the empty check below.
		boolean couldHighlight;
		couldHighlight = XctungPlugin.getDefault().getConfigurationPerspectiveManager().highlightSetting(item.searchText.getText());
		
		// Empty text always resets to white, whatever the manager answered. Otherwise the
		// background is yellow for a match and light red for none.
		if (item.searchText.getText().length() == 0) {
			item.searchText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			return;		
		}
		
		if (couldHighlight) {
			item.searchText.setBackground(ColorsPalette.COLOR_LIGHT_YELLOW.getColor());
		}
		else {
			item.searchText.setBackground(ColorsPalette.COLOR_VERY_LIGHT_RED.getColor());
		}
	}

}
