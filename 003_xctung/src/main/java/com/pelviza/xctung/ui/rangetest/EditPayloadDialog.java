/*
 * Shows a dialog for editing a byte payload of up to 84 bytes in two linked tabs, one as ASCII
 * text and one as space-separated hex. Each tab's modify listener rewrites the other tab through
 * hexToAscii or asciiToHex, then reparses the hex text into payload and updates the header
 * message, the remaining-bytes count and the Apply button. The syncing flag stops the rewritten
 * tab's listener from converting back. JFace builds the dialog area before the button bar, so the
 * fields are filled in createButtonsForButtonBar, once applyButton exists for the listeners to
 * enable or disable.
 */
package com.pelviza.xctung.ui.rangetest;

import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.util.TextUtils;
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
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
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

public class EditPayloadDialog extends Dialog {
	
	// Variables.
	Composite headerComposite;
	CLabel messageLabel;
	Label iconLabel;
	Label remainingLabel;
	
	Button applyButton;
	Text hexText;
	Text asciiText;
	
	/**
	 * Holds the constructor's array until an edit parses, then a new array after each valid edit;
	 * an edit with an error leaves the last valid array in place.
	 */
	byte[] payload;
	/**
	 * Set while one tab's listener writes the other tab, so that tab's listener returns at once
	 * instead of converting back and looping.
	 */
	boolean syncing = false;
	/**
	 * Set around TextUtils.formatText(hexText), so any change it makes to hexText re-enters the
	 * hex listener and returns without reprocessing.
	 */
	boolean formatting = false;

