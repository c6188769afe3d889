/*
 * Switches the workbench to the perspective whose element ID starts with the command parameter,
 * then restyles the top toolbar and the main menu to match. execute first finds the perspective,
 * the four separator tool controls, the three perspective tool items and their SWT widgets, and
 * the three view menu items. It redraws every tool item as unselected on the shared
 * backgroundImage, resets the separators, and hides the tools whose ENABLE_* flag from
 * ApplicationCustomization is off. It then highlights the chosen tool with selectedImage and
 * matching separator images, checks its menu item, switches the perspective, focuses the devices
 * part and colours the tab folders.
 */
package com.pelviza.xctung.handlers;

import com.pelviza.xctung.ToolbarSeparatorToolControl;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.Iterator;
import java.util.List;

import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledMenuItemImpl;
import org.eclipse.e4.ui.model.application.ui.menu.impl.HandledToolItemImpl;
import org.eclipse.e4.ui.model.application.ui.menu.impl.MenuImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Handler that is called to switch perspective.
 */
public class SwitchPerspectiveHandler implements ApplicationCustomization {
	
	/**
	 * Created and filled once, at class load, and shared by every call; the standard display must
	 * already exist when the class is first loaded.
	 */
	public static Image backgroundImage = new Image(XctungPlugin.getStandardDisplay(),48,48);
	
	static {
		// The GC is only needed for the fill and is released at once, while the image stays
		// referenced by this static field.
		GC gc = new GC(backgroundImage);
		// Set the background.
		gc.setBackground(ColorsPalette.APPLICATION_BACKGROUND.getColor());
		gc.fillRectangle(0, 0, 48, 48);
		gc.dispose();
	}

	/**
	 * Counterpart of backgroundImage in the tabs colour, used behind the tool item of the selected
	 * perspective.
	 */
	public static Image selectedImage = new Image(XctungPlugin.getStandardDisplay(),48,48);
	
	static {
		GC gc = new GC(selectedImage);
		// Set the background.
		gc.setBackground(ColorsPalette.APPLICATION_TABS.getColor());
		gc.fillRectangle(0, 0, 48, 48);
		gc.dispose();
	}
	
