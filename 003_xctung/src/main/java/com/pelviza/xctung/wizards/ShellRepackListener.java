package com.pelviza.xctung.wizards;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Shell;

/**
 * Shell listener registered by UpdateFirmwareWizard.addPages. Only activation does any work: the
 * shell is resized to its preferred size (SWT.DEFAULT for both dimensions), so content that
 * changed while it was inactive is laid out again. All other shell events are ignored.
 */
class ShellRepackListener implements ShellListener {
	
	//Attributes
	private final Shell shell;
	private UpdateFirmwareWizard wizard;
	
	/**
	 * Default constructor.
	 * 
	 * @param wizard The update firmware wizard.
	 * @param shell The wizard shell.
	 */
	ShellRepackListener(UpdateFirmwareWizard wizard, Shell shell) {
		// The shell resized on activation is the wizard's own shell, taken from getShell().
		this.wizard = wizard;
		this.shell = shell;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellListener#shellIconified(org.eclipse.swt.events.ShellEvent)
	 */
	@Override
	public void shellIconified(ShellEvent e) {
		// Do nothing.
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellListener#shellDeiconified(org.eclipse.swt.events.ShellEvent)
	 */
	@Override
	public void shellDeiconified(ShellEvent e) {
		// Do nothing.
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellListener#shellDeactivated(org.eclipse.swt.events.ShellEvent)
	 */
	@Override
	public void shellDeactivated(ShellEvent e) {
		// Do nothing.
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellListener#shellClosed(org.eclipse.swt.events.ShellEvent)
	 */
	@Override
	public void shellClosed(ShellEvent e) {
		// Do nothing.
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ShellListener#shellActivated(org.eclipse.swt.events.ShellEvent)
	 */
	@Override
	public void shellActivated(ShellEvent e) {
		// Layout the children if the shell is active.
		shell.setSize(shell.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
}
