/*
 * Prepares a module for spectrum analysis. It reads the current values of the given settings and
 * stores on the shared SpectrumAnalysis owner the ones it is about to change. It then rewrites
 * channel-related settings by protocol and hardware version and writes the list back to the
 * device. Zigbee modules and two hardware groups get a new SC value. Thread modules also get SD
 * set to 0 and a device timeout computed from the channel count. A third hardware group has its
 * AF, MF and channel mask values saved and mostly dropped from the write list. PostConfigureTask
 * later restores savedTimeout.
 */
package com.pelviza.xctung.ui.spectrum;

import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.ui.operations.XBeeConfigurationUI;

import java.math.BigInteger;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * PreConfigureTask for SpectrumAnalysis.
 */
final class PreConfigureTask implements IRunnableWithProgress
{

	private SpectrumAnalysis owner;
	
	private final ArrayList settings;
	
	PreConfigureTask(SpectrumAnalysis owner, final ArrayList settings)
	{
		this.owner = owner;
		this.settings = settings;
	}
	
	public final void run(IProgressMonitor monitor)
	{
		// This total covers the read pass; a second beginTask before the write replaces it.
		monitor.beginTask("Pre-Configuring module...", settings.size()+2);
		
		// Save current configuration.
		if (this.settings != null && this.settings.size() > 0)
			XBeeConfigurationUI.readSettings(owner.device, this.settings, monitor, true);

		if(owner.device.getXBeeProtocol() == XBeeProtocol.ZIGBEE)
		{
			// Set SC to its maximum value to get all channel information.
			if (owner.scSetting != null) 
			{
				// The original SC value is kept in owner.scValue before being overwritten, because
				// the final write sends the new one.
				owner.scValue = owner.scSetting.getXBeeValue();
				owner.scSetting.setCurrentValue("7FFF");
			}
		} else if(owner.device.getXBeeProtocol() == XBeeProtocol.THREAD)
		{
			// Stays 0 when there is no SC setting, which reduces the timeout below to 1500.
			int numChannels = 0;
			
			if (owner.scSetting != null)
			{ 
				// Save the sc setting value off and set to all channels selected
				owner.scValue = owner.scSetting.getXBeeValue();
				owner.scSetting.setCurrentValue("FFFF");
				int channelMask;
				try{
				// Parses the value just set back as hex; if it reads FFFF, all 16 bits in the loop
				// are set and numChannels ends at 16. Unparsable text falls back to 65535, which
				// has the same 16 bits.
				channelMask = Integer.parseInt(owner.scSetting.getCurrentValue(), 16);
				} catch (NumberFormatException e)
				{
					channelMask = 65535;
				}
				
				for(int i=0;i < 16; i++)
				{
					if(ByteUtils.isBitEnabled(channelMask, i)) 
					{
						numChannels++;
					}
				}
			}
			if (owner.sdSetting != null)
			{
				//Save the SD setting value off and set it to 0
				owner.sdValue = owner.sdSetting.getXBeeValue();
				owner.sdSetting.setCurrentValue("0");
				
				int sd_value;
				
				try{
					sd_value = Integer.parseInt(owner.sdSetting.getCurrentValue(), 16);
				} catch (NumberFormatException e)
				{
					sd_value = 1;
				}
				// Example: 16 channels with SD read back as 0 gives 16 × (1 + 1) × 15.36 = 491.52,
				// truncated to 491, plus 1500 = 1991. If SD fails to parse (sd_value 1), it gives
				// 16 × 3 × 15.36 = 737.28, so 737 + 1500 = 2237.
				int timeOut = (int)(numChannels * (Math.pow(2,sd_value) + 1) * 15.36) + 1500;
				// The previous timeout is saved before it is replaced, so PostConfigureTask can
				// put it back.
				owner.savedTimeout = owner.device.getDefaultTimeout();
				owner.device.setDefaultTimeout(timeOut);
				
			}
		} else 
		{
			// Remaining protocols are split by hardware version; a version outside all three
			// groups changes nothing here.
			if(HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24_AXX_XX || 
					HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP ||
					HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C) 
			{
				// Set SC to its maximum value to get all band information.
				if (owner.scSetting != null) 
				{
					owner.scValue = owner.scSetting.getXBeeValue();
					owner.scSetting.setCurrentValue("FFFF");
				}
			}
			else if (HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24_AXX_XX || 
					HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP ||
					HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT) 
			{
				// Set SC to its maximum value to get all band information.
				if (owner.scSetting != null) 
				{
					owner.scValue = owner.scSetting.getXBeeValue();
					owner.scSetting.setCurrentValue("1FFE");
				}
			}
			else if (HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XSC_GEN3 ||
					HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3 || 
					HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X ||
					HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.SX || 
					HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.SX_PRO )
			{
				// Save the previous AF value.
				if (owner.afSetting != null)
				{
					// AF is read as a hex BigInteger into owner.channelMask and removed from the
					// list, so the final write does not send it.
					owner.channelMask = new BigInteger(owner.afSetting.getXBeeValue(), 16);
					settings.remove(owner.afSetting);
				}
				// Save the previous MF value.
				if (owner.mfSetting != null)
				{
					// MF hex text is turned into bytes and then an int for owner.channelsPerSweep;
					// it is also removed from the write.
					owner.channelsPerSweep = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(owner.mfSetting.getXBeeValue()));
					settings.remove(owner.mfSetting);
				}
				// Save the previous channel mask value.
				if (owner.channelMaskSetting != null)
				{
					owner.channelMaskHex = owner.channelMaskSetting.getXBeeValue();
					// Only SRD_868_GEN3 and XB8X get a new channel mask written; for the other
					// hardware in this group the setting is removed, so the final write leaves it
					// alone.
					if (HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.SRD_868_GEN3)
						owner.channelMaskSetting.setCurrentValue("3FFFFFFF");
					else if (HardwareVersionEnum.get(owner.device.getHardwareVersion().getValue()) == HardwareVersionEnum.XB8X)
						owner.channelMaskSetting.setCurrentValue("3EFFFDFF");
					else
						settings.remove(owner.channelMaskSetting);
				}
			}
		}
		// Continue only if there is something to process.
		if (this.settings.size() == 0)
			return;
		
		// Restarts the monitor using the list size after any removals, plus 4.
		monitor.beginTask("Pre-Configuring module...", settings.size()+4);
		XBeeConfigurationUI.writeSettings(owner.device, this.settings, monitor, false);
	}

}
