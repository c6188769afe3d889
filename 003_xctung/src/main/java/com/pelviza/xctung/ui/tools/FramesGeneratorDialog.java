package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.FramesGeneratorAPIFramesManager;
import com.pelviza.xctung.ui.framesgenerator.FramesGeneratorControl;
import com.pelviza.xctung.ui.framesgenerator.FramesGeneratorListener;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Tool dialog that builds an API frame field by field with the {@link FramesGeneratorControl}.
 * 
 * <p>Opened from the tools it copies the generated frame to the clipboard; opened blocking (from
 * the API console) its OK button hands the frame back through {@link #getPacketByteArray()}.</p>
 */
public class FramesGeneratorDialog extends AbstractToolDialog implements FramesGeneratorListener {

	// Constants.
	private static final int COPY_ID = IDialogConstants.CLIENT_ID + 1;

	// Variables.
	private XBeePacket packet;
	private XBeeDevice device;
	private boolean modeSelectable;
	private boolean blocking;

	private FramesGeneratorControl generatorControl;
	private byte[] packetBytes = new byte[0];

	/**
	 * Class constructor.
	 * 
	 * @param parentShell The parent shell.
	 * @param packet The frame to edit, {@code null} for a new one.
	 * @param device The device the frame is for, may be {@code null}.
	 * @param modeSelectable {@code true} to let the user choose the API mode.
	 * @param blocking {@code true} to open a modal dialog with OK and Cancel buttons.
	 */
	public FramesGeneratorDialog(Shell parentShell, XBeePacket packet, XBeeDevice device,
			boolean modeSelectable, boolean blocking) {
		super(parentShell, "Frames Generator", "This tool allows you to easily generate any kind of API frame.");
		this.packet = packet;
		this.device = device;
		this.modeSelectable = modeSelectable;
		this.blocking = blocking;
		// The base constructor chose the shell style before this flag was set.
		if (blocking) {
			setShellStyle(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			setBlockOnOpen(true);
		}
	}

	/**
	 * Returns whether this dialog was opened blocking.
	 * 
	 * @return {@code true} if the dialog is modal.
	 */
	public boolean isBlocking() {
		return blocking;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setMinimumSize(620, 600);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite)super.createDialogArea(parent);
		setHeaderImage(ImagesPalette.HEADER_TOOLS_FRAMES_GENERATOR.getImage());
		// The frame definitions are read the first time a generator is opened.
		FramesGeneratorAPIFramesManager framesManager = XctungPlugin.getDefault().getFramesGeneratorAPIFramesManager();
		if (framesManager.getProtocols().isEmpty() && XctungPlugin.getFramesDirPath() != null)
			XctungPlugin.getDefault().readAPIFrames(XctungPlugin.getFramesDirPath(), null);
		generatorControl = new FramesGeneratorControl(container, packet, device, modeSelectable);
		generatorControl.addFramesGeneratorListener(this);
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if (blocking) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true).setFont(FontsPalette.FONT_STANDARD.getFont());
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false).setFont(FontsPalette.FONT_STANDARD.getFont());
		} else {
			createButton(parent, COPY_ID, "Copy frame", false).setFont(FontsPalette.FONT_STANDARD.getFont());
			super.createButtonsForButtonBar(parent);
		}
		fieldsValidated(generatorControl.getPacketByteArray().length > 0);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == COPY_ID) {
			Clipboard clipboard = new Clipboard(getShell().getDisplay());
			clipboard.setContents(new Object[] {generatorControl.getPacketString()},
					new Transfer[] {TextTransfer.getInstance()});
			clipboard.dispose();
			return;
		}
		super.buttonPressed(buttonId);
	}

	@Override
	protected void okPressed() {
		packetBytes = generatorControl.getPacketByteArray();
		super.okPressed();
	}

	@Override
	public void fieldsValidated(boolean fieldsOk) {
		Button button = getButton(blocking ? IDialogConstants.OK_ID : COPY_ID);
		if (button != null && !button.isDisposed())
			button.setEnabled(fieldsOk);
	}

	/**
	 * Returns the bytes of the generated frame the user accepted.
	 * 
	 * @return The frame bytes, empty if none.
	 */
	public byte[] getPacketByteArray() {
		return packetBytes;
	}

	@Override
	protected int getDialogMode() {
		return blocking ? DIALOG_MODE_BLOCK_RESIZE : DIALOG_MODE_NON_BLOCK_RESIZE;
	}

	@Override
	protected int getDialogWidth() {
		return 700;
	}

	@Override
	protected int getDialogHeight() {
		return 760;
	}
}
