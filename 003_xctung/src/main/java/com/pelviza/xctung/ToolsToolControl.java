/*
 * Builds one drop-down toolbar button whose pop-up menu lists the enabled tools and hands each
 * choice to a shared ToolsManager. The framework calls createControls after construction. It lays
 * out a margin-free composite for the toolbar, attaches a listener that places and shows the menu,
 * and then fills the menu with one push item per enabled feature flag. Every item listener shares
 * the toolsManager field, which is looked up from the plugin on the first click and reused
 * afterwards.
 */
package com.pelviza.xctung;

import com.pelviza.xctung.managers.ToolsManager;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import javax.annotation.PostConstruct;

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
 * Creates and manages the Tools toolbar control button. Provides the 'Tools' 
 * menu that allows accessing all the available XCTU tools.
 */
public class ToolsToolControl implements ApplicationCustomization {
	
	// Variables.
	ToolBar toolBar;
	
	/**
	 * Pop-up menu holding the tool entries. It is assigned after the button's listener is
	 * registered, which works because the listener reads it only at click time. It stays null when
	 * ENABLE_TOOLS is off.
	 */
	Menu menu;
	
	/**
	 * Fetched from the plugin singleton on the first menu selection and then shared by every
	 * item's listener; null until one of them has run.
	 */
	private ToolsManager toolsManager;
	
