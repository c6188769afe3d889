package com.pelviza.xctung.xbee.ui.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSSID;
import com.pelviza.xctung.xbee.operations.XBeeWiFi;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Helper class to run asynchronous WiFi specific XBee operations from the UI 
 * main thread of the plug-in.
 */
public class XBeeWiFiUI {
	
	/**
	 * Written by the worker runnable and read by discoverSSIDs after syncExec returns. An
	 * anonymous class cannot assign a local variable, so the result goes through this static
	 * field, which every call shares.
	 */
	private static ArrayList<XBeeSSID> xbeeSSIDs = null;
	
	/**
	 * Same pattern as xbeeSSIDs, holding the result for isConnected.
	 */
	private static boolean isConnected = false;

	// ------------------------------------------------------------------------
	// Class methods
	// ------------------------------------------------------------------------
	
	/**
	 * Runs an asynchronous operation to discover and get all the access 
	 * points that are detected by the given XBee device.
	 * 
	 * @param xbeeDevice The local XBee device.
	 * @return The discovered access points.
	 * 
	 * @see XBeeSSID
	 * @see XBeeWiFiUI#isConnected(XBeeDevice)
	 */
	public static ArrayList<XBeeSSID> discoverSSIDs(final XBeeDevice xbeeDevice) {
		
		final GenericXBeeProgressDialog discoverSSIDsDialog = new GenericXBeeProgressDialog(XBeePluginUI.getStandardDisplay().getActiveShell(), 
				"Scanning for access points in the vicinity...", 4);
		
		// Only prepared here; it runs when the dialog is started inside the syncExec block below.
		IRunnableWithProgress discoverSSIDsOperation = new IRunnableWithProgress() {

			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				
				xbeeSSIDs = XBeeWiFi.discoverSSIDs(xbeeDevice, new OperationProgressHandler(monitor));
			}
		};
		
		// syncExec runs the dialog on the UI thread and blocks this thread until run() returns, so
		// xbeeSSIDs is read only after the dialog call has finished.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			
			@Override
			public void run() {

				try {
					// Run the operation.
					xbeeSSIDs = null;
					discoverSSIDsDialog.run(true, false, discoverSSIDsOperation);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
		});
		
		return xbeeSSIDs;
	}
	
	/**
	 * Runs an asynchronous operation to check if the local XBee device named
	 *  {@code xbeeDevice} is connected to the access point.
	 *  
	 * @param xbeeDevice The local XBee device.
	 * @return {@code true} if this {@code XBeeDevice} is connected to the access
	 *         point, {@code false} otherwise.
	 *         
	 * @see XBeeSSID
	 * @see XBeeWiFiUI#discoverSSIDs(XBeeDevice)
	 */
	public static boolean isConnected(final XBeeDevice xbeeDevice) {
		
		final GenericXBeeProgressDialog isConnectedDialog = new GenericXBeeProgressDialog(XBeePluginUI.getStandardDisplay().getActiveShell(), 
				"Connecting to selected access point...", 3);
		
		IRunnableWithProgress isConnectedOperation = new IRunnableWithProgress() {

			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				
				isConnected = XBeeWiFi.isConnected(xbeeDevice, new OperationProgressHandler(monitor));
			}
		};
		
		// As in discoverSSIDs, the static field is read only after syncExec has returned.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					// Run the operation.
					XBeeWiFiUI.isConnected = false;
					isConnectedDialog.run(true, true, isConnectedOperation);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
		});
		
		return XBeeWiFiUI.isConnected;
	}
	
}
