package com.pelviza.xctung.network.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviza.xbee.DigiMeshDevice;
import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.fixtures.RunningPlatform;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.NetworkDiscoveryJob;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A scan that ends by itself (the "Stop after scan" setting) stops the discovery from the job's own
 * thread, as the view does when the job lets the module go: the stop, with its progress dialog,
 * runs there too.
 */
class NetworkOperationProgressHandlerTest {

	@BeforeAll
	static void startPlatform() throws Exception {
		RunningPlatform.start();
		RunningPlatform.installImages();
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		RunningPlatform.stop();
	}

	@Test
	@Timeout(60)
	void theDiscoveryStopsFromTheJobThread() throws Exception {
		Display display = Display.getDefault();
		try {
			// The program's window (its fonts are the dialog's fonts).
			new Composite(new Shell(display), SWT.NONE);
			RunningPlatform.setComponentsPlugin();
			DigiMeshDevice local = new DigiMeshDevice((XBeeInterface) null, 1000, false) {
				{
					address64 = new XBee64BitAddress("0013A20040000001");
					xbeeProtocol = XBeeProtocol.DIGI_MESH;
				}
			};
			NetworkOperationProgressHandler handler = new NetworkOperationProgressHandler(null);
			NetworkDiscoveryJob job = new NetworkDiscoveryJob(new Network(local, handler, null), 30);

			assertEquals(true, RunningPlatform.offTheDisplayThread(() -> handler.stopDiscovery(job, "Stopping", false)));
		} finally {
			for (Shell shell : display.getShells())
				shell.dispose();
		}
	}
}
