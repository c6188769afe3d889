package com.pelviza.xctung.ui.configuration;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.util.FileTreeContentProvider;
import com.pelviza.xctung.ui.util.FileTreeLabelProvider;
import com.pelviza.xctung.xbee.XBeeAddon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Control used to configure the file system files.
 */
public class FileSystemControl extends Composite {

	/**
	 * 2048 KB is 2,097,152 bytes, compared against the summed lengths of the files. The value fits
	 * in an int, so multiplying by 1024 cannot overflow.
	 */
	public static final int MAX_FILESYSTEM_SIZE_KB = 2048;
	
	/**
	 * Listeners hear only Browse selections. setFileSystemFolderPath and enableControls do not
	 * notify them.
	 */
	List<FileSystemControlValidateListener> validationListeners = new ArrayList<FileSystemControlValidateListener>();
	
	/**
	 * Null means no folder is chosen, which validates as no error.
	 */
	File fileSystemFolder;
	
	Text folderText;
	private Button browseButton;
	TreeViewer fileSystemTree;

	/**
	 * Constructor method.
	 * 
	 * @param parent Parent composite.
	 */
	public FileSystemControl(Composite parent) {
		super(parent, SWT.NONE);
		// Inside the anonymous listener, "this" is the listener itself, so the control is reached
		// through this alias.
		final FileSystemControl fsControl = this;
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		this.setLayout(gridLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		this.setLayoutData(gridData);
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Label folderLabel = new Label(fsControl, SWT.NONE);
		folderLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		folderLabel.setText("File system folder:");
		
		folderText = new Text(fsControl, SWT.BORDER | SWT.READ_ONLY);
		GridData textGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		folderText.setLayoutData(textGridData);
		
		browseButton = new Button(fsControl, SWT.PUSH);
		GridData buttonGridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		browseButton.setLayoutData(buttonGridData);
		browseButton.setText("Browse...");
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dd = new DirectoryDialog(XctungPlugin.getStandardDisplay().getActiveShell(), SWT.NONE | SWT.OPEN);
				dd.setText("Select the folder containing the file system to load.");
				String selectedDirectory = dd.open();
				
				// A cancelled dialog, which returns null, or the same folder again changes
				// nothing.
				if (selectedDirectory == null 
						|| (fsControl.fileSystemFolder != null && selectedDirectory.equals(fsControl.fileSystemFolder.getPath())))
					return;
				
				// check if the file system exceeds the limit of 2 Mb
				File selectedFS = new File(selectedDirectory);
				// The size check runs first. An oversized folder is used only if the user answers
				// yes.
				if (!fsControl.exceedsSizeLimit(selectedFS)
						|| XBeeAddon.openQuestion("Invalid file system size", 
								String.format("The size of the specified file system exceeds the limit of %s KBs.\n\nDo you want to use that path anyway?",
								MAX_FILESYSTEM_SIZE_KB), true)) {

					fsControl.folderText.setText(selectedDirectory);
					// The folder is stored before validating so that getValidationError checks the
					// new path.
					fsControl.fileSystemFolder = selectedFS;
					// clear the content of the tree and refresh
					fsControl.fileSystemTree.getTree().clearAll(true);
					fsControl.fileSystemTree.setInput(null);
					String errorMessage = fsControl.getValidationError();
					for (FileSystemControlValidateListener listener : fsControl.validationListeners)
						listener.fileSystemControlValidated(errorMessage);
					// The tree is filled only when the folder is a directory.
					if (errorMessage == null)
						fsControl.fileSystemTree.setInput(fsControl.fileSystemFolder);
				}
			}
		});
		
		Label fileSystemLabel = new Label(fsControl, SWT.NONE);
		fileSystemLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		fileSystemLabel.setText("File system contents:");
		
		fileSystemTree = new TreeViewer(fsControl, SWT.BORDER | SWT.SINGLE);
		GridData treeGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		fileSystemTree.getTree().setLayoutData(treeGridData);
		fileSystemTree.setContentProvider(new FileTreeContentProvider());
		fileSystemTree.setLabelProvider(new FileTreeLabelProvider());
	}

	/**
	 * Checks if the data in this control is valid. If it is not, returns an
	 * error message with the appropriate information.
	 * 
	 * @return Null if the data is valid, or the error message if not.
	 */
	public String getValidationError() {
		String errorMessage = null;
		if (fileSystemFolder == null)
			return null;
		if (!fileSystemFolder.isDirectory())
			errorMessage = "The specified file system folder is not valid.";
		return errorMessage;
	}
	
	/**
	 * Returns whether the specified folder exceeds the limit or not
	 * 
	 * @param folder The folder containing the file system.
	 * 
	 * @return true if the size of the folder exceeds 2097152 bytes (2 Mbs),
	 *         false otherwise.
	 * 
	 * @see #MAX_FILESYSTEM_SIZE_KB
	 */
	final boolean exceedsSizeLimit(File folder) {
        long length = 0;
        
        // listFiles returns null for a non-directory or an unreadable one, so the folder must be a
        // listable directory. The loop stops as soon as the total passes the limit. Example: three
        // 1 MB files total 2,097,152 bytes after the second, which is not over, and 3,145,728
        // after the third, which is over.
        for (File file : folder.listFiles()) {
        	if (file.isFile())
	            length += file.length();
        	else
        		length += directorySize(file, length);

            if (length > MAX_FILESYSTEM_SIZE_KB * 1024) // Check if > than MAX_FILESYSTEM_SIZE_KB KB
            	return true;
        }
        
        return false;
    }
	
	/**
	 * Returns the size of the specified directory, stopping early once the
	 * accumulated size exceeds the limit.
	 * 
	 * @param directory The directory to get the size.
	 * @param currentLength The size already counted before this directory.
	 * 
	 * @return The size of the directory in bytes.
	 */
	private long directorySize(File directory, long currentLength) {
		// This counts only this directory's bytes. currentLength is used solely to decide when to
		// stop.
		long length = 0;
		File[] files = directory.listFiles();
		if (files == null)
			return length;

        for (File file : files) {
        	if (file.isFile())
	            length += file.length();
        	else
        		length += directorySize(file, currentLength + length);

            // A partial sum is returned once the limit is passed. That still pushes the caller's
            // total over, so every level stops.
            if (currentLength + length > MAX_FILESYSTEM_SIZE_KB * 1024) // Check if > than MAX_FILESYSTEM_SIZE_KB KB
            	return length;
        }
        
        return length;
	}
	
	/**
	 * Returns the path to the file system folder.
	 * 
	 * @return The path to the file system folder.
	 * 
	 * @see #setFileSystemFolderPath(String)
	 */
	public String getFileSystemFolderPath() {
		if (fileSystemFolder != null)
			return fileSystemFolder.getPath();
		else
			return null;
	}
	
	/**
	 * Sets the new file system folder path.
	 * 
	 * @param path The new file system folder path.
	 */
	public void setFileSystemFolderPath(String path) {
		// clear content of the tree
		fileSystemTree.getTree().clearAll(true);
		fileSystemTree.setInput(null);
		
		// A null path drops the folder without notifying listeners.
		if (path == null) {
			// just reset the selected path to null
			fileSystemFolder = null;
			folderText.setText("");
			return;
		}
		
		File selectedFS = new File(path);
		// update only if file exists
		if (selectedFS.exists()) {
			folderText.setText(path);
			fileSystemFolder = selectedFS;
			fileSystemTree.setInput(fileSystemFolder);
		}
	}
	
	/**
	 * Adds the given validation listener to this control.
	 * 
	 * @param listener The validation listener to add.
	 * 
	 * @see #removeValidationListener(FileSystemControlValidateListener)
	 */
	public void addValidationListener(FileSystemControlValidateListener listener) {
		synchronized (validationListeners) {
			if (!validationListeners.contains(listener))
				validationListeners.add(listener);
		}
	}
	
	/**
	 * Removes the given validation listener to this control.
	 * 
	 * @param listener The validation listener to remove.
	 * 
	 * @see #addValidationListener(FileSystemControlValidateListener)
	 */
	public void removeValidationListener(FileSystemControlValidateListener listener) {
		synchronized (validationListeners) {
			if (validationListeners.contains(listener))
				validationListeners.remove(listener);
		}
	}
	
	/**
	 * Enables or disables this control and children controls.
	 * 
	 * @param enabled Whether this control must be enabled or not.
	 */
	public void enableControls(boolean enabled) {
		folderText.setEnabled(enabled);
		browseButton.setEnabled(enabled);
		fileSystemTree.getTree().setEnabled(enabled);
		// Disabling discards the folder. Enabling again does not restore it, and listeners are not
		// notified.
		if (!enabled) {
			fileSystemFolder = null;
			if (!folderText.getText().isEmpty())
				folderText.setText("");
			if (fileSystemTree.getInput() != null)
				fileSystemTree.setInput(null);
		}
	}
}
