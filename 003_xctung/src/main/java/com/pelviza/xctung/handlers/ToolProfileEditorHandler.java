/*
 * Runs openProfileEditorBlocking on the plugin's tools manager when the command executes.
 */
package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.e4.core.di.annotations.Execute;

public class ToolProfileEditorHandler {

	@Execute
	public void execute() {
		XctungPlugin.getDefault().getToolsManager().openProfileEditorBlocking();
	}
}
