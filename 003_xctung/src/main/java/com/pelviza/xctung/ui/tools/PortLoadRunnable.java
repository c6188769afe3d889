/*
 * Runs under a progress monitor, asks the plugin for the machine's COM ports and stores only their
 * names on the dialog, in list order.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xbee.XBee;
import com.pelviza.xctung.XctungPlugin;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Lists the serial ports of the machine into the recovery dialog's port names.
 */
final class PortLoadRunnable implements IRunnableWithProgress {

	private RecoveryToolDialog dialog;

	PortLoadRunnable(RecoveryToolDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run(IProgressMonitor monitor) {
		monitor.beginTask("Loading serial ports...", IProgressMonitor.UNKNOWN);
		ArrayList ports = XctungPlugin.getDefault().getCOMPorts();
		// A null port list gives an empty array, so portNames is set to an empty array rather than
		// null.
		String[] names = new String[ports == null ? 0 : ports.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((XBee.PortInfo)ports.get(i)).getPortName();
		// The array is assigned to the dialog only after it is filled.
		dialog.portNames = names;
		monitor.done();
	}
}
