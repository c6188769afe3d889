package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Handler that is called when the user selects the 'Throughput' tool from the
 * menu.
 */
public class ToolThroughputHandler{

	/**
	 * Runs when the command fires; the tools manager's blocking variant opens the tool.
	 */
	@Execute
	public void execute(){
		XctungPlugin.getDefault().getToolsManager().openThroughputBlocking();
	}
}
