package com.pelviza.xctung.network.ui;

import com.pelviza.xctung.network.core.model.INodeEventListener;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.ui.utils.NetworkGraphicsManager;
import com.pelviza.xctung.xbee.ui.XBeePluginUI;

/**
 * This class handles the events that may occur after a Node change by
 * updating the node figure in the UI thread.
 */
public class NodeEventHandler implements INodeEventListener {

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.network.core.model.INodeEventListener#selected(com.pelviza.xctung.network.core.model.Node)
	 */
	public void selected(final Node node) {
		// syncExec blocks the notifying thread until the figure is updated on the UI thread. When
		// called on the UI thread, it runs immediately.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {

			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				// getFigure's result is used without a null check, so the node must already have a
				// figure.
				NetworkGraphicsManager.getFigure(node).doUpdateFigure();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.network.core.model.INodeEventListener#found(com.pelviza.xctung.network.core.model.Node)
	 */
	public void found(final Node node) {
		// Same refresh as selection; a found node only needs its figure redrawn.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {

			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				NetworkGraphicsManager.getFigure(node).doUpdateFigure();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.network.core.model.INodeEventListener#highlighted(com.pelviza.xctung.network.core.model.Node)
	 */
	public void highlighted(final Node node) {
		// Highlight changes use the same blocking UI-thread redraw.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {

			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				NetworkGraphicsManager.getFigure(node).doUpdateFigure();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.network.core.model.INodeEventListener#reachable(com.pelviza.xctung.network.core.model.Node)
	 */
	public void reachable(final Node node) {
		// Reachability changes use the same blocking UI-thread redraw.
		XBeePluginUI.getStandardDisplay().syncExec(new Runnable() {

			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				NetworkGraphicsManager.getFigure(node).doUpdateFigure();
			}
		});
	}

}
