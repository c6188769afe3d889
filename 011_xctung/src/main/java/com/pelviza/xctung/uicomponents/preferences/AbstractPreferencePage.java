package com.pelviza.xctung.uicomponents.preferences;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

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
 * Abstract class in charge of managing the preference page for the application preferences.
 */
public abstract class AbstractPreferencePage extends PropertyPage {

	/**
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	protected void performDefaults() {

		// Order matters: defaults are set first, loadPageValues then works on them, and validity
		// is checked before the base class runs.
		initDefaults();

		loadPageValues();

		// Set the state for this page.
		setValid(checkState());

		// The base class call comes last, after this page has its defaults and validity in place.
		super.performDefaults();
	}

	/**
	 * Performs special processing when the OK button has been pressed. Applies the
	 * current values before the default OK processing.
	 * 
	 * @return whether it is okay to close the preference page.
	 */
	@Override
	public boolean performOk() {
		// The current values are applied first. The base class result then decides whether the
		// page may close.
		performApply();
		return super.performOk();
	}

	/**
	 * Initializes the default values.
	 */
	protected abstract void initDefaults();

	/**
	 * Initializes the saved values.
	 */
	protected abstract void initSavedValues();

	/**
	 * Checks that the current state of the page is correct.
	 * 
	 * @return boolean return true if the state is correct. False otherwise.
	 */
	public abstract boolean checkState();

	/**
	 * Loads the values from the fields of the preferences page and sets them into the
	 * corresponding data structures.
	 */
	protected abstract void loadPageValues();

	/**
	 * Adds a space spanning one column to the container.
	 * 
	 * @param container
	 *            The composite to which the label should be added.
	 */
	protected static void createSpace(Composite container) {
		createSpace(container, 1);
	}

	/**
	 * Adds a space to the container.
	 * 
	 * @param container
	 *            The composite to which the label should be added.
	 * @param span
	 *            number of columns to span
	 */
	protected static void createSpace(Composite container, int span) {
		// The label is empty and only fills grid cells. The span sets how many columns it takes.
		Label label = new Label(container, SWT.LEFT);
		GridData binData = new GridData();
		binData = new GridData();
		binData.horizontalSpan = span;
		binData.horizontalAlignment = GridData.BEGINNING;
		binData.grabExcessHorizontalSpace = false;
		binData.verticalAlignment = GridData.CENTER;
		binData.grabExcessVerticalSpace = false;
		label.setLayoutData(binData);
	}

	/**
	 * Creates a new button in the given composite with the label.
	 * 
	 * @param container
	 *            composite in which to place the button
	 * @param label
	 *            label on the button
	 * @return The newly created button.
	 */
	protected Button createButton(Composite container, String label) {
		Button browseButton = new Button(container, SWT.PUSH);
		browseButton.setText(label);
		// Gives the button the page's standard button layout data.
		setButtonLayoutData(browseButton);
		// Every widget built here uses FONT_STANDARD, so they all share one cached font, which
		// must not be disposed per widget.
		browseButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		return browseButton;
	}

	/**
	 * Creates a new browse button in the given composite with the given message, that will
	 * fill the given text field with the path of the selected directory.
	 * 
	 * @param container
	 *            composite in which to place the button
	 * @param message
	 *            message to show in the dialog
	 * @param field
	 *            text field to fill with the path of the selected directory
	 * 
	 * @return The newly created button.
	 */
	protected Button createBrowseButton(Composite container, String message, Text field) {
		// The '&' makes B the mnemonic key for the button.
		Button browseButton = createButton(container, "&Browse ...");
		// Each button gets its own listener, tied to the text field it fills.
		browseButton.addSelectionListener(new BrowseButtonListener(message, field));
		setButtonLayoutData(browseButton);
		browseButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		return browseButton;
	}

	/**
	 * Creates a new browse file button in the given composite with the given message, that
	 * will fill the given text field with the path of the selected file.
	 * 
	 * @param container
	 *            composite in which to place the button
	 * @param message
	 *            message to show in the dialog
	 * @param field
	 *            text field to fill with the path of the selected file
	 * 
	 * @return The newly created button.
	 */
	protected Button createFileBrowseButton(Composite container, String message, Text field) {
		Button fileBrowseButton = createButton(container, "&Browse ...");
		fileBrowseButton.addSelectionListener(new BrowseFileButtonListener(message, field));
		setButtonLayoutData(fileBrowseButton);
		fileBrowseButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		return fileBrowseButton;
	}

	/**
	 * Creates a new checkbox with the given text.
	 * 
	 * @param container
	 *            The composite in which to place the button
	 * @param text
	 *            The text for the button.
	 * @return The newly created checkbox button.
	 */
	protected static Button createCheckButton(Composite container, String text) {
		Button checkButton = new Button(container, SWT.CHECK | SWT.LEFT);
		checkButton.setText(text);
		checkButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		return checkButton;
	}

