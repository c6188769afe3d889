/*
 * Fills a trim-area slot with two fixed-width spacer labels in one row: a 10-pixel label with its
 * default background and a 20-pixel label painted in the application background colour. It draws
 * nothing else and keeps no state.
 */
package com.pelviza.xctung;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Control to be drawn in the Rounded Right tool item of the trimmed area of the 
 * application window.
 */
public class RoundedRightToolControl {
	
	@PostConstruct
	public void createControls(Composite composite) {
		
		Composite childComposite = new Composite(composite, SWT.NONE);

		// Two columns keep both labels in a single row; with one column the second label would
		// wrap below the first.
		GridLayout childCompositeLayout = new GridLayout(2, false);
		childCompositeLayout.marginHeight = 0;
		childCompositeLayout.marginWidth = 0;
		childCompositeLayout.verticalSpacing = 0;
		childComposite.setLayout(childCompositeLayout);
		
		// Create the spacer labels.
		Label labelIcon = new Label(childComposite, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd.widthHint = 10;
		labelIcon.setLayoutData(gd);

		Label label = new Label(childComposite, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd.widthHint = 20;
		label.setLayoutData(gd);
		// Only this label is coloured, so the 10-pixel label keeps its default background.
		label.setBackground(ColorsPalette.APPLICATION_BACKGROUND.getColor());		
	}
}
