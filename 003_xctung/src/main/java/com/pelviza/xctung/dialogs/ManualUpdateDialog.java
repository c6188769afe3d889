package com.pelviza.xctung.dialogs;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Information dialog whose message is rendered in an SWT Link, so any anchor in it opens in the
 * system browser. It has a single OK button.
 */
public class ManualUpdateDialog extends IconAndMessageDialog {

	private String dialogTitle;
	private String message;
	
	/**
	 * Class constructor. Instantiates a new {@code ManualUpdateDialog} with the given parent shell, 
	 * title and message.
	 * 
	 * @param parentShell The parent shell of the dialog.
	 * @param title The string that will be displayed as the dialog title.
	 * @param message The message that will be displayed as a hyperlink.
	 */
	public ManualUpdateDialog(Shell parentShell, String title, String message) {
		super(parentShell);
		this.dialogTitle = title;
		this.message = message;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets
	 * .Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// create the top level composite for the dialog area
		createMessageArea(parent);
		// The icon and link are added directly to the parent. This composite spans two columns so
		// it sits below both.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		composite.setLayoutData(data);
		return composite;
	}
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.IconAndMessageDialog#createMessageArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createMessageArea(Composite parent) {
		// create composite
		Composite composite = parent;

		// create image
		Image image = getImage();
		Label label = new Label(composite, SWT.NULL);
		image.setBackground(label.getBackground());
		label.setImage(image);
		GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(label);
		Link link = new Link (composite, getMessageLabelStyle());
		link.setText(message);
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// event.text is the clicked anchor's href, or its text when there is no href.
				// Opening uses AWT Desktop only where supported, and failures are swallowed,
				// leaving the dialog open.
				if (!event.text.isEmpty() && Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(new URI(event.text));
					} catch (Exception e) {
						// Ignored.
					}
				}
			}
		});
		// The 300-DLU width hint makes long messages wrap instead of widening the dialog.
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).hint(convertHorizontalDLUsToPixels(300), SWT.DEFAULT).applyTo(link);

		return composite;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Set dialog title.
		shell.setText(dialogTitle);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	
	/*
	 * @see org.eclipse.jface.dialogs.IconAndMessageDialog#getImage()
	 */
	@Override
	protected Image getImage() {
		return getInfoImage();
	}

}
