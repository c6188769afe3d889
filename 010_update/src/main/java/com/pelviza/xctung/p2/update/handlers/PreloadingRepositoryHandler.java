package com.pelviza.xctung.p2.update.handlers;

import javax.inject.Named;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.equinox.p2.ui.LoadMetadataRepositoryJob;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.swt.widgets.Shell;

/**
 * Base handler of the p2 commands that need the metadata repositories: it
 * loads the known repositories in a job and, when they are loaded, runs the
 * command itself in the UI thread.
 */
public abstract class PreloadingRepositoryHandler {

	// Variables.
	private Shell shell;

	/**
	 * Runs the command: preloads the repositories, then calls
	 * {@link #doExecute(LoadMetadataRepositoryJob)}.
	 * 
	 * @param shell The active shell.
	 */
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		this.shell = shell;
		if (!preloadRepositories()) {
			doExecute(null);
			return;
		}
		final LoadMetadataRepositoryJob loadJob = new LoadMetadataRepositoryJob(getProvisioningUI());
		loadJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getResult().isOK())
					shell.getDisplay().asyncExec(() -> doExecute(loadJob));
			}
		});
		loadJob.setUser(true);
		loadJob.schedule();
	}

	/**
	 * Runs the command once the repositories are loaded.
	 * 
	 * @param job The job that loaded the repositories, {@code null} if they
	 *            were not preloaded.
	 */
	protected abstract void doExecute(LoadMetadataRepositoryJob job);

	/**
	 * Returns whether the repositories are loaded before the command runs.
	 * 
	 * @return {@code true} to preload the repositories.
	 */
	protected boolean preloadRepositories() {
		return true;
	}

	/**
	 * Returns the provisioning UI the command works with.
	 * 
	 * @return The default provisioning UI.
	 */
	protected ProvisioningUI getProvisioningUI() {
		return ProvisioningUI.getDefaultUI();
	}

	/**
	 * Returns the shell the command was run from.
	 * 
	 * @return The active shell.
	 */
	protected Shell getShell() {
		return shell;
	}
}
