/*
 * Builds a search row for a toolbar: an icon, a caption, an input field and a trailing blank label
 * in a four-column grid. The framework calls createControls after construction. It stores the
 * input field in the package-visible searchText field and registers the modify and focus
 * listeners. Those listeners read that field to ask the configuration perspective manager to
 * highlight matching settings and to tint the field. setSearchTextBackground also uses the field,
 * so it works only after createControls has run.
 */
package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Toolbar item with a text field used to search configuration parameters.
 * 
 */
public class SearchToolItem {

	/*
	 * Class attributes.
	 */
	Text searchText;
	
	// ---------------------------------------------------------------------------------
	// Public method implementation
	// ---------------------------------------------------------------------------------
	@PostConstruct
	public void createControls(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		
		composite.setLayout(gridLayout);
		
		Label searchIcon = new Label(composite, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gridData.verticalIndent = 0;
		searchIcon.setLayoutData(gridData);
		searchIcon.setImage(ImagesPalette.OBJ_16_SEARCH.getImage());
		
		// This local label only shows the caption and shadows the field of the same name; the
		// input field is the one assigned through this.searchText below.
		Label searchText = new Label(composite, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gridData.verticalIndent = 4;
		searchText.setLayoutData(gridData);
		searchText.setText("Search parameter: "); //$NON-NLS-1$
		
		this.searchText = new Text(composite, SWT.SEARCH | SWT.ICON_SEARCH | SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gridData.verticalIndent = 0;
		gridData.widthHint = 40;
		this.searchText.setLayoutData(gridData);
		this.searchText.setTextLimit(2);
		
		// Both listeners read this.searchText, so they are registered only after the field holds
		// the new Text.
		this.searchText.addModifyListener(new SearchTextModifyListener(this));
		this.searchText.addFocusListener(new SearchTextFocusListener(this));
		
		Label separator = new Label(composite, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gridData.verticalIndent = 0;
		separator.setLayoutData(gridData);
		separator.setText(" "); //$NON-NLS-1$
		
		// Assumes the parent sits in a ToolBar whose own parent uses a RowLayout; any other widget
		// hierarchy makes these casts throw ClassCastException.
		ToolBar toolBar = ((ToolBar) parent.getParent());
		Composite composite2 = toolBar.getParent();
		RowLayout rowLayout = (RowLayout) composite2.getLayout();
		rowLayout.marginTop = 5;
	}
	
	public void setSearchTextBackground(Color color) {
		searchText.setBackground(color);
	}

}
