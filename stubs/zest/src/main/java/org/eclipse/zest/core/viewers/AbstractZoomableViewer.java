/*
 * Stand-in for Zest (graph viewer and layouts), which no package registry serves. Written for
 * this project: only the members its network view calls, drawing on the served draw2d and SWT.
 */
package org.eclipse.zest.core.viewers;

import org.eclipse.jface.viewers.StructuredViewer;

/**
 * A structured viewer that can be zoomed.
 */
public abstract class AbstractZoomableViewer extends StructuredViewer {
}
