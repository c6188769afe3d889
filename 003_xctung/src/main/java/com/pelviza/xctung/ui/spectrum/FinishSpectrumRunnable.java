/*
 * Opens a progress dialog on the active shell of the standard display and runs FinishSpectrumTask
 * in it. The task is handed this runnable rather than the SpectrumAnalysis, and can reach the
 * analysis through the package-visible owner field.
 */
package com.pelviza.xctung.ui.spectrum;

import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;

final class FinishSpectrumRunnable implements Runnable
{
	SpectrumAnalysis owner;
	
	FinishSpectrumRunnable(SpectrumAnalysis owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		try 
		{
			GenericXBeeProgressDialog dialog = new GenericXBeeProgressDialog(XBeePluginUI.getStandardDisplay().getActiveShell(), "Finishing Spectrum Analysis", 3, false);
			// A failed or interrupted run is only printed to standard error; run() returns
			// normally in both cases, so the caller cannot tell it failed.
			dialog.run(true, true, new FinishSpectrumTask(this));
		} catch (InvocationTargetException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

}
