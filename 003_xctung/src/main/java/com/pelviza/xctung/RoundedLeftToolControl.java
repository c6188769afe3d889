package com.pelviza.xctung;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Control to be drawn in the Rounded Left tool item of the trimmed area of the 
 * application window.
 */
public class RoundedLeftToolControl {

	@PostConstruct
	public void createControls(Composite composite) {
		
		// Zero margins and spacing keep the spacer flush with the trim area.
		Composite childComposite = new Composite(composite, SWT.NONE);

		GridLayout childCompositeLayout = new GridLayout(1, false);
		childCompositeLayout.marginHeight = 0;
		childCompositeLayout.marginWidth = 0;
		childCompositeLayout.verticalSpacing = 0;
		childComposite.setLayout(childCompositeLayout);
		
		// Create the spacer label.
		Label labelIcon = new Label(childComposite, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		// Horizontal grabbing is off, so this width hint fixes the spacer at 10 pixels.
		gd.widthHint = 10;
		labelIcon.setLayoutData(gd);
	}
}
