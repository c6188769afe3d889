/*
 * Writes a list of saved module settings back to the device after spectrum analysis. On Thread
 * modules it first restores the default timeout that PreConfigureTask widened.
 */
package com.pelviza.xctung.ui.spectrum;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * PostConfigureTask for SpectrumAnalysis.
 */
final class PostConfigureTask implements IRunnableWithProgress
{

	private SpectrumAnalysis owner;
	
	private final ArrayList settings;
	
	PostConfigureTask(SpectrumAnalysis owner, final ArrayList settings)
	{
		this.owner = owner;
		this.settings = settings;
	}
	
	public final void run(IProgressMonitor monitor)
	{
		// An empty list returns before beginTask, so the monitor is never started and any Thread
		// timeout is not restored.
		if (this.settings.size() == 0)
			return;
		
		monitor.beginTask("Post-Configuring module...", settings.size()+4);
		
		if(owner.device.getXBeeProtocol() == XBeeProtocol.THREAD)
		{
			// PreConfigureTask stores savedTimeout only when it has an SD setting, so zero or less
			// means nothing was saved.
			if(owner.savedTimeout > 0)
				owner.device.setDefaultTimeout(owner.savedTimeout);
			
		}
		
		XBeeConfigurationUI.writeSettings(owner.device, this.settings, monitor, false);
	}

}
