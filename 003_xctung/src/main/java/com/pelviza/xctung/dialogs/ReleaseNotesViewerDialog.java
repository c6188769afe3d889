/*
 * Displays a firmware's release notes in an embedded browser. buildHtml converts the Markdown file
 * named by the firmware into HTML and wraps it in a page with fixed styles and a findString
 * script; createDialogArea loads that page. When loading completes, the progress listener calls
 * findString with the upper-cased firmware version, so the page searches for and selects that
 * text. configureShell sizes and centres the shell, and createButtonsForButtonBar leaves a single
 * Close button. getXBeeProtocol derives a protocol from a firmware's hardware and firmware
 * versions and is separate from the display path.
 */
package com.pelviza.xctung.dialogs;

import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.markdown4j.Markdown4jProcessor;

/**
 * Dialog that displays the release notes of a firmware.  
 */
public class ReleaseNotesViewerDialog extends Dialog {
	
	/**
	 * Supplies the notes file path for buildHtml and the version searched for after loading; set
	 * once by the constructor.
	 */
	XBeeFirmware firmware;
	/**
	 * Kept as a field so the progress listener can run script in it once loading completes.
	 */
	Browser browser;

	/* Constructor */
	public ReleaseNotesViewerDialog(Shell parentShell, XBeeFirmware firmware) {
		super(parentShell);
		this.firmware = firmware;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		// The default JFace configuration runs first. The shell is then resized to 630 by 700 and
		// centred over the display's currently active shell.
		super.configureShell(shell);

		// Set the dialog's Shell properties.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), shell, 630, 700);
		shell.setText("Release Notes");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		((GridLayout)parent.getLayout()).marginHeight = 5;
		((GridLayout)parent.getLayout()).marginWidth = 5;

		// Create the components dialog main composite.
		Composite mainComposite = new Composite(parent, SWT.BORDER);
		// The casts above assume the parent JFace passes in uses a GridLayout; any other layout
		// would throw ClassCastException. The inner layout has no margins, so the bordered browser
		// fills its frame.
		GridLayout mainGridLayout = new GridLayout(1, false);
		mainGridLayout.marginHeight = 0;
		mainGridLayout.marginWidth = 0;
		mainComposite.setLayout(mainGridLayout);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		browser = new Browser(mainComposite, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		browser.setLayoutData(gd);
		// Script is off while the page text is set and is turned back on right after. The
		// completed listener calls findString, which the page's own script defines, so script must
		// be enabled by the time loading finishes.
		browser.setJavascriptEnabled(false);
		browser.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		browser.setText(buildHtml());
		browser.setJavascriptEnabled(true);
		browser.addProgressListener(new ProgressListener() {
			@Override
			public void changed(ProgressEvent event) {
				// Nothing to do here.
			}
			// Runs once the page has loaded. The version is upper-cased and placed between double
			// quotes as the single argument to findString, which selects the first match in the
			// notes.
			@Override
			public void completed(ProgressEvent event) {
				StringBuilder builder = new StringBuilder();
				builder.append("findString(\"");
				builder.append(firmware.getFirmwareVersion().toUpperCase());
				builder.append("\")");

				browser.execute(builder.toString());
			}
		});

		return mainComposite;
	}

	/**
	 * Builds the complete HTML page. If the notes file cannot be read, the body becomes a
	 * one-paragraph message, so a page is still returned.
	 */
	private String buildHtml() {
		String RELEASE_NOTES_TEXT = "release_notes_text";
		String RELEASE_NOTES_LIST = "release_notes_list";
		String RELEASE_NOTES_LIST_ITEM = "release_notes_list_item";

		Markdown4jProcessor processor = new Markdown4jProcessor();
		// addStyleClass attaches the CSS classes from the page's style block to each generated p,
		// ul and li element, so the Markdown output gets the release-notes fonts and colours.
		processor.addStyleClass(RELEASE_NOTES_TEXT, "p");
		processor.addStyleClass(RELEASE_NOTES_LIST, "ul");
		processor.addStyleClass(RELEASE_NOTES_LIST_ITEM, "li");

		String processedText = null;
		try {
			processedText = processor.process(new File(firmware.getReleaseNotesFilePath()));
			// Every anchor opening tag gets target="blank", so a clicked link loads into a
			// separate named target instead of replacing the notes page.
			processedText = processedText.replace("<a ", "<a target=\"blank\" ");
		} catch (IOException e) {
			// A read failure is printed, not thrown, so the dialog still opens with a short message.
			e.printStackTrace();
			processedText = "<p class=\"" + RELEASE_NOTES_TEXT + "\">The release notes could not be read.</p>";
		}

		StringBuilder htmlString = new StringBuilder();
		// The style block hides line breaks inside list items and styles the headings and the
		// three release-notes classes. The script defines findString, which uses window.find when
		// available and otherwise falls back to text-range searching.
		htmlString.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><meta content=\"text/html; charset=ISO-8859-1\" http-equiv=\"content-type\"><title>Release Notes</title><style>li br {display: none}h1 {font-family: Arial, Helvetica, sans-serif;font-size: 18pt;font-weight: bold;color: #FFFFFF;background-color: #0183BA;height: auto;left: auto;margin-top:0px;padding-left: 10px;padding-top: 5px;padding-bottom: 5px;text-align: center;}h2 {font-family: Arial, Helvetica, sans-serif;font-size: 15pt;font-weight: bold;color: #0183BA;height: auto;border-top-style: none;border-right-style: none;border-bottom-style: none;border-left-style: none;margin-bottom:0px;margin-top:0px;padding-left:5px;padding-bottom:0px;padding-top:0px;}h3 {font-family: Arial, Helvetica, sans-serif;font-size: 13pt;font-weight: bold;color: #005a80;height: auto;width: auto;margin-bottom:0px;margin-top:15px;padding-left:5px;padding-top:0px;padding-bottom:0px;}.release_notes_text {font-family: Tahoma, Arial, Helvetica, sans-serif;font-size: 9pt;color: #004E70;left: 0px;clip: rect(auto,auto,auto,0px);position: static;text-align: left;text-indent: 0px;vertical-align: middle;background-position: 0px 0px;float: none;clear: none;letter-spacing: normal;word-spacing: normal;white-space: normal;height: auto;width: auto;display: block;margin-bottom:0px;margin-top:0px;padding-left:5px;}.release_notes_list {margin-top:0px;margin-bottom:0px;}.release_notes_list_item {font-family: Tahoma, Arial, Helvetica, sans-serif;font-size: 9pt;color: #004E70;}</style><script type='text/javascript'>var TRange=null;function findString (str) {var strFound;if (window.find) {strFound=window.find(str);} else if (navigator.appName.indexOf('Microsoft')!=-1|| navigator.appName.indexOf('Netscape')!=-1) {if (TRange!=null) {TRange.collapse(false);strFound=TRange.findText(str);if (strFound)TRange.select();}if (TRange==null || strFound==0) {TRange=self.document.body.createTextRange();strFound=TRange.findText(str);if (strFound)TRange.select();}} else if (document.selection && document.selection.createRange) {var textRange = document.selection.createRange();if (textRange.findText) {if (textRange.text.length > 0) {textRange.collapse (true);textRange.move (\"character\", 1);}found = textRange.findText(str);if (found) {textRange.select();}}}return;}</script></head><body>");
		htmlString.append(processedText);
		htmlString.append("</body></html>");

		return htmlString.toString();
	}

	/**
	 * Returns the XBee protocol of the current firmware.
	 * 
	 * @param firmware The current {@code XBeeFirmware}.
	 * @return The XBee protocol of this {@code XBeeFirmware}.
	 */
	public XBeeProtocol getXBeeProtocol(XBeeFirmware firmware) {
		// Parses the hex hardware version string into bytes and then an int, looks up the matching
		// HardwareVersion, and passes it with the firmware version to determineProtocol. It uses
		// only the argument, not the dialog's own firmware field.
		HardwareVersion hv = HardwareVersion.get(ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(firmware.getHardwareVersion())));
		return XBeeProtocol.determineProtocol(hv, firmware.getFirmwareVersion());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Just close button.
		Button closeButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, true);
		// The single button uses CANCEL_ID, so pressing Close ends the dialog with the CANCEL
		// return code. It is also the default button, so Enter triggers it.
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
}
