package com.pelviza.xctung.p2.update.handlers;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.p2.ui.dialogs.UpdateSingleIUWizard;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.ui.LoadMetadataRepositoryJob;
import org.eclipse.jface.wizard.WizardDialog;

public class P2UpdateHandler extends PreloadingRepositoryHandler {

	/**
	 * Indicates whether there are no known repositories.
	 */
	boolean hasNoRepos = false;

	/**
	 * hasNoRepos comes from the latest preloadRepositories call.
	 */
	protected void doExecute(LoadMetadataRepositoryJob job) {
		// No work to do if there are no repositories
		if (hasNoRepos)
			return;
		UpdateOperation operation = getProvisioningUI().getUpdateOperation(null, null);
		// Blocks until resolution finishes. The empty monitor gives no progress or cancel (p2 takes
		// no null monitor here).
		operation.resolveModal(new NullProgressMonitor());
		// Check if there is something to change, and then use the provisioning UI
		// to open the standard update dialog on it.
		if (!getProvisioningUI().getPolicy().continueWorkingWithOperation(operation, getShell()))
			return;
		// A single-unit update gets the compact wizard. Anything else gets the full update wizard,
		// which also receives the load job.
		if (UpdateSingleIUWizard.validFor(operation)) {
			UpdateSingleIUWizard wizard = new UpdateSingleIUWizard(getProvisioningUI(), operation);
			WizardDialog dialog = new WizardDialog(getShell(), wizard);
			dialog.create();
			dialog.open();
		} else
			getProvisioningUI().openUpdateWizard(false, operation, job);
	}

	protected boolean preloadRepositories() {
		// Reset on every run so that a repository added since the last run is seen.
		hasNoRepos = false;
		// With no known repositories, preloading is skipped and doExecute returns at once.
		if (getProvisioningUI().getRepositoryTracker().getKnownRepositories(getProvisioningUI().getSession()).length == 0) {
			hasNoRepos = true;
			return false;
		}
		return super.preloadRepositories();
	}
}
