package com.pelviza.xctung.ui.consoles.models;

import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.listeners.XBeeRawReceiveListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Serial port reader for TransparentModeConsole.
 * 
 */
public class SerialPortReader extends Thread {
	
	// Private variables.
	private volatile boolean running = true;
	private XBeeInterface xbee;
	
	/**
	 * This list is also its own lock for add, remove and notify.
	 */
	private ArrayList<XBeeRawReceiveListener> rawReceiveListeners = new ArrayList<XBeeRawReceiveListener>();
	
	// Protected variables.
	protected Object rawDataLock = new Object();
	
	/**
	 * Class constructor.
	 * 
	 * @param xbee The interface ot read its data.
	 */
	public SerialPortReader(XBeeInterface xbee) {
		super();
		this.xbee = xbee;
	}

	// Public methods.
	/**
	 * Adds a listener that will be notified when new
	 * raw data is received.
	 * 
	 * @param listener Raw receive listener.
	 * 
	 * @see XBeeRawReceiveListener
	 * @see #removeRawReceiveListener(XBeeRawReceiveListener)
	 */
	public void addRawReceiveListener(XBeeRawReceiveListener listener) {
		synchronized(rawReceiveListeners) {
			if (!rawReceiveListeners.contains(listener))
				rawReceiveListeners.add(listener);
		}
	}
	
	/**
	 * Removes a raw receive listener.
	 * 
	 * @param listener Listener to be removed.
	 * 
	 * @see XBeeRawReceiveListener
	 * @see #addRawReceiveListener(XBeeRawReceiveListener)
	 */
	public void removeRawReceiveListener(XBeeRawReceiveListener listener) {
		synchronized(rawReceiveListeners) {
			if (rawReceiveListeners.contains(listener))
				rawReceiveListeners.remove(listener);
		}
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		ByteArrayOutputStream bais = null;
		
		try {
			// Nothing is read until data is buffered (or another thread notifies on the xbee
			// object). If stopReading wakes it, running is already false, so the loop never starts
			// and the interface is not disconnected.
			waitForData();
			
			while (running) { 
				if (!running)
					break;

				if (xbee.getInputStream() != null) {
					byte[] buffer = new byte[1024];
					// Reads up to 1024 bytes per pass. Each chunk becomes one notification.
					int count = xbee.getInputStream().read(buffer);
					bais = new ByteArrayOutputStream(count);
					bais.write(buffer, 0, count);
					
					// The lock covers only submitting the tasks. The listeners run later on pool
					// threads.
					synchronized(rawDataLock) {
						notifyRawReceiveListeners(bais.toByteArray());
					}
					
					bais.close();
				} else if (xbee.getInputStream() == null) {
					// The thread will exit when the underneath XBee connection is closed.
					break;
				}
				
				if (xbee.getInputStream() == null)
					// The thread will exit when the underneath XBee connection is closed.
					break;
				// When nothing more is buffered, the thread waits again, so further reads need
				// another notify on the xbee object.
				if (xbee.getInputStream().available() <= 0)
					waitForData();
			} 
		} catch (IOException e) {
			//if an exception error occurs we will finish the thread, but first check if running boolean is already true
			//we check this before continue in order to avoid calling twice the disconnect method.
			if(running) {
				// running is cleared before disconnecting so the finally block does not disconnect
				// a second time.
				running = false;
				//check if the xbee is still connected, if so we disconnect it
				if(xbee != null && xbee.isConnected())
					xbee.disconnect();
			}
			//in case of error, we exit the thread
			return;
		} catch (InterruptedException e){
			if(running) {
				running = false;
				if(xbee != null && xbee.isConnected())
					xbee.disconnect();
			}
			return;
		} catch (IllegalStateException e) {
			if(running) {
				running = false;
				if(xbee != null && xbee.isConnected())
					xbee.disconnect();
			}
			return;
		} finally {
			// This is also reached on a normal exit. When the input stream became null, running is
			// still true, so a connected interface is disconnected. After stopReading it is not.
			if(running) {
				running = false;
				if(xbee != null && xbee.isConnected())
					xbee.disconnect();
			}
		}
	}
	
	/**
	 * Stops the reader thread.
	 */
	public void stopReading() {
		// Set before notify so the woken thread sees it and leaves the loop.
		this.running = false;
		synchronized (xbee) {
			xbee.notify();
		}
	}
	
	// Private methods.
	
	/**
	 * Waits until the interface has buffered data, the reader is stopped or the connection is
	 * closed. A notify on the xbee object wakes it at once; without one (the serial port does not
	 * have to notify its waiters) the buffer is checked again every 100 ms.
	 */
	private void waitForData() throws InterruptedException, IOException {
		while (running) {
			if (xbee.getInputStream() == null || xbee.getInputStream().available() > 0)
				return;
			synchronized(xbee) {
				xbee.wait(100);
			}
		}
	}
	
	/**
	 * Notifies to all raw receive listeners, specifying the data received.
	 * 
	 * @param data Raw data received.
	 * 
	 * @see XBeeRawReceiveListener
	 */
	private void notifyRawReceiveListeners(final byte[] data) {
		try {
			synchronized(rawReceiveListeners) {
				// Create an executor and execute a task per each listener.
				// Note that data in listeners is not guaranteed to be processed
				// in order of arrival.
				ScheduledExecutorService executor = Executors.newScheduledThreadPool(rawReceiveListeners.size());
				for(final XBeeRawReceiveListener listener: rawReceiveListeners) {
					Runnable notifyThread = new Runnable() {
						public void run() {
							listener.dataReceived(data);
						}
					};
					executor.execute(notifyThread); 
				}
				// Already submitted tasks still run; no new tasks are accepted.
				executor.shutdown();
			}
		} catch (Exception e) {
			// Errors while scheduling are printed and swallowed so reading goes on. Listener
			// exceptions occur on pool threads, not here.
			e.printStackTrace();
		}
	}
}
