/*
 * Shows a dialog for adding a data packet or, when an existing ATPacket is passed, for editing
 * one. The user types a name and the packet bytes in either an ASCII tab or a HEX tab. Each text
 * area's modify listener rewrites the other through textToHex or hexToText, and the shared syncing
 * and formatting flags keep those updates from recursing. Every name or data change ends in
 * updateState, which validates the input, shows an error or info message, enables the OK button
 * and parses the hex into packetData. getPacketName returns the current name text and
 * getPacketData the bytes last parsed by updateState.
 */
package com.pelviza.xctung.ui.consoles.dialogs;

import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.consoles.models.ATPacket;
import com.pelviza.xctung.ui.consoles.models.LineEnding;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class AddPacketDialog extends Dialog {

	Composite infoComposite;
	CLabel messageLabel;
	Label iconLabel;
	Button addButton;
	Text nameText;
	Text hexText;
	Text asciiText;
	Label byteCountLabel;

	// Class members
	ATPacket packet;
	/**
	 * Mirrors nameText: PacketNameModifyListener copies the text here on each edit, and
	 * updateState validates it.
	 */
	String packetName = "";
	/**
	 * Names already in the list; updateState rejects a name found here, except the edited packet's
	 * own current name.
	 */
	String[] existingNames;
	/**
	 * Builds the default name "packet_<index>" in add mode and is compared against in
	 * shouldIncrementNameIndex.
	 */
	private int packetIndex;
	/**
	 * Null until updateState first finds valid hex; it is not cleared when later input becomes
	 * invalid, so it matches the text only while OK is enabled.
	 */
	byte[] packetData;
	
	// Format & sync definitions
	boolean syncing = false;
	/**
	 * Set while HexTextModifyListener reformats hexText, so the modify events fired by that
	 * formatting are ignored; syncing, above, is set while one text area writes the other.
	 */
	boolean formatting = false;

	public AddPacketDialog(final Shell parent, final ATPacket p,
			String[] existingPacketNames, int index) {
		super(parent);
		// Null means add mode; non-null selects edit mode, which changes the title, button label,
		// messages and the duplicate-name rule.
		this.packet = p;
		this.existingNames = existingPacketNames;
		this.packetIndex = index;
	}

	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell(newShell);
		// Sizes the shell to 450x290 and centres it against the active shell;
		// AddPacketShellListener later resizes it to its preferred size on activation.
		UIComponentsPlugin.centerAndResizeDialog(
				XctungPlugin.getStandardDisplay().getActiveShell(), newShell,
				450, 290);
		if (packet != null)
			newShell.setText("Edit selected packet");
		else 
			newShell.setText("Add a data packet to the list");
		
		// Add shell listener
		newShell.addShellListener(new AddPacketShellListener(this, newShell));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Create the container.
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.marginWidth = 8;
		gl_container.marginHeight = 8;
		container.setLayout(gl_container);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Add paint listener.
		container.addPaintListener(new AddPacketPaintListener(this));
		
		// Create the info message area.
		infoComposite = new Composite(container, SWT.NONE);
		GridLayout gl_infoComposite = new GridLayout(2, false);
		gl_infoComposite.marginHeight = 0;
		gl_infoComposite.marginWidth = 0;
		infoComposite.setLayout(gl_infoComposite);
		GridData gd_infoComposite = new GridData(SWT.FILL, SWT.FILL, true, false);
		infoComposite.setLayoutData(gd_infoComposite);
		// Add image.
		iconLabel = new Label(infoComposite, SWT.NONE);
		GridData gd_iconLabel = new GridData(SWT.FILL, SWT.CENTER, false, true);
		gd_iconLabel.heightHint = 20;
		iconLabel.setLayoutData(gd_iconLabel);
		iconLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());
		// Add message label.
		messageLabel = new CLabel(infoComposite, SWT.NONE);
		GridData gd_messageLabel = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gd_messageLabel.verticalIndent = 2;
		messageLabel.setLayoutData(gd_messageLabel);
		messageLabel.setMargins(0, 0, 0, 0);
		messageLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		messageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		if (packet != null)
			messageLabel.setText("Enter the new name of the data packet.");
		else
			messageLabel.setText("Enter the name of the data packet to be added to the list.");
		
		Composite nameComposite = new Composite(container, SWT.NONE);
		GridLayout gl_nameComposite = new GridLayout(2, false);
		gl_nameComposite.marginHeight = 0;
		gl_nameComposite.marginWidth = 0;
		nameComposite.setLayout(gl_nameComposite);
		GridData gd_nameComposite = new GridData(SWT.FILL, SWT.FILL, true, false);
		nameComposite.setLayoutData(gd_nameComposite);
		
		// Create name label
		Label nameLabel = new Label(nameComposite, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		nameLabel.setText("Packet name");
		nameLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Create the name text.
		nameText = new Text(nameComposite, SWT.BORDER);
		GridData gd_nameText = new GridData(SWT.FILL, SWT.CENTER, true, true);
		nameText.setLayoutData(gd_nameText);
		nameText.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Each keystroke copies the name into packetName and revalidates.
		nameText.addModifyListener(new PacketNameModifyListener(this));
		
		// Create the tab folder
        final TabFolder tabFolder = new TabFolder(container, SWT.NONE);
        GridLayout gl_tabFolder = new GridLayout(1, false);
        gl_tabFolder.marginHeight = 5;
        gl_tabFolder.marginWidth = 5;
        tabFolder.setLayout(gl_tabFolder);
        GridData gd_tabFolder = new GridData(SWT.FILL, SWT.FILL, true, true);
        tabFolder.setLayoutData(gd_tabFolder);

        // ASCII composite
        TabItem asciiTabItem = new TabItem(tabFolder, SWT.NONE);
        asciiTabItem.setText("ASCII");
        Composite asciiComposite;
        // On macOS the tab page is a composite whose setBounds does nothing, so bounds the tab
        // folder assigns are not applied; on other platforms a plain Composite is used.
        if (XctungPlugin.isMACOS())
        	asciiComposite = new AsciiTabComposite(this, tabFolder, SWT.BORDER);
        else
        	asciiComposite = new Composite(tabFolder, SWT.NONE);
        GridLayout gl_asciiComposite = new GridLayout(1, false);
        gl_asciiComposite.marginHeight = 5;
        gl_asciiComposite.marginWidth = 5;
        asciiComposite.setLayout(gl_asciiComposite);
        asciiComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        asciiComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
        // INHERIT_FORCE makes child controls, including the text area, take the white background.
        asciiComposite.setBackgroundMode(SWT.INHERIT_FORCE);
        
        // ASCII text area
        asciiText = new Text(asciiComposite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData gd_asciiText = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Shifting left by 2 multiplies by 4, so the area asks for four lines of text.
        gd_asciiText.heightHint = asciiText.getLineHeight() << 2;
        gd_asciiText.widthHint = convertWidthInCharsToPixels(50);
        asciiText.setLayoutData(gd_asciiText);
        asciiText.setFont(FontsPalette.FONT_STANDARD.getFont());
        asciiText.addModifyListener(new AsciiTextModifyListener(this));
        asciiTabItem.setControl(asciiComposite);
        
        // HEX composite
        TabItem hexTabItem = new TabItem(tabFolder, SWT.NONE);
        hexTabItem.setText("HEX");
        Composite hexComposite;
        if (XctungPlugin.isMACOS())
        	hexComposite = new HexTabComposite(this, tabFolder, SWT.BORDER);
        else
        	hexComposite = new Composite(tabFolder, SWT.NONE);
        GridLayout gl_hexComposite = new GridLayout(1, false);
        gl_hexComposite.marginHeight = 5;
        gl_hexComposite.marginWidth = 5;
        hexComposite.setLayout(gl_hexComposite);
        hexComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
        hexComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
        hexComposite.setBackgroundMode(SWT.INHERIT_FORCE);
        
        // HEX text area
        hexText = new Text(hexComposite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData gd_hexText = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Uses asciiText's line height with the same font, so both tabs request the same height.
        gd_hexText.heightHint = asciiText.getLineHeight() << 2;
        gd_hexText.widthHint = convertWidthInCharsToPixels(50);
        hexText.setLayoutData(gd_hexText);
        hexText.setFont(FontsPalette.FONT_STANDARD.getFont());
        hexText.addModifyListener(new HexTextModifyListener(this));
        hexTabItem.setControl(hexComposite);
        
        // Byte count label
        byteCountLabel = new Label(container, SWT.LEFT);
        GridData gd_byteCountLabel = new GridData(SWT.RIGHT, SWT.FILL, true,
        		false, 2, 1);
        byteCountLabel.setLayoutData(gd_byteCountLabel);
        // Starts at zero; updateState recomputes it from the hex text on every change.
        byteCountLabel.setText(String.format("Byte count: %d", 0));
        byteCountLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
        
		return container;
	}

	public byte[] getPacketData() {
		return packetData;
	}
	
	public String getPacketName() {
		return packetName;
	}
	
	@Override
    protected void createButtonsForButtonBar(Composite parent) {
		// JFace builds the dialog area before the button bar, so the text fields already exist
		// here; addButton must be created before the setText calls below because each one fires a
		// modify listener that reaches updateState, and updateState enables or disables this
		// button.
		if (packet != null)
			addButton = createButton(parent, IDialogConstants.OK_ID, "Apply changes", true);
		else
			addButton = createButton(parent, IDialogConstants.OK_ID, "Add packet", true);
		Button btnCancel = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		btnCancel.setFont(FontsPalette.FONT_STANDARD.getFont());
		// Stays disabled until updateState accepts the input.
		addButton.setEnabled(false);
		addButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// In edit mode the ASCII text is set first, and its listener also rewrites hexText;
		// hexText is then set last from the exact bytes, so bytes that hexToText drops, such as
		// zero bytes, still appear in the HEX tab. In add mode only the default name is set (index
		// 3 gives "packet_3"), and updateState then asks for packet data because hexText is still
		// empty.
		if (packet != null) {
			nameText.setText(packet.getPacketName());
			asciiText.setText(hexToText(HexUtils.byteArrayToHexString(packet.getPacketData())));
			hexText.setText(HexUtils.byteArrayToHexString(packet.getPacketData()));
		} else {
			// Initial packet name
			nameText.setText("packet_" + packetIndex);
		}
		
		// Focus starts in the ASCII tab's text area.
		asciiText.setFocus();
    }
	
	/**
	 * Turns a space-separated hex string back into text one token at a time: empty tokens are
	 * skipped, a token whose first byte is zero is dropped, and every other token is decoded as
	 * ISO-8859-1, so each byte becomes the character with the same code. For example, tokens "41",
	 * "00", "42" give "AB".
	 */
	static String hexToText(String s) {
		String text = "";
		// The replacement is done on the hex string before splitting, so a CR byte yields two
		// tokens and two characters.
		if (XctungPlugin.isWindows()) // On Windows, replace '\r' with '\r\n'.
			s = s.replace(LineEnding.CR.getHexString(), LineEnding.CRLF.getHexString());
		String[] h = s.split(" ");
		for (String str : h) {
			if (str.length() == 0 || str == " ")
				continue;
			byte[] b = HexUtils.hexStringToByteArray(str);
			// Only the token's first byte is tested; the token is decoded again below for the
			// conversion.
			if (b[0] == 0)
				continue; // Don't convert to null character
			try {
				text += new String(HexUtils.hexStringToByteArray(str), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				text += new String(HexUtils.hexStringToByteArray(str), Charset.defaultCharset());
			}
		}
		return text;
	}
	
	/**
	 * Counterpart of hexToText: the text is encoded as ISO-8859-1, so each character up to U+00FF
	 * becomes one byte and characters outside that charset become '?'. Line feeds are then
	 * converted, each byte's hex is joined with one space, and the trailing space is trimmed and
	 * letters upper-cased.
	 */
	static String textToHex(String s) {
		String hexStr = "";
		byte[] data;
		try {
			data = s.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			data = s.getBytes(Charset.defaultCharset());
		}
		for (byte b : data) {
			// On Windows a line break arrives as CR then LF, so dropping the LF leaves one CR
			// byte; "A\r\nB" becomes the hex of A, CR and B.
			if (b == LineEnding.LF.getValue().charAt(0) && XctungPlugin.isWindows())  // On Windows, the '\n' will be added after adding the '\r'.
				continue;
			if (b == LineEnding.LF.getValue().charAt(0))  // On other platforms, the '\n' must be replaced with '\r'.
				b = (byte) LineEnding.CR.getValue().charAt(0);
			hexStr += HexUtils.byteArrayToHexString(new byte[] {b}) + " ";
		}
		return hexStr.toUpperCase().trim();
	}

	/**
	 * Returns true only while the name still equals the default built from packetIndex, for
	 * example "packet_3" for index 3; any typed or edited name returns false.
	 */
	public boolean shouldIncrementNameIndex() {
		if (packetName.equals("packet_" + packetIndex))
			return true;
		return false;
	}

	/**
	 * Validates in a fixed order and shows only the first failure: blank name, duplicate name,
	 * empty hex, then an incomplete last byte. Only when all checks pass is packetData rebuilt and
	 * OK enabled. Every modify listener calls it after syncing, so hexText already reflects the
	 * ASCII tab.
	 */
	static void updateState(AddPacketDialog dialog) {
		String message = null;
		boolean addEnabled = false;
		// The trim check catches names made only of spaces, which the length check alone would
		// pass.
		if (dialog.packetName.length() == 0 || dialog.packetName.trim().equals(""))
			message = "The packet name cannot be empty.";
		else {
			boolean existsSameName = false;
			// When editing, a match with the packet's own current name is allowed, so saving
			// without renaming is accepted.
			if (dialog.packet != null) {
				// Operation is an edit.
				for (String s : dialog.existingNames)
					if (dialog.packetName.equals(s)
							&& !dialog.packetName.equals(dialog.packet.getPacketName())) {
						existsSameName = true;
						break;
					}
			} else {
				for (String s : dialog.existingNames)
					if (dialog.packetName.equals(s)) {
						existsSameName = true;
						break;
					}
			}
			
			if (existsSameName)
				message = "There is already a data packet with the specified name in the list of packets.";
			else if (dialog.hexText.getText().trim().length() == 0)
				message = "You must specify the packet data.";
			else {
				String[] data = dialog.hexText.getText().trim().split(" ");
				// A one-digit last token means the user is mid-byte, as in "0A 1"; only the last
				// token is checked.
				if (data[data.length-1].length() == 1)
					message = "Latest byte is not complete; please complete it.";
				else {
					// Each token is parsed as base 16 and narrowed to a byte, so "FF" gives 255
					// and then -1.
					dialog.packetData = new byte[data.length];
					for (int i = 0; i < data.length; i++) {
						dialog.packetData[i] = (byte) Integer.parseInt(data[i], 16);
					}
					addEnabled = true;
				}
			}
		}
		
		if (message != null) {
			dialog.addButton.setEnabled(false);
			dialog.iconLabel.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
			dialog.messageLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
			dialog.messageLabel.setText(message);
		} else {
			dialog.iconLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());
			dialog.messageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
			if (dialog.packet != null)
				dialog.messageLabel.setText("Enter the new name of the data packet.");
			else
				dialog.messageLabel.setText("Enter the name of the data packet to be added to the list.");
			dialog.addButton.setEnabled(addEnabled);
		}
		
		// Counts bytes from the text length, taking two digits plus a separating space per byte:
		// "0A 1B" has length 5, giving (5+2)/3 = 2, and an empty field gives 0.
		dialog.byteCountLabel.setText(String.format("Byte count: %d",
				(dialog.hexText.getText().length() + 2) / 3));
		// Relays out the parents because the label and message widths change with their text.
		dialog.byteCountLabel.getParent().layout();
		dialog.infoComposite.layout();
	}
	
}
