package com.pelviza.xctung.ui.tools;

/**
 * Watches the connection of the MicroPython terminal while its dialog is open, and updates the
 * dialog when the connection is lost (for example, the port was unplugged).
 */
final class ConnectionMonitor extends Thread {

	private MicroPythonConsoleDialog dialog;

	ConnectionMonitor(MicroPythonConsoleDialog dialog) {
		this.dialog = dialog;
		setDaemon(true);
	}

	@Override
	public void run() {
		boolean wasConnected = false;
		while (dialog.getShell() != null && !dialog.getShell().isDisposed()) {
			boolean connected = dialog.terminal != null && !dialog.terminal.isDisposed() && dialog.isConnected();
			if (wasConnected && !connected && dialog.getShell() != null && !dialog.getShell().isDisposed())
				dialog.getShell().getDisplay().syncExec(new DisconnectedCallback(dialog));
			wasConnected = connected;
			try {
				sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
