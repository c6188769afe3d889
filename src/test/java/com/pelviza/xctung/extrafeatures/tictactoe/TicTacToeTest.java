/*
 * Opens the tic-tac-toe dialog over a parent shell and finds its nine cell labels and its message
 * label among the widgets. The tests fire mouse-up events on cells and read which cells show
 * marks, checking that a game always ends, that the computer blocks, and that it still moves when
 * the usual cell is taken.
 */
package com.pelviza.xctung.extrafeatures.tictactoe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plays tic-tac-toe against the computer through the game dialog, clicking its cells.
 */
class TicTacToeTest {

	private Display display;
	private Shell parent;
	private TicTacToe game;
	/**
	 * Indexed [row][col]; collect fills it from each label's Position data.
	 */
	private Label[][] cells = new Label[3][3];
	private Label message;

	@BeforeEach
	void openGame() {
		display = Display.getDefault();
		parent = new Shell(display);
		parent.setSize(400, 400);
		parent.open();
		parent.forceActive();
		game = new TicTacToe(parent);
		// With blocking off, open returns at once, so the test can click while the dialog stays
		// open.
		game.setBlockOnOpen(false);
		game.open();
		// The widgets are only found after open, once the dialog's shell has been created.
		collect(game.getShell());
	}

	@AfterEach
	void close() {
		game.close();
		parent.dispose();
	}

	private void collect(Composite composite) {
		for (Control control : composite.getChildren()) {
			if (control instanceof Label && control.getData() instanceof TicTacToe.Position) {
				TicTacToe.Position position = (TicTacToe.Position) control.getData();
				cells[position.row][position.col] = (Label) control;
			} else if (control instanceof Label && (control.getStyle() & SWT.WRAP) != 0)
				message = (Label) control;
			else if (control instanceof Composite)
				collect((Composite) control);
		}
	}

	private void click(int row, int col) {
		// notifyListeners runs the cell's mouse-up listeners right away, so the computer's answer
		// is already shown when click returns.
		cells[row][col].notifyListeners(SWT.MouseUp, new Event());
	}

	/** A cell holds a mark when it shows a game icon instead of the 1x1 empty image. */
	private boolean marked(int row, int col) {
		return cells[row][col].getImage().getBounds().width > 1;
	}

	@Test
	void gameEndsWithAResult() {
		// Cell i is at row i / 3 and column i % 3; for example i = 5 gives (1, 2). Clicking stops
		// once the message shows a result.
		for (int i = 0; i < 9 && message.getText().isEmpty(); i++) {
			if (!marked(i / 3, i % 3))
				click(i / 3, i % 3);
		}
		assertTrue(message.getText().equals("The game is Tied.") || message.getText().endsWith("won the game."), message.getText());
	}

	@Test
	void computerBlocksTwoInARow() {
		click(1, 1);
		// If the computer answered the centre with (0,0), the user's (1,1) and (2,0) threaten
		// (0,2). Otherwise the user's (1,1) and (0,0) threaten (2,2).
		if (marked(0, 0)) {
			click(2, 0);
			assertTrue(marked(0, 2));
		} else {
			click(0, 0);
			assertTrue(marked(2, 2));
		}
	}

	@Test
	void computerPlaysOnWhenNoCellNextToTheUsersIsFree() {
		// The computer answers (0,0), (1,1) and (1,2); the last click (0,2) then has no free
		// neighbour, while (2,0) and (2,1) are still free.
		click(0, 1);
		click(1, 0);
		click(2, 2);
		click(0, 2);
		int marks = 0;
		for (int i = 0; i < 9; i++)
			marks += marked(i / 3, i % 3) ? 1 : 0;
		// Four user clicks and four computer answers give eight marks; seven would mean the
		// computer skipped its last move.
		assertEquals(8, marks);
	}
}