	/**
	 * Creates a new radio button with the given text.
	 * 
	 * @param container
	 *            The composite in which to place the button
	 * @param text
	 *            The text for the button
	 * @return The newly created radio button.
	 */
	protected static Button createRadioButton(Composite container, String text) {
		Button radioButton = new Button(container, SWT.RADIO | SWT.LEFT);
		radioButton.setText(text);
		radioButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		return radioButton;
	}

	/**
	 * Creates a new combo box to select one of the options of the corresponding text field
	 * of the list of options.
	 * 
	 * @param container
	 *            The composite in which to place the button
	 * @param style
	 *            The style for the combo box.
	 * @return The newly created combo.
	 */
	protected static Combo createCombo(Composite container, int style) {
		Combo combo = new Combo(container, style);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// 200 is only the preferred width. FILL_HORIZONTAL with grabbing lets the combo widen with
		// the page.
		data.widthHint = 200;
		data.grabExcessHorizontalSpace = true;
		combo.setLayoutData(data);
		combo.setFont(FontsPalette.FONT_STANDARD.getFont());
		return combo;

	}

	/**
	 * Creates a new text field for the properties dialog.
	 * 
	 * @param container
	 *            The composite in which to place the text field
	 * @return The newly created text.
	 */
	protected static Text createTextField(Composite container) {

		// Default style is a single-line, bordered, left-aligned field.
		return createTextField(container, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
	}

	/**
	 * Creates a new text field with the given style.
	 * 
	 * @param container
	 *            The composite in which to place the text
	 * @param style
	 *            The style bits to use for the new widget.
	 * @return The newly created text.
	 */
	protected static Text createTextField(Composite container, int style) {
		Text text = new Text(container, style);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 200;
		data.grabExcessHorizontalSpace = true;
		text.setLayoutData(data);
		text.setFont(FontsPalette.FONT_STANDARD.getFont());
		return text;
	}

	/**
	 * Creates a new label.
	 * 
	 * @param container
	 *            The composite in which to place the label.
	 * @param label
	 *            The label name.
	 * @return The newly created label.
	 */
	protected static Label createLabel(Composite container, String label) {
		Label labelNew = new Label(container, SWT.LEFT);
		labelNew.setText(label);
		GridData binData = new GridData();
		binData.horizontalSpan = 1;
		// FILL lets the label take the whole cell width.
		binData.horizontalAlignment = GridData.FILL;
		labelNew.setLayoutData(binData);
		labelNew.setFont(FontsPalette.FONT_STANDARD.getFont());
		return labelNew;
	}

	/**
	 * Listener implementation in charge of managing the selection of the browse button.
	 */
	protected class BrowseButtonListener implements SelectionListener {

		/**
		 * Shown as the dialog message.
		 */
		private String message;

		/**
		 * Receives the chosen directory and supplies the starting directory.
		 */
		private Text field;

		/**
		 * Class constructor.
		 * 
		 * @param message
		 *            to set in the window.
		 * @param field
		 *            to fill with the new directory name.
		 */
		public BrowseButtonListener(String message, Text field) {
			this.message = message;
			this.field = field;
		}

		/*
		 * @see SelectionListener
		 */
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		/*
		 * @see SelectionListener
		 */
		public void widgetSelected(SelectionEvent e) {
			// The dialog starts in the directory currently typed in the field.
			DirectoryDialog dialog = new DirectoryDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
			dialog.setMessage(message);
			dialog.setFilterPath(this.field.getText());
			// The result is null on cancel, and the field is then left unchanged.
			String dir = dialog.open();

			if (dir != null && dir.length() != 0) {
				// On Windows the field gets the dialog's filter path with backslashes changed to
				// forward slashes. Elsewhere the returned path is used unchanged.
				if (UIComponentsPlugin.isWindows())
					field.setText(dialog.getFilterPath().replace('\\', '/'));
				else
					field.setText(dir);
			}

			// Validity is recomputed even when the dialog was cancelled.
			setValid(checkState());
		}
	}

	/**
	 * Listener implementation in charge of managing the selection of the browse file button.
	 */
	protected class BrowseFileButtonListener implements SelectionListener {

		private String message;

		private Text field;

		/**
		 * Class constructor.
		 * 
		 * @param message
		 *            to set in the window.
		 * @param field
		 *            to fill with the selected file path.
		 */
		public BrowseFileButtonListener(String message, Text field) {
			this.message = message;
			this.field = field;
		}

		/*
		 * @see SelectionListener
		 */
		public void widgetDefaultSelected(SelectionEvent e) {
		}

		/*
		 * @see SelectionListener
		 */
		public void widgetSelected(SelectionEvent e) {
			FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.SAVE);
			dialog.setText(message);
			// The return value is not used. The chosen name is read through getFileName, which is
			// empty on cancel.
			dialog.open();
			String fileName = dialog.getFileName();
			if (fileName == null || fileName.length() == 0) {
				return;
			}

			String filterPath = dialog.getFilterPath();
			// Directory and name are joined with the platform separator. The field changes only
			// when a name was chosen.
			field.setText(filterPath + File.separator + fileName);
			setValid(checkState());
		}
	}
}