	public EditPayloadDialog(Shell parentShell, byte[] array) {
		super(parentShell);
		// Keeps the caller's array reference; it is shown when the button bar is created.
		payload = array;
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		int WIDTH = 350;
		int HEIGHT = 300;
		// Center the dialog.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), shell, WIDTH, HEIGHT);
		shell.setText("Edit Range Test payload");
		// Resize the shell to its preferred size when activated.
		shell.addShellListener(new ShellListener() {
			@Override
			public void shellActivated(ShellEvent event) {
				// -1 is SWT.DEFAULT in both directions, so each activation resizes the shell to
				// its preferred size after the centering resize above.
				shell.setSize(shell.computeSize(-1, -1));
			}
			@Override
			public void shellClosed(ShellEvent event) {
				
			}
			@Override
			public void shellDeactivated(ShellEvent event) {
				
			}
			@Override
			public void shellDeiconified(ShellEvent event) {
				
			}
			@Override
			public void shellIconified(ShellEvent event) {
				
			}
		});
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout containerLayout = new GridLayout(1, false);
		containerLayout.marginWidth = 8;
		containerLayout.marginHeight = 8;
		container.setLayout(containerLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		container.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				
			}
		});
		
		// Create the dialog header.
		headerComposite = new Composite(container, SWT.NONE);
		GridLayout headerLayout = new GridLayout(2, false);
		headerLayout.marginHeight = 0;
		headerLayout.marginWidth = 0;
		headerComposite.setLayout(headerLayout);
		GridData headerData = new GridData(GridData.FILL, GridData.FILL, true, false);
		headerComposite.setLayoutData(headerData);
		
		iconLabel = new Label(headerComposite, SWT.NONE);
		GridData iconLabelData = new GridData(SWT.FILL, SWT.CENTER, false, true);
		iconLabelData.heightHint = 20;
		iconLabel.setLayoutData(iconLabelData);
		iconLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());
		
		messageLabel = new CLabel(headerComposite, SWT.NONE);
		GridData messageLabelData = new GridData(GridData.FILL, GridData.CENTER, true, true);
		messageLabelData.verticalIndent = 2;
		messageLabel.setLayoutData(messageLabelData);
		messageLabel.setMargins(0, 0, 0, 0);
		messageLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		messageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		messageLabel.setText("Configure the new Range Test packet payload:");
		
		// Create the panel with the tabbed folder.
		TabFolder subContainer = new TabFolder(container, SWT.NONE);
		GridLayout subContainerLayout = new GridLayout(1, false);
		subContainerLayout.marginHeight = 5;
		subContainerLayout.marginWidth = 5;
		subContainer.setLayout(subContainerLayout);
		subContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// ASCII TAB.
		TabItem asciiItem = new TabItem(subContainer, SWT.NULL);
		asciiItem.setText("ASCII");
		
		// The panel containing the fields to modify data.
		Composite asciiComposite = null;
		if (XctungPlugin.isMACOS()) {
			asciiComposite = new Composite(subContainer, SWT.BORDER) {
	             @Override
				public void setBounds (int x, int y, int width, int height) {
	                 // Ignore bounds changes.
	             }
	         };
		} else {
			asciiComposite = new Composite(subContainer, SWT.NONE);
		}
		GridLayout asciiLayout = new GridLayout(1, false);
		asciiLayout.marginHeight = 5;
		asciiLayout.marginWidth = 5;
		asciiComposite.setLayout(asciiLayout);
		asciiComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		asciiComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		asciiComposite.setBackgroundMode(SWT.INHERIT_FORCE);

		asciiText = new Text(asciiComposite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData asciiTextData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Sizes the field to about four text lines and fifty average-width characters.
		asciiTextData.heightHint = asciiText.getLineHeight() * 4;
		asciiTextData.widthHint = convertWidthInCharsToPixels(50);
		asciiText.setLayoutData(asciiTextData);
		asciiText.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		asciiText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				// Returns when the hex listener is writing this field, so hex-to-ASCII output is
				// not converted back to hex.
				if (syncing)
					return;
				syncing = true;
				hexText.setText(asciiToHex(asciiText.getText()));
				syncing = false;
				// Counts space-separated hex tokens, for example "41 42 43" gives 3 tokens and 84
				// - 3 = 81 remaining.
				int remaining = 84 - hexText.getText().trim().split(" ").length;
				remainingLabel.setText(String.valueOf(remaining));
				if (remaining <= 0)
					remainingLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
				else
					remainingLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
				// Checks run in order (empty, incomplete last byte, too long) and only the first
				// failing one sets the message.
				String error = null;
				if (hexText.getText().trim().length() == 0) {
					error = "Packet payload cannot be empty.";
					// An empty string still splits into one empty token, which would show 83, so
					// the count is reset to 84 here.
					remainingLabel.setText("84");
				} else {
					String[] value = hexText.getText().trim().split(" ");
					// Only the last token is checked for a single digit, for example "41 4" is
					// rejected while "41" is not.
					if (value[value.length - 1].length() == 1)
						error = "Latest byte is not complete; please complete it.";
					else {
						if (value.length <= 84) {
							// Prepare payload.
							payload = new byte[value.length];
							for (int i = 0; i < value.length; i++) {
								// Parses each token as base 16 and narrows to a byte, so "FF"
								// becomes 255 and then -1.
								payload[i] = (byte)Integer.parseInt(value[i], 16);
							}
						} else {
							error = "Packet payload is too long, limit is 84 bytes.";
						}
					}
				}
				// Any error disables Apply and shows the message in red with the error icon;
				// otherwise the default prompt and Apply come back.
				if (error != null) {
					applyButton.setEnabled(false);
					iconLabel.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
					messageLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
					messageLabel.setText(error);
				} else {
					iconLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());
					messageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
					messageLabel.setText("Configure the new Range Test packet payload:");
					applyButton.setEnabled(true);
				}
				// Lays out the header again so the label fits the new message text.
				headerComposite.layout();
			}
		});
		
		asciiItem.setControl(asciiComposite);
		
		// HEX TAB.
		TabItem hexItem = new TabItem(subContainer, SWT.NULL);
		hexItem.setText("HEX");
		
		// The panel containing the fields to modify data.
		Composite hexComposite = null;
		if (XctungPlugin.isMACOS()) {
			hexComposite = new Composite(subContainer, SWT.BORDER) {
	             @Override
				public void setBounds (int x, int y, int width, int height) {
	                 // Ignore bounds changes.
	             }
	         };
		} else {
			hexComposite = new Composite(subContainer, SWT.NONE);
		}
		GridLayout hexLayout = new GridLayout(1, false);
		hexLayout.marginHeight = 5;
		hexLayout.marginWidth = 5;
		hexComposite.setLayout(hexLayout);
		hexComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		hexComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		hexComposite.setBackgroundMode(SWT.INHERIT_FORCE);

		hexText = new Text(hexComposite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData hexTextData = new GridData(SWT.FILL, SWT.FILL, true, true);
		hexTextData.heightHint = asciiText.getLineHeight() * 4;
		hexTextData.widthHint = convertWidthInCharsToPixels(50);
		hexText.setLayoutData(hexTextData);
		hexText.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		hexText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				// Also returns while syncing, so text written by the ASCII listener is not
				// reformatted or converted back to ASCII.
				if (formatting || syncing)
					return;
				formatting = true;
				TextUtils.formatText(hexText);
				formatting = false;
				syncing = true;
				asciiText.setText(hexToAscii(hexText.getText()));
				syncing = false;
				// Same count and validation as the ASCII listener, both run on the hex text so
				// either tab gives the same payload.
				int remaining = 84 - hexText.getText().trim().split(" ").length;
				remainingLabel.setText(String.valueOf(remaining));
				if (remaining <= 0)
					remainingLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
				else
					remainingLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
				String error = null;
				if (hexText.getText().trim().length() == 0) {
					error = "Packet payload cannot be empty.";
					remainingLabel.setText("84");
				} else {
					String[] value = hexText.getText().trim().split(" ");
					if (value[value.length - 1].length() == 1)
						error = "Latest byte is not complete; please complete it.";
					else {
						if (value.length <= 84) {
							// Prepare payload.
							payload = new byte[value.length];
							for (int i = 0; i < value.length; i++) {
								payload[i] = (byte)Integer.parseInt(value[i], 16);
							}
						} else {
							error = "Packet payload is too long, limit is 84 bytes.";
						}
					}
				}
				if (error != null) {
					applyButton.setEnabled(false);
					iconLabel.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
					messageLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
					messageLabel.setText(error);
				} else {
					iconLabel.setImage(ImagesPalette.OBJ_16_INFO.getImage());
					messageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
					messageLabel.setText("Configure the new Range Test packet payload:");
					applyButton.setEnabled(true);
				}
				headerComposite.layout();
			}
		});
		
		hexItem.setControl(hexComposite);
		
		Composite bottomComposite = new Composite(container, SWT.NONE);
		GridLayout bottomLayout = new GridLayout(2, false);
		bottomLayout.marginHeight = 0;
		bottomLayout.marginWidth = 0;
		bottomComposite.setLayout(bottomLayout);
		bottomComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label remainingBytesLabel = new Label(bottomComposite, SWT.NONE);
		remainingBytesLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		remainingBytesLabel.setText("Remaining bytes: ");
		remainingBytesLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		remainingLabel = new Label(bottomComposite, SWT.NONE);
		remainingLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		remainingLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		remainingLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		return container;
	}
	
	/**
	 * Returns the payload contained in this dialog.
	 *  
	 * @return The payload contained in this dialog.
	 */
	public byte[] getPayload() {
		// Returns the same array the field holds; after Cancel it may hold the last valid edit
		// rather than the constructor's array.
		return payload;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Apply starts disabled and is enabled only by a listener that finds a valid payload.
		applyButton = createButton(parent, IDialogConstants.OK_ID, "Apply changes", true);
		applyButton.setEnabled(false);
		applyButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		cancelButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Set the payload.
		byte[] backUp = payload;
		// Setting the ASCII text fires its listener, which fills the hex tab and parses payload
		// before the hex text is set below.
		asciiText.setText(hexToAscii(HexUtils.byteArrayToHexString(payload)));
		// Hex is set again from the original bytes so the hex text matches them exactly.
		hexText.setText(HexUtils.byteArrayToHexString(backUp));
		// Focus starts in the ASCII tab, the first tab.
		asciiText.setFocus();
	}
	
	/*
	 * Converts a HEX string to ASCII.
	 */
	static String hexToAscii(String s) {
		String result = "";
		// Each "0D" gets a "0A" after it, so "41 0D 42" is shown as A, a CR/LF line break, then B.
		String[] array = s.replace("0D", "0D 0A").split(" ");
		for (String str : array) {
			// Skips the empty tokens left by repeated or leading spaces.
			if(str.length() == 0 || str == " ")
				continue;
			try {
				// ISO-8859-1 maps each byte 0x00 to 0xFF to exactly one character, so one hex
				// token becomes one character.
				result += new String(HexUtils.hexStringToByteArray(str), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				result += new String(HexUtils.hexStringToByteArray(str), Charset.defaultCharset());
			}
		}
		return result;
	}

	/*
	 * Converts an ASCII string to HEX string.
	 */
	static String asciiToHex(String s) {
		String result = "";

		byte[] byteArray = null;
		try {
			// ISO-8859-1 gives one byte per character, so characters up to U+00FF keep their code
			// as the byte value.
			byteArray = s.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			byteArray = s.getBytes(Charset.defaultCharset());
		}
		for (int i = 0; i < byteArray.length; i++) {
			byte b = byteArray[i];
			// Line feeds right after a 0D are skipped because hexToAscii adds them after each 0D. A
			// line feed typed alone is kept.
			if(b == '\n' && i > 0 && byteArray[i - 1] == '\r')
				continue;
			// Each byte becomes two hex digits and a space, for example "AB" gives "41 42 " before
			// trimming.
			result += HexUtils.byteArrayToHexString(new byte[]{b}) + " ";
		}
		
		// Uppercase output matches the uppercase "0D" that hexToAscii looks for, and the trim
		// removes the final space.
		return result.toUpperCase().trim();
	}
}
