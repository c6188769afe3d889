/*
 * File system operation that downloads the module's file system image to a fixed file in the
 * temporary directory. Only if the download succeeds is that image turned into a signed OTA image
 * at the chosen destination, using the given private key and the dialog's firmware version number.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.utils.FSOTAUtils;
import java.io.File;
import java.security.PrivateKey;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Downloads the image of the module file system and signs it as a file system OTA image.
 */
final class FsImageDownloadTask extends FileSystemOperation {

	private final PrivateKey key;
	private final File file;

	FsImageDownloadTask(FileSystemManagerDialog dialog, PrivateKey key, File file) {
		super(dialog);
		this.key = key;
		this.file = file;
	}

	@Override
	public void run(IProgressMonitor monitor) {
		Long used = (Long)dialog.fileSystemInfo.get("used");
		// When the used byte count is known it becomes the total work of the monitor passed to the
		// download. Otherwise progress is indeterminate.
		monitor.beginTask("Downloading file system image...", used == null ? IProgressMonitor.UNKNOWN : used.intValue());
		FileSystemManagerDialog.tempDirectory.mkdirs();
		File image = new File(FileSystemManagerDialog.tempDirectory, "xbfs.bin");
		dialog.success = FileSystemManagerDialog.downloadImageFile(dialog, image, monitor);
		if (dialog.success)
			FSOTAUtils.generateOTAImage(image, dialog.firmwareVersionNumber, key, file);
		monitor.done();
	}
}
