/*
 * Labels java.io.File tree nodes with a folder or file icon and the file's name, ignoring
 * listeners and disposing nothing.
 */
package com.pelviza.xctung.ui.util;

import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.io.File;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;

public class FileTreeLabelProvider implements ILabelProvider {

	/**
	 * Both icons are taken once from the shared palette and reused for every node.
	 */
	private Image fileIcon = ImagesPalette.OBJ_16_FILE.getImage();
	private Image folderIcon = ImagesPalette.OBJ_16_FOLDER.getImage();
	
	@Override
	public void addListener(ILabelProviderListener listener) {}
	
	@Override
	public void dispose() {}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return true;
	}
	
	@Override
	public void removeListener(ILabelProviderListener listener) {}

	@Override
	public Image getImage(Object element) {
		if (((File)element).isDirectory())
			return folderIcon; 
		
		return fileIcon;
	}

	@Override
	public String getText(Object element) {
		String string = ((File)element).getName();
		// A file-system root such as "/" has an empty name, so its full path is shown instead.
		if (string.length() == 0)
			string = ((File)element).getPath();
		
		return string;
	}

}
