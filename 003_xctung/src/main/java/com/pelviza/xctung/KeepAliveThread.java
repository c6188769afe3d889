package com.pelviza.xctung;

import com.pelviza.mac.avoidsleep.MacAvoidSleep;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.sun.jna.Native;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Thread that runs in background every 5 seconds checking if the system must 
 * sleep or not.
 * 
 * <p>It executes the corresponding avoid sleep method according the running 
 * operating system.</p>
 * 
 */
public class KeepAliveThread extends Thread implements ApplicationCustomization {
	
	private static final String longProcessMessage = APPLICATION_NAME + " is running a long duration time process.";
	
	private boolean running = false;
	
	private Kernel32 kernel32 = null;
	
	private Object lock = new Object();
	
	private int sleepRequestId = -1;
	
	private KeepAliveStatus currentStatus = KeepAliveStatus.CAN_SLEEP;

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {

		// Linux has no avoid-sleep path here. The thread returns at once, never sets running, and
		// makes no OS calls.
		if(XctungPlugin.isLinux()) return;
				
		running = true;
			
		while(running){
			KeepAliveStatus status;
			// The system stays awake if any local device has at least one running process. A null
			// device list is treated as having no devices.
			ArrayList<XBeeDevice> xbeeDevices = XctungPlugin.getDefault().getXBeeDevicesManager().getLocalXbeeDevices(); 
			if(xbeeDevices != null){
				// Check if any local device has a running process. 
				Iterator<XBeeDevice> iter = xbeeDevices.iterator();			
				status = KeepAliveStatus.CAN_SLEEP;
				while (iter.hasNext()){
					XBeeDevice xbeeDevice = iter.next();
					List<?> runningProcesses = null;
					if ((runningProcesses = XBeeAddon.getXBeeConnectionsManager().getRunningProcesses(xbeeDevice)) != null && runningProcesses.size() > 0){
						status = KeepAliveStatus.AVOID_SLEEP;
						break;
					}					
				}			
			} else 
				status = KeepAliveStatus.CAN_SLEEP;
						
			// Check if status has change. In that case, run the corresponding method to allow or avoid sleep
			if(status != currentStatus){
				// OS calls are made only when the status changes, so macOS gets one request per
				// busy period.
				switch(status){
					case CAN_SLEEP:
						allowSleep();
						break;
					case AVOID_SLEEP:
						if(XctungPlugin.isWindows()){
							if(kernel32 == null) kernel32 = Native.loadLibrary("kernel32", Kernel32.class);
							// ES_CONTINUOUS keeps these flags in effect until the next call.
							// allowSleep clears them by passing ES_CONTINUOUS alone, and that call
							// runs on this same thread.
							kernel32.SetThreadExecutionState(Kernel32.ES_CONTINUOUS | Kernel32.ES_SYSTEM_REQUIRED | Kernel32.ES_DISPLAY_REQUIRED);							
						} else if(XctungPlugin.isMACOS()){
							sleepRequestId = MacAvoidSleep.requestAvoidSleep(longProcessMessage);
						}
						break;
				}
				
				currentStatus = status;
			}
			
			// Wait for 5 seconds.			
			synchronized(lock){
				try {
					// This timed wait is the 5-second poll, and the notify in stopThread cuts it
					// short. An interrupt is ignored and the loop keeps running.
					lock.wait(5000);
				} catch (InterruptedException e) {
				}
			}
		}
		
		// Releases any pending sleep request before the thread exits.
		allowSleep();
	}
	
	public void stopThread(){
		running = false;
		
		synchronized(lock){
			lock.notify();
		}
		
		// Wait until the thread is finished.
		try {
			// Waits at most 10 seconds and returns even if the thread is still alive.
			this.join(10000);
		} catch (InterruptedException e) { }
	}
	
	/**
	 * Allows system to sleep.
	 */
	private void allowSleep(){
		if(XctungPlugin.isWindows()){
			if(kernel32 == null) kernel32 = Native.loadLibrary("kernel32", Kernel32.class);
			kernel32.SetThreadExecutionState(Kernel32.ES_CONTINUOUS);							
		} else if(XctungPlugin.isMACOS()){
			// A value of -1 means no macOS request is pending.
			if(sleepRequestId != -1){
				MacAvoidSleep.releaseAvoidSleep(sleepRequestId);
				sleepRequestId = -1;
			}
		}
	}
	
	/**
	 * Return the current value of the sleep status of the system
	 * 
	 * @return a {@link KeepAliveStatus} corresponding to the current status.
	 */
	public KeepAliveStatus getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * Current status of the system keep alive
	 */
	public enum KeepAliveStatus {
		
		CAN_SLEEP(0, "System can go to sleep"),
		AVOID_SLEEP(1, "System will not go to sleep");
		
		private int id;
		
		private String description;
		
		KeepAliveStatus(int id, String description) {
			this.id = id;
			this.description = description;
		}

		public final int getID() {
			return id;
		}
		
		public final String getDescription(){
			return description;
		}
	}
}
