package com.pelviza.xctung.ui.configuration;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.comparators.LocalButtonByFunctionComparator;
import com.pelviza.xctung.comparators.LocalButtonByMacComparator;
import com.pelviza.xctung.comparators.LocalButtonByNameComparator;
import com.pelviza.xctung.comparators.LocalButtonByPortComparator;
import com.pelviza.xctung.managers.ConfigurationPerspectiveManager;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TypedListener;

/**
 * This class defines de composite which contains all the button that represent
 * the XBee nodes added on the view.
 * 
 */
public class LocalXBeeButtonsComposite extends Composite {

	/** 
	 * Local XBee buttons sorting order criteria constants 
	 */
	public static final int SORT_ORDER_NAME = 0;
	/**
	 * Any other value passed to sortButtons falls back to sorting by name.
	 */
	public static final int SORT_ORDER_FUNCTION = 1;
	public static final int SORT_ORDER_MAC = 2;
	public static final int SORT_ORDER_PORT = 3;

	ScrolledComposite scrolledParent;

	/**
	 * resizeDeferred is true while a timed resize is pending, and setBounds(Rectangle) is ignored
	 * during that time. layoutRequested makes the next resize apply at once.
	 */
	boolean resizeDeferred = false;
	boolean layoutRequested = false;
	
	/**
	 * The timer is created on the first deferred resize and reused afterwards.
	 */
	Timer resizeTimer = null;
	TimerTask resizeTask;

	private ArrayList buttons = new ArrayList();
	private ConfigurationPerspectiveManager perspectiveManager;
	private XBeeDevicesManager devicesManager;
	
