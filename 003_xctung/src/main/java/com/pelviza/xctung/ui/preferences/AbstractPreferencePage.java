/*
 * Gives property pages a shared reset and confirm flow plus factory helpers for grid-laid widgets.
 * Subclasses supply initDefaults, initSavedValues, loadPageValues and checkState. performDefaults
 * drives the first of these, loadPageValues and checkState in a fixed order. The two nested
 * listeners open a directory or file dialog, write the chosen path into a text field and then
 * re-run checkState so the page's valid flag follows the new text.
 */
package com.pelviza.xctung.ui.preferences;

import com.pelviza.xctung.XctungPlugin;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * Default preference page for most of the settings pages.
 * 
 */
public abstract class AbstractPreferencePage extends PropertyPage {

	// ---------------------------------------------------------------------------------
	// Protected abstract methods
	// --------------------------------------------------------------------------------
	/**
	 * Initializes default values when a reset occurs.
	 */
	protected abstract void initDefaults();
	
	/**
	 * Initializes the values saved in properties.
	 */
	protected abstract void initSavedValues();
	
	/**
	 * Loads values to the page.
	 */
	protected abstract void loadPageValues();
	
	// ---------------------------------------------------------------------------------
	// Public abstract methods
	// --------------------------------------------------------------------------------
	/**
	 * Checks the state of the page.
	 * 
	 * @return A <code>boolean</code> indicating the state of the page.
	 */
	public abstract boolean checkState();
	
	// ---------------------------------------------------------------------------------
	// Protected method implementation
	// ---------------------------------------------------------------------------------
	@Override
	protected void performDefaults() {
		// Order matters: defaults are set first, then copied into the widgets, and only then
		// validated, so checkState sees the reset widget values rather than the old ones.
		initDefaults();
		loadPageValues();
		setValid(checkState());
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		// performApply runs before the base performOk, whose result is the one returned.
		performApply();
		return super.performOk();
	}

	// ---------------------------------------------------------------------------------
	// Protected static methods
	// --------------------------------------------------------------------------------
	/**
	 * Creates an empty label used as a filler cell in the grid layout.
	 * 
	 * @param parent The composite where the filler is added.
	 */
	protected static void createSpace(Composite parent) {
		createSpace(parent, 1);
	}
	
	/**
	 * Adds an empty label spanning colSpan columns that grabs no extra space, so it only fills
	 * grid cells to keep later widgets in their columns.
	 */
	protected static void createSpace(Composite parent, int colSpan) {
		Label l = new Label(parent, SWT.LEFT);
		GridData gridData = new GridData();
		gridData = new GridData();
		gridData.horizontalSpan = colSpan;
		gridData.horizontalAlignment = GridData.BEGINNING;
		gridData.grabExcessHorizontalSpace = false;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.grabExcessVerticalSpace = false;
		l.setLayoutData(gridData);
	}
	
	/**
	 * setButtonLayoutData sizes the button from the page's dialog font, so every button made here
	 * gets the same standard layout.
	 */
	protected Button createButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(label);
		setButtonLayoutData(button);
		return button;
	}
	
	protected Button createBrowseButton(Composite parent, String message, Text target) {
		Button button = createButton(parent, "&Browse ..."); //$NON-NLS-1$
		button.addSelectionListener(new BrowseButtonListener(this, message, target));
		setButtonLayoutData(button);
		return button;
	}
	
	protected Button createFileBrowseButton(Composite parent, String message, Text target) {
		Button button = createButton(parent, "&Browse ..."); //$NON-NLS-1$
		button.addSelectionListener(new BrowseFileButtonListener(this, message, target));
		setButtonLayoutData(button);
		return button;
	}
	
	protected static Button createCheckButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.CHECK | SWT.LEFT);
		button.setText(label);
		return button;
	}
	
	protected static Button createRadioButton(Composite parent, String label) {
		Button button = new Button(parent, SWT.RADIO | SWT.LEFT);
		button.setText(label);
		return button;
	}
	
	/**
	 * The combo fills its cell horizontally and asks for a preferred width of 200 pixels, growing
	 * with the page.
	 */
	protected static Combo createCombo(Composite parent, int style) {
		Combo combo = new Combo(parent, style);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 200;
		gridData.grabExcessHorizontalSpace = true;
		combo.setLayoutData(gridData);
		return combo;
	}
	
	protected static Text createTextField(Composite parent) {
		return createTextField(parent, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
	}
	
	protected static Text createTextField(Composite parent, int style) {
		Text text = new Text(parent, style);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 200;
		gridData.grabExcessHorizontalSpace = true;
		text.setLayoutData(gridData);
		return text;
	}

	protected static Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.LEFT);
		label.setText(text);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		label.setLayoutData(gridData);
		return label;
	}

	/**
	 * Listener that lets the user choose a directory and writes it into a text field.
	 * 
	 */
	public static class BrowseButtonListener implements SelectionListener {
		
		/* Class attributes. */
		private String title;
		private Text pathText;
		private AbstractPreferencePage page;
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			
		}
		
		public BrowseButtonListener(AbstractPreferencePage page, String title, Text text) {
			this.page = page;
			this.title = title;
			this.pathText = text;
		}

		@Override
		public void widgetSelected(SelectionEvent event) {
			// The dialog opens over the active shell and starts in whatever directory the text
			// field currently holds.
			DirectoryDialog dialog = new DirectoryDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			dialog.setMessage(this.title);
			dialog.setFilterPath(this.pathText.getText());
			
			String path = dialog.open();
			// A null or empty result means the user cancelled, and the text field is left
			// unchanged.
			if (path != null && path.length() != 0) {
				// On Windows the stored value comes from the dialog's filter path with backslashes
				// turned into forward slashes, so a choice of C:\work\proj is written as
				// C:/work/proj.
				if (XctungPlugin.isWindows()) {
					this.pathText.setText(dialog.getFilterPath().replace('\\', '/'));
				} else {
					this.pathText.setText(path);
				}
			}
			// Validation runs even after a cancel, so the page state always reflects the field's
			// current text.
			page.setValid(page.checkState());
		}

	}

	/**
	 * Listener that lets the user choose a file and writes its full path into a text field.
	 * 
	 */
	public static class BrowseFileButtonListener implements SelectionListener {
		
		/* Class attributes. */
		private String title;
		private Text pathText;
		private AbstractPreferencePage page;
		
		public BrowseFileButtonListener(AbstractPreferencePage page, String title, Text text) {
			this.page = page;
			this.title = title;
			this.pathText = text;
		}
		
		@Override
		public void widgetSelected(SelectionEvent event) {
			FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
			dialog.setText(this.title);
			// The return value of open is ignored; the chosen name is read back through
			// getFileName instead, which is empty when the dialog was cancelled.
			dialog.open();
			String filename = dialog.getFileName();
			// On cancel the listener returns early, so neither the text field nor the page's valid
			// flag changes.
			if (filename == null || filename.length() == 0) {
				return;
			}
			String path = dialog.getFilterPath();
			this.pathText.setText(path + File.separator + filename);
			page.setValid(page.checkState());
		}
		
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
		}
	}
}
