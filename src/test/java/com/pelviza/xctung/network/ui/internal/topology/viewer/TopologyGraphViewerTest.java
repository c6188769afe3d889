/*
 * Checks that TopologyGraphViewer.saveImage throws SWTException when the image file cannot be
 * created, rather than returning as if it had saved it. The viewer shows a Network that holds only
 * an unconnected local DigiMesh device. Its control is given a 100 × 100 size and the shell is
 * opened before the save, so the image has real dimensions.
 */
package com.pelviza.xctung.network.ui.internal.topology.viewer;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelviza.xbee.DigiMeshDevice;
import com.pelviza.xbee.XBeeInterface;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.core.model.Network;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * An image of the graph that cannot be written is not taken for saved.
 */
class TopologyGraphViewerTest {

	@Test
	void anImageThatCannotBeWrittenFails() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			DigiMeshDevice local = new DigiMeshDevice((XBeeInterface) null, 1000, false) {
				{
					address64 = new XBee64BitAddress("0013A20040000001");
					xbeeProtocol = XBeeProtocol.DIGI_MESH;
				}
			};
			TopologyGraphViewer viewer = new TopologyGraphViewer(new Network(local, null, null), shell, SWT.NONE);
			// A nonzero size keeps the image from being empty, so the failure comes from writing
			// the file.
			viewer.getControl().setSize(100, 100);
			shell.open();
			// No file can be made in /proc.
			assertThrows(SWTException.class, () -> viewer.saveImage("/proc/graph.png"));
		} finally {
			shell.dispose();
		}
	}
}
