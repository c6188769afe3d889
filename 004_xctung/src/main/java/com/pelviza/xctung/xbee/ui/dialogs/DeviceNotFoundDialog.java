/*
 * Builds the body of a help dialog shown when discovery finds no device, reusing the base dialog
 * for its frame, title and intro text. The constructor hands fixed title and intro strings to the
 * base class. The two overridden hooks add no extra buttons and add a single panel: a
 * broken-device icon beside a bold title and a wrapped description that suggests the radio module
 * may be damaged and can be recovered with the recovery tool.
 */
package com.pelviza.xctung.xbee.ui.dialogs;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.dialogs.AbstractDeviceNotFoundDialog;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DeviceNotFoundDialog extends AbstractDeviceNotFoundDialog {

	//Strings
	private static final String TEXT_DEVICE_NOT_FOUND_TITLE = "Your device was not found?";
	private static final String TEXT_DEVICE_NOT_FOUND_INTRO = "If your device was not found in the discovery process you can check the following possible solutions:";

	private static final String TEXT_TITLE_DAMAGED_DEVICE = "Damaged radio module";
	private static final String TEXT_DESCRIPTION_DAMAGED_DEVICE = "The radio module might be damaged. You can try to recover the module with the recovery tool.";

	/**
	 * Class constructor. Instantiates a new instance of {@code DeviceNotFoundDialog}
	 * with the given parameters.
	 * 
	 * @param parentShell The parent {@code Shell} of this {@code DeviceNotFoundDialog}.
	 */
	public DeviceNotFoundDialog(Shell parentShell) {
		// Title and intro are fixed here, so callers supply only the parent shell.
		super(parentShell, TEXT_DEVICE_NOT_FOUND_TITLE, TEXT_DEVICE_NOT_FOUND_INTRO);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createAdditionalButtons(Composite parent) {
		// Do not create additional buttons.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createAdditionalComponents(Composite parent) {
		// Main containers
		Composite compositeDamagedDevice = new Composite(parent, SWT.NONE);
		// Column widths are not forced equal, so the icon column can stay at the image's width
		// while the text column grabs the remaining space.
		compositeDamagedDevice.setLayout(new GridLayout(3, false));
		// The panel fills the parent's width but does not grab extra vertical space, so it keeps
		// its preferred height.
		compositeDamagedDevice.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

			Label labelDamagedDeviceIcon = new Label(compositeDamagedDevice, SWT.NONE);
			// The icon does not grab extra space, so its cell stays sized to the 48-pixel image.
			labelDamagedDeviceIcon.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			labelDamagedDeviceIcon.setImage(ImagesPalette.OBJ_48_BROKEN_DEVICE.getImage());
			
			Composite compositeDamagedDeviceText = new Composite(compositeDamagedDevice, SWT.NONE);
			compositeDamagedDeviceText.setLayout(new GridLayout(1, false));
			compositeDamagedDeviceText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// Only the text block gets the white background; the icon cell keeps the panel's
			// default colour.
			compositeDamagedDeviceText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			
				Label labelDamagedDeviceTitle = new Label(compositeDamagedDeviceText, SWT.NONE);
				labelDamagedDeviceTitle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
				labelDamagedDeviceTitle.setFont(FontsPalette.FONT_10_BOLD.getFont());
				labelDamagedDeviceTitle.setText(TEXT_TITLE_DAMAGED_DEVICE);
				
				// SWT.WRAP together with the horizontal grab below lets the long description break
				// across lines within the available width instead of widening the dialog.
				Label labelDamagedDeviceDescription = new Label(compositeDamagedDeviceText, SWT.WRAP);
				labelDamagedDeviceDescription.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
				labelDamagedDeviceDescription.setText(TEXT_DESCRIPTION_DAMAGED_DEVICE);
				labelDamagedDeviceDescription.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
}
