/*
 * Shows an information message box each time it runs, parented to a fresh shell.
 */
package com.pelviza.xctung.extrafeatures.handlers;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class TestHandler {

	@Execute
	public void execute() {
		Shell shell = new Shell();
		try {
			MessageDialog.openInformation(shell, "Test", "This is the text"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Disposes the temporary shell even if the dialog throws.
			shell.dispose();
		}
	}

}
