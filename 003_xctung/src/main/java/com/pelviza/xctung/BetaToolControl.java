package com.pelviza.xctung;

import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Control to be drawn in the Beta tool item of the trimmed area of the application window.
 */
public class BetaToolControl {

	/**
	 * Adds a single label showing the beta icon. GridData only takes effect if the parent
	 * composite uses a GridLayout.
	 */
	@PostConstruct
	public void createControls(Composite composite) {

		Label labelIcon = new Label(composite, SWT.NONE);
		labelIcon.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		labelIcon.setImage(ImagesPalette.OBJ_32_BETA.getImage());
	}
}
