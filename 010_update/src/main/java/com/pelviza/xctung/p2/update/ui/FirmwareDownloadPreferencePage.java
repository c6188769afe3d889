/*
 * Preference page with one check box that turns on or off the automatic update of the radio
 * firmware library at each startup. The box is set from the update activator's stored preference
 * when the page is built. Restore Defaults resets it to the activator's default, and the value is
 * written back only in performOk. After each of these changes, pageChanged is called.
 */
package com.pelviza.xctung.p2.update.ui;

import com.pelviza.xctung.p2.update.UpdateActivator;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FirmwareDownloadPreferencePage extends PreferencePage implements IWorkbenchPreferencePage, ApplicationCustomization{
	private Button enableCheckButton;
	
	/**
	 * NLS.bind replaces {0} with the application name. The ampersand makes the letter after it the
	 * keyboard mnemonic.
	 */
	private static final String AUTOMATIC_UPDATE_CHECKBOX_TEXT	= "Automatically &update the Radio Firmware Library each time {0} is started";

	@Override
	public void init(IWorkbench workbench) {
		// Do nothing
	}

	@Override
	protected Control createContents(Composite parent) {
		
		Composite composite = new Composite(parent,SWT.NONE);
		GridLayout gl_composite = new GridLayout();
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		
		enableCheckButton = new Button(composite, SWT.WRAP | SWT.CHECK );
		enableCheckButton.setText(NLS.bind(AUTOMATIC_UPDATE_CHECKBOX_TEXT, APPLICATION_NAME));
		GridData gd_combo_1 = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		// SWT.WRAP and the horizontal fill with grab let the long label wrap to the page width.
		// The small width hint keeps it from widening the page.
		gd_combo_1.widthHint = 100;
		enableCheckButton.setLayoutData(gd_combo_1);
		enableCheckButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		createSpacer(composite,1);
		
		// This must run after the button is created, because it sets the button's selection.
		initialize();
		
		enableCheckButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				pageChanged();
			}});
		
		Dialog.applyDialogFont(composite);
		return composite;
	}
	
	protected void createSpacer(Composite parent, int columnSpan) {
		Label label = new Label(parent,SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = columnSpan;
		label.setLayoutData(gd);
	}
	
	private void initialize(){
		enableCheckButton.setSelection(UpdateActivator.getDefault().getAutoFwDownloadPreference());
		pageChanged();
	}
	
	private void pageChanged(){
	
	}

	@Override
	protected void performDefaults() {
		super.performDefaults();
		// Only the check box changes here. Nothing is stored until performOk runs.
		enableCheckButton.setSelection(UpdateActivator.getDefault().getDefaultAutoFwDownloadPreference());
		pageChanged();
	}
	
	/**
	 * This writes the current selection even if it did not change, then returns true so the dialog
	 * accepts the change.
	 */
	public boolean performOk() {
		UpdateActivator.getDefault().setAutoFwDownloadPreference(enableCheckButton.getSelection());
		return true;
	}
}
