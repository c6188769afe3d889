package com.pelviza.xctung.ui.consoles.dialogs;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.consoles.WriteAPIFrameControl;
import com.pelviza.xctung.ui.consoles.WriteAPIFrameListener;
import com.pelviza.xctung.ui.consoles.models.FramesListFrame;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog that adds a new API frame or edits an existing one, chosen by whether editedFrame is
 * null. OK is enabled only when the name is non-blank and unique, the frame control reports a
 * valid frame, and it returns a non-null packet.
 */
public class AddFrameDialog extends Dialog implements WriteAPIFrameListener {
	
	// Graphical components
	private Composite frameInfoComposite;
	private CLabel messageLabel;
	private Label iconLabel;
	private Button okButton;
	Text nameText;
	private WriteAPIFrameControl frameControl;
	
	// Variables
	private FramesListFrame editedFrame;
	/**
	 * Starts empty and is kept in step with the name text box by its modify listener.
	 */
	String frameName = "";
	private String[] existingNames;
	private XBeeDevice device;
	private int nextIndex;
	private boolean frameValid = false;
	
	/**
	 * Class constructor. Instantiates a new object of type
	 * <code>AddFrameDialog</code> with the provided parameters.
	 * 
	 * @param parentShell The parent shell, or <code>null</code> to create a
	 *                    top-level shell.
	 * @param editedFrame The frame to edit. Set to <code>null</code> if there is
	 *                    not a frame to edit.
	 * @param existingNames The array with the already existing frame names.
	 * @param device The XBee device.
	 * @param nextIndex The next index according to the frames with pattern frame_X.
	 */
	public AddFrameDialog(Shell parentShell, FramesListFrame editedFrame, String[] existingNames, XBeeDevice device, int nextIndex) {
		super(parentShell);
		this.editedFrame = editedFrame;
		this.existingNames = existingNames;
		this.device = device;
		this.nextIndex = nextIndex;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		// Initial size is 450x400, but shellActivated below resizes the shell to its computed
		// contents each time it is activated.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), 
												 newShell, 
												 450, 
												 400);
		
		// Set the dialog title depending on the add/edit purpose.
		if (editedFrame != null)
			newShell.setText("Edit selected frame");
		else newShell.setText("Add API frame to the list");
		