	/**
	 * The parameter is matched as a prefix, so the highlight branches below also work when the
	 * model's perspective IDs carry a suffix after the known IDs.
	 */
	@Execute
	public void execute(@Named("com.pelviza.xctung.commandParameters.perspectiveIDParameter")String perspectiveID, MApplication application, EPartService partService, EModelService modelService) {
		
		// Get the perspectives.
		List<MPerspective> perspectives = modelService.findElements(application, null, MPerspective.class, null);
		MPerspective perspective = null;
		// The first perspective in model order whose ID starts with the parameter wins.
		for (MPerspective currentPerspective : perspectives) {
			if (currentPerspective.getElementId().startsWith(perspectiveID)) {
				perspective = currentPerspective;
				break;
			}
		}
		// With no match nothing is restyled and no switch happens.
		if (perspective == null)
			return;
		
		// Retrieve the windows separators.
		MToolControl leftSeparator = (MToolControl)modelService.find("com.pelviza.xctung.toolcontrols.leftSeparator", application);
		MToolControl middleSeparator1 = (MToolControl)modelService.find("com.pelviza.xctung.toolcontrols.middleSeparator1", application);
		MToolControl middleSeparator2 = (MToolControl)modelService.find("com.pelviza.xctung.network.toolcontrols.middleSeparator2", application);
		MToolControl rightSeparator = (MToolControl)modelService.find("com.pelviza.xctung.network.toolcontrols.rightSeparator", application);
		// Retrieve the perspectives tools.
		HandledToolItemImpl configurationToolItem = (HandledToolItemImpl)modelService.find("com.pelviza.xctung.handledtoolitems.configurationPerspectiveToolItem", application);
		HandledToolItemImpl consolesToolItem = (HandledToolItemImpl)modelService.find("com.pelviza.xctung.handledtoolitems.consolesPerspectiveToolItem", application);
		HandledToolItemImpl networkToolItem = (HandledToolItemImpl)modelService.find("com.pelviza.xctung.network.handledtoolitems.networkPerspectiveToolItem", application);
		// Retrieve the separators object.
		ToolbarSeparatorToolControl leftSeparatorToolControl = (ToolbarSeparatorToolControl)leftSeparator.getObject();
		ToolbarSeparatorToolControl middleSeparator1ToolControl = (ToolbarSeparatorToolControl)middleSeparator1.getObject();
		ToolbarSeparatorToolControl middleSeparator2ToolControl = (ToolbarSeparatorToolControl)middleSeparator2.getObject();
		ToolbarSeparatorToolControl rightSeparatorToolControl = (ToolbarSeparatorToolControl)rightSeparator.getObject();
		// Retrieve the perspectives tool items.
		ToolItem configurationToolItemWidget = (ToolItem)((MToolBarElement)modelService.find("com.pelviza.xctung.handledtoolitems.configurationPerspectiveToolItem", application)).getWidget();
		ToolItem consolesToolItemWidget = (ToolItem)((MToolBarElement)modelService.find("com.pelviza.xctung.handledtoolitems.consolesPerspectiveToolItem", application)).getWidget();
		ToolItem networkToolItemWidget = (ToolItem)((MToolBarElement)modelService.find("com.pelviza.xctung.network.handledtoolitems.networkPerspectiveToolItem", application)).getWidget();
		
		// Get the main menu to update the perspective selection.
		MTrimmedWindow window = (MTrimmedWindow)modelService.find("IDEWindow", application);
		MenuImpl mainMenu = (MenuImpl)window.getMainMenu();
		HandledMenuItemImpl viewConfigurationItem = findMenuItemById(mainMenu, "com.pelviza.xctung.handledmenuitem.viewConfiguration");
		HandledMenuItemImpl viewConsolesItem = findMenuItemById(mainMenu, "com.pelviza.xctung.handledmenuitem.viewConsoles");
		HandledMenuItemImpl viewNetworkItem = findMenuItemById(mainMenu, "com.pelviza.xctung.network.handledmenuitem.viewNetwork");
		
		// Update the perspective items images.
		if (configurationToolItemWidget != null) {
			configurationToolItemWidget.getParent().setBackground(ColorsPalette.APPLICATION_BACKGROUND.getColor());
			configurationToolItemWidget.getParent().setBackgroundImage(backgroundImage);
			configurationToolItemWidget.setImage(ImagesPalette.TOOL_48_CONFIG_PERSPECTIVE.getImage());
		}
		if (consolesToolItemWidget != null) {
			consolesToolItemWidget.getParent().setBackground(ColorsPalette.APPLICATION_BACKGROUND.getColor());
			consolesToolItemWidget.getParent().setBackgroundImage(backgroundImage);
			consolesToolItemWidget.setImage(ImagesPalette.TOOL_48_CONSOLES_PERSPECTIVE.getImage());
		}
		if (networkToolItemWidget != null) {
			networkToolItemWidget.getParent().setBackground(ColorsPalette.APPLICATION_BACKGROUND.getColor());
			networkToolItemWidget.getParent().setBackgroundImage(backgroundImage);
			networkToolItemWidget.setImage(ImagesPalette.TOOL_48_NETWORK_PERSPECTIVE.getImage());
		}
		
		// Update the separators images.
		if (leftSeparatorToolControl != null) {
			leftSeparatorToolControl.setSeparatorImage(0);
		}
		if (middleSeparator1ToolControl != null) {
			middleSeparator1ToolControl.setSeparatorImage(0);
		}
		if (middleSeparator2ToolControl != null) {
			middleSeparator2ToolControl.setSeparatorImage(0);
		}
		if (rightSeparatorToolControl != null) {
			rightSeparatorToolControl.setSeparatorImage(1);
		}
		
		// Counts the enabled perspectives. For example, configuration disabled with the other two
		// enabled gives 2, and the configuration tool item is not rendered.
		int numPerspectives = 0;
		// Show or hide the perspective tools.
		if (ENABLE_CONFIGURATION_PERSPECTIVE)
			numPerspectives++;
		else
			configurationToolItem.setToBeRendered(false);
		if (ENABLE_CONSOLES_PERSPECTIVE)
			numPerspectives++;
		else
			consolesToolItem.setToBeRendered(false);
		if (ENABLE_NETWORK_PERSPECTIVE)
			numPerspectives++;
		else
			networkToolItem.setToBeRendered(false);
		
		// Show or hide the separators.
		if (numPerspectives == 0) {
			leftSeparator.setVisible(false);
			middleSeparator1.setVisible(false);
			middleSeparator2.setVisible(false);
			rightSeparator.setVisible(false);
		} else if (numPerspectives == 1) {
			middleSeparator1.setVisible(false);
			middleSeparator2.setVisible(false);
		} else if (numPerspectives == 2) {
			if (!ENABLE_CONFIGURATION_PERSPECTIVE)
				middleSeparator1.setVisible(false);
			else
				middleSeparator2.setVisible(false);
		}
		
		// All view items are unchecked so that only the branch below checks one.
		if (viewConfigurationItem != null)
			viewConfigurationItem.setSelected(false);
		if (viewConsolesItem != null)
			viewConsolesItem.setSelected(false);
		if (viewNetworkItem != null)
			viewNetworkItem.setSelected(false);

		// With every perspective disabled, the method stops after the reset: no highlight, no
		// switch, no focus change.
		if (numPerspectives > 0) {
			// Highlight the perspective of interest.
			if (perspective.getElementId().startsWith("com.pelviza.xctung.perspectives.configurationPerspective")) {
				// The selected tool's widget is used without a null check here, so that item must
				// be rendered. With consoles or network also enabled, middleSeparator1 borders the
				// selection; otherwise the right separator does.
				configurationToolItemWidget.setImage(ImagesPalette.TOOL_48_CONFIG_PERSPECTIVE_SELECTED.getImage());
				configurationToolItemWidget.getParent().setBackground(ColorsPalette.APPLICATION_TABS.getColor());
				configurationToolItemWidget.getParent().setBackgroundImage(selectedImage);
				leftSeparatorToolControl.setSeparatorImage(2);
				if (!ENABLE_CONSOLES_PERSPECTIVE && !ENABLE_NETWORK_PERSPECTIVE)
					rightSeparatorToolControl.setSeparatorImage(6);
				else
					middleSeparator1ToolControl.setSeparatorImage(3);
				if (viewConfigurationItem != null)
					viewConfigurationItem.setSelected(true);
			} else if (perspective.getElementId().startsWith("com.pelviza.xctung.perspectives.consolesPerspective")) {
				// Trace with configuration and network enabled: middleSeparator1 gets 2 on the
				// left, middleSeparator2 gets 3 on the right. With configuration disabled, the
				// left separator takes 2 instead.
				consolesToolItemWidget.setImage(ImagesPalette.TOOL_48_CONSOLES_PERSPECTIVE_SELECTED.getImage());
				consolesToolItemWidget.getParent().setBackground(ColorsPalette.APPLICATION_TABS.getColor());
				consolesToolItemWidget.getParent().setBackgroundImage(selectedImage);
				if (ENABLE_CONFIGURATION_PERSPECTIVE)
					middleSeparator1ToolControl.setSeparatorImage(2);
				else
					leftSeparatorToolControl.setSeparatorImage(2);
				if (ENABLE_NETWORK_PERSPECTIVE)
					middleSeparator2ToolControl.setSeparatorImage(3);
				else
					rightSeparatorToolControl.setSeparatorImage(6);
				if (viewConsolesItem != null)
					viewConsolesItem.setSelected(true);
			} else if (perspective.getElementId().startsWith("com.pelviza.xctung.network.perspectives.networkPerspective")) {
				networkToolItemWidget.setImage(ImagesPalette.TOOL_48_NETWORK_PERSPECTIVE_SELECTED.getImage());
				networkToolItemWidget.getParent().setBackground(ColorsPalette.APPLICATION_TABS.getColor());
				networkToolItemWidget.getParent().setBackgroundImage(selectedImage);
				// Network is the last tool, so the right separator always gets 6. Its left
				// neighbour is middleSeparator1 when only configuration precedes it,
				// middleSeparator2 when consoles is enabled, and leftSeparator when network is
				// alone.
				if (numPerspectives > 1) {
					// More than one perspective enabled.
					if (ENABLE_CONFIGURATION_PERSPECTIVE && !ENABLE_CONSOLES_PERSPECTIVE)
						middleSeparator1ToolControl.setSeparatorImage(2);
					else
						middleSeparator2ToolControl.setSeparatorImage(2);
				} else
					// Just one perspective enabled.
					leftSeparatorToolControl.setSeparatorImage(2);
				rightSeparatorToolControl.setSeparatorImage(6);
				if (viewNetworkItem != null)
					viewNetworkItem.setSelected(true);
			}

			// Any failure of the switch is swallowed, and the toolbar and menu have already been
			// restyled at this point.
			try {
				// Switch the perspective.
				partService.switchPerspective(perspective);
			} catch (Exception e) {
				// Ignored.
			}
			
			// Set the focus to the devices part.
			MPart part = partService.findPart("com.pelviza.xctung.part.xbeedevices");
			if (part != null){
				// A widget that is null or not a Control raises an exception here, which is
				// ignored, so the focus step is skipped.
				try {
					// Given after the shown perspective's deferred layout: under GTK that layout
					// hides a new placeholder for a moment, which drops a focus given before it.
					final Control control = (Control)part.getWidget();
					control.getDisplay().asyncExec(() -> control.forceFocus());
				} catch (Exception e) {
					// Ignored.
				}
			}
			
			// Set the proper background for the perspective tabs.
			MPartStack partStack;
			// Every part stack in the application is visited, but only stacks already rendered as
			// a CTabFolder get the tabs background.
			List<MPartStack> partStacks = modelService.findElements(application, null, MPartStack.class, null);
			Iterator<MPartStack> partStackIterator = partStacks.iterator();
			while(partStackIterator.hasNext()){
				partStack = partStackIterator.next();
				if(partStack.getWidget()!=null && partStack.getWidget() instanceof CTabFolder){
					((CTabFolder)partStack.getWidget()).setBackground(ColorsPalette.APPLICATION_TABS.getColor());
				}
			}
		}
	}
	
	/**
	 * Auxiliary method that retrieves the handled menu item with the given ID.
	 * 
	 * @param menu The Menu to be checked.
	 * @param id The menu item ID.
	 * @return the item if found, null otherwise.
	 */
	private HandledMenuItemImpl findMenuItemById (MenuImpl menu, String id) {
		// Depth-first search in child order that returns the first match. getElementId is called
		// on every visited item, so each one needs a non-null ID.
		List<MMenuElement> menuItems = menu.getChildren();
		for (MMenuElement item:menuItems) {
			if (item.getElementId().equals(id))
				return (HandledMenuItemImpl)item;
			
			if (item instanceof MenuImpl) {
				MenuImpl subMenu = (MenuImpl)item;
				// Only submenus with children are searched, so empty ones are skipped without
				// recursing.
				if (subMenu.getChildren() != null && subMenu.getChildren().size() > 0) {
					HandledMenuItemImpl subItem = findMenuItemById(subMenu, id);
					if (subItem != null)
						return subItem;
				}
			}
		}
		return null;
	}
}
