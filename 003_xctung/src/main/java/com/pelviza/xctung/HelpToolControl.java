/*
 * Builds the Help drop-down button in the window trim: a flat tool bar holding one drop-down tool
 * item that pops up a menu, where each menu item runs an application command by its id. The
 * ApplicationCustomization flags decide which items exist, and they are read once when the control
 * is created. The tool bar and menu are kept in fields because the drop-down listener reads them
 * later to place the popup.
 */
package com.pelviza.xctung;

import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import javax.annotation.PostConstruct;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Control to be drawn in the Help tool item of the trimmed area of the application window.
 */
public class HelpToolControl implements ApplicationCustomization {

	ToolBar toolBar;

	Menu menu;

	@PostConstruct
	public void createControls(Composite composite) {

		// With help disabled the parent stays empty and both fields stay null; no listener that
		// reads them is ever registered.
		if (!ENABLE_HELP)
			return;

		Composite childComposite = new Composite(composite, SWT.NONE);

		// Zero margins and spacing keep the tool bar flush with the trim area.
		GridLayout childCompositeLayout = new GridLayout(1, false);
		childCompositeLayout.marginHeight = 0;
		childCompositeLayout.marginWidth = 0;
		childCompositeLayout.verticalSpacing = 0;
		childComposite.setLayout(childCompositeLayout);

		// Create the tool bar.
		toolBar = new ToolBar(childComposite, SWT.HORIZONTAL | SWT.FLAT);

		// Create the menu.
		menu = new Menu(composite.getShell(), SWT.POP_UP);

		// With the DROP_DOWN style the item has an arrow, and a click on either the arrow or the
		// button body opens the same menu.
		ToolItem menuToolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		menuToolItem.setImage(ImagesPalette.TOOL_32_HELP.getImage());
		menuToolItem.setToolTipText("Help");
		menuToolItem.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				Point location;
				// An arrow click reports its point in event.x and event.y. Otherwise the popup is
				// anchored at the item's bottom-left corner: bounds x=40, y=0, height=36 give (40,
				// 36). Both points are relative to the tool bar.
				if (event.detail == SWT.ARROW)
					location = new Point(event.x, event.y);
				else
					location = new Point(((ToolItem)event.getSource()).getBounds().x,
							((ToolItem)event.getSource()).getBounds().y + ((ToolItem)event.getSource()).getBounds().height);

				// Menu.setLocation takes display coordinates, so the point is mapped from the tool
				// bar, the space both branches above produce.
				location = XctungPlugin.getStandardDisplay().map(toolBar, null, location);
				menu.setLocation(location);
				menu.setVisible(true);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {}
		});

		// Each optional item below is created, given an image and text, and runs one command id
		// when selected; the menu shows them in the order of these blocks.
		if (ENABLE_HELP_HELP_CONTENTS) {
			MenuItem helpContentsMenuItem = new MenuItem(menu, SWT.PUSH);
			helpContentsMenuItem.setImage(ImagesPalette.TOOL_24_HELP_CONTENTS.getImage());
			helpContentsMenuItem.setText("Help Contents");
			helpContentsMenuItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					XctungPlugin.executeCommand("com.pelviza.xctung.commands.helpContents");
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent event) {}
			});
		}
		
		if (ENABLE_HELP_CHANGE_LOG) {
			MenuItem changeLogMenuItem = new MenuItem(menu, SWT.PUSH);
			changeLogMenuItem.setImage(ImagesPalette.TOOL_24_CHANGE_LOG.getImage());
			changeLogMenuItem.setText("Change Log");
			changeLogMenuItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					XctungPlugin.executeCommand("com.pelviza.xctung.commands.changeLog");
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent event) {}
			});
		}

		// The update group shares one leading separator, added only when at least one update item
		// follows it.
		if (ENABLE_HELP_UPDATE_TOOL || ENABLE_HELP_UPDATE_RADIO_FIRMWARE)
			new MenuItem(menu, SWT.SEPARATOR);

		if (ENABLE_HELP_UPDATE_RADIO_FIRMWARE) {

			MenuItem fwUpdateMenuItem = new MenuItem(menu, SWT.PUSH);
			fwUpdateMenuItem.setImage(ImagesPalette.TOOL_24_FW_DOWNLOAD.getImage());
			fwUpdateMenuItem.setText("Update the Radio Firmware Library");
			fwUpdateMenuItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					XctungPlugin.executeCommand("com.pelviza.xctung.p2.update.commands.fwinstall");
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent event) {}
			});

			// This item depends on the same flag as the one above, so the two are shown or hidden
			// together.
			MenuItem xbee1FwUpdateMenuItem = new MenuItem(menu, SWT.PUSH);
			xbee1FwUpdateMenuItem.setImage(ImagesPalette.TOOL_24_LEGACY_FW_DOWNLOAD.getImage());
			xbee1FwUpdateMenuItem.setText("Install Legacy Radio Firmware");
			xbee1FwUpdateMenuItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					XctungPlugin.executeCommand("com.pelviza.xctung.p2.update.commands.legacyfwinstall");
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent event) {}
			});
		}

		// Substituted for {0} by NLS.bind in the update and About labels.
		String appName = APPLICATION_NAME;

		if (ENABLE_HELP_UPDATE_TOOL) {
			MenuItem updateMenuItem = new MenuItem(menu, SWT.PUSH);
			updateMenuItem.setImage(ImagesPalette.TOOL_24_CHECK_UPDATES.getImage());
			updateMenuItem.setText(NLS.bind("Check for {0} Updates", appName));
			updateMenuItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					XctungPlugin.executeCommand("com.pelviza.xctung.p2.update.commands.update");
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent event) {}
			});
		}

		// Survey and About each add their own leading separator, so either one stays set apart
		// from the items above it.
		if (ENABLE_HELP_SURVEY) {

			new MenuItem(menu, SWT.SEPARATOR);
			MenuItem surveyMenuItem = new MenuItem(menu, SWT.PUSH);
			surveyMenuItem.setImage(ImagesPalette.TOOL_24_SURVEY.getImage());
			surveyMenuItem.setText("Usage survey");
			surveyMenuItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					XctungPlugin.executeCommand("com.pelviza.xctung.commands.usageSurvey");
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent event) {}
			});
		}

		if (ENABLE_HELP_ABOUT) {

			new MenuItem(menu, SWT.SEPARATOR);
			MenuItem aboutMenuItem = new MenuItem(menu, SWT.PUSH);
			aboutMenuItem.setImage(ImagesPalette.TOOL_24_ABOUT.getImage());
			// The '&' marks A as the mnemonic of the About label.
			aboutMenuItem.setText(NLS.bind("&About {0}", appName));
			aboutMenuItem.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					XctungPlugin.executeCommand("com.pelviza.xctung.commands.aboutXCTU");
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent event) {}
			});
		}
	}
}
