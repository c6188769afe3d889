/*
 * Shows a modeless, non-blocking table of the firmware and bootloaders held in a LoadedSoftware
 * object, with columns for modem, function set and versions. createDialogArea builds one
 * SoftwareItemInfo row per distinct product and function pair of the loaded firmware, and one row
 * per bootloader entry, using regexes to parse its version and function. FirmwareLabelProvider
 * turns each row into column text. Firmware rows look up their versions through the firmwares
 * manager each time the column is rendered, while bootloader rows carry one fixed version.
 */
package com.pelviza.xctung.p2.update.internal.ui;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.p2.update.models.LoadedSoftware;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * This dialog is used to display a summary of all loaded firmware
 * into the current instance of Xctung.
 */
public class FwSummaryDialog extends Dialog {
	
	// Constants.
	private static final int DIALOG_WIDTH = 440;
	private static final int DIALOG_HEIGHT = 500;

	private static final String DIALOG_TITLE = "Installed radio firmware";

	/**
	 * Product name given to rows whose product is null, which includes every bootloader row.
	 */
	private static final String MODEM_BOOTLOADER = "XBee3";

	/**
	 * %s takes FUNCTION_RF or FUNCTION_CELL, giving "RF Bootloader" or "Cellular Bootloader".
	 */
	private static final String FUNCTION_BOOTLOADER = "%s Bootloader";
	private static final String FUNCTION_RF = "RF";
	private static final String FUNCTION_CELL = "Cellular";
	
	/**
	 * The %s is filled with a file extension that must end the string, with its dot escaped. Group
	 * 1 captures an x.y.z version with one or two digits per part, at the start or after a
	 * non-digit. For example, boot_1.8.3.gbl yields 1.8.3.
	 */
	private static final String PATTERN_BOOTLOADER_VERSION = "^(?:.*\\D)?([0-9]{1,2}\\.[0-9]{1,2}\\.[0-9]{1,2}).*\\%s$";
	/**
	 * Matches any string containing "-cell_".
	 */
	private static final String PATTERN_BOOTLOADER_CELL = "^.*(-cell_).*$";
	
	private static final String[] COLUMN_NAMES = new String[] { "Modem", "Function Set", "Versions" };
	/**
	 * Pixel widths, in the same order as COLUMN_NAMES.
	 */
	private static final int[] COLUMN_WIDTHS = new int[] { 90, 120, 200 };
	private static final int[] COLUMN_ALIGNMENTS = new int[] { SWT.LEFT, SWT.LEFT, SWT.LEFT };
	
	// Variables.
	private LoadedSoftware loadedSoftware = null;
	
	// Classes.

	/**
	 * Item shown as a row of the firmware table.
	 */
	private class SoftwareItemInfo {
		String productName = null;
		String function = null;
		String version = null;
		
		public SoftwareItemInfo(String productName, String function, String version) {
			this.productName = productName;
			this.function = function;
			this.version = version;
			// If product/function is null, set the generic bootloader values.
			if (productName == null) {
				this.productName = MODEM_BOOTLOADER;
			}
			if (function == null) {
				this.function = String.format(FUNCTION_BOOTLOADER, FUNCTION_RF);
			}
		}
		
		public String getProductName() {
			return productName;
		}
		
		public String getFunction() {
			return function;
		}
		
		public ArrayList<String> getVersions() {
			ArrayList<String> versions = new ArrayList<String>();
			// A null version marks a firmware row. Its versions are fetched from the loaded
			// firmware by product and function on every call. Bootloader rows return their one
			// parsed version.
			if (version == null) {
				versions = XctungPlugin.getDefault().getXBeeFirmwaresManager()
						.getFirmwareVersions(loadedSoftware.getLoadedFirmware(), productName, function);
			} else {
				versions.add(version);
			}
			return versions;
		}
	}
	
	/**
	 * Label provider for the firmware table.
	 */
	private class FirmwareLabelProvider extends LabelProvider implements ITableLabelProvider {
		
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
		
