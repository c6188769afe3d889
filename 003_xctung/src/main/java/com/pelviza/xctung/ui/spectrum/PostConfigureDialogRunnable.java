/*
 * Wraps the post-configure step as a Runnable. When run, it asks the owning SpectrumAnalysis to
 * build a post-configure task from the saved settings list, then runs that task under a progress
 * dialog on the active shell.
 */
package com.pelviza.xctung.ui.spectrum;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.util.ArrayList;

final class PostConfigureDialogRunnable implements Runnable
{

	private SpectrumAnalysis owner;
	
	private final ArrayList settings;
	
	PostConfigureDialogRunnable(SpectrumAnalysis owner, ArrayList settings)
	{
		this.owner = owner;
		this.settings = settings;
	}
	
	@Override
	public final void run()
	{
		owner.runWithProgress(owner.createPostConfigureTask(this.settings),
				new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), "Post-Configuring module...", 2));
	}

}
