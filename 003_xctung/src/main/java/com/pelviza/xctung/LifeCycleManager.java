/*
 * Finishes setting up the workbench UI once the e4 application model has been rendered, applying
 * the ApplicationCustomization feature flags that this class inherits. The lifecycle hook stores
 * the model service and application, then subscribes to widget events; the first event for the
 * XBee devices part runs startupUi exactly once. startupUi switches to a start perspective, hides
 * disabled menus, toolbars, key bindings and preference pages, and recolors the window. It also
 * registers job, part and perspective listeners. The job listener shares a counter, timers and
 * pending flags under one lock to show the bottom trim bar only after jobs have run for two
 * seconds.
 */
package com.pelviza.xctung;

import com.pelviza.xctung.managers.ConfigurationPerspectiveManager;
import com.pelviza.xctung.managers.XBeeDevicesManager;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.Parameterization;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MBindingTable;
import org.eclipse.e4.ui.model.application.commands.MKeyBinding;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledToolItemImpl;
import org.eclipse.e4.ui.model.application.ui.menu.impl.MenuImpl;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessAdditions;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.IPartListener;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Manages the life cycle of the application.
 * 
 */
public class LifeCycleManager implements ApplicationCustomization {
	
	/**
	 * Set by the widget event handler so that startupUi runs once, even though later render events
	 * still reach the subscription.
	 */
	boolean startupComplete = false;
	/**
	 * Stored by processAdditions and used by every later model lookup; startupUi and the helpers
	 * need these to be set first.
	 */
	EModelService modelService;
	MApplication application;
	/**
	 * Number of counted jobs now running; it goes up in running and down in done, and is reset to
	 * zero if it ever goes below zero.
	 */
	int jobCount = 0;
	/**
	 * True from the moment a show task is scheduled until the job count drops back to zero, even
	 * after the bar has already been shown; while it is set, new jobs schedule nothing.
	 */
	boolean barShowPending = false;
	/**
	 * True from the moment a hide task is scheduled until the next counted job starts running,
	 * which cancels that hide.
	 */
	boolean barHidePending = false;
	/**
	 * The single pending show or hide task and the timer that runs it; a transition cancels them
	 * before it schedules its own.
	 */
	Timer timer = null;
	TimerTask barTask = null;
	/**
	 * Jobs that incremented jobCount, so that done can decrement only for jobs that running
	 * actually counted.
	 */
	Set<Job> countedJobs = new HashSet<Job>();
	/**
	 * Guards jobCount, countedJobs, the pending flags, timer and barTask, which the job manager's
	 * listener callbacks read and change.
	 */
	Object lock = new Object();
	
	/**
	 * Filled lazily by the getters at the end of the class, from the plugin's instances.
	 */
	XBeeDevicesManager xbeeDevicesManager;
	ConfigurationPerspectiveManager configurationPerspectiveManager;
	
