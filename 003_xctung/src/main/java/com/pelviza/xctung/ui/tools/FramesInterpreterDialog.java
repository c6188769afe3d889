/*
 * Tool dialog where the user types a hex API frame, picks plain or escaped API mode, and sees the
 * decoded fields. Both the mode combo and the frame text call interpretFrame on every change.
 * interpretFrame cleans the text and checks it. It then either shows the parsed packet in the
 * packet view, or clears the view and sets an error. Nothing is kept between edits, so each call
 * decodes the whole text again in the current mode.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xctung.ui.packetview.PacketView;
import com.pelviza.xctung.ui.util.TextUtils;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Tool dialog that decodes a typed API frame and shows its fields in a {@link PacketView}.
 */
public class FramesInterpreterDialog extends AbstractToolDialog {

	// Variables.
	private Combo modeCombo;
	private Text frameText;
	private PacketView packetView;

	/**
	 * Class constructor.
	 * 
	 * @param parentShell The parent shell.
	 */
	public FramesInterpreterDialog(Shell parentShell) {
		super(parentShell, "Frames Interpreter", "This tool allows you to decode an API frame and see its fields.");
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setMinimumSize(560, 560);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite)super.createDialogArea(parent);
		setHeaderImage(ImagesPalette.HEADER_TOOLS_FRAMES_INTERPRETER.getImage());

		Composite inputComposite = new Composite(container, SWT.NONE);
		inputComposite.setLayout(new GridLayout(2, false));
		inputComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label modeLabel = new Label(inputComposite, SWT.NONE);
		modeLabel.setText("Mode:");
		modeLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		modeCombo = new Combo(inputComposite, SWT.READ_ONLY);
		modeCombo.setFont(FontsPalette.FONT_STANDARD.getFont());
		modeCombo.add(XBeeMode.API.toString());
		modeCombo.add(XBeeMode.API_ESCAPE.toString());
		// The first entry is plain API, so the dialog starts in that mode. interpretFrame maps
		// index 1 to escaped API and any other index to plain API.
		modeCombo.select(0);
		modeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				interpretFrame();
			}
		});

		Label frameLabel = new Label(inputComposite, SWT.NONE);
		frameLabel.setText("Frame (hex):");
		frameLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		frameLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		frameText = new Text(inputComposite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData textData = new GridData(SWT.FILL, SWT.FILL, true, false);
		textData.heightHint = 60;
		frameText.setLayoutData(textData);
		frameText.setFont(FontsPalette.FONT_STANDARD_MONO.getFont());
		// Fires on every keystroke, so a partly typed frame shows an error until it is complete
		// and parses.
		frameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				interpretFrame();
			}
		});

		Composite viewComposite = new Composite(container, SWT.BORDER);
		viewComposite.setLayout(new GridLayout(1, false));
		viewComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		packetView = new PacketView(viewComposite);
		packetView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return container;
	}

	/**
	 * Decodes the typed frame and shows it, or the reason it is not a valid frame.
	 */
	private void interpretFrame() {
		// Spaces are dropped after normalizing, so '7E 00 04' and '7E0004' decode alike.
		String hex = TextUtils.normalizeText(frameText.getText()).replace(" ", "");
		XBeeMode mode = modeCombo.getSelectionIndex() == 1 ? XBeeMode.API_ESCAPE : XBeeMode.API;
		// Empty input clears both the view and any earlier error, so deleting all the text resets
		// the dialog.
		if (hex.isEmpty()) {
			packetView.clear();
			setError(null);
			return;
		}
		// An odd length such as '7E0' (three digits) can't be split into bytes, so it is reported
		// before any parse is tried.
		if (hex.length() % 2 != 0) {
			packetView.clear();
			setError("Incomplete frame: the last byte has only one digit.");
			return;
		}
		// Any runtime exception from parsing counts as an invalid frame, and its message is added
		// to the error text. On a good parse the error is cleared before the packet is shown.
		try {
			XBeePacket packet = XBeePacket.parsePacket(hex, mode);
			setError(null);
			packetView.show(packet, mode);
		} catch (RuntimeException e) {
			packetView.clear();
			setError("Invalid frame: " + e.getMessage());
		}
	}

	@Override
	protected int getDialogMode() {
		return DIALOG_MODE_NON_BLOCK_RESIZE;
	}

	@Override
	protected int getDialogWidth() {
		return 640;
	}

	@Override
	protected int getDialogHeight() {
		return 700;
	}
}
