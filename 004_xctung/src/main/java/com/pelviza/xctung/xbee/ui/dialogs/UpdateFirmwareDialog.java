/*
 * Shows firmware-update progress through the GenericXBeeProgressDialog base and adds a collapsible
 * read-only log, a scroll-lock toggle and a Close button. Callers append text with addLogLine or
 * addLogText, which both go through writeText, and call setFinished when the update ends. Until
 * finished is true, close refuses and the dialog stays open. The Close button closes the dialog
 * and then calls notify on the dialog object, waking a thread that waits on that monitor. Methods
 * that touch widgets have to run on the SWT display thread.
 */
package com.pelviza.xctung.xbee.ui.dialogs;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Dialog to show the progress of a firmware update.
 * <p>The dialog provides a log tracer to show the process status.</p>
 */
@SuppressWarnings("restriction")
public class UpdateFirmwareDialog extends GenericXBeeProgressDialog {

	// Constants.
	private static final String NEW_LINE = "\n";

	private static final String TEXT_CLOSE = "Close";
	private static final String TEXT_SHOW_DETAILS = "Show details";
	private static final String TEXT_HIDE_DETAILS = "Hide details";

	private static final String TOOLTIP_LOCK = "Lock scroll";
	private static final String TOOLTIP_UNLOCK = "Unlock scroll";

	/**
	 * Height in pixels added to both the log text and the shell when details are shown, and taken
	 * off again when they are hidden.
	 */
	private static final int DETAILS_HEIGHT = 150;

	// Dialog graphical elements.
	private Button closeButton, showDetailsButton;
	private ToolBar lockScrollToolBar;
	private ToolItem lockScrollItem;
	private Text logText;
	private Label separator;

	// Variables.
	protected boolean finished = false;
	protected boolean detailsDisplayed = false;
	/**
	 * When true, writeText keeps the log's scroll position and selection as text is appended.
	 */
	protected boolean lockScroll = false;