		@Override
		public String getColumnText(Object element, int columnIndex) {
			String text = ""; //$NON-NLS-1$
			if (element instanceof SoftwareItemInfo) {
				SoftwareItemInfo sii = (SoftwareItemInfo)element;
				switch (columnIndex) {
				case 0:
					text = sii.getProductName();
					break;
				case 1:
					text = sii.getFunction();
					break;
				case 2:
					for (String ver : sii.getVersions()) {
						text += ver + ", ";
					}
					// Cuts the trailing ", " left by the loop, so versions 1.0 and 2.0 become
					// "1.0, 2.0, " and then "1.0, 2.0".
					text = text.substring(0, text.length() - 2);
					break;
				default:
					break;
				}
				// A null product or function from the getters is shown as an empty cell.
				if (text == null || text.length() == 0)
					text = ""; //$NON-NLS-1$
			} else return null;
			return text;
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param parentShell the parent shell
	 * @param loadedSoftware the software/firmware loaded into Xctung
	 */
	public FwSummaryDialog(Shell parentShell, LoadedSoftware loadedSoftware) {
		super(parentShell);
		this.loadedSoftware = loadedSoftware;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(DIALOG_TITLE);
		newShell.setMinimumSize(DIALOG_WIDTH, DIALOG_HEIGHT);
	}
	
	@Override
	protected void setShellStyle(int newShellStyle) {
		// Ignores the requested style and always uses a bordered, titled, resizable, closable,
		// modeless shell.
		super.setShellStyle(SWT.BORDER | SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.MODELESS);
		// Do not block on open, so the user can interact with the main window.
		setBlockOnOpen(false);
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Create the composite.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		
		// Create the firmware table.
		TableViewer viewer = new TableViewer(createTable(composite));
		GridData tableGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Asks for room for about 20 rows. The hint is set on the composite that holds the table.
		tableGD.heightHint = viewer.getTable().getItemHeight() * 20;
		composite.setLayoutData(tableGD);
		
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new FirmwareLabelProvider());
		viewer.setUseHashlookup(true);
		viewer.setColumnProperties(COLUMN_NAMES);
		
		// There are 2 types of installed software:
		// - XBee firmware (product, function sets).
		// - XBee bootloader (only version).
		// Create a model for the installed software.
		ArrayList<SoftwareItemInfo> input = new ArrayList<>();
		for (XBeeFirmware fw : loadedSoftware.getLoadedFirmware()) {
			// Ignore repeated firmware.
			boolean firmwareAdded = false;
			for (SoftwareItemInfo swi : input) {
				// Firmware entries with the same product and function share one row, whose
				// versions are later fetched by that pair.
				if (swi.getProductName().equals(fw.getProductName()) && swi.getFunction().equals(fw.getFunction())) {
					firmwareAdded = true;
					break;
				}
			}
			if (firmwareAdded)
				continue;
			// Add the firmware.
			input.add(new SoftwareItemInfo(fw.getProductName(), fw.getFunction(), null));
		}
		// Add the bootloader.
		for (String blVersion : loadedSoftware.getLoadedBootloaders()) {
			// Bootloader default function.
			String function = String.format(FUNCTION_BOOTLOADER, FUNCTION_RF);
			// Extract the version.
			String version = blVersion;
			// If the name does not end in .gbl or has no x.y.z version before it, the whole string
			// is shown as the version.
			Pattern patternBootloaderVersion = Pattern.compile(String.format(PATTERN_BOOTLOADER_VERSION, ".gbl"));
			Matcher matcherBootloaderVersion = patternBootloaderVersion.matcher(blVersion);
			if (matcherBootloaderVersion.matches()) {
				version = matcherBootloaderVersion.group(1);
			}
			// If bootloader is CELL type then the function is different.
			Pattern patternBootloaderCell = Pattern.compile(PATTERN_BOOTLOADER_CELL);
			Matcher matcherBootloaderCell = patternBootloaderCell.matcher(blVersion);
			// A name containing "-cell_" gives a "Cellular Bootloader" row. Any other name keeps
			// "RF Bootloader".
			if (matcherBootloaderCell.matches()) {
				function = String.format(FUNCTION_BOOTLOADER, FUNCTION_CELL);
			}
			input.add(new SoftwareItemInfo(null, function, version));
		}
		viewer.setInput(input);
		
		return composite;
	}
	
	/**
	 * Creates and configures the table viewer.
	 * 
	 * @param parent container widget
	 * 
	 * @return the newly created table
	 */
	private Table createTable(Composite parent) {
		// Single selection and full-row selection, with scroll bars for long lists.
		Table table = new Table(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		TableColumn[] colums = new TableColumn[COLUMN_NAMES.length];
		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			colums[i] = new TableColumn(table, COLUMN_ALIGNMENTS[i]);
			colums[i].setText(COLUMN_NAMES[i]);
			colums[i].setWidth(COLUMN_WIDTHS[i]);
		}
		return table;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Create only the close button.
		Button button = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// The single OK button closes the dialog and takes keyboard focus at once.
		button.forceFocus();
	}
}
