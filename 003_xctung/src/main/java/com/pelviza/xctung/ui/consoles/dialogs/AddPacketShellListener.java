/*
 * Each time the dialog shell is activated, resizes it to its preferred size: computeSize with -1
 * (SWT.DEFAULT) for both width and height asks the layout for the natural size, replacing the
 * fixed size set in configureShell. The other shell events do nothing.
 */
package com.pelviza.xctung.ui.consoles.dialogs;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Shell;

class AddPacketShellListener implements ShellListener {

	private AddPacketDialog dialog;
	private final Shell shell;

	AddPacketShellListener(AddPacketDialog dialog, Shell shell) {
		this.dialog = dialog;
		this.shell = shell;
	}

	@Override
	public void shellActivated(ShellEvent e) {
		this.shell.setSize(shell.computeSize(-1, -1));
	}
	
	@Override
	public void shellIconified(ShellEvent e) {
		
	}

	@Override
	public void shellDeiconified(ShellEvent e) {

	}

	@Override
	public void shellDeactivated(ShellEvent e) {
		
	}
	
	@Override
	public void shellClosed(ShellEvent e) {
		
	}

	
}