	/**
	 * Class constructor. Instantiates a new <code>UpdateFirmwareDialog</code>
	 * object with the given parent shell and dialog title.
	 * 
	 * @param shell The parent shell.
	 * @param title The dialog title.
	 */
	public UpdateFirmwareDialog(Shell shell, String title) {
		super(shell, title, 3, false);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.ProgressMonitorDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Main dialog area.
		Composite dialogArea = (Composite)super.createDialogArea(parent);

		// Log container.
		Composite logArea = new Composite(dialogArea, SWT.NONE);
		// Two columns: the details button on the left, taking spare width, and the scroll-lock
		// toolbar on the right.
		GridLayout logLayout = new GridLayout(2, false);
		logLayout.marginHeight = 0;
		logLayout.marginWidth = 0;
		logArea.setLayout(logLayout);
		logArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		showDetailsButton = new Button(logArea, SWT.PUSH);
		GridData gd_showDetailsButton = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		showDetailsButton.setLayoutData(gd_showDetailsButton);
		showDetailsButton.setText(TEXT_SHOW_DETAILS);
		showDetailsButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		showDetailsButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Visibility flips before detailsDisplayed is updated, so it follows the old
				// value: when details were hidden the log shows and the separator hides, and the
				// reverse.
				logText.setVisible(!detailsDisplayed);
				separator.setVisible(detailsDisplayed);

				if (detailsDisplayed) {
					showDetailsButton.setText(TEXT_SHOW_DETAILS);
					logText.setBounds(logText.getBounds().x, logText.getBounds().y, logText.getBounds().width, 0);
					// Shrinks the shell by the same 150 pixels it grew by; for example a
					// 550-pixel-tall shell returns to 400.
					getShell().setBounds(getShell().getBounds().x, getShell().getBounds().y, getShell().getBounds().width, getShell().getBounds().height - DETAILS_HEIGHT);
					detailsDisplayed = false;
					lockScrollToolBar.setVisible(false);
				}
				else {
					showDetailsButton.setText(TEXT_HIDE_DETAILS);
					logText.setBounds(logText.getBounds().x, logText.getBounds().y, logText.getBounds().width, DETAILS_HEIGHT);
					// Grows the shell by 150 pixels so the log gets room without squeezing the
					// progress area; for example 400 becomes 550.
					getShell().setBounds(getShell().getBounds().x, getShell().getBounds().y, getShell().getBounds().width, getShell().getBounds().height + DETAILS_HEIGHT);
					detailsDisplayed = true;
					lockScrollToolBar.setVisible(true);
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		lockScrollToolBar = new ToolBar(logArea, SWT.FLAT);
		final GridData gd_lockScrollToolBar = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		lockScrollToolBar.setLayoutData(gd_lockScrollToolBar);
		// Hidden until details are shown, since it only affects the log.
		lockScrollToolBar.setVisible(false);

		lockScrollItem = new ToolItem(lockScrollToolBar, SWT.CHECK);
		lockScrollItem.setImage(ImagesPalette.OBJ_24_LOCK.getImage());
		lockScrollItem.setToolTipText(TOOLTIP_LOCK);
		lockScrollItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The icon shows the state a click switches to: the lock image while scrolling is
				// free, the unlock image while it is locked.
				if (lockScroll) {
					lockScroll = false;
					lockScrollItem.setImage(ImagesPalette.OBJ_24_LOCK.getImage());
					lockScrollItem.setToolTipText(TOOLTIP_LOCK);
				}
				else {
					lockScroll = true;
					lockScrollItem.setImage(ImagesPalette.OBJ_24_UNLOCK.getImage());
					lockScrollItem.setToolTipText(TOOLTIP_UNLOCK);
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});

		logText = new Text(dialogArea, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		final GridData gd_logText = new GridData(SWT.FILL, SWT.FILL, true, true);
		// heightHint 0 keeps the hidden log from taking space in the layout until the details
		// toggle gives it a height.
		gd_logText.heightHint = 0;
		logText.setLayoutData(gd_logText);
		logText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		logText.setVisible(false);
		logText.setFont(FontsPalette.FONT_STANDARD.getFont());

		// The separator is visible while the log is hidden and hidden while the log shows.
		separator = new Label(dialogArea, SWT.HORIZONTAL  | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		return dialogArea;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).marginWidth = 10;
		((GridLayout)parent.getLayout()).marginHeight = 5;
		((GridLayout)parent.getLayout()).numColumns++;
		// The button is built with new Button rather than createButton, so the column count is
		// raised by hand just above to give it its own column.
		closeButton = new Button(parent, SWT.PUSH);
		GridData gd_closeButton = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd_closeButton.widthHint = 110;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText(TEXT_CLOSE);
		// Disabled until setFinished or cancelPressed enables it.
		closeButton.setEnabled(false);
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
		closeButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// close leaves the dialog open while finished is false; the notify runs either
				// way, under the dialog's own lock as wait and notify require.
				UpdateFirmwareDialog.this.close();
				synchronized (UpdateFirmwareDialog.this) {
					UpdateFirmwareDialog.this.notify();
				}
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
		});
	}

	/**
	 * Adds a new line with the given text into the log tracer.
	 * 
	 * @param text The text to be added.
	 */
	public void addLogLine(final String text) {
		writeText(text + NEW_LINE);
	}

	/**
	 * Adds the given text into the log tracer.
	 * 
	 * @param text The text to be added.
	 */
	public void addLogText(final String text) {
		writeText(text);
	}

	/**
	 * Writes the given text into the log text.
	 * 
	 * @param text The text to write.
	 */
	private void writeText(String text) {
		// With the lock on, the top visible line and the selection are saved and restored around
		// append, with redraw off, so the view does not jump to the new text; without it, append
		// moves the caret to the end and the view follows.
		if (lockScroll) {
			int topIndex = logText.getTopIndex();
			logText.setRedraw(false);
			Point s = logText.getSelection();
			logText.append(text);
			logText.setSelection(s);
			logText.setRedraw(true);
			logText.setTopIndex(topIndex);
		}
		else logText.append(text);
	}

	/**
	 * Updates dialog objects in order to finish the process.
	 */
	public void setFinished() {
		finished = true;
		// progressIndicator may be null or disposed here, so done is only called on a live
		// indicator.
		if (progressIndicator != null && !progressIndicator.isDisposed())
			progressIndicator.done();
		animationImage.stopAnimation();
		if (!cancel.isDisposed())
			cancel.setEnabled(false);
		// Clears the sub-task line by sending an empty sub-task to the progress monitor.
		getProgressMonitor().subTask("");
		if (!closeButton.isDisposed())
			closeButton.setEnabled(true);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.ProgressMonitorDialog#cancelPressed()
	 */
	@Override
	protected void cancelPressed() {
		// After the base cancel handling the Close button is enabled, but finished stays false, so
		// close still refuses until setFinished is called.
		super.cancelPressed();
		animationImage.stopAnimation();
		closeButton.setEnabled(true);
	}

	/**
	 * Returns whether the update firmware process is finished or not.
	 * 
	 * @return <code>true</code> if the process has finished, <code>false</code> 
	 *         otherwise.
	 */
	public boolean isFinished() {
		return finished;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#close()
	 */
	@Override
	public boolean close() {
		// Returning false without calling super leaves the dialog open; this holds for every close
		// request, including the one from the Close button.
		if (isFinished()) {
			return super.close();
		}
		else return false;
	}
}
