package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler that is called when the user selects the 'Console Session' tool from
 * the menu.
 */
public class ToolConsoleSessionHandler{

	/**
	 * Runs when the command fires; the plugin's tools manager opens the session.
	 */
	@Execute
	public void execute(){
		XctungPlugin.getDefault().getToolsManager().openConsoleSession();
	}
}