	/**
	 * Constructor.
	 * 
	 * @param p  The parent.
	 */
	public LocalXBeeButtonsComposite(ScrolledComposite p) {

		super(p, SWT.NONE);
		scrolledParent = p;
		final LocalXBeeButtonsComposite c = this;
		
		this.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		this.setLayout(gl);
		
		// Stops the resize timer's thread when the composite is disposed.
		c.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				if (resizeTimer != null) {
					resizeTimer.cancel();
					resizeTimer = null;
				}
			}
		});
		
		// Sets the bounds of the composite when it is resized.
		c.addControlListener(new ControlListener() {
			@Override
			public void controlMoved(ControlEvent arg0) {}

			@Override
			public void controlResized(ControlEvent arg0) {
				// If a layout was requested set the bounds immediately, otherwise
				// set them after 400ms, restarting the delay on every new resize
				if (layoutRequested) {
					doSetBounds();
					layoutRequested = false;
				} else {
					resizeDeferred = true;
					if (resizeTimer == null) {
						resizeTimer = new Timer();
					} else {
						// The previous task is cancelled so that only the last resize in a burst
						// applies, 400 ms after it.
						resizeTask.cancel();
						resizeTimer.purge();
					}
					
					resizeTask = new TimerTask() {

						@Override
						public void run() {
							// The TimerTask runs on the timer's own thread, and SWT widgets may
							// only be touched on the display thread.
							XctungPlugin.getStandardDisplay().asyncExec(new Runnable() {
								
								public void run() {
									doSetBounds();
								}
							});
						}
					};
					
					resizeTimer.schedule(resizeTask, 400);
				}
			}
			
			private void doSetBounds() {
				// A deferred task may run after the composite has been disposed.
				if (c.isDisposed())
					return;
				
				int curWidth = c.getSize().x;
				// Before the first layout the width is 0, and no meaningful height can be computed
				// for it.
				if(curWidth == 0)
					return;
				
				// -1 is SWT.DEFAULT, meaning the height is not constrained.
				int prefHeight = c.computeSize(curWidth, -1).y;
				c.scrolledParent.setMinHeight(prefHeight);
				c.resizeDeferred = false;
				
				Rectangle pos = c.getBounds();
				int posX = pos.x;
				int posY = pos.y;
				int minHeight = 0;
				
				// The bounds height is the sum of the button heights, not prefHeight.
				for (LocalXBeeButton button: (ArrayList<LocalXBeeButton>) c.getLocalButtons()) {
					minHeight += button.getActualHeight();
				}
				
				int currentWidth = c.getSize().x;
				int clientWidth = c.scrolledParent.getClientArea().width;
				
				if (currentWidth == clientWidth) {
					posX = 0;
				} else if (currentWidth > clientWidth) {
					// posX is the negated horizontal scroll offset. Scrolling past the right edge
					// is clamped: with width 500, client 300 and posX -250, 500 < 550, so posX
					// becomes -200.
					if (currentWidth < (clientWidth + (-1) * posX)) {
						posX = (clientWidth - currentWidth);
					}
				}
				
				int minWidth = c.scrolledParent.getClientArea().width;
				if (minWidth <= c.scrolledParent.getMinWidth()) {
					minWidth = c.scrolledParent.getMinWidth();
				}
				
				// Scrolling past the bottom is clamped: with minHeight 400, client height 300 and
				// posY -150, 250 < 300, so posY becomes -100.
				if (minHeight - (-1 * posY) < c.scrolledParent.getClientArea().height) {
					posY = -1 * (minHeight - c.scrolledParent.getClientArea().height);
				}
				
				// Content shorter than the viewport is pinned to the top.
				if (minHeight < c.scrolledParent.getClientArea().height) {
					posY = 0;
				}
				
				// This four-int overload is not intercepted by the setBounds(Rectangle) override
				// below, so these bounds really apply.
				c.setBounds(posX, posY, minWidth, minHeight);
			}
		});
	}
	
	/**
	 * Adds a local button to the composite.
	 * 
	 * @param  dev  The XBeeDevice to add
	 * 
	 * @see  LocalXBeeButton
	 */
	public void addLocalButton(XBeeDevice dev){
		// On the first add, before any layout, the composite is given the viewport size.
		if (this.getBounds().width == 0 && this.getBounds().height == 0) 
			this.setBounds(0, 0, scrolledParent.getClientArea().width, scrolledParent.getClientArea().height);
		//don't add this button if it already exists
		Control[] ctrls = this.getChildren();
		// A device that already has a button is skipped. Matching is done by
		// getData().equals(dev).
		for(Control ct : ctrls)
			if(ct instanceof LocalXBeeButton)
				if(((LocalXBeeButton)ct).getData().equals(dev))
					return;

		// This makes the resize fired below apply immediately instead of 400 ms later.
		layoutRequested = true;
		buttons.add(new LocalXBeeButton(this, dev));
		fireResizeEvent();
	}

	/**
	 * Removes a local button from the composite.
	 * 
	 * @param  dev  The XBeeDevice to remove
	 * 
	 * @see  LocalXBeeButton
	 */
	public void removeLocalButton(XBeeDevice dev){
		for (int i = 0; i < buttons.size(); i++)
			if(((LocalXBeeButton)buttons.get(i)).getData().equals(dev)){
				((LocalXBeeButton)buttons.get(i)).dispose();
				buttons.remove(i);
			}
	}

	/**
	 * Removes all local buttons from the composite.
	 * 
	 * @see  LocalXBeeButton
	 */
	public void clearLocalButtons(){
		for (int i = 0; i < buttons.size(); i++) {
			((LocalXBeeButton)buttons.get(i)).dispose();
			buttons.remove(i);
			// Steps back so the next element, shifted into index i, is not skipped.
			i--;
		}
	}

	/**
	 * Sets (adds) the given local buttons to the composite
	 * 
	 * @param lb  The array containing all the local buttons to display
	 * 
	 * @see  LocalXBeeButton
	 */
	public void setLocalButtons(ArrayList lb){
		clearLocalButtons();
		for(XBeeDevice dev : (ArrayList<XBeeDevice>)lb)
			addLocalButton(dev);
	}

	/**
	 * Retrieves an array that contains all the local buttons of the composite
	 * 
	 * @return An array list of local buttons created
	 * 
	 * @see  LocalXBeeButton
	 */
	public ArrayList getLocalButtons(){
		// The buttons are built from the children in z-order, which can differ from the buttons
		// list until refreshButtonsList runs.
		ArrayList<LocalXBeeButton> res = new ArrayList<LocalXBeeButton>();
		Control[] ctrls = this.getChildren();
		for(Control ct : ctrls)
			if(ct instanceof LocalXBeeButton)
				res.add((LocalXBeeButton)ct);
		return res;
	}
	
	/**
	 * Retrieves an array that contains all the local buttons of the composite
	 * 
	 * @return An array list of local buttons created
	 * 
	 * @see  LocalXBeeButton
	 */
	public ArrayList getLocalXBeeButtons(){
		return buttons;
	}

	/**
	 * The setBounds is overridden so that the given bounds are ignored. Unless a
	 * deferred resize is pending, a resize event is fired instead and the bounds
	 * are calculated when that event is handled.
	 * 
	 * @see org.eclipse.swt.widgets.Control#setBounds(org.eclipse.swt.graphics.Rectangle)
	 * @see #fireResizeEvent()
	 */
	@Override
	public void setBounds(Rectangle bounds){
		if (resizeDeferred) return;
		fireResizeEvent(); 
	}
	
	/**
	 * Fires a resize event to the typed listeners of this composite.
	 * 
	 * @see #setBounds(org.eclipse.swt.graphics.Rectangle)
	 */
	private void fireResizeEvent(){
		Event e = new Event();
		e.type = SWT.Resize;
		e.widget = this;
		Listener[] listeners = getListeners(SWT.Resize);
		for (Listener listener : listeners) {
			// Only typed listeners, such as those added through addControlListener, are notified.
			// The event is delivered directly, without going through the display.
			if (listener instanceof TypedListener) {
				listener.handleEvent(e);
			}
		}
	}
	
	/**
	 * Sort XBee node buttons located on this composite basing on the given order.
	 * 
	 * @param order Sorting order criteria.
	 * 
	 * @see LocalXBeeButtonsComposite#SORT_ORDER_NAME
	 * @see LocalXBeeButtonsComposite#SORT_ORDER_FUNCTION
	 * @see LocalXBeeButtonsComposite#SORT_ORDER_MAC
	 * @see LocalXBeeButtonsComposite#SORT_ORDER_PORT
	 */
	public void sortButtons(int order){
		if(buttons.size() == 0)
			return;
		
		// The old first button serves as the z-order anchor. Moving the new first above it puts
		// that button on top, and each following button is then placed below its predecessor.
		LocalXBeeButton previousSelectedFirst = (LocalXBeeButton) buttons.get(0);
		
		switch (order) {
		case SORT_ORDER_NAME:
			Collections.sort(buttons,new LocalButtonByNameComparator());
			break;
		case SORT_ORDER_FUNCTION:
			Collections.sort(buttons,new LocalButtonByFunctionComparator());
			break;
		case SORT_ORDER_MAC:
			Collections.sort(buttons,new LocalButtonByMacComparator());
			break;
		case SORT_ORDER_PORT:
			Collections.sort(buttons,new LocalButtonByPortComparator());
			break;
		default:
			Collections.sort(buttons,new LocalButtonByNameComparator());
			break;
		}
		
		((LocalXBeeButton) buttons.get(0)).moveAbove(previousSelectedFirst);
		for(int i = 1; i < buttons.size(); i++)
			((LocalXBeeButton) buttons.get(i)).moveBelow((Control) buttons.get(i-1));
		
		// Rebuilds the list from the children, which now follow the sorted order.
		refreshButtonsList();
		
		// Each button's remote buttons are sorted by the same criterion.
		for (int i = 0; i < buttons.size(); i++) 
			((LocalXBeeButton)buttons.get(i)).getRemoteXBeeButtonsComposite().sortButtons(order);
			
		layout();
	}
	
	/**
	 * Moves the currently selected device up one position in the list.
	 * 
	 * @see #moveButtonDown()
	 */
	public void moveButtonUp() {
		if(buttons.size() == 0)
			return;
		
		if(getDevicesManager().getSelectedXBeeDevice() == null)
			return;

		LocalXBeeButton button = getPerspectiveManager().getLocalButton(getDevicesManager().getSelectedXBeeDevice());
		
		if(button == null)
			return;
		
		// Because this check passed, the matching index is at least 1, so i-1 is in range.
		if(isFirstButton(button))
			return;
		
		for(int i = 0; i < buttons.size(); i++){
			if(((LocalXBeeButton)buttons.get(i)).equals(button)){
				((LocalXBeeButton)buttons.get(i)).moveAbove((Control) buttons.get(i-1));
				break;
			}
		}
		
		refreshButtonsList();
		
		layout();
	}

	/**
	 * Moves the currently selected device down one position in the list.
	 * 
	 * @see #moveButtonUp()
	 */
	public void moveButtonDown() {
		if(buttons.size() == 0)
			return;
		
		if(getDevicesManager().getSelectedXBeeDevice() == null)
			return;

		LocalXBeeButton button = getPerspectiveManager().getLocalButton(getDevicesManager().getSelectedXBeeDevice());
		
		if(button == null)
			return;
		
		// Because this check passed, the matching index is below the last one, so i+1 is in range.
		if(isLastButton(button))
			return;
		
		for(int i = 0; i < buttons.size(); i++){
			if(((LocalXBeeButton)buttons.get(i)).equals(button)){
				((LocalXBeeButton)buttons.get(i)).moveBelow((Control) buttons.get(i+1));
				break;
			}
		}

		refreshButtonsList();
		
		layout();
	}
	
	/**
	 * Returns whether or not the provided XBee node is the first in the list.
	 * 
	 * @param button Button associated with the XBee node you want to know if is
	 * first in the list or not.
	 * 
	 * @return {@code true} if the given XBee node is located first, {@code false} 
	 * otherwise.
	 */
	public boolean isFirstButton(LocalXBeeButton button) {
		// With fewer than two buttons any button counts as first, so moveButtonUp does nothing.
		if(buttons.size() >= 2 && !((LocalXBeeButton) buttons.get(0)).equals(button))
			return false;
		
		return true;
	}
	
	/**
	 * Returns whether or not the provided XBee node is the last in the list.
	 * 
	 * @param button Button associated with the XBee node you want to know if is
	 * last in the list or not.
	 * 
	 * @return {@code true} if the given XBee node is located last, {@code false} 
	 * otherwise.
	 */	
	public boolean isLastButton(LocalXBeeButton button) {
		// With fewer than two buttons any button counts as last, so moveButtonDown does nothing.
		if(buttons.size() >= 2 && !((LocalXBeeButton) buttons.get(buttons.size()-1)).equals(button))
			return false;
		
		return true;
	}
	
	/**
	 * Refreshes the local XBee node buttons array according to currently
	 * added controls.
	 */
	private void refreshButtonsList() {
		// After this, the buttons list matches the child z-order left by moveAbove and moveBelow.
		buttons.clear();
		
		for (Control ctrl:this.getChildren()) {
			if(ctrl instanceof LocalXBeeButton){
				buttons.add((LocalXBeeButton)ctrl);
			}
		}
	}
	
	/**
	 * Returns the configuration perspective manager.
	 * 
	 * @return The configuration perspective manager.
	 */
	private ConfigurationPerspectiveManager getPerspectiveManager() {
		// Fetched from the plugin on first use, then cached.
		if (perspectiveManager == null)
			perspectiveManager = XctungPlugin.getDefault().getConfigurationPerspectiveManager();
		
		return perspectiveManager;
	}
	
	/**
	 * Returns the local XBee devices manager.
	 * 
	 * @return The local XBee devices manager.
	 */
	private XBeeDevicesManager getDevicesManager() {
		if (devicesManager == null)
			devicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		
		return devicesManager;
	}
	
	public ScrolledComposite getScrolledComposite() {
		return scrolledParent;
	}
}
