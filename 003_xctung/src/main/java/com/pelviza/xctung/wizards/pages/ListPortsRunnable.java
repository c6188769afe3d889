/*
 * Runs inside PortSelectionPage's progress dialog and stores the detected COM ports straight into
 * the page's comPorts field.
 */
package com.pelviza.xctung.wizards.pages;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

class ListPortsRunnable implements IRunnableWithProgress {
	
	//Attributes.
	private PortSelectionPage page;
	
	ListPortsRunnable(PortSelectionPage page) {
		this.page = page;
	}
	
	@Override
	public void run(IProgressMonitor monitor) {
		// A total of -1 is IProgressMonitor.UNKNOWN, which gives an indeterminate progress bar.
		monitor.beginTask("Getting the list of installed COM ports...", -1);
		page.comPorts = XctungPlugin.getDefault().getCOMPorts();
	}
}
