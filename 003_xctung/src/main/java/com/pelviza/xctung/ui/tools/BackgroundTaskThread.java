package com.pelviza.xctung.ui.tools;

/**
 * Loads the profile the profile editor was opened with, once its window is built.
 */
final class BackgroundTaskThread extends Thread {

	private ProfileEditorDialog dialog;

	BackgroundTaskThread(ProfileEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		if (dialog.initialProfile == null || dialog.getShell() == null)
			return;
		dialog.getShell().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (dialog.getShell() != null && !dialog.getShell().isDisposed())
					dialog.loadProfile(dialog.initialProfile.getProfileFilePath());
			}
		});
	}
}
