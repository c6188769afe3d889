package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler that is called when the user selects the 'MicroPython Terminal' tool from
 * the menu.
 */
public class ToolMicroPythonTerminalHandler{

	/**
	 * Runs when the command fires; the plugin's tools manager opens the MicroPython console.
	 */
	@Execute
	public void execute(){
		XctungPlugin.getDefault().getToolsManager().openMicroPythonConsole();
	}
}