		newShell.addShellListener(new ShellListener() {
			
			@Override
			public void shellIconified(ShellEvent arg0) {}
			@Override
			public void shellDeiconified(ShellEvent arg0) {}
			@Override
			public void shellDeactivated(ShellEvent arg0) {}
			
			@Override
			public void shellClosed(ShellEvent arg0) {}
			
			@Override
			public void shellActivated(ShellEvent arg0) {
				// Resize the shell to fit its contents.
				newShell.setSize(newShell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Upper component.
		Composite mainComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		mainComposite.setLayout(layout);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Info composite.
		frameInfoComposite = new Composite(mainComposite, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		frameInfoComposite.setLayout(layout);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		frameInfoComposite.setLayoutData(layoutData);
		
		// Icon label.
		iconLabel = new Label(frameInfoComposite, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
		layoutData.heightHint = 20;
		iconLabel.setLayoutData(layoutData);
		iconLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());
		
		// Message label.
		messageLabel = new CLabel(frameInfoComposite, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		layoutData.verticalIndent = 2;
		messageLabel.setLayoutData(layoutData);
		messageLabel.setMargins(0, 0, 0, 0);
		messageLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		messageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		// Set the description label text depending on the add/edit purpose.
		if (editedFrame != null)
			messageLabel.setText("Enter the new name of the frame.");
		else messageLabel.setText("Enter the name of the XBee API frame to be added to the list.");
		
		// Frame name composite.
		Composite frameNameComposite = new Composite(mainComposite, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		frameNameComposite.setLayout(layout);
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		layoutData.horizontalIndent = 20;
		frameNameComposite.setLayoutData(layoutData);
		
		// Name label.
		Label nameLabel = new Label(frameNameComposite, SWT.NONE);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, false, true);
		nameLabel.setLayoutData(layoutData);
		nameLabel.setText("Frame name:");
		nameLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Name textbox.
		nameText = new Text(frameNameComposite, SWT.BORDER);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, true);
		nameText.setLayoutData(layoutData);
		nameText.setFont(FontsPalette.FONT_STANDARD.getFont());
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				frameName = nameText.getText();
				validateInput();
			}
		});
		
		// Write API frame control.
		frameControl = new WriteAPIFrameControl(mainComposite, device);
		frameControl.addWriteAPIFrameListener(this);
		GridData gridData = (GridData)frameControl.getLayoutData();
		// Sized to 18 text lines high and 70 characters wide. The cast assumes
		// WriteAPIFrameControl sets GridData as its own layout data.
		gridData.heightHint = nameText.getLineHeight()*18;
		gridData.widthHint=  convertWidthInCharsToPixels(70);
		
		return mainComposite;
	}
	
	/**
	 * Returns the XBee packet corresponding to the frame that is to be added/edited.
	 * 
	 * @return The XBee packet corresponding to the frame that is to be added/edited.
	 */
	public XBeePacket getXBeePacket() {
		return frameControl.getXBeePacket();
	}
	
	/**
	 * Returns the name set by the user to the frame.
	 * 
	 * @return The name set by the user to the frame.
	 */
	public String getFrameName() {
		return frameName;
	}
	
	/**
	 * Checks if all the fields were filled correctly and updates the message and the Ok button.
	 */
	final void validateInput() {
		boolean validName = true;
		
		// Check if name is empty.
		if (frameName.length() == 0 || frameName.trim().equals("")) validName = false;
		
		// If name is empty stop the check process.
		if (!validName) {
			okButton.setEnabled(false);
			iconLabel.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
			messageLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
			messageLabel.setText("The frame name cannot be empty.");
			frameInfoComposite.layout();
			return;
		} else {
			// Check if inserted name is already in use. Take into account the possibility of
			// being editing an existing frame.
			boolean repeatedName = false;
			// When editing, the frame's current name does not count as a duplicate, so keeping it
			// passes. For example, editing "frame_2" while the list holds "frame_2" is accepted.
			if(editedFrame != null) {
				// existingNames must be non-null. String.equals is case-sensitive, so "Frame_1" is
				// not treated as a duplicate of "frame_1".
				for (String name:existingNames) {
					if (frameName.equals(name) && !frameName.equals(editedFrame.getName())) {
						repeatedName = true;
						break;
					}
				}
			} else {
				for (String name:existingNames) {
					if (frameName.equals(name)) {
						repeatedName = true;
						break;
					}
				}
			}
			// If already in use stop the check process.
			if (repeatedName) {
				okButton.setEnabled(false);
				iconLabel.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
				messageLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
				messageLabel.setText("There is already a frame with the specified name in the list of frames.");
				frameInfoComposite.layout();
				return;
			}
			// Check if the packet is valid.
			if (!frameValid) {
				okButton.setEnabled(false);
				iconLabel.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
				messageLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
				messageLabel.setText("The entered frame is not valid.");
				frameInfoComposite.layout();
				return;
			}
		}
		
		iconLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());
		messageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		// Set the description label text depending on the add/edit purpose.
		if (editedFrame != null)
			messageLabel.setText("Enter the new name of the frame.");
		else messageLabel.setText("Enter the name of the XBee API frame to be added to the list.");
		// Finally, enable the Ok button if the packet is not null.
		if (frameControl.getXBeePacket() != null) okButton.setEnabled(true);
		frameInfoComposite.layout();
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Create Ok button depending on the add/edit purpose.
		if (editedFrame != null)
			okButton = createButton(parent, IDialogConstants.OK_ID, "Apply changes", true);
		else okButton = createButton(parent, IDialogConstants.OK_ID, "Add frame", true);
		// Create cancel button.
		Button button = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		button.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Disable Ok button by default. It will be enabled once the input
		// has been validated.
		okButton.setEnabled(false);
		okButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// If we are editing an existing frame get the name and the packet.
		// Otherwise, just set the default frame name.
		if (editedFrame != null) {
			nameText.setText(editedFrame.getName());
			frameControl.setXBeePacket(editedFrame.getXBeePacket());
		} else {
			// Default name from the caller's counter. For example, nextIndex 3 gives "frame_3".
			nameText.setText("frame_" + nextIndex);
		}
		
		frameControl.setFocus();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.ui.consoles.WriteAPIFrameListener#packetWritten(boolean)
	 */
	@Override
	public void packetWritten(boolean valid) {
		// Every report from the frame control revalidates the whole dialog, so the message and OK
		// state follow both the name and the frame.
		frameValid = valid;
		validateInput();
	}
	
	/**
	 * Checks if the name of the frame equals the pattern frame_X, where X is the frame
	 * index, and the name refers to the frame index currently in use.
	 * 
	 * @return <code>true</code> if the chosen name for the frame equals the pattern frame_X
	 *         and matches the current frame index. <code>false</code> otherwise.
	 */
	public boolean shouldIncrementNameIndex() {
		// Exact, case-sensitive match against the current counter. With nextIndex 3, "frame_3"
		// gives true, while "frame_03", "frame_4" and " frame_3" give false.
		if (frameName.equals("frame_" + nextIndex)) return true;
		return false;
	}
}
