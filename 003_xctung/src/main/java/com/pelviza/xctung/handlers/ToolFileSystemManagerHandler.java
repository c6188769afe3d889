/*
 * Asks the plugin's tools manager to open the file system manager when run.
 */
package com.pelviza.xctung.handlers;

import com.pelviza.xctung.XctungPlugin;

import org.eclipse.e4.core.di.annotations.Execute;

public class ToolFileSystemManagerHandler {

	@Execute
	public void execute() {
		XctungPlugin.getDefault().getToolsManager().openFileSystemManager();
	}
}
