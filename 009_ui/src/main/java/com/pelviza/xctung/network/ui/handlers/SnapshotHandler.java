/*
 * Handles a snapshot command by opening a save dialog for an image file. The dialog offers PNG,
 * BMP and JPEG filters from three parallel arrays and proposes a file name made from the current
 * local time with a .png extension.
 */
package com.pelviza.xctung.network.ui.handlers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SnapshotHandler {
	/**
	 * These arrays are parallel: the same index in each describes one image type, so they must
	 * keep the same order and length.
	 */
	private static final int [] IMAGE_FORMATS = new int[] { SWT.IMAGE_PNG, SWT.IMAGE_BMP, SWT.IMAGE_JPEG };
	private static final String [] IMAGE_EXTENSIONS = new String[] { "*.png", "*.bmp", "*.jpg" };
	private static final String [] IMAGE_DESC = new String[] { "PNG image", "Windows BMP image", "JPEG image" };

	@Inject
	IEventBroker eventBroker;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) final MPart mPart,
			@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, EModelService modelService, MWindow window) {
		// The dialog's parent is the display's active shell, not the injected shell.
		FileDialog dlg = new FileDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.SAVE);
		dlg.setFilterExtensions(IMAGE_EXTENSIONS);
		dlg.setFilterNames(IMAGE_DESC);
		// With overwrite enabled, the dialog asks for confirmation when the chosen file already
		// exists.
		dlg.setOverwrite(true);
		// The pattern joins date and time with hyphens and an underscore, so the name contains no
		// colons.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		Date currentDate = new Date();
		// Index 0 selects the PNG filter, matching the .png suffix of the proposed name.
		dlg.setFilterIndex(0);
		dlg.setFileName(df.format(currentDate) + ".png");
		dlg.open();
	}
}
