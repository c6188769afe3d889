/*
 * Builds a JFace dialog reporting that no device was found. It shows a warning header with a
 * caller-supplied title and description, then three fixed possible causes, each an icon beside a
 * bold title and wrapped text, then a close button. JFace calls configureShell to size and center
 * the window, createDialogArea to build the content, and createButtonsForButtonBar to fill the
 * button bar. Subclasses add content through two hooks. createAdditionalComponents runs after the
 * three built-in causes, inside the same causes panel. createAdditionalButtons runs before the
 * close button is created.
 */
package com.pelviza.xctung.uicomponents.dialogs;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.widgets.RoundedComposite;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The abstract device not found dialog implementation.
 *
 */
public abstract class AbstractDeviceNotFoundDialog extends Dialog {
	
	// Constants.
	private static final int DIALOG_WIDTH = 440;
	/**
	 * Fixed pixel size handed to centerAndResizeDialog in configureShell. Because every label is
	 * created with SWT.WRAP, the 440 width also sets where the description texts wrap.
	 */
	private static final int DIALOG_HEIGHT = 530;
	
	/**
	 * Text for the window title bar. It is separate from the title field, which is shown in the
	 * warning header inside the dialog area.
	 */
	private static final String DIALOG_TITLE = "Device not found";
	
	/**
	 * The three cause rows use these constant texts, so every subclass shows the same three causes
	 * before its own additions.
	 */
	private static final String TEXT_TITLE_INVALID_SETTINGS = "Radio module not connected/Invalid settings";
	private static final String TEXT_TITLE_SLEEPING_DEVICE = "Sleeping radio module";
	private static final String TEXT_TITLE_PROGRAMMABLE_DEVICE = "Programmable radio module";
	
	private static final String TEXT_DESCRIPTION_INVALID_SETTINGS = "Make sure the device is connected and the serial port settings are correct. Then, try again.";
	private static final String TEXT_DESCRIPTION_SLEEPING_DEVICE = "The device could be sleeping; press the commissioning button and retry the discover again.";
	private static final String TEXT_DESCRIPTION_PROGRAMMABLE_DEVICE = "The device could be a programmable radio module. Add the device manually and select the 'programmable' checkbox.";
	
	// Variables.
	private String title;
	/**
	 * Both values are stored as given and only read in createDialogArea, where each is passed
	 * straight to Label.setText.
	 */
	private String description;
	
	/**
	 * Constructor.
	 * 
	 * @param parentShell An {@link org.eclipse.swt.widgets.Shell Shell} which will be the parent of the new instance.
	 * @param title The title of the dialog.
	 * @param description The description.
	 * 
	 * @see Shell 
	 */
	public AbstractDeviceNotFoundDialog(Shell parentShell, String title, String description) {
		// Dialog only records the parent here and creates no widgets until the dialog is created
		// or opened. That is why the two fields can be assigned after this call and still be set
		// before createDialogArea reads them.
		super(parentShell);
		this.title = title;
		this.description = description;
	}

	@Override
	protected void configureShell(Shell newShell) {
		// The default shell setup runs first, so the size, position and text set below override
		// whatever it applied. Centering uses the display's currently active shell as its
		// reference, not the parentShell given to the constructor.
		super.configureShell(newShell);
		// Set dialog bounds and center it.
		UIComponentsPlugin.centerAndResizeDialog(
				UIComponentsPlugin.getStandardDisplay().getActiveShell(),
				newShell, DIALOG_WIDTH, DIALOG_HEIGHT);
		newShell.setText(DIALOG_TITLE);
	}
	

