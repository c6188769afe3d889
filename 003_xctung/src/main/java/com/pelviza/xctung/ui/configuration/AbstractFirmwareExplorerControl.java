package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.ui.tools.FirmwareExplorerDialog;
import com.pelviza.xctung.xbee.ui.dialogs.GenericXBeeProgressDialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Base of the controls that show the settings of a firmware of the library
 * with no device: the firmware explorer (read only) and the profile editors
 * (settings can be edited, never written).
 */
public abstract class AbstractFirmwareExplorerControl extends AbstractFirmwareControl {

	// Variables.
	protected FirmwareExplorerDialog explorerDialog;

	/**
	 * Class constructor.
	 * 
	 * @param parent The parent composite.
	 * @param explorer The firmware explorer dialog holding the control ({@code null} in the profile editors).
	 * @param canEditSettings {@code true} if the settings can be edited.
	 */
	public AbstractFirmwareExplorerControl(Composite parent, FirmwareExplorerDialog explorer, boolean canEditSettings) {
		super(parent, canEditSettings, false);
		this.explorerDialog = explorer;
	}

	@Override
	protected void createMainToolbarControls(ToolBar mainToolBar) {
		createResetItem(mainToolBar);
	}

	@Override
	protected void createExtraControls() {
		// Nothing to be performed.
	}

	@Override
	protected void enableMainToolbarControls(boolean enabled) {
		// The reset item is enabled by enableToolBarControls.
	}

	/**
	 * Loads a copy of the given library firmware, with its settings read, so
	 * editing it leaves the library untouched.
	 */
	@Override
	public void loadFirmware(XBeeFirmware firmware, GenericXBeeProgressDialog progressDialog) {
		XBeeFirmware copy = firmware;
		if (firmware != null) {
			try {
				copy = firmware.cloneFirmware();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		super.loadFirmware(copy, progressDialog);
	}

	@Override
	protected IRunnableWithProgress declareLoadFirmwareRunnable(final XBeeFirmware firmware, GenericXBeeProgressDialog progressDialog) {
		return new IRunnableWithProgress() {
			@Override
			public void run(final IProgressMonitor monitor) {
				monitor.beginTask("Updating user interface...", IProgressMonitor.UNKNOWN);
				XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
					public void run() {
						for (XBeeSettingsComposite sc : (java.util.ArrayList<XBeeSettingsComposite>) getXBeeSettingsContainers()) {
							sc.setRedraw(false);
							sc.setXBeeFirmware(firmware);
							sc.setRedraw(true);
						}
						enableToolBarControls(true);
						monitor.done();
					}
				});
			}
		};
	}

	/**
	 * Applies the settings of the given profile to the shown firmware.
	 */
	@Override
	protected boolean loadProfile(XBeeProfile profile) {
		loadSettingsFromProfile(profile);
		return true;
	}
}
