package com.pelviza.xctung.providers;

import org.eclipse.jface.viewers.ArrayContentProvider;

/**
 * Content provider of the API console frames list. The input is the list of {@code FramesListFrame}s.
 */
public class SendFramesContentProvider extends ArrayContentProvider {
}