	/**
	 * Creates the control used to populate the toolbar.
	 * 
	 * @param parent The parent composite.
	 */
	@PostConstruct
	public void createControls(Composite parent) {
		
		// ENABLE_TOOLS and the per-tool flags below are inherited from ApplicationCustomization,
		// since the class extends nothing else. With tools disabled the method returns before
		// creating any widget, so neither the button nor the menu exists.
		if (!ENABLE_TOOLS) return;
		
		Composite topLevel = new Composite(parent, SWT.NONE);
		// A one-column grid with zero margins and zero vertical spacing keeps the toolbar flush
		// against the parent area instead of padded by GridLayout's default margins.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 0;
		topLevel.setLayout(gridLayout);
		
		toolBar = new ToolBar(topLevel, SWT.FLAT | SWT.HORIZONTAL);
				
		// The DROP_DOWN style gives the item both a button body and an arrow. Both raise
		// widgetSelected, and event.detail tells them apart, so either part opens the same menu.
		ToolItem toolItem = new ToolItem(toolBar, SWT.DROP_DOWN);
		toolItem.setImage(ImagesPalette.TOOL_32_TOOLS.getImage());
		toolItem.setToolTipText("Tools");

		toolItem.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				
				// allow popup menu for drop-down
				Point displayPoint = null;
				// For an arrow click, event.x and event.y give the click point in toolbar
				// coordinates, so the menu opens right where the arrow was pressed.
				if (event.detail == SWT.ARROW) {
					displayPoint = new Point(event.x, event.y);
				} else {
					// place the menu below the tool item
					displayPoint = new Point(((ToolItem)event.getSource()).getBounds().x, ((ToolItem)event.getSource()).getBounds().y + ((ToolItem)event.getSource()).getBounds().height);
				}
				// For a click on the body, the point is the item's bottom-left corner: bounds x=4,
				// y=2, height=40 give (4, 42). Mapping with a null target converts those toolbar
				// coordinates to display coordinates, which Menu.setLocation requires; without it
				// the menu would appear near the screen's top-left corner.
				displayPoint = XctungPlugin.getStandardDisplay().map(toolBar, null, displayPoint);
				menu.setLocation(displayPoint);
				menu.setVisible(true);
			}
			// Default selection is ignored, so only widgetSelected opens the menu.
			public void widgetDefaultSelected(SelectionEvent event) {}
		});
				
		
		// Parented on the shell with POP_UP style so it can be shown anywhere on screen. Items are
		// appended in the order of the blocks below, and a disabled flag simply leaves its entry
		// out, so with every per-tool flag off the button opens an empty menu.
		menu = new Menu(parent.getShell(), SWT.POP_UP);

		if (ENABLE_TOOLS_FRAMES_GENERATOR) {
			MenuItem  framesGeneratorMenuItem = new MenuItem(menu, SWT.PUSH);
			framesGeneratorMenuItem.setImage(ImagesPalette.TOOL_24_FRAMES_GENERATOR.getImage());
			framesGeneratorMenuItem.setText("Frames Generator");
			framesGeneratorMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					// Lazy lookup: whichever item is clicked first fetches the manager from the
					// plugin singleton and caches it in the field, and later clicks reuse it. Each
					// block below repeats this null check because any of them may be the first one
					// selected.
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openFramesGenerator();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}	
		
		if (ENABLE_TOOLS_FRAMES_INTERPRETER) {
			MenuItem  framesInterpreterMenuItem = new MenuItem(menu, SWT.PUSH);
			framesInterpreterMenuItem.setImage(ImagesPalette.TOOL_24_FRAMES_INTERPRETER.getImage());
			framesInterpreterMenuItem.setText("Frames Interpreter");
			framesInterpreterMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openFramesInterpreter();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
		
		// Like the others, this entry only forwards to the manager; whatever the Blocking variant
		// does happens inside the selection callback.
		if (ENABLE_TOOLS_XBEE_RECOVERY) {
			MenuItem  xbeeRecoveryMenuItem = new MenuItem(menu, SWT.PUSH);
			xbeeRecoveryMenuItem.setImage(ImagesPalette.TOOL_24_RECOVERY.getImage());
			xbeeRecoveryMenuItem.setText("XBee Recovery");
			xbeeRecoveryMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openXBeeRecoveryBlocking();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
		
		// The "Load Console Session" label maps to openConsoleSession, so search by method name
		// rather than label when tracing this entry.
		if (ENABLE_TOOLS_LOAD_CONSOLE_SESSION) {
			MenuItem  loadConsoleSessionMenuItem = new MenuItem(menu, SWT.PUSH);
			loadConsoleSessionMenuItem.setImage(ImagesPalette.TOOL_24_LOAD_SESSION.getImage());
			loadConsoleSessionMenuItem.setText("Load Console Session");
			loadConsoleSessionMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openConsoleSession();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
		
		if (ENABLE_TOOLS_RANGE_TEST) {
			MenuItem  rangeTestMenuItem = new MenuItem(menu, SWT.PUSH);
			rangeTestMenuItem.setImage(ImagesPalette.TOOL_24_RANGE_TEST.getImage());
			rangeTestMenuItem.setText("Range Test");
			rangeTestMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openRangeTestBlocking();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
		
		if (ENABLE_TOOLS_FIRMWARE_EXPLORER) {
			MenuItem  firmwareExplorerMenuItem = new MenuItem(menu, SWT.PUSH);
			firmwareExplorerMenuItem.setImage(ImagesPalette.TOOL_24_FIRMWARE_EXPLORER.getImage());
			firmwareExplorerMenuItem.setText("Firmware Explorer");
			firmwareExplorerMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openFirmwareExplorer();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
		
		// The Serial Console entry uses the RAW_CONSOLE image rather than an image named after the
		// label.
		if (ENABLE_TOOLS_SERIAL_CONSOLE) {
			MenuItem  serialConsoleMenuItem = new MenuItem(menu, SWT.PUSH);
			serialConsoleMenuItem.setImage(ImagesPalette.TOOL_24_RAW_CONSOLE.getImage());
			serialConsoleMenuItem.setText("Serial Console");
			serialConsoleMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openSerialConsole();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
		
		if (ENABLE_TOOLS_SPECTRUM_ANALYZER) {
			MenuItem  spectrumAnalyzerMenuItem = new MenuItem(menu, SWT.PUSH);
			spectrumAnalyzerMenuItem.setImage(ImagesPalette.TOOL_24_SPECTRUM_ANALYZER.getImage());
			spectrumAnalyzerMenuItem.setText("Spectrum Analyzer");
			spectrumAnalyzerMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openSpectrumAnalyzerBlocking();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
		
		if (ENABLE_TOOLS_THROUGHPUT) {
			MenuItem  throughputMenuItem = new MenuItem(menu, SWT.PUSH);
			throughputMenuItem.setImage(ImagesPalette.TOOL_24_THROUGHPUT.getImage());
			throughputMenuItem.setText("Throughput");
			throughputMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openThroughputBlocking();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
		
		// The label reads "MicroPython Terminal" while the flag, image and manager method use
		// console naming.
		if (ENABLE_TOOLS_MICROPYTHON_CONSOLE) {
			MenuItem  micropythonConsoleMenuItem = new MenuItem(menu, SWT.PUSH);
			micropythonConsoleMenuItem.setImage(ImagesPalette.TOOL_24_MICROPYTHON_CONSOLE.getImage());
			micropythonConsoleMenuItem.setText("MicroPython Terminal");
			micropythonConsoleMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openMicroPythonConsole();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
		
		if (ENABLE_TOOLS_FILESYSTEM_MANAGER) {
			MenuItem  filesystemManagerMenuItem = new MenuItem(menu, SWT.PUSH);
			filesystemManagerMenuItem.setImage(ImagesPalette.TOOL_24_FILESYSTEM_MANAGER.getImage());
			filesystemManagerMenuItem.setText("File System Manager");
			filesystemManagerMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openFileSystemManager();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
		
		// This is the last block, so when its flag is on, Profile Editor is always the bottom
		// entry of the menu.
		if (ENABLE_TOOLS_PROFILE_EDITOR) {
			MenuItem  profileEditorMenuItem = new MenuItem(menu, SWT.PUSH);
			profileEditorMenuItem.setImage(ImagesPalette.TOOL_24_PROFILE_EDITOR.getImage());
			profileEditorMenuItem.setText("Profile Editor");
			profileEditorMenuItem.addSelectionListener(new SelectionListener() {				
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					if (toolsManager == null) toolsManager = XctungPlugin.getDefault().getToolsManager();
			    	toolsManager.openProfileEditorBlocking();
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
			});
		}
	}

}
