/*
 * Explains why no radio module was found and suggests four possible fixes. The constructor picks
 * one of two wordings and sets `portName` from the port argument. `createDialogArea` then builds a
 * header with an image, a headline and a description, followed by four solution panels, two of
 * which hold clickable links. `createButtonsForButtonBar` reads `portName` to decide whether to
 * offer Retry, always adds Cancel, and finally sizes and centers the shell. JFace calls these
 * methods in that order, after the constructor has run.
 */
package com.pelviza.xctung.ui.configuration.dialogs;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.widgets.RoundedComposite;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class DeviceNotFoundDialog extends Dialog {
	/**
	 * Set once in the constructor and shown as the bold header title, so it always matches the
	 * chosen mode.
	 */
	private String headline;
	
	private String description;
	
	/**
	 * Non-null only when a non-empty port was given. It both enables the Retry button and is
	 * handed to the recovery tool. It is package-visible, and the link listener reads it at click
	 * time.
	 */
	String portName;
	
	/**
	 * Assigned only when `portName` is non-null, so it stays null in discovery mode.
	 */
	private Button retryButton;

	/**
	 * Constructor. 
	 * 
	 * @param parentShell {@link Shell} The parent shell for the dialog.
	 * @param portName {@code String} The port the device was searched on, or {@code null}.
	 */
	public DeviceNotFoundDialog(Shell parentShell, String portName) {
		super(parentShell);
		
		// An empty string is handled like null. For example, passing "" gives the "Your device was
		// not found?" wording and no Retry button.
		if (portName != null && !portName.isEmpty()) {
			headline = "Could not find any radio module";
			description = "Could not find any radio module connected to the specified port and with " +
					"valid settings. It might be caused by one of the following reasons:";
			this.portName = portName;
		} else {
			headline = "Your device was not found?";
			description = "If your device was not found in the discovery process you can check the " +
					"following possible solutions:";
			// Normalizes an empty port to null, so later code only needs a null check to know
			// which mode is active.
			this.portName = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		// The window title is the same in both modes; only the headline and description differ.
		shell.setText("Device not found");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// `INHERIT_FORCE` makes every child control take the white background, including labels
		// and composites that never set a color themselves.
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Build a custom message panel.
		Composite dialogArea = new Composite(parent, SWT.NONE);
		dialogArea.setLayout(new GridLayout(1, false));
		dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite headerPanel = new Composite(dialogArea, SWT.NONE);
		// Two columns: the warning image on the left and the title/description stack on the right.
		headerPanel.setLayout(new GridLayout(2, false));
		headerPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// ********* IMAGE
		Label imageLabel = new Label(headerPanel, SWT.WRAP);
		imageLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		Image image = ImagesPalette.OBJ_64_XBEE_MODULE_WARNING.getImage();
		imageLabel.setImage(image);

		// ********* TITLE AND DESCRIPTION LABELS
		Composite textsPanel = new Composite(headerPanel, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		// Zero margins keep the headline top-aligned with the image instead of being pushed down
		// by the inner layout's default padding.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		textsPanel.setLayout(layout);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false); 
		// A 6-pixel gap separates the texts from the image.
		layoutData.horizontalIndent = 6;
		textsPanel.setLayoutData(layoutData);
		// Title
		Label titleLabel = new Label(textsPanel, SWT.NONE);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		titleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		titleLabel.setText(headline);

		// Description
		Label descriptionLabel = new Label(textsPanel, SWT.WRAP);
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		descriptionLabel.setText(description);
		descriptionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// ********* SEPARATOR
		Label sep = new Label(dialogArea, SWT.HORIZONTAL | SWT.SEPARATOR);
		sep.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Composite possibleSolutionsPanel = new Composite(dialogArea, SWT.NONE);
		possibleSolutionsPanel.setLayout(new GridLayout(1, false));
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true); 
		// A 20-pixel indent sets the solution list apart from the header above it.
		layoutData.horizontalIndent = 20;
		possibleSolutionsPanel.setLayoutData(layoutData);

		// Panel 1.
		Composite panel = new Composite(possibleSolutionsPanel, SWT.NONE);
		// Each solution panel places a 48-pixel icon first, then a content area that grabs the
		// remaining horizontal space.
		panel.setLayout(new GridLayout(3, false));
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label icon = new Label(panel, SWT.None);
		icon.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		icon.setImage(ImagesPalette.OBJ_48_NOT_CONNECTED_DEVICE.getImage());

		Composite subPanel = new Composite(panel, SWT.NONE);
		subPanel.setLayout(new GridLayout(1, false));
		subPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// The plain sub-panels (solutions 1 and 4) set white explicitly. Solutions 2 and 3 use a
		// `RoundedComposite` with its own colors instead.
		subPanel.setBackground(ColorsPalette.COLOR_WHITE.getColor());

		// Warning title.
		Label title = new Label(subPanel, SWT.None);
		title.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		title.setFont(FontsPalette.FONT_10_BOLD.getFont());
		title.setText("Radio module not connected/Invalid settings");

		// Text.
		Label text = new Label(subPanel, SWT.WRAP);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		text.setText("Make sure the device is connected and the serial port settings are correct. Then, " +
				"try again.");
		text.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Panel 2.
		panel = new Composite(possibleSolutionsPanel, SWT.NONE);
		panel.setLayout(new GridLayout(3, false));
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		icon = new Label(panel, SWT.None);
		icon.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		icon.setImage(ImagesPalette.OBJ_48_SLEEPING_DEVICE.getImage());

		// The 10 and the two colors are passed straight to `RoundedComposite`, whose behavior is
		// defined in that class.
		RoundedComposite roundedComposite = new RoundedComposite(panel, 10, SWT.NONE, ColorsPalette.COLOR_WHITE.getColor(), ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		roundedComposite.setLayout(new GridLayout(1, false));
		roundedComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Warning title.
		title = new Label(roundedComposite, SWT.None);
		title.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		title.setFont(FontsPalette.FONT_10_BOLD.getFont());
		title.setText("Sleeping radio module");

		// Text.
		text = new Label(roundedComposite, SWT.WRAP);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		text.setText("The device could be sleeping; press the commissioning button and retry the discover again.");
		text.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Panel 3.
		panel = new Composite(possibleSolutionsPanel, SWT.NONE);
		panel.setLayout(new GridLayout(3, false));
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		icon = new Label(panel, SWT.None);
		icon.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		icon.setImage(ImagesPalette.OBJ_48_PROGRAMMING_DEVICE.getImage());

		roundedComposite = new RoundedComposite(panel, 10, SWT.NONE, ColorsPalette.COLOR_WHITE.getColor(), ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		roundedComposite.setLayout(new GridLayout(1, false));
		roundedComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Warning title.
		title = new Label(roundedComposite, SWT.None);
		title.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		title.setFont(FontsPalette.FONT_10_BOLD.getFont());
		title.setText("MicroPython application running on radio module");

		// Text.
		Link link = new Link(roundedComposite, SWT.None);
		// A `Link` is used instead of a `Label` so the `<a>` span becomes clickable. Only the
		// anchored text raises selection events.
		link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		link.setText("The device may have a MicroPython application running that could disrupt the serial "
				+ "communication. You can increment the XCTU guard time to mitigate this issue from the "
				+ "<a>general preferences page</a>.\n" + "Another possibility is that your device is a legacy "
				+ "programmable radio module. In such case, add the device manually and select the "
				+ "'programmable' checkbox.");
		link.setFont(FontsPalette.FONT_STANDARD.getFont());
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// Opens the general preference page where the guard time can be changed; this
				// dialog stays open.
				XctungPlugin.openGeneralPreferencePageDialog();
			}
		});
		
		// Panel 4.
		panel = new Composite(possibleSolutionsPanel, SWT.NONE);
		panel.setLayout(new GridLayout(3, false));
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		icon = new Label(panel, SWT.None);
		icon.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		icon.setImage(ImagesPalette.OBJ_48_BROKEN_DEVICE.getImage());

		subPanel = new Composite(panel, SWT.NONE);
		subPanel.setLayout(new GridLayout(1, false));
		subPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		subPanel.setBackground(ColorsPalette.COLOR_WHITE.getColor());

		// Warning title.
		title = new Label(subPanel, SWT.None);
		title.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		title.setFont(FontsPalette.FONT_10_BOLD.getFont());
		title.setText("Damaged radio module");

		// Text.
		String damagedMessage = "The radio module might be damaged. You can try to recover it with the <a>recovery tool</a>.";
		link = new Link(subPanel, SWT.None);
		link.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		link.setText(damagedMessage);
		link.setFont(FontsPalette.FONT_STANDARD.getFont());
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passes the current `portName`, which is null when the dialog was opened without
				// a port.
				XctungPlugin.getDefault().getToolsManager().openXBeeRecovery(portName);
			}
		});
		
		sep = new Label(dialogArea, SWT.HORIZONTAL | SWT.SEPARATOR);
		sep.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// The returned composite fills the space JFace reserves for the dialog area, above the
		// button bar.
		return dialogArea;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// Set the button bar background
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Repeats the forced white inheritance for the button bar, which is a separate composite
		// from the dialog area.
		parent.setBackgroundMode(SWT.INHERIT_FORCE);

		// Add retry button only if a port was provided
		if (portName != null) {
			// Retry uses `OK_ID`, so pressing it closes the dialog with the OK return code.
			// Callers can then tell retry from cancel by the value `open()` returns. Passing
			// `true` makes it the default button, so Enter triggers it.
			retryButton = createButton(parent, IDialogConstants.OK_ID, "Retry", true);
			// Focus goes to Retry so the user can act from the keyboard right away.
			retryButton.forceFocus();
			retryButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		}
		
		// Add cancel button
		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Set dialog size
		final int dialogWidth = 440;
		// Sizing happens here because JFace builds the dialog area before the button bar, so all
		// content already exists. A height of -1 lets SWT wrap the labels at 440 pixels and
		// compute the height they need.
		Point size = super.getShell().computeSize(dialogWidth, -1);
		// Applies the computed width and height and centers the dialog over whichever shell is
		// active at that moment.
		UIComponentsPlugin.centerAndResizeDialog(UIComponentsPlugin.getStandardDisplay().getActiveShell(), super.getShell(), size.x, size.y);
	}

}
