/*
 * Opens the Tic Tac Toe dialog, or brings the already open one to the front instead of creating a
 * second.
 */
package com.pelviza.xctung.extrafeatures.handlers;

import com.pelviza.xctung.extrafeatures.tictactoe.TicTacToe;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class TicTacToeHandler {

	private TicTacToe ticTacToeDialog;

	private Shell parentShell;
	
	@Execute
	public void execute() {
		if (ticTacToeDialog == null || ticTacToeDialog.getShell() == null) {
			// The dialog has closed, so the previous parent shell is disposed before a new one
			// replaces it.
			if (parentShell != null) {
				parentShell.dispose();
			}
			parentShell = new Shell();
			ticTacToeDialog = new TicTacToe(parentShell);
			ticTacToeDialog.open();
		} else {
			//Make the "Tic Tac Toe" dialog active
			ticTacToeDialog.getShell().setActive();
			ticTacToeDialog.getShell().setFocus();
		}
	}

}
