/*
 * Shows the machine's serial ports in a checkbox table and keeps the names of the checked ports in
 * selectedPorts, which the wizard reads and stores in preferences. Ports are loaded lazily the
 * first time the page becomes visible, through ListPortsRunnable under a progress dialog. After
 * that the saved port names are restored, and names no longer present are dropped. Four
 * package-private listeners (check state, refresh, select all, deselect all) change comPorts,
 * selectedPorts and portViewer directly. Each then sets the page complete only when at least one
 * port name is selected.
 */
package com.pelviza.xctung.wizards.pages;

import com.pelviza.xbee.XBee;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.comparators.SerialPortsComparator;
import com.pelviza.xctung.providers.SerialPortsLabelProvider;
import com.pelviza.xctung.ui.preferences.DiscoverModulesPreferencesManager;
import com.pelviza.xctung.ui.util.AutoResizeTableLayout;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class PortSelectionPage extends WizardPage {

	/**
	 * With this type and a complete page, getNextPage returns null and the wizard's canFinish
	 * allows finishing from this page alone.
	 */
	public static final int DISCOVERY_TYPE_UNIVERSAL = 0;

	public static final int DISCOVERY_TYPE_SELECT = 1;

	// Class variables
	private int discoveryType = DISCOVERY_TYPE_SELECT;

	private Label label;

	private Button selectAllButton;

	private Button deselectAllButton;

	private Button refreshButton;

	/**
	 * null until the page is first shown. Filled by ListPortsRunnable and replaced by the
	 * refresh button. Package-visible for the listener classes.
	 */
	ArrayList<XBee.PortInfo> comPorts;

	/**
	 * Holds port names rather than PortInfo objects, so selections can be matched across reloads
	 * and saved to preferences.
	 */
	ArrayList<String> selectedPorts = new ArrayList<String>();

	private ArrayList<String> xBeeModes = new ArrayList<String>();
	
	/**
	 * Package-visible so the listener classes can check and uncheck rows directly.
	 */
	CheckboxTableViewer portViewer;
	
	private DiscoverModulesPreferencesManager preferencesManager;
	
	/**
	 * Constructor of the class.
	 * 
	 * @param pageName Name of the wizard page.
	 * @param pMan Preferences manager.
	 */
	public PortSelectionPage(String pageName, DiscoverModulesPreferencesManager pMan) {
		super(pageName);
		preferencesManager = pMan;
		
		setTitle("Select the ports to scan");
		setDescription("Select the USB/Serial ports of your PC to be "
				+ "scanned when discovering for radio modules.");
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.FILL);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(1, false));

		// Create general group.
		Composite portsGroup = new Composite(container, SWT.FILL);
		portsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		portsGroup.setLayout(new GridLayout(1, false));

		// Select the ports to be scanned:
		label = new Label(portsGroup, SWT.NONE);
		label.setText("Select the ports to be scanned:");
		label.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Create ports viewer with checks.
		portViewer = CheckboxTableViewer.newCheckList(portsGroup,
				SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER
						| SWT.FULL_SELECTION);
		portViewer.getTable().setFont(parent.getFont());
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		// Asks for a height of seven table rows.
		gridData.heightHint = portViewer.getTable().getItemHeight() * 7;
		portViewer.getTable().setLayoutData(gridData);

		portViewer.getTable().setBackground(portViewer.getTable().getBackground());
		
		// Label Provider and Content Provider.
		portViewer.setContentProvider(ArrayContentProvider.getInstance());
		portViewer.setLabelProvider(new SerialPortsLabelProvider());
		// Rows are ordered by SerialPortsComparator, so table order can differ from the order of
		// comPorts.
		portViewer.setComparator(new SerialPortsComparator());

		portViewer.getTable().setFont(FontsPalette.FONT_STANDARD.getFont());

		// Set listeners.
		portViewer.addCheckStateListener(new PortCheckStateListener(this));
		
		portViewer.getTable().setHeaderVisible(false);
		
		// Three columns are created to match the three weights added below: checkbox, port and
		// description.
		new TableColumn(portViewer.getTable(), SWT.CENTER);
		new TableColumn(portViewer.getTable(), SWT.LEFT);
		new TableColumn(portViewer.getTable(), SWT.LEFT);

		AutoResizeTableLayout layout = new AutoResizeTableLayout(portViewer.getTable());
		//Checkbox
		layout.addColumnData(new ColumnWeightData(10, 15, false));
		// On Windows the description column gets 73 of the 100 weight units. Elsewhere it gets
		// weight 1 and minimum width 1, which in effect hides it and gives the space to the port
		// column.
		if (XctungPlugin.isWindows()) {
			layout.addColumnData(new ColumnWeightData(17, 50, false)); //Port
			layout.addColumnData(new ColumnWeightData(73, 50, false)); //Desc
		} else {
			layout.addColumnData(new ColumnWeightData(89, 50, false)); //Port
			layout.addColumnData(new ColumnWeightData(1, 1, false)); //Desc
		}
		
		// Other buttons.
		Composite otherGroup = new Composite(container, SWT.NONE);
		otherGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// A four-column grid: refresh spans two columns and the two selection buttons take one
		// each.
		otherGroup.setLayout(new GridLayout(4, true));

		// 'Other' group.
		refreshButton = new Button(otherGroup, SWT.NONE);
		refreshButton.setText("Refresh ports");
		refreshButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true,
				false, 2, 1));
		refreshButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		refreshButton.addSelectionListener(new RefreshPortsListener(this));

		selectAllButton = new Button(otherGroup, SWT.NONE);
		selectAllButton.setText("Select all");
		selectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false));
		selectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		selectAllButton.addSelectionListener(new SelectAllPortsListener(this));
		
		deselectAllButton = new Button(otherGroup, SWT.NONE);
		deselectAllButton.setText("Deselect all");
		deselectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false));
		deselectAllButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		deselectAllButton.addSelectionListener(new DeselectAllPortsListener(this));

		// Set the control of the container.
		setControl(container);
	}

	/**
	 * Replaces selectedPorts with the saved list, discarding any in-memory selection.
	 */
	public void initSavedValues() {
		selectedPorts = preferencesManager.getPorts();
	}
	
	/**
	 * Must run after the viewer has its input, because it matches saved names against the table's
	 * current items.
	 */
	private void restoreCheckedPorts() {
		// Iterate all of the values in the array list to determine if they
		// should be checked.
		ArrayList<String> invalidPorts = new ArrayList<String>();
		for (String portName : selectedPorts) {
			boolean found = false;
			for (TableItem item : portViewer.getTable().getItems()) {
				XBee.PortInfo port = (XBee.PortInfo)item.getData();
				if (port.getPortName().equals(portName)) {
					portViewer.setChecked(port, true);
					found = true;
					break;
				}
			}
			// Names with no matching row are removed after the loop, not during it, so the list
			// being iterated is never modified. For example, saved {COM1, COM9} with only COM1
			// present leaves {COM1}.
			if (!found)
				invalidPorts.add(portName);
		}
		for (String portName : invalidPorts) {
			selectedPorts.remove(portName);
		}
		
		// Completes the page only if some saved port still exists; otherwise the false set in
		// setVisible stands.
		if (selectedPorts.size() > 0)
			setPageComplete(true);
	}
	
	/**
	 * Saves the values of the page.
	 */
	public void saveValues() {
		// Writes the current selection to preferences; the discovery wizard calls this from
		// performFinish.
		preferencesManager.setPorts(selectedPorts);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean isVisible) {
		super.setVisible(isVisible);

		if (!isVisible)
			return;

		// Ports are loaded only once, while comPorts is still null; later reloads come only from
		// the refresh button.
		if (comPorts == null) {
			ProgressMonitorDialog dlg = new ProgressMonitorDialog(
					XctungPlugin.getStandardDisplay().getActiveShell());
			ListPortsRunnable runnable = new ListPortsRunnable(this);
			setPageComplete(false);
			try {
				// Forked and not cancellable: the runnable runs off the UI thread while the dialog
				// blocks until comPorts is filled.
				dlg.run(true, false, runnable);
				// If the runnable stored null here, the viewer gets null input and nothing is
				// restored.
				portViewer.setInput(comPorts);
				// Page is not complete yet, there are no ports selected.
				setPageComplete(false);
				
				initSavedValues();
				restoreCheckedPorts();
				
			} catch (InvocationTargetException e) {
				// On failure the viewer gets no input and the page stays incomplete.
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#getNextPage()
	 */
	@Override
	public IWizardPage getNextPage() {
		// Returns null when the page is incomplete, or when it is complete with universal
		// discovery. In both cases the settings page cannot be reached.
		if ((isPageComplete() && discoveryType == PortSelectionPage.DISCOVERY_TYPE_UNIVERSAL)
				|| !isPageComplete()) {
            return null;
        } else
            return super.getNextPage();
	}
	
	/**
	 * Returns the live list, not a copy, so later changes on the page are visible to the caller.
	 */
	public ArrayList getSelectedSerialPorts() {
		return selectedPorts;
	}
	
	public ArrayList getXBeeModes() {
		return xBeeModes;
	}

	public int getDiscoveryType() {
		return discoveryType;
	}
}
