package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.ui.consoles.XBeeSerialConsoleControl;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Tool dialog that shows a serial console to communicate with XBee devices.
 * 
 */
public class SerialConsoleDialog extends AbstractToolDialog {

	// Variables.
	private XBeeSerialConsoleControl consoleControl;
	
	/**
	 * Class constructor. Instantiates a new {@link SerialConsoleDialog} with the given parent shell.
	 * 
	 * @param parentShell The parent shell.
	 */
	public SerialConsoleDialog(Shell parentShell) {
		super(parentShell, 
				"Serial Console",
				"This tool allows you to communicate with your XBee devices without having to add them to the list of radio modules.");
	}

	/* (non-Javadoc)
	 * Overrides method in org.eclipse.jface.window.Window
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Set the minimum size for the dialog.
		newShell.setMinimumSize(750, 720);
	}

	/* (non-Javadoc)
	 * Overrides method in org.eclipse.jface.dialogs.Dialog
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Create the main composite.
		Composite container = (Composite)super.createDialogArea(parent);
		
		// Set the background properties.
		container.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// Children with no background of their own take the container's white background.
		container.setBackgroundMode(SWT.INHERIT_DEFAULT);
		container.layout();

		// Set the image of the dialog header.
		setHeaderImage(ImagesPalette.HEADER_TOOLS_SERIAL_CONSOLE.getImage());

		consoleControl = new XBeeSerialConsoleControl(container);
		
		return parent;
	}

	/* (non-Javadoc)
	 * Method declared in AbstractToolDialog.
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogMode()
	 */
	@Override
	protected int getDialogMode() {
		return 2;
	}

	/* (non-Javadoc)
	 * Method declared in AbstractToolDialog.
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogWidth()
	 */
	@Override
	protected int getDialogWidth() {
		// Matches the minimum width set in configureShell.
		return 750;
	}

	/* (non-Javadoc)
	 * Method declared in AbstractToolDialog.
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogHeight()
	 */
	@Override
	protected int getDialogHeight() {
		// Matches the minimum height set in configureShell.
		return 720;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#close()
	 */
	@Override
	public boolean close() {
		// Stop the console if connected.
		if (consoleControl != null && consoleControl.isConnected())
			consoleControl.disconnect();
		
		// The console is disconnected before the base close, which disposes its widgets.
		return super.close();
	}
	
	/* (non-javadoc)
	 * Method declared on Dialog.
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Create the Close button.
		Button closeButton = createButton(parent, IDialogConstants.CLOSE_ID,
				IDialogConstants.CLOSE_LABEL, false);
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// super.createButtonsForButtonBar is never called, so Close is the only button in the bar.
		closeButton.addSelectionListener(new CloseSelectionListener(this));
	}
}
