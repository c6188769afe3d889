/*
 * Builds a margin-free container holding a flat toolbar with a single SearchDevicesToolItem.
 * @PostConstruct makes createControls run once injection has supplied the parent composite.
 */
package com.pelviza.xctung;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class SearchToolControl{

	@PostConstruct
	public void createControls(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		container.setLayout(layout);
		
		ToolBar toolBar = new ToolBar(container, SWT.FLAT | SWT.HORIZONTAL);
		
		SearchDevicesToolItem search = new SearchDevicesToolItem(toolBar);
		
	}
}
