package com.pelviza.xctung.ui.consoles.dialogs;

import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xctung.ui.consoles.models.PortConfigurationControl;
import com.pelviza.xctung.ui.consoles.models.PortConfigurationListener;
import com.pelviza.xctung.ui.tools.AbstractToolDialog;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.util.HashMap;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Wraps a PortConfigurationControl and listens to it: reported errors disable OK, and a finished
 * configuration closes the dialog as if OK were pressed.
 */
public class PortConfigurationDialog extends AbstractToolDialog implements PortConfigurationListener {
	
	// Constants.
	private static final HashMap DEFAULTS = new HashMap();
	
	static {
		DEFAULTS.put(0, "");
	}
	
	// Variables.
	private Button okButton;
	
	private PortConfigurationControl portConfigurationControl;
	
	/**
	 * Class constructor. Instantiates a new
	 * <code>PortConfigurationDialog</code> object with the given parent
	 * shell.
	 * 
	 * @param parentShell
	 *            The parent shell, or <code>null</code> to create a top-level
	 *            shell.
	 */
	public PortConfigurationDialog(Shell parentShell) {
		super(parentShell, "Serial Port Configuration", "Select the COM port from the list and configure its settings.");
		// Shell style must be set before the shell is created, so this happens in the constructor.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		
		shell.setMinimumSize(450, 550);
		
		shell.addShellListener(new ShellListener() {
			@Override
			public void shellActivated(ShellEvent arg0) {
				// Resizes to the preferred size on every activation, undoing user resizes. The
				// minimum is 450x550.
				shell.setSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
			@Override
			public void shellClosed(ShellEvent arg0) {}
			@Override
			public void shellDeactivated(ShellEvent arg0) {}
			@Override
			public void shellDeiconified(ShellEvent arg0) {}
			@Override
			public void shellIconified(ShellEvent arg0) {}
		});
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite)super.createDialogArea(parent);
		
		container.setBackgroundMode(SWT.INHERIT_DEFAULT);
		
		// JFace's Dialog.createDialogArea installs a GridLayout, which makes the cast hold. The
		// vertical margins are zeroed so the control reaches the top and bottom edges.
		final GridLayout gridLayout = (GridLayout)container.getLayout();
		gridLayout.marginBottom = 0;
		gridLayout.marginHeight = 0;
		container.setLayout(gridLayout);
		container.layout();
		
		// Create the port configuration control.
		portConfigurationControl = new PortConfigurationControl(container, false);
		// Add the port configuration listener to manage events.
		portConfigurationControl.addPortConfigurationListener(this);
		
		return parent;
	}

	/**
	 * Returns the selected serial port.
	 * 
	 * @return The serial port chosen by the user.
	 */
	public String getSerialPort() {
		return portConfigurationControl.getSerialPort();
	}
	
	/**
	 * Returns the baud rate string representation.
	 * 
	 * @return The baud rate.
	 */
	public String getBaudRate() {
		return portConfigurationControl.getBaudRate();
	}
	
	/**
	 * Returns the data bits string representation.
	 * 
	 * @return The data bits.
	 */
	public String getDataBits() {
		return portConfigurationControl.getDataBits();
	}
	
	/**
	 * Returns the parity string representation.
	 * 
	 * @return The parity.
	 */
	public String getParity() {
		return portConfigurationControl.getParity();
	}
	
	/**
	 * Returns the stop bits string representation.
	 * 
	 * @return The stop bits.
	 */
	public String getStopBits() {
		return portConfigurationControl.getStopBits();
	}
	
	/**
	 * Returns the flow control string representation.
	 * 
	 * @return The flow control.
	 */
	public String getFlowControl() {
		return portConfigurationControl.getFlowControl();
	}
	
	/**
	 * @see com.pelviza.xctung.ui.consoles.models.PortConfigurationListener#configurationModified(java.lang.String)
	 */
	public void configurationModified(String errorMessage) {
		// A null message means the configuration is valid and enables OK; any message disables it.
		setError(errorMessage);
		if (errorMessage != null) {
			// okButton is assigned in createButtonsForButtonBar, which JFace runs after
			// createDialogArea.
			okButton.setEnabled(false);
			return;
		}
		okButton.setEnabled(true);
	}
	
	/**
	 * @see com.pelviza.xctung.ui.consoles.models.PortConfigurationListener#configurationFinished()
	 */
	public void configurationFinished() {
		// Press the OK button to close the dialog.
		okPressed();
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) { 
		// Create the "OK" button.
		okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Create the "Cancel" button.
		final Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		// The OK button must be disabled by default.
		okButton.setEnabled(false);
	}

	/**
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogMode()
	 */
	protected int getDialogMode() {
		// 450x550 matches the minimum size set in configureShell.
		return 1;
	}

	/**
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogWidth()
	 */
	protected int getDialogWidth() {
		return 450;
	}

	/**
	 * @see com.pelviza.xctung.ui.tools.AbstractToolDialog#getDialogHeight()
	 */
	protected int getDialogHeight() {
		return 550;
	}
	
	/**
	 * Returns the port parameters of the serial port contained into this dialog.
	 * 
	 * @return The configured serial port parameters.
	 */
	public XBeeSerialPortParameters getSerialPortParameters() {
		// Read through the control, like the string getters above.
		return portConfigurationControl.getXBeeSerialPortParameters();
	}
	
	/**
	 * Runs for OK, Cancel and closing the window, so the control stops calling back into a closed
	 * dialog.
	 */
	@Override
	public boolean close() {
		// Remove the port configuration listener.
		portConfigurationControl.removePortConfigurationListener(this);
		
		return super.close();
	}
	
	/**
	 * saveValues runs before super.okPressed because the parent implementation closes the dialog.
	 */
	@Override
	protected void okPressed() {
		// Save the last parameters.
		portConfigurationControl.saveValues();
		
		// Call the parent implementation
		super.okPressed();
	}

}
