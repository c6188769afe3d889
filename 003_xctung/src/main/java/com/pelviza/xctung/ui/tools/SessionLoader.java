package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Implementation of {@link IRunnableWithProgress} required to load an XCTU session.
 *
 */
final class SessionLoader implements IRunnableWithProgress {
	
	// Variables.
	ConsoleSessionDialog session;

	private final String sessionFile;
	private final String sessionName;
	
	/**
	 * Creates a {@link SessionLoader} with the given parameters.
	 * 
	 * @param session The session dialog.
	 * @param sessionFile The session file.
	 * @param sessionName The session name.
	 */
	SessionLoader(ConsoleSessionDialog session, String sessionFile, String sessionName) {
		this.session = session;
		this.sessionFile = sessionFile;
		this.sessionName = sessionName;
	}

	/* (non-Javadoc)
	 * Overrides method in org.eclipse.jface.operation.IRunnableWithProgress.
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public final void run(IProgressMonitor monitor) {
		// -1 is IProgressMonitor.UNKNOWN, so progress shows as busy with no percentage.
		monitor.beginTask("Loading data from session.", -1);

		// The load runs on the display thread. syncExec returns only after it finishes, so the
		// task stays open for the whole load.
		XctungPlugin.getStandardDisplay().syncExec(new SessionLoadRunnable(this, sessionFile, sessionName));
	}
}
