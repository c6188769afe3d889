/*
 * Shows a dialog that lists every quality range filter name from a shared
 * QualityRangeFiltersConfig as a row holding a check box, the name and a color swatch. Ticking a
 * box writes the enabled flag straight into the config and asks the topology viewer to redraw, so
 * changes take effect at once rather than on close. A link opens the network appearance preference
 * page, and when that dialog returns the rows are rebuilt from the config. The rows can only be
 * built after createDialogArea has created their container.
 */
package com.pelviza.xctung.network.ui.internal.topology;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.network.core.model.QualityRangeFiltersConfig;
import com.pelviza.xctung.network.ui.internal.topology.viewer.TopologyGraphViewer;
import com.pelviza.xctung.network.ui.preferences.NetworkAppearancePreferencePage;
import com.pelviza.xctung.network.ui.utils.NetworkGraphicsManager;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Network topology quality ranges filtering management dialog.
 */
public class QualityRangeFiltersDialog extends Dialog {

	// Constants.
	private static final String DIALOG_TITLE = "Quality ranges filtering";
	private static final String TEXT_CHOOSE_FILTERS = "Show connections based on their quality:";
	private static final String TEXT_CONFIGURE_FILTERS = "Configure quality ranges";

	/**
	 * Starting size given to the centering helper; shellActivated later resizes the shell to its
	 * preferred size, so these values only hold until the first activation.
	 */
	private static final int WIDTH = 250;
	private static final int HEIGHT = 270;

	// Variables.
	private QualityRangeFiltersConfig qualityRangeFiltersConfig;
	
	/**
	 * May be null; the check box listener skips the redraw in that case.
	 */
	private TopologyGraphViewer viewer;

	/**
	 * Three-column grid filled with one check box, label and swatch per filter;
	 * drawQualityRangesControls empties and refills it.
	 */
	private Composite qualityRangesComposite;

	/**
	 * Quality ranges filters dialog constructor.
	 * 
	 * @param parent The parent shell.
	 * @param qualityRangeFiltersConfig The quality ranges filters configuration instance to manage quality ranges
	 *                                  filtering.
	 * @param viewer The topology graph viewer.
	 */
	public QualityRangeFiltersDialog(Shell parent, QualityRangeFiltersConfig qualityRangeFiltersConfig
			, TopologyGraphViewer viewer) {
		super(parent);
		this.qualityRangeFiltersConfig = qualityRangeFiltersConfig;
		this.viewer = viewer;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), newShell, WIDTH, HEIGHT);
		newShell.setText(DIALOG_TITLE);
		newShell.addShellListener(new ShellListener() {

			@Override
			public void shellIconified(ShellEvent e) {
				// Stub.
			}

			@Override
			public void shellDeiconified(ShellEvent e) {
				// Stub.
			}

			@Override
			public void shellDeactivated(ShellEvent e) {
				// Stub.
			}

			@Override
			public void shellClosed(ShellEvent e) {
				// Stub.
			}

			@Override
			public void shellActivated(ShellEvent e) {
				// Fits the shell to its content each time it becomes active, for example when
				// focus comes back after the preference dialog has rebuilt the rows with different
				// names or counts.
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
		final Composite mainComposite = new Composite(parent, SWT.NONE);
		// Three columns; every child except the ranges container spans all three.
		mainComposite.setLayout(new GridLayout(3, false));
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label linkLabel = new Label(mainComposite, SWT.WRAP);
		linkLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		linkLabel.setText(TEXT_CHOOSE_FILTERS);
		linkLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Sits in one cell of the main grid and takes the spare space.
		qualityRangesComposite = new Composite(mainComposite, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginTop = 10;
		qualityRangesComposite.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		qualityRangesComposite.setLayoutData(data);

		// Draw the initial quality ranges.
		drawQualityRangesControls();

		Label separatorLabel = new Label(mainComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		separatorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		Link manageConnectionFiltersLink = new Link(mainComposite, SWT.NONE);
		manageConnectionFiltersLink.setText("<a>" + TEXT_CONFIGURE_FILTERS + "</a>");
		manageConnectionFiltersLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		manageConnectionFiltersLink.setFont(FontsPalette.FONT_STANDARD.getFont());
		manageConnectionFiltersLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Shell shell = null;

				// Get the workbench window to retrieve its shell.
				IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				if (workbenchWindow != null)
					shell = workbenchWindow.getShell();

				// Create the new manager.
				PreferenceManager prefManager = new PreferenceManager();
				// Create the instance of the preference page and give it a title.
				IPreferencePage page = new NetworkAppearancePreferencePage();
				page.setTitle("Network Appearance");
				// This id must match the one passed to setSelectedNode below, or the page is not
				// preselected.
				prefManager.addToRoot(new PreferenceNode("com.pelviza.xctung.network.NetworkAppearancePreferencePage", page)); //$NON-NLS-1$

				// Open and select the preference page.
				PreferenceDialog prefDialog = new PreferenceDialog(shell, prefManager);
				prefDialog.setSelectedNode("com.pelviza.xctung.network.NetworkAppearancePreferencePage"); // Corresponds to ID of preference page.
				// JFace dialogs block on open by default, so the rebuild below runs only after the
				// preference dialog closes and picks up renamed, added or recolored ranges.
				prefDialog.open();

				drawQualityRangesControls();
			}
		});

		return mainComposite;
	}

	/**
	 * Draws the necessary controls for the range filters.
	 */
	private void drawQualityRangesControls() {
		// First remove existing filters.
		for (Control filterControl:qualityRangesComposite.getChildren())
			filterControl.dispose();

		// Initial filters.
		for (final String name:qualityRangeFiltersConfig.getQualityRangeFilterNames()) {
			final Button filterButton = new Button(qualityRangesComposite, SWT.CHECK);
			filterButton.setSelection(qualityRangeFiltersConfig.isQualityRangeFilterEnabled(name));
			// The filter name is stored on the widget so the shared listener can find which filter
			// to change.
			filterButton.setData(name);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, false, true);
			data.horizontalIndent = 20;
			filterButton.setLayoutData(data);
			filterButton.setFont(FontsPalette.FONT_STANDARD.getFont());
			filterButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					String key = (String)e.widget.getData();
					// Writes the new state into the shared config, which the viewer reads on
					// refresh.
					qualityRangeFiltersConfig.setQualityRangeFilterEnabled(key, ((Button)e.widget).getSelection());
					if (viewer != null)
						viewer.refreshGraph();
				}
			});

			Label filterLabel = new Label(qualityRangesComposite, SWT.NONE);
			filterLabel.setText(name);
			filterLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
			filterLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

			Composite filterColorComposite = new Composite(qualityRangesComposite, SWT.BORDER);
			GridData d = new GridData(SWT.FILL, SWT.CENTER, false, true);
			d.widthHint = 30;
			d.heightHint = 15;
			filterColorComposite.setLayoutData(d);
			// Swatch color is looked up from the config by range name, so it follows preference
			// changes after a rebuild.
			filterColorComposite.setBackground(NetworkGraphicsManager.getQualityRangeColor(qualityRangeFiltersConfig, name));
		}

		// Needed because children were added after the container was first laid out; without it
		// new rows would not be sized or placed.
		qualityRangesComposite.layout();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button uses CANCEL_ID with a Close label, so the dialog always returns cancel;
		// nothing is applied on close because every toggle was already applied.
		Button done = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, true);
		done.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
}
