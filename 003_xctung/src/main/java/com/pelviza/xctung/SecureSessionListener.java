/*
 * Links secure-session callbacks to UI feedback. startAction opens a progress dialog that waits
 * until some callback calls wakeUp, or for at most 15 seconds. wakeCount acts as a generation
 * counter guarded by lock: startAction records its value, and the wait ends once the value
 * changes. Error and termination callbacks also open message dialogs, and getPassword asks the
 * user for the password.
 */
package com.pelviza.xctung;

import com.pelviza.xbee.listeners.ISecureSessionListener;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SecureSessionListener implements ISecureSessionListener{
	
	/**
	 * Set on the UI thread by each startAction, so it always refers to the most recent dialog.
	 */
	GenericXBeeProgressDialog progressDialog;
	
	Object lock = new Object();
	
	/**
	 * Number of wakeUp calls so far, guarded by lock.
	 */
	int wakeCount;
	
	@Override
	public String getPassword(XBee64BitAddress address, String text) {
		wakeUp();
		return XctungPlugin.openSecureSessionPasswordInput(address, text);
	}
	
	public void startAction(final String s){
		// Incrementing first also releases any dialog still waiting from an earlier startAction
		// before this call's generation is captured.
		wakeUp();
		final int gen;
		synchronized (lock) {
			gen = wakeCount;
		}
		// A short-lived thread that hands the dialog work to the display thread through syncExec.
		new Thread(){
			@Override
			public void run() {
				XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
					
					@Override
					public void run() {
						progressDialog = new GenericXBeeProgressDialog(XctungPlugin.getStandardDisplay().getActiveShell(), "Secure session", 3, false);
						try {
							progressDialog.run(true, false, new IRunnableWithProgress() {
								
								@Override
								public void run(IProgressMonitor monitor) throws InterruptedException {
									monitor.beginTask(s, IProgressMonitor.UNKNOWN);
									// Wait until a session event wakes this up, at most 15 seconds.
									synchronized (lock) {
										// A wakeUp sent before this wait starts is remembered
										// through wakeCount.
										long deadline = System.currentTimeMillis() + 15 * 1000;
										long left;
										// Re-checking both conditions guards against spurious
										// wakeups, and recomputing left keeps the overall
										// 15-second limit. A spurious wake at 5 s waits only the
										// remaining 10 s.
										while (wakeCount == gen && (left = deadline - System.currentTimeMillis()) > 0) {
											lock.wait(left);
										}
									}
								}
							});
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void secureSessionError(String error) {
		wakeUp();
		XctungPlugin.openError("Secure session error", error);
	}

	@Override
	public void secureSessionStarted(String s) {
		wakeUp();
	}

	@Override
	public void secureSessionTerminated(String s) {
		wakeUp();
		XctungPlugin.openInformation("Secure session terminated", s);
	}
	
	/**
	 * The change of wakeCount, not the notify itself, is what ends the waiting loop, so a wake
	 * with no waiter is still seen later.
	 */
	final void wakeUp(){
		synchronized (lock) {
			wakeCount++;
			lock.notify();
		}
	}

}
