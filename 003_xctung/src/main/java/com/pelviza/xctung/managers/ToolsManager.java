package com.pelviza.xctung.managers;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.ui.tools.ConsoleSessionDialog;
import com.pelviza.xctung.ui.tools.FileSystemManagerDialog;
import com.pelviza.xctung.ui.tools.FirmwareExplorerDialog;
import com.pelviza.xctung.ui.tools.FramesGeneratorDialog;
import com.pelviza.xctung.ui.tools.FramesInterpreterDialog;
import com.pelviza.xctung.ui.tools.MicroPythonConsoleDialog;
import com.pelviza.xctung.ui.tools.ProfileEditorDialog;
import com.pelviza.xctung.ui.tools.RangeTestDialog;
import com.pelviza.xctung.ui.tools.RecoveryToolDialog;
import com.pelviza.xctung.ui.tools.SerialConsoleDialog;
import com.pelviza.xctung.ui.tools.SpectrumAnalyzerToolDialog;
import com.pelviza.xctung.ui.tools.ThroughputDialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Creates and opens the tool dialogs. Non-blocking tools keep one instance: opening a tool that
 * is already open brings its window to the front.
 */
public class ToolsManager {

	// Variables.
	private FramesGeneratorDialog framesGeneratorDialog;
	private FramesInterpreterDialog framesInterpreterDialog;
	private ConsoleSessionDialog consoleSessionDialog;
	private FirmwareExplorerDialog firmwareExplorerDialog;
	private SerialConsoleDialog serialConsoleDialog;
	private MicroPythonConsoleDialog microPythonConsoleDialog;
	private FileSystemManagerDialog fileSystemManagerDialog;

	/**
	 * Returns the shell the tool dialogs are opened on.
	 * 
	 * @return The active shell.
	 */
	private static Shell getShell() {
		return XctungPlugin.getStandardDisplay().getActiveShell();
	}

	/**
	 * Brings the given dialog to the front if it is open.
	 * 
	 * @param dialog The dialog, may be {@code null}.
	 * 
	 * @return {@code true} if the dialog was open, {@code false} otherwise.
	 */
	private static boolean activate(Dialog dialog) {
		if (dialog == null || dialog.getShell() == null || dialog.getShell().isDisposed())
			return false;
		dialog.getShell().setMinimized(false);
		dialog.getShell().setActive();
		return true;
	}

	/**
	 * Opens the frames generator tool.
	 */
	public void openFramesGenerator() {
		if (activate(framesGeneratorDialog) && !framesGeneratorDialog.isBlocking())
			return;
		framesGeneratorDialog = new FramesGeneratorDialog(getShell(), null, null, true, false);
		framesGeneratorDialog.open();
	}

	/**
	 * Opens the frames generator tool and waits until it is closed.
	 * 
	 * @param packet The frame to edit, {@code null} for a new one.
	 * @param device The device the frame is for, may be {@code null}.
	 * @param modeSelectable {@code true} to let the user choose the API mode.
	 * 
	 * @return 0 if the user accepted the generated frame, any other value otherwise.
	 * 
	 * @see #getFramesGeneratorDialog()
	 */
	public int openFramesGeneratorBlocking(XBeePacket packet, XBeeDevice device, boolean modeSelectable) {
		framesGeneratorDialog = new FramesGeneratorDialog(getShell(), packet, device, modeSelectable, true);
		return framesGeneratorDialog.open();
	}

	/**
	 * Returns the last frames generator dialog opened.
	 * 
	 * @return The frames generator dialog.
	 */
	public FramesGeneratorDialog getFramesGeneratorDialog() {
		return framesGeneratorDialog;
	}

	/**
	 * Opens the frames interpreter tool.
	 */
	public void openFramesInterpreter() {
		if (activate(framesInterpreterDialog))
			return;
		framesInterpreterDialog = new FramesInterpreterDialog(getShell());
		framesInterpreterDialog.open();
	}

	/**
	 * Opens the tool to load a recorded console session.
	 */
	public void openConsoleSession() {
		if (activate(consoleSessionDialog))
			return;
		consoleSessionDialog = new ConsoleSessionDialog(getShell());
		consoleSessionDialog.open();
	}

	/**
	 * Opens the range test tool and waits until it is closed.
	 */
	public void openRangeTestBlocking() {
		new RangeTestDialog(getShell()).open();
	}

	/**
	 * Opens the range test tool for the given devices and waits until it is closed.
	 * 
	 * @param localDevice The local device.
	 * @param remoteAddress64 The 64-bit address of the remote device.
	 * @param remoteAddress16 The 16-bit address of the remote device.
	 */
	public void openRangeTestBlocking(XBeeDevice localDevice, XBee64BitAddress remoteAddress64,
			XBee16BitAddress remoteAddress16) {
		new RangeTestDialog(getShell(), localDevice, remoteAddress64, remoteAddress16).open();
	}

	/**
	 * Opens the firmware explorer tool.
	 */
	public void openFirmwareExplorer() {
		if (activate(firmwareExplorerDialog))
			return;
		firmwareExplorerDialog = new FirmwareExplorerDialog(getShell());
		firmwareExplorerDialog.open();
	}

	/**
	 * Opens the serial console tool.
	 */
	public void openSerialConsole() {
		if (activate(serialConsoleDialog))
			return;
		serialConsoleDialog = new SerialConsoleDialog(getShell());
		serialConsoleDialog.open();
	}

	/**
	 * Opens the spectrum analyzer tool and waits until it is closed.
	 */
	public void openSpectrumAnalyzerBlocking() {
		new SpectrumAnalyzerToolDialog(getShell()).open();
	}

	/**
	 * Opens the throughput tool and waits until it is closed.
	 */
	public void openThroughputBlocking() {
		new ThroughputDialog(getShell()).open();
	}

	/**
	 * Opens the MicroPython terminal tool.
	 */
	public void openMicroPythonConsole() {
		if (activate(microPythonConsoleDialog))
			return;
		microPythonConsoleDialog = new MicroPythonConsoleDialog(getShell());
		microPythonConsoleDialog.open();
	}

	/**
	 * Opens the file system manager tool.
	 */
	public void openFileSystemManager() {
		if (activate(fileSystemManagerDialog))
			return;
		fileSystemManagerDialog = new FileSystemManagerDialog(getShell());
		fileSystemManagerDialog.open();
	}

	/**
	 * Opens the profile editor tool.
	 */
	public void openProfileEditorBlocking() {
		openProfileEditorBlocking(null);
	}

	/**
	 * Opens the profile editor tool with the given profile.
	 * 
	 * @param profile The profile to edit, {@code null} for none.
	 */
	public void openProfileEditorBlocking(XBeeProfile profile) {
		new ProfileEditorDialog(getShell(), profile).open();
	}

	/**
	 * Opens the recovery tool with the given port selected.
	 * 
	 * @param port The port of the module to recover, {@code null} for none.
	 */
	public void openXBeeRecovery(String port) {
		new RecoveryToolDialog(getShell(), port).open();
	}

	/**
	 * Opens the recovery tool and waits until it is closed.
	 */
	public void openXBeeRecoveryBlocking() {
		openXBeeRecovery(null);
	}
}
