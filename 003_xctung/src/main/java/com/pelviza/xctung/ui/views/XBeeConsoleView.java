/*
 * Builds one console part and lets it move between the consoles part stack and a window of its
 * own. createControls runs after construction. It stores the application, model service and part,
 * asks the consoles perspective manager for this part's device, and creates an AT or API console
 * control for that device, to which connect and disconnect forward. The attached flag records
 * where the part is, and registered ConsoleAttachedListeners are told of each move.
 */
package com.pelviza.xctung.ui.views;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.managers.ConsolesPerspectiveManager;
import com.pelviza.xctung.ui.consoles.AbstractXBeeConsoleControl;
import com.pelviza.xctung.ui.consoles.ConsoleAttachedListener;
import com.pelviza.xctung.ui.consoles.XBeeAPIConsoleControl;
import com.pelviza.xctung.ui.consoles.XBeeATConsoleControl;
import com.pelviza.xctung.ui.util.UIElementsIDs;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class XBeeConsoleView {

	// Constants.
	public static final String ID = "com.pelviza.xctung.part.xbeeconsole"; //$NON-NLS-1$

	// Variables.	
	MApplication application;
	EModelService modelService;
	MPart part;

	private AbstractXBeeConsoleControl consoleControl;

	/**
	 * Each listener appears at most once, because add skips one already present. Listeners get
	 * true after a reattach and false after a detach.
	 */
	ArrayList<ConsoleAttachedListener> attachedListeners = new ArrayList<>();

	/**
	 * Starts true, so the first detach() call takes the detach branch.
	 */
	boolean attached = true;

	/**
	 * Create contents of the view part.
	 * @param parent
	 */
	@PostConstruct
	public void createControls(Composite parent, MApplication app, EModelService mService, MPart mPart) {
		parent.setBackground(ColorsPalette.APPLICATION_TABS.getColor());

		this.application = app;
		this.modelService = mService;
		this.part = mPart;

		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 5;
		layout.horizontalSpacing = 5;
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		ConsolesPerspectiveManager consoleManager = XctungPlugin.getDefault().getConsolesPerspectiveManager();
		XBeeDevice device = consoleManager.getXBeeDevice(mPart);
		// Only mode AT gives the AT console control; every other mode gets the API control.
		if (device.getMode() == XBeeMode.AT)
			consoleControl = new XBeeATConsoleControl(parent, this, device);
		else
			consoleControl = new XBeeAPIConsoleControl(parent, this, device);

		parent.layout();
	}

	public MApplication getApplication() {
		return application;
	}

	public EModelService getModelService() {
		return modelService;
	}

	public MPart getPart() {
		return part;
	}

	/**
	 * Focus method handler.
	 */
	@Focus
	public void onFocus() { }

	public void connect() {
		consoleControl.connect();
	}

	public void disconnect() {
		consoleControl.disconnect();
	}

	public boolean isAttached() {
		return attached;
	}

	/**
	 * Only sets the flag: the part is not moved and listeners are not told.
	 */
	public void setAttached(boolean attached) {
		this.attached = attached;
	}

	public void addConsoleAttachedListener(ConsoleAttachedListener listener) {
		synchronized(attachedListeners) {
			if (!attachedListeners.contains(listener)) 
				attachedListeners.add(listener);

		}
	}

	public void removeConsoleAttachedListener(ConsoleAttachedListener listener) {
		synchronized(attachedListeners) {
			if (attachedListeners.contains(listener))
				attachedListeners.remove(listener);}
	}

	/**
	 * Toggles where the part sits. When attached, it opens the part in a new window; otherwise it
	 * moves the part back into the consoles stack. createControls must have run first, since both
	 * branches use the stored model service, part and application.
	 */
	@SuppressWarnings("unchecked")
	public void detach() {
		MElementContainer<MUIElement> partStack = (MElementContainer<MUIElement>) modelService.find(
				UIElementsIDs.PARTSTACK_CONSOLES, application);
		if (attached) {
			// Move the part to a detached window.
			modelService.detach(part, 200, 200, 900, 700);
			// Block shell.
			part.getParent().getTags().add("NoClose");
			part.getParent().getTags().add("NoMove");
			// Remove all the close listeners already added.
			for (Listener listener : ((Shell) part.getParent().getParent().getWidget()).getListeners(SWT.Close))
				((Shell) part.getParent().getParent().getWidget()).removeListener(SWT.Close, listener);
			// Add our listener, which attaches the console again when the shell is closed.
			((Shell) part.getParent().getParent().getWidget()).addListener(SWT.Close, new Listener() {	
				// Reattaches when the user closes the detached window. It returns at once if the
				// part is already attached; otherwise it moves the part back, selects it, sets the
				// flag, notifies listeners with true and then closes the shell.
				@SuppressWarnings("unchecked")
				@Override
				public void handleEvent(Event event) {
					if (attached)
						return;
					MElementContainer<MUIElement> partStack = (MElementContainer<MUIElement>) modelService.find(
							UIElementsIDs.PARTSTACK_CONSOLES, application);
					// An index equal to the child count appends the part at the end. With three
					// parts in the stack it goes to index 3, and the next line selects that last
					// child, now at size minus one.
					modelService.move(part, partStack, partStack.getChildren().size());
					partStack.setSelectedElement(partStack.getChildren().get(partStack.getChildren().size()-1));
					attached = true;
					for (ConsoleAttachedListener listener : attachedListeners)
						listener.consoleAttached(true);
					((Shell)event.widget).close();	
				}
			});
			// Set only after the close listener is in place, and listeners are then told false.
			attached = false;
			for (ConsoleAttachedListener listener : attachedListeners)
				listener.consoleAttached(false);
		}
		else {
			// The same move, select and notify steps as the close handler, without closing the
			// detached window's shell.
			modelService.move(part, partStack, partStack.getChildren().size());
			partStack.setSelectedElement(partStack.getChildren().get(partStack.getChildren().size()-1));
			attached = true;
			for (ConsoleAttachedListener listener : attachedListeners)
				listener.consoleAttached(true);
		}
	}

	public AbstractXBeeConsoleControl getConsoleControl() {
		return consoleControl;
	}
}
