package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler that is called when the user selects the 'Serial Console' tool from
 * the menu.
 */
public class ToolSerialConsoleHandler {

	/**
	 * Runs when the command fires; the plugin's tools manager opens the console.
	 */
	@Execute
	public void execute() {
		XctungPlugin.getDefault().getToolsManager().openSerialConsole();
	}
}
