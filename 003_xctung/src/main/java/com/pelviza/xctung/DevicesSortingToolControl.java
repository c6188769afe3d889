package com.pelviza.xctung;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Control to draw in the Sort Devices tool item of the trimmed area of the 
 * application window.
 */
public class DevicesSortingToolControl {

	/**
	 * The tool control creation.
	 * @param composite the parent composite.
	 */
	@PostConstruct
	public void createControls(Composite composite) {
		
		// A child composite with zero margins and spacing keeps the toolbar flush against the
		// edges of the trim area.
		Composite childComposite = new Composite(composite, SWT.NONE);
		
		GridLayout childCompositeLayout = new GridLayout();
		childCompositeLayout.marginHeight = 0;
		childCompositeLayout.marginWidth = 0;
		childCompositeLayout.verticalSpacing = 0;
		childComposite.setLayout(childCompositeLayout);
		
		ToolBar toolBar = new ToolBar(childComposite,SWT.HORIZONTAL | SWT.FLAT);
		
		// The tool item attaches itself to the toolbar through its constructor, so no reference to
		// it is kept.
		new SortDevicesToolItem(toolBar);
	}

}
