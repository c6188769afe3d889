package com.pelviza.xctung.extrafeatures.handlers;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class TestHandler {

	/**
	 * Shows a fixed information message in a new top-level shell whenever the command runs.
	 */
	@Execute
	public void execute() {
		MessageDialog.openInformation(new Shell(), "Test", "This is the text"); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