	/**
	 * Runs as an e4 lifecycle hook while the application model is processed, before widgets exist,
	 * so all UI work is deferred to the widget event subscription.
	 */
	@ProcessAdditions
	public void processAdditions(final IEventBroker broker, final EModelService modelService,
		final MApplication application) {
		this.modelService = modelService;
		this.application = application;
		
		// Wait for the XBee devices part to be rendered, then initialize the UI and
		// execute the start up commands/operations.
		broker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/widget/*", new EventHandler() {
			// Receives every widget change on any UI element, so it must return quickly once
			// startup has already run.
			public void handleEvent(Event event) {
				if (startupComplete) {
					return;
				}
				Object obj;
				// Only a part whose ID is the XBee devices part triggers startup; other elements
				// and non-part elements are ignored.
				if ((obj = event.getProperty("ChangedElement")) instanceof MPart) {
					if (((MPart) obj).getElementId().equals("com.pelviza.xctung.part.xbeedevices")) {
						// Completed initializing rendering.
						startupComplete = true;

						// Initialize all the UI and executing start up commands/operations.
						startupUi();
					}
				}
			}
		});
	}

	/**
	 * Search recursively into the given {@code MenuImpl} to find the 
	 * {@code MMenuElement} identified by the specified ID.
	 * 
	 * @param parent The menu implementation where to search.
	 * @param id The ID of the menu element to search.
	 * @return The menu element with the given ID, if found, {@code null} otherwise.
	 */
	final MMenuElement findMenuElement(MenuImpl parent, String id) {
		// Depth-first, pre-order search: each child is tested before its submenu is entered, so
		// the first match in menu order is returned, and null if no element matches anywhere.
		List<MMenuElement> children = parent.getChildren();

		for(MMenuElement mme: children) {
			if (mme.getElementId().equals(id)) {
				return mme;
			}
			// Only MenuImpl children with at least one child are searched further; plain items end
			// the descent.
			if (mme instanceof MenuImpl) {
				MenuImpl menuImpl = (MenuImpl)mme;
				if (menuImpl.getChildren()!=null && menuImpl.getChildren().size()>0) {
					MMenuElement elem = findMenuElement(menuImpl, id);
					if (elem != null) return elem;
				}
			}
		}
		return null;
	}
	
	/**
	 * Search recursively into the given {@code MenuImpl} for the element with the
	 * specified ID and sets its rendered and visible state. A hidden element is also
	 * removed from the rendered menu.
	 * 
	 * @param parent The menu implementation where to search.
	 * @param id The ID of the menu element.
	 * @param visible Whether the element must be visible or not.
	 */
	final void setMenuElementVisible(MenuImpl parent, String id, boolean visible) {
		// Changes the model for the first direct child whose ID matches; submenus are handled by
		// recursion with themselves as parent, so a nested match is removed from its own menu
		// manager.
		List<MMenuElement> children = parent.getChildren();
		MMenuElement	element = null;
		for(MMenuElement mme: children) {
			// Once a direct child matches, the loop stops, so submenus listed after it at this
			// level are not searched.
			if (mme.getElementId().equals(id)) {
				// Set the state in the model.
				mme.setToBeRendered(visible);
				mme.setVisible(visible);
				if (!visible) {
					element = mme;
				}
				break;
				
			} else if (mme instanceof MenuImpl) {
				// The recursion returns nothing, so the loop goes on through later siblings even
				// after a nested match.
				MenuImpl menuImpl = (MenuImpl)mme;
				if (menuImpl.getChildren()!=null && menuImpl.getChildren().size()>0) {
					setMenuElementVisible(menuImpl, id, visible);
				}
			}
		}
			
		// Making an element visible, or finding no direct child match, leaves the rendered menu as
		// it is; only a hide removes an item.
		if (element == null) {
			// Nothing to remove from the rendered menu.
			return;
		}
		
		// Also remove the item from the menu manager of the rendered menu, so the
		// change is reflected in the UI.
		if (parent.getWidget() == null) {
			return;
		}
		
		// Copied into a final local because the anonymous Runnable below may only capture
		// effectively final variables; id is such a parameter already.
		final MenuImpl menu = parent;
		// syncExec runs the widget work on the SWT display thread and blocks until it is done,
		// which is needed because callers run on a background thread.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				Menu swtMenu = (Menu)(menu.getWidget());
				// The SWT menu's data is taken to be the JFace MenuManager that rendered it, and
				// the item is found there by the same ID as the model element.
				MenuManager menuManager = (MenuManager) swtMenu.getData();
				IContributionItem item = menuManager.find(id);
				if (item != null) {
					menuManager.remove(item);
					// Forces the menu manager to rebuild the SWT menu, so the removed item
					// disappears at once.
					menuManager.update(true);
				}
			}
		});
	}

	/**
	 * Configures the device composites toolbar, depending on the enabled/disabled status.
	 * See {@link #ENABLE_DEVICES_TOOLBAR}.
	 */
	final void updateDeviceToolbars() {
		// Looks up the two side tool controls, the add-devices toolbar and the devices part; all
		// four lookups must succeed, because each is dereferenced without a null check.
		MToolControl mToolControl;
		mToolControl = (MToolControl) modelService.find("com.pelviza.xctung.toolcontrols.addXBeeDeviceLeft", application);
		MToolControl mToolControl2 = (MToolControl) modelService.find("com.pelviza.xctung.toolcontrols.addXBeeDeviceRight", application);
		MToolBar mToolBar = (MToolBar) modelService.find("com.pelviza.xctung.toolbars.addDevices", application);
		MPart mPart = (MPart) modelService.find("com.pelviza.xctung.part.xbeedevices", application);
		// With the flag on, the add-devices toolbar and its side separators are not rendered and
		// every item on the devices part's own toolbar is hidden.
		if (ENABLE_DEVICES_TOOLBAR) {
			mToolControl.setToBeRendered(false);
			mToolControl2.setToBeRendered(false);
			mToolBar.setToBeRendered(false);
			for (MToolBarElement tbe : mPart.getToolbar().getChildren()) {
				tbe.setVisible(false);
			}
		} else {
			// With the flag off, the side controls' objects are cast to
			// ToolbarSeparatorToolControl and given separator images 6 and 5.
			ToolbarSeparatorToolControl toolControl = (ToolbarSeparatorToolControl) mToolControl.getObject();
			ToolbarSeparatorToolControl toolControl2 = (ToolbarSeparatorToolControl) mToolControl2.getObject();
			toolControl.setSeparatorImage(6);
			toolControl2.setSeparatorImage(5);
		}
	}
	
	/**
	 * Removes all the disabled bindings.
	 */
	final void removeDisabledBindings() {
		// Despite its name, this list collects the bindings to remove; they are taken out only
		// after all tables have been scanned, because removing them while iterating a table's
		// bindings list would break that iteration.
		ArrayList<MKeyBinding> toKeep = new ArrayList<MKeyBinding>();
		List<MBindingTable> mBindingTables = application.getBindingTables();
		for (MBindingTable mTable: mBindingTables) {
			// The window-context table is emptied entirely, whatever the flags say, and its
			// bindings are not checked one by one.
			if (mTable.getElementId()!=null && mTable.getElementId().equals("org.eclipse.ui.contexts.window")) {
				// Just clear all
				mTable.getBindings().clear();
			} else {
				// Each binding with a known ID is collected when its group flag or its own flag is
				// off; bindings with unknown or null IDs are always kept.
				for (MKeyBinding mKey: mTable.getBindings()) {
					if (mKey!=null && mKey.getElementId()!=null) {
						// For example, with ENABLE_TOOLS false, all ten tool bindings are
						// collected whatever their own flags are; with ENABLE_TOOLS true and
						// ENABLE_TOOLS_RANGE_TEST false, only the range test binding is collected.
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.toolFirmwareExplorer")) {
							if (!ENABLE_TOOLS || !ENABLE_TOOLS_FIRMWARE_EXPLORER) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.toolFramesGenerator")) {
							if (!ENABLE_TOOLS || !ENABLE_TOOLS_FRAMES_GENERATOR) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.toolFramesInterpreter")) {
							if (!ENABLE_TOOLS || !ENABLE_TOOLS_FRAMES_INTERPRETER) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.toolLoadSession")) {
							if (!ENABLE_TOOLS || !ENABLE_TOOLS_LOAD_CONSOLE_SESSION) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.toolRangeTest")) {
							if (!ENABLE_TOOLS || !ENABLE_TOOLS_RANGE_TEST) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.toolRecovery")) {
							if (!ENABLE_TOOLS || !ENABLE_TOOLS_XBEE_RECOVERY) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.toolSerialConsole")) {
							if (!ENABLE_TOOLS || !ENABLE_TOOLS_SERIAL_CONSOLE) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.toolSpectrumAnalyzer")) {
							if (!ENABLE_TOOLS || !ENABLE_TOOLS_SPECTRUM_ANALYZER) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.toolThroughput")) {
							if (!ENABLE_TOOLS || !ENABLE_TOOLS_THROUGHPUT) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.toolMicroPython")) {
							if (!ENABLE_TOOLS || !ENABLE_TOOLS_MICROPYTHON_CONSOLE) {
								toKeep.add(mKey);
							}
						}



						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.about")) {
							if (!ENABLE_HELP || !ENABLE_HELP_ABOUT) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.applicationUpdates")) {
							if (!ENABLE_HELP || !ENABLE_HELP_UPDATE_TOOL) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.changeLog")) {
							if (!ENABLE_HELP || !ENABLE_HELP_CHANGE_LOG) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.helpContents")) {
							if (!ENABLE_HELP || !ENABLE_HELP_HELP_CONTENTS) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.firmwareLibraryUpdates")) {
							if (!ENABLE_HELP || !ENABLE_HELP_UPDATE_RADIO_FIRMWARE) {
								toKeep.add(mKey);
							}
						}
						// The legacy firmware binding depends on the same radio firmware flag as
						// the firmware library binding, so both go together.
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.installLegacyFirmware")) {
							if (!ENABLE_HELP || !ENABLE_HELP_UPDATE_RADIO_FIRMWARE) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.usageSurvey")) {
							if (!ENABLE_HELP || !ENABLE_HELP_SURVEY) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.feedback")) {
							if (!ENABLE_FEEDBACK) {
								toKeep.add(mKey);
							}
						}


						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.modeConfiguration")) {
							if (!ENABLE_CONFIGURATION_PERSPECTIVE) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.modeConsoles")) {
							if (!ENABLE_CONSOLES_PERSPECTIVE) {
								toKeep.add(mKey);
							}
						}
						if (mKey.getElementId().equals("com.pelviza.xctu.bindings.modeNetwork")) {
							if (!ENABLE_NETWORK_PERSPECTIVE) {
								toKeep.add(mKey);
							}
						}

					}
				}
			}
		}
		
		// Each collected binding is removed from every table that contains it, not only from the
		// table where it was found.
		for (MBindingTable mTable: mBindingTables) {
			for (MKeyBinding mBinding: toKeep) {
				if (mTable.getBindings().contains(mBinding)) {
					mTable.getBindings().remove(mBinding);
				}
			}
		}
	}
	
	/**
	 * Initializes the UI once the XBee devices part has been rendered.
	 */
	void startupUi() {
		
		// Runs on the thread that delivered the devices part's widget event; the left add-device
		// control must already have a widget, because its parent composite is read here.
		MToolControl mToolControl = (MToolControl) modelService.find("com.pelviza.xctung.toolcontrols.addXBeeDeviceLeft", application);
		
		Composite widget = (Composite)(mToolControl.getWidget());
		final Composite parent = widget.getParent();
		
		// On every repaint of that composite, the composite above it is laid out again so that the
		// toolbar row is sized again after changes.
		parent.addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				parent.getParent().layout();
			}
		});
		
       	// The window's services: the switch handler's EPartService is in the window's context
       	// (the application's has none while the window is not active yet, as during this render).
       	ICommandService commandService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(ICommandService.class);
       	IHandlerService handlerService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IHandlerService.class);
       	final String perspectiveID;
		// The configuration perspective is chosen when enabled; otherwise consoles, then network;
		// with all three off, configuration is still used as the fallback.
		if (!ENABLE_CONFIGURATION_PERSPECTIVE) {
			if (ENABLE_CONSOLES_PERSPECTIVE) {
				perspectiveID = "com.pelviza.xctung.perspectives.consolesPerspective";
			} else if (ENABLE_NETWORK_PERSPECTIVE) {
				perspectiveID = "com.pelviza.xctung.network.perspectives.networkPerspective";
			} else {
				perspectiveID = "com.pelviza.xctung.perspectives.configurationPerspective";
			}
		} else {
			perspectiveID = "com.pelviza.xctung.perspectives.configurationPerspective";
		}
		// The switch command takes the chosen perspective ID as its single parameter, named
		// perspectiveIDParameter.
		Command command = commandService.getCommand("com.pelviza.xctung.commands.switchPerspectiveCommand");
		
		// The perspective switch is run here and again from the thread below once the devices
		// part is in the model.
		try {
			IParameter parameter = command.getParameter("com.pelviza.xctung.commandParameters.perspectiveIDParameter");
			Parameterization p = new Parameterization(parameter, perspectiveID);
			
			ParameterizedCommand cmd = new ParameterizedCommand(command, new Parameterization[]{p});
			// Failures are only printed, and any other exception is ignored, so startup goes on
			// even if the first switch does not work.
			handlerService.executeCommand(cmd, null);
		} catch (NotDefinedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (NotEnabledException e) {
			e.printStackTrace();
		} catch (NotHandledException e) {
			e.printStackTrace();
		} catch (Exception e) {}
		
		// Spins without sleeping until the model lookup finds the devices part, then runs the same
		// switch command on the display thread.
		new Thread() {
			public void run() {
				// Waits for the XBee devices part to be loaded.
				MPart startupPart = null;
		       	while((startupPart = (MPart) modelService.find("com.pelviza.xctung.part.xbeedevices", application)) == null);
		       	// Command and handler services are captured from startupUi; syncExec puts the
		       	// second switch on the UI thread and keeps this thread until it has run.
		       	XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
					public void run() {
						Command command = commandService.getCommand("com.pelviza.xctung.commands.switchPerspectiveCommand");
						
						try {
							IParameter parameter = command.getParameter("com.pelviza.xctung.commandParameters.perspectiveIDParameter");
							Parameterization p = new Parameterization(parameter, perspectiveID);
							ParameterizedCommand cmd = new ParameterizedCommand(command, new Parameterization[]{p});
							handlerService.executeCommand(cmd, null);
							return;
						} catch (NotDefinedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						} catch (NotEnabledException e) {
							e.printStackTrace();
						} catch (NotHandledException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}.start();
		
		// Hides the disabled menu elements once the main menu is available.
		new Thread() {
			// Runs off the UI thread because it waits for the main menu; the menu edits that touch
			// widgets go through setMenuElementVisible's syncExec.
			public void run() {
				// Waits for the main menu to be loaded into the model service.
				MenuImpl mainMenu = null;
				MTrimmedWindow trimmedWindow;
		       	// Busy-waits until the IDEWindow exists and has a main menu; the loop has no time
		       	// limit.
		       	while(mainMenu == null) {
		       		if ((trimmedWindow = (MTrimmedWindow) modelService.find("IDEWindow", application))!=null) {
						mainMenu = (MenuImpl) trimmedWindow.getMainMenu();
		       		}
		       	}
				
		       	// When the user preference says not to show the menu, the whole main menu is left
		       	// unrendered and no item is hidden or relabeled.
		       	if (!UIComponentsPlugin.getDefault().getShowMenuPreference()) {
		       		mainMenu.setToBeRendered(false);
		       		return;
		       	}
		       	
		       	
		       	// A disabled group hides its whole top-level menu; otherwise each disabled tool is
		       	// hidden item by item.
		       	if (!ENABLE_TOOLS) {
		       		setMenuElementVisible(mainMenu, "com.pelviza.xctung.menus.toolsMenu", false);
		       	} else {
		       		
		       		if (!ENABLE_TOOLS_FRAMES_GENERATOR) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.toolFramesGenerator", false);
		       		}
		       		
		       		if (!ENABLE_TOOLS_FRAMES_INTERPRETER) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.toolFramesInterpreter", false);
		       		}
		       		
		       		if (!ENABLE_TOOLS_XBEE_RECOVERY) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.toolXBeeRecovery", false);
		       		}
		       		
		       		if (!ENABLE_TOOLS_LOAD_CONSOLE_SESSION) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.toolLoadSession", false);
		       		}
		       		
		       		if (!ENABLE_TOOLS_RANGE_TEST) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.toolRangeTest", false);
		       		}
		       		
		       		if (!ENABLE_TOOLS_FIRMWARE_EXPLORER) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.toolFirmwareExplorer", false);
		       		}
		       		
		       		if (!ENABLE_TOOLS_SERIAL_CONSOLE) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.toolSerialConsole", false);
		       		}	

		       		if (!ENABLE_TOOLS_SPECTRUM_ANALYZER) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.toolSpectrumAnalyzer", false);
		       		}	

		       		if (!ENABLE_TOOLS_THROUGHPUT) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.toolThroughput", false);
		       		}	

		       		if (!ENABLE_TOOLS_MICROPYTHON_CONSOLE) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.toolMicroPython", false);
		       		}
		       	}
		       	
		       	
		       	// The View menu is hidden only when all three perspectives are off; otherwise only
		       	// the items of disabled perspectives are hidden.
		       	if (!ENABLE_CONFIGURATION_PERSPECTIVE && !ENABLE_CONSOLES_PERSPECTIVE && !ENABLE_NETWORK_PERSPECTIVE) {
		       		setMenuElementVisible(mainMenu, "com.pelviza.xctung.menu.viewMenu", false);
		       	} else {

		       		if (!ENABLE_CONFIGURATION_PERSPECTIVE) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.viewConfiguration", false);
		       		}

		       		if (!ENABLE_CONSOLES_PERSPECTIVE) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitem.viewConsoles", false);
		       		}

		       		if (!ENABLE_NETWORK_PERSPECTIVE) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.network.handledmenuitem.viewNetwork", false);
		       		}
		       	}

		       	// Same pattern as the tools: help off hides the whole Help menu, help on hides
		       	// only the disabled entries.
		       	if (!ENABLE_HELP) {
		       		setMenuElementVisible(mainMenu, "com.pelviza.xctung.menu.helpMenu", false);
		       	} else {
		       		if (!ENABLE_HELP_HELP_CONTENTS) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitems.helpContents", false);
		       		}
		       		
		       		if (!ENABLE_HELP_CHANGE_LOG) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitems.changeLog", false);
		       		}
		       		
		       		if (!ENABLE_HELP_UPDATE_TOOL) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.p2.update.handledmenuitem.update", false);
		       		}
		       		
		       		// One flag covers both the current and the legacy firmware install items.
		       		if (!ENABLE_HELP_UPDATE_RADIO_FIRMWARE) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.p2.update.handledmenuitem.fwinstall", false);
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.p2.update.handledmenuitem.legacyfwinstall", false);
		       		}
		       		
		       		if (!ENABLE_HELP_SURVEY) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitems.usageSurvey", false);
		       		}
		       		
		       		if (!ENABLE_HELP_ABOUT) {
		       			setMenuElementVisible(mainMenu, "com.pelviza.xctung.handledmenuitems.about", false);
		       		}
		       	}
		       	
		       	MMenuElement element;


		       	// Relabels are looked up in the model tree, so they apply whether or not an item
		       	// was hidden above; a missing element is skipped.
		       	if ((element = findMenuElement(mainMenu, "com.pelviza.xctung.menus.fileMenu"))!=null) {
		       		element.setLabel(APPLICATION_NAME);
		       	}
		       	if ((element = findMenuElement(mainMenu, "com.pelviza.xctung.p2.update.handledmenuitem.update"))!=null) {
		       		element.setLabel("Check for "+APPLICATION_NAME+" Updates");
		       	}
		       	if ((element = findMenuElement(mainMenu, "com.pelviza.xctung.handledmenuitems.about"))!=null) {
		       		element.setLabel("About "+APPLICATION_NAME);
		       	}

			}
		}.start();
		
		// Update the devices composites toolbar depending on the enabled/disabled status.
		updateDeviceToolbars();
		
		MToolBar toolsToolBar = (MToolBar) modelService.find("com.pelviza.xctung.toolbars.tools", application);
		MToolControl tool_mToolControl = (MToolControl) modelService.find("com.pelviza.xctung.toolcontrol.toolsdropdown", application);
		MToolControl help_mToolControl = (MToolControl) modelService.find("com.pelviza.xctung.toolcontrol.helpdropdown", application);
		HandledToolItemImpl mPrefItem = (HandledToolItemImpl) modelService.find("com.pelviza.xctung.handledtoolitem.preferences", application);
		HandledToolItemImpl mInfoItem = (HandledToolItemImpl) modelService.find("com.pelviza.xctung.handledtoolitem.feedback", application);
		// Counts the enabled entries among tools, preferences, feedback and help; zero means the
		// tools toolbar is left empty and is not rendered.
		int toolCount = 0;
		
		if (ENABLE_TOOLS) {
			toolCount++;
		} else {
			// Besides marking the dropdown as not rendered, its existing widget is disposed so
			// that it leaves the already rendered toolbar at once.
			tool_mToolControl.setToBeRendered(false);
			Control t = (Control)tool_mToolControl.getWidget();
			t.dispose();
		}
		
		if (ENABLE_PREFERENCES) {
			toolCount++;
			
		} else {
			mPrefItem.setToBeRendered(false);
		}
		
		if (ENABLE_FEEDBACK) {
			toolCount++;
		} else {
			mInfoItem.setToBeRendered(false);
		}

		
		if (ENABLE_HELP) {
			toolCount++;
		} else {
			help_mToolControl.setToBeRendered(false);
			help_mToolControl.setVisible(false);
			Control t = (Control)help_mToolControl.getWidget();
			t.dispose();
		}
		
		// If none of the tool items is enabled, hide the entire toolbar
		if (toolCount == 0) {
			toolsToolBar.setToBeRendered(false);
		}
		
		// Shows the bottom trim bar while jobs are running and hides it when they are done.
        final MTrimBar bottomBar = (MTrimBar) modelService.find("com.pelviza.xctung.trimbar.bottom", application);
        // Without a bottom trim bar no job listener is added, so the bar logic and its shared
        // state stay unused.
        if (bottomBar!=null) {
			Job.getJobManager().addJobChangeListener(new IJobChangeListener () {

				@Override
				public void aboutToRun(IJobChangeEvent event) {
					
				}

				@Override
				public void awake(IJobChangeEvent event) {
					
				}

				@Override
				public void done(IJobChangeEvent event) {
					// A job that finished is only counted down if running recorded it, so jobs
					// done before running, or skipped by name, leave the count alone.
					synchronized (lock) {
						// done is also reported for jobs that never incremented the count, such as
						// the terminal data reader or jobs that finished without running, so only
						// jobs counted in running are decremented.
						if (!countedJobs.remove(event.getJob())) {
							return;
						}
						// The count is clamped at zero so that it cannot go negative.
						jobCount--;
						if (jobCount<0) {
							jobCount = 0;
						}
						// Once no counted job is left, a pending show is cancelled and a hide is
						// scheduled in its place.
						if (jobCount==0) {
							if (barShowPending) {
								if(barTask != null) { 
									barTask.cancel();
								}
								if(timer != null) { 
									timer.cancel();
									timer.purge();
								}
								barShowPending = false;
							}
							// Runs on the timer thread; it returns if the display is disposed,
							// otherwise it hides the bar on the display thread, and exceptions are
							// swallowed.
							barTask = new TimerTask() {
								@Override
								public void run() {
									try {
										if(XctungPlugin.getStandardDisplay().isDisposed())
											return;

										XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
											@Override
											public void run() {
												bottomBar.setVisible(false);
												XctungPlugin.getDefault().setStatusBarShowing(false);
											}
										});
									} catch (Exception e) {
		
									} 
									
								}
							};
							// Any earlier timer is cancelled so that only this hide task can fire.
							if (timer != null) {
								timer.cancel();
							}
							timer = new Timer();
							timer.schedule(barTask, 2000);
							// Example: a job runs at 0 s, so a show is due at 2 s; it ends at 1 s,
							// the show is cancelled and a hide is due at 3 s, so the bar never
							// appears.
							barHidePending = true;
						}
					}
				}

				@Override
				public void running(IJobChangeEvent event) {
					// Each running job is added and counted, except one named Terminal data reader
					// in any letter case, which never affects the bar.
					synchronized (lock) {
						// The terminal data reader job does not show the bar.
						if (event.getJob()!=null && event.getJob().getName().equalsIgnoreCase("Terminal data reader")) {
							return;
						}
						
						// The set ignores a job added twice, but jobCount still goes up for every
						// call that gets past the name check.
						countedJobs.add(event.getJob());
						jobCount++;
						// While a show is pending or already done, more jobs only raise the count.
						if (barShowPending) {
							return;
						}
						// A job that starts within two seconds of the last one ending cancels the
						// pending hide, so the bar is not hidden and shown again.
						if (barHidePending) {
							if(barTask != null) { 
								barTask.cancel();
							}
							if(timer != null) { 
								timer.cancel();
								timer.purge();
							}
							barHidePending = false;
						}
						// Example: jobs A at 0 s and B at 1 s schedule one show at 2 s; if A ends
						// at 3 s, the count is 1 and the bar stays; if B ends at 4 s, a hide is
						// due at 6 s.
						barTask = new TimerTask() {
							@Override
							public void run() {
								try {
									if(XctungPlugin.getStandardDisplay().isDisposed())
										return;
			
									XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
										@Override
										public void run() {
											bottomBar.setVisible(true);
											XctungPlugin.getDefault().setStatusBarShowing(true);
										}
									});
								} catch (Exception e) {
			
								} 
								
							}
						};
						timer = new Timer();
						timer.schedule(barTask, 2000);
						barShowPending = true;
					}
				}

				@Override
				public void scheduled(IJobChangeEvent event) {
					
				}

				@Override
				public void sleeping(IJobChangeEvent event) {
					
				}});
        }
        
        // The window and main toolbar are dereferenced without null checks, so both must exist and
        // be rendered here.
        final MTrimmedWindow trimmedWindow = (MTrimmedWindow) modelService.find("IDEWindow", application);
        final MTrimBar toolbar = (MTrimBar) modelService.find("org.eclipse.ui.main.toolbar", application);
        MToolBar devicesBar = (MToolBar) modelService.find("com.pelviza.xctung.toolbars.addDevices", application);
        MToolBar toolsBar = (MToolBar) modelService.find("com.pelviza.xctung.toolbars.tools", application);
        
		((Shell) trimmedWindow.getWidget()).setBackground(ColorsPalette.APPLICATION_BACKGROUND.getColor());
		((Control) toolbar.getWidget()).setBackground(ColorsPalette.APPLICATION_BACKGROUND.getColor()); 
		// The devices and tools toolbars are colored only when they have widgets, because either
		// may have been set not to render above.
		if ((ToolBar)devicesBar.getWidget()!=null) {
			((ToolBar)devicesBar.getWidget()).setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		}
		if (toolsBar!=null && toolsBar.getWidget()!=null) {
			((ToolBar)toolsBar.getWidget()).setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		}

		// Clean up any disabled bindings in the model.
		removeDisabledBindings();
		
		// The part service comes from the active workbench window, which is expected to exist once
		// the devices part has been rendered.
		EPartService partService = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(EPartService.class);
		partService.addPartListener(new IPartListener() {
			
			@Override
			public void partVisible(MPart part) {
				
			}
			
			@Override
			public void partHidden(MPart part) {
				
			}
			
			@Override
			public void partDeactivated(MPart part) {
				
			}
			
			@Override
			public void partBroughtToTop(MPart part) {
				
			}
			
			@Override
			public void partActivated(MPart part) {
				// Activating the devices or configuration part moves focus into that part's scroll
				// area through the configuration perspective manager and ends the handling.
				if (part.getElementId().equals("com.pelviza.xctung.part.xbeedevices")) {
					getConfigurationPerspectiveManager().focusButtonsScroll();
					return;
				}
				if (part.getElementId().equals("com.pelviza.xctung.part.xbeeconfiguration")) {
					getConfigurationPerspectiveManager().focusSettingsScroll();
					return;
				}
				// Activating the progress view recolors every rendered part stack that is a
				// CTabFolder, then goes on to the checks below.
				if (part.getElementId().equals("org.eclipse.ui.views.ProgressView")) {
					List<MPartStack> partStacks = modelService.findElements(application, null, MPartStack.class, null);
					for (MPartStack partStack : partStacks) {
						if (partStack.getWidget() != null) {
							if (partStack.getWidget() instanceof CTabFolder) {
								((CTabFolder) partStack.getWidget()).setBackground(ColorsPalette.APPLICATION_TABS.getColor());
							}											
						}
					}
				}
				// Console views, recognized by contribution URI, and network parts, recognized by
				// ID prefix, carry a device identifier at the end of their element ID.
				if (part.getContributionURI().equals("bundleclass://com.pelviza.xctung/com.pelviza.xctung.ui.views.XBeeConsoleView")||part.getElementId().startsWith("com.pelviza.xctung.network.part.network")) {
					boolean flag = true;
					
					// matches() needs the whole ID to fit: for a.b.0123456789ABCDEF the greedy
					// first group takes a.b, and group 2 is exactly the sixteen hex digits after
					// the last dot.
					Pattern pattern = Pattern.compile("(.*)\\.([0-9a-fA-F]{16})");
					Matcher matcher = null;

					
					matcher = pattern.matcher(part.getElementId());
		    		flag = matcher.matches();
					if (!flag) {
						return;
					}
					
					final String id = matcher.group(2);
					Object xbeeSelected = getXBeeDevicesManager().getLocalXbeeDevice(id);
					
					// The device is selected only when it differs from the current selection, so
					// reactivating the same view does not select it again; an unknown ID is
					// ignored.
					if (xbeeSelected != null) {
						if (getXBeeDevicesManager().getSelectedXBeeDevice() == null || !getXBeeDevicesManager().getSelectedXBeeDevice().equals(getXBeeDevicesManager().getLocalXbeeDevice(id))) {
							getXBeeDevicesManager().selectLocalXBeeDevice(getXBeeDevicesManager().getLocalXbeeDevice(id));
						}
					} else {
						return;
					}
				}
					
			}
		});
		
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Every perspective activation asks the plugin to refresh its current perspective; other
		// perspective changes are ignored.
		window.addPerspectiveListener(new IPerspectiveListener() {
			
			@Override
			public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective,
					String changeId) {
				
			}
			
			@Override
			public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
				XctungPlugin.getDefault().refreshCurrentPerspective();
			}
		});
		
		// remove the preference pages we don't want to show
		PreferenceManager preferenceManager = PlatformUI.getWorkbench().getPreferenceManager();
		// Pages are removed by ID from the workbench preference manager so that they are absent
		// from the preferences dialog.
		preferenceManager.remove("org.eclipse.ui.preferencePages.Workbench");
		preferenceManager.remove("org.eclipse.help.ui.browsersPreferencePage");

       	// Finally, kick start any other manager
       	XctungPlugin.getDefault().getRatingManager().start();
       	// These managers are started last, after the UI set up above is in place.
       	XctungPlugin.getDefault().getUsageSurveyManager().start();
	}

	/**
	 * Fetches the manager from the plugin on the first call and caches it; if the plugin returns
	 * null, the next call tries again.
	 */
	ConfigurationPerspectiveManager getConfigurationPerspectiveManager() {
		if (configurationPerspectiveManager == null)
			configurationPerspectiveManager = XctungPlugin.getDefault().getConfigurationPerspectiveManager();
		return configurationPerspectiveManager;
	}

	/**
	 * Same lazy caching as above, for the devices manager used by the part listener to look up and
	 * select local devices.
	 */
	XBeeDevicesManager getXBeeDevicesManager() {
		if (xbeeDevicesManager == null)
			xbeeDevicesManager = XctungPlugin.getDefault().getXBeeDevicesManager();
		return xbeeDevicesManager;
	}
}
