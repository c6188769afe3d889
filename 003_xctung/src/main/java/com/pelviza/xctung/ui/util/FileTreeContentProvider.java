/*
 * Presents java.io.File objects as a JFace tree: roots and children come from listing the given
 * directory, and each parent is the parent file.
 */
package com.pelviza.xctung.ui.util;

import java.io.File;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content provider that exposes the file system as a tree.
 */
public class FileTreeContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getChildren(Object parentElement) {
		return ((File)parentElement).listFiles();
	}

	@Override
	public Object getParent(Object element) {
		return ((File)element).getParentFile();
	}

	@Override
	public boolean hasChildren(Object element) {
		Object[] children = getChildren(element);
		// listFiles returns null for a non-directory or on an I/O error, so both count as having
		// no children.
		if (children != null && children.length > 0)
			return true;
		
		return false;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return ((File)inputElement).listFiles();
	}

}