	//
	// Methods.
	//
	@Override
	protected Control createDialogArea(Composite parent) {
		// INHERIT_FORCE makes every descendant, including labels and nested composites, paint with
		// this white background. The button bar is given the same treatment so the whole dialog
		// looks uniform.
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Composite composite = new Composite(parent, SWT.NONE);
		// One column, so the header, first separator, causes panel and second separator stack
		// vertically in creation order.
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,true));
		
		// Warning section.
		Composite warningComposite = new Composite(composite, SWT.NONE);
		// Two columns: the 64-pixel warning image on the left and the title/description block on
		// the right.
		warningComposite.setLayout(new GridLayout(2, false));
		warningComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Warning image.
		Label warningLabel = new Label(warningComposite, SWT.WRAP);
		warningLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		warningLabel.setImage(ImagesPalette.OBJ_64_XBEE_MODULE_WARNING.getImage());
		// Title and description composite.
		Composite warningInfoComposite = new Composite(warningComposite, SWT.NONE);
		GridLayout warningInfoLayout = new GridLayout(1, false);
		// Zero margins let the title and description start flush with the block's edge. The
		// horizontal indent of 6 set below is the only gap between them and the image.
		warningInfoLayout.marginHeight = 0;
		warningInfoLayout.marginWidth = 0;
		warningInfoComposite.setLayout(warningInfoLayout);
		GridData warningInfoGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		warningInfoGridData.horizontalIndent = 6;
		warningInfoComposite.setLayoutData(warningInfoGridData);
		// Title.
		Label titleLabel = new Label(warningInfoComposite, SWT.NONE);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		titleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		titleLabel.setText(title);
		// Description.
		Label descriptionLabel = new Label(warningInfoComposite, SWT.WRAP);
		// Filling the width lets the wrapped description break at the width the fixed dialog size
		// allows, instead of growing the dialog.
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		descriptionLabel.setText(description);
		descriptionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Separator.
		new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// "Possible causes" section.
		Composite causesComposite = new Composite(composite, SWT.NONE);
		causesComposite.setLayout(new GridLayout(1, false));
		GridData causesGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The 20-pixel indent offsets the causes from the header. This panel is the only section
		// that grabs vertical space, so any extra dialog height goes to it.
		causesGridData.horizontalIndent = 20;
		causesComposite.setLayoutData(causesGridData);
		drawCauses(causesComposite);
		
		// Separator.
		new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// JFace places the returned composite as the dialog area. All content hangs under it.
		return composite;
	}
	
	/**
	 * Draw device not found causes.
	 * 
	 * @param parent The parent {@link Composite Composite} element where to draw all items.
	 */
	private void drawCauses(Composite parent) {
		// Invalid settings/Not connected composite.
		Composite invalidSettingsComposite = new Composite(parent, SWT.NONE);
		// Each cause row repeats one pattern: a 48-pixel icon label, then an info panel holding a
		// bold title and a wrapped description.
		invalidSettingsComposite.setLayout(new GridLayout(3, false));
		invalidSettingsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label invalidSettingsLabel = new Label(invalidSettingsComposite, SWT.NONE);
		invalidSettingsLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		invalidSettingsLabel.setImage(ImagesPalette.OBJ_48_NOT_CONNECTED_DEVICE.getImage());
		
		Composite invalidSettingsInfoComposite = new Composite(invalidSettingsComposite, SWT.NONE);
		invalidSettingsInfoComposite.setLayout(new GridLayout(1, false));
		invalidSettingsInfoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The first cause's info panel is a plain composite with an explicit white background. The
		// other two use RoundedComposite instead.
		invalidSettingsInfoComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		Label invalidSettingsTitleLabel = new Label(invalidSettingsInfoComposite, SWT.NONE);
		invalidSettingsTitleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		invalidSettingsTitleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		invalidSettingsTitleLabel.setText(TEXT_TITLE_INVALID_SETTINGS);
		
		Label invalidSettingsDescriptionLabel = new Label(invalidSettingsInfoComposite, SWT.WRAP);
		invalidSettingsDescriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		invalidSettingsDescriptionLabel.setText(TEXT_DESCRIPTION_INVALID_SETTINGS);
		invalidSettingsDescriptionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Sleeping device composite.
		Composite sleepingDeviceComposite = new Composite(parent, SWT.NONE);
		sleepingDeviceComposite.setLayout(new GridLayout(3, false));
		sleepingDeviceComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label sleepingDeviceLabel = new Label(sleepingDeviceComposite, SWT.NONE);
		sleepingDeviceLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		sleepingDeviceLabel.setImage(ImagesPalette.OBJ_48_SLEEPING_DEVICE.getImage());
		
		// Both RoundedComposite panels are built with identical arguments (10, 0, white,
		// APPLICATION_PANELS_FRONT), so a change meant for both has to be made in both places.
		RoundedComposite sleepingInfoComposite = new RoundedComposite(sleepingDeviceComposite, 10, 0,
				ColorsPalette.COLOR_WHITE.getColor(), ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		sleepingInfoComposite.setLayout(new GridLayout(1, false));
		sleepingInfoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label sleepingDeviceTitleLabel = new Label(sleepingInfoComposite, SWT.NONE);
		sleepingDeviceTitleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		sleepingDeviceTitleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		sleepingDeviceTitleLabel.setText(TEXT_TITLE_SLEEPING_DEVICE);
		
		Label sleepingDeviceDescriptionLabel = new Label(sleepingInfoComposite, SWT.WRAP);
		sleepingDeviceDescriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		sleepingDeviceDescriptionLabel.setText(TEXT_DESCRIPTION_SLEEPING_DEVICE);
		sleepingDeviceDescriptionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Programmable composite.
		Composite programmableDeviceComposite = new Composite(parent, SWT.NONE);
		programmableDeviceComposite.setLayout(new GridLayout(3, false));
		programmableDeviceComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label programmableDeviceLabel = new Label(programmableDeviceComposite, SWT.NONE);
		programmableDeviceLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		programmableDeviceLabel.setImage(ImagesPalette.OBJ_48_PROGRAMMING_DEVICE.getImage());
		
		RoundedComposite programmableInfoComposite = new RoundedComposite(programmableDeviceComposite, 10, 0,
				ColorsPalette.COLOR_WHITE.getColor(), ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		programmableInfoComposite.setLayout(new GridLayout(1, false));
		programmableInfoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label programmableDeviceTitleLabel = new Label(programmableInfoComposite, SWT.NONE);
		programmableDeviceTitleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		programmableDeviceTitleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		programmableDeviceTitleLabel.setText(TEXT_TITLE_PROGRAMMABLE_DEVICE);
		
		Label programmableDeviceDescriptionLabel = new Label(programmableInfoComposite, SWT.WRAP);
		programmableDeviceDescriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		programmableDeviceDescriptionLabel.setText(TEXT_DESCRIPTION_PROGRAMMABLE_DEVICE);
		programmableDeviceDescriptionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Called last and with the same one-column parent, so whatever the subclass adds lands in
		// rows below the programmable-device cause. Each added control takes a full row unless it
		// brings its own layout.
		createAdditionalComponents(parent);
	}
	
	/**
	 * Create the additional not found device causes.
	 * 
	 * @param parent The parent {@link Composite Composite} element to draw additional components.
	 */
	public abstract void createAdditionalComponents(Composite parent);
	
	/**
	 * Create additional buttons.
	 * 
	 * @param parent The parent {@link Composite Composite} element to draw additional buttons.
	 */
	public abstract void createAdditionalButtons(Composite parent);

	/**
	 * JFace calls this while building the button bar, after the dialog area has been created.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Matches the white, force-inherited background of the dialog area so the button bar does
		// not show the default shell color.
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Create additional buttons if there are.
		createAdditionalButtons(parent);
		// Close button.
		Button closeButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// The close button is created with CANCEL_ID and not as the default button. JFace's
		// buttonPressed therefore routes it to cancelPressed, which closes the dialog with return
		// code CANCEL, and pressing Enter does not activate it.
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
}
