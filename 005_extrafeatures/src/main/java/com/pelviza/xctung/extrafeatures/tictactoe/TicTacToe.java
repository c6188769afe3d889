package com.pelviza.xctung.extrafeatures.tictactoe;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TicTacToe extends Dialog {

	//Constants
	private static final int DIALOG_WIDTH = 200;
	private static final int DIALOG_HEIGHT = 240;
	private static final String DIALOG_TITLE = "Tic Tac Toe";
	
	private static final int EMPTY = 0;
	private static final int USER = 1;
	private static final int SYSTEM = 2;
	
	private static final String USER_ICON = "cross.png";
	private static final String SYSTEM_ICON = "circle.png";
	private static final String TABLE_IMG = "table.png";
	
	//Two-dimensional board
	private int[][] board;
	//Two-dimensional label array used to control the UI in tic-tac-toe board
	private Label[][] cells;
	//Game finish
	private boolean gameFinished;
	//Keep the winner of the game
	private int winner;
	//Keep user's last selected position
	private Position posUserSelected;
	
	//Widgets
	private Label lblMessage;
	
	//Images and font
	private Image imgSystem;
	private Image imgUser;
	private Image imgEmpty;
	private Image imgTable;
	private Font fntMsgText;
	
	
	/**
	 * Sets the behavior of the dialog.
	 * 
	 * @param parentShell the parentShell.
	 */
	public TicTacToe(Shell parentShell) {
		super(parentShell);
		int shellStyle = SWT.TITLE | SWT.BORDER | SWT.CLOSE;
		setShellStyle(shellStyle);
		
		// Runs before createDialogArea, while lblMessage is still null; this is why init checks
		// it.
		init();
		cells = new Label[3][3];
	}
	
	/**
	 * Configure dialog's UI.
	 * 
	 * @param newShell the newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		UIComponentsPlugin.centerAndResizeDialog(UIComponentsPlugin.getStandardDisplay().getActiveShell(), newShell, DIALOG_WIDTH, DIALOG_HEIGHT);
		newShell.setText(DIALOG_TITLE);
	}
	
	/**
	 * Set's the dialog's resize capability.
	 * 
	 * @return isResizable true if the dialog is resizable, false otherwise
	 */
	@Override
	protected boolean isResizable() {
		return false;
	}
	
	
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Shrinks the shell to its content after the centring size set in configureShell.
		getShell().pack();
	}
	
	
	/**
	 * Retrieve the dialogu area.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		
		//Set the background color of the composite
		parent.setBackground(UIComponentsPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_WHITE));
		// Children inherit the white background, so labels stay clear over the table image.
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Composite composite = new Composite(parent, SWT.NONE);
		// One layout data object is shared by all nine cells. Together with the equal-width
		// three-column grid it gives a uniform board.
		GridData matSqDim = new GridData(GridData.CENTER, GridData.CENTER, true, true);
		matSqDim.widthHint = 100;
		matSqDim.heightHint = 100;
		GridLayout grdLayoutBoard = new GridLayout(3, true);
		composite.setLayout(grdLayoutBoard);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		//Font and images
		fntMsgText = new Font(getShell().getDisplay(), new FontData("Arial", 10, SWT.BOLD));
		imgSystem = loadImage(SYSTEM_ICON);
		imgUser = loadImage(USER_ICON);
		// A blank 1x1 image keeps every label image non-null, and fillBoard finds unmarked cells
		// by comparing against this exact instance.
		imgEmpty = new Image(getShell().getDisplay(), 1, 1);
		imgTable = loadImage(TABLE_IMG);
		composite.setBackgroundImage(imgTable);
		
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				cells[row][col] = new Label(composite, SWT.NONE);
				cells[row][col].setLayoutData(matSqDim);
				cells[row][col].setAlignment(SWT.CENTER);
				cells[row][col].setData(new Position(row, col));
				cells[row][col].setImage(imgEmpty);
				
				cells[row][col].addMouseListener(new MouseAdapter() {
					@Override
					public void mouseUp(MouseEvent e) {
						Label lblSource = (Label) e.widget;
						Position position = (Position) lblSource.getData();
						onCellSelected(position);
					}
				});
			}
		}
		
		//Show messages in the label
		lblMessage = new Label(parent, SWT.WRAP);
		lblMessage.setFont(fntMsgText);
		lblMessage.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
		lblMessage.setText("");
		lblMessage.setAlignment(SWT.CENTER);
		
		GridData gridData = new GridData(GridData.CENTER, GridData.CENTER, true, true);
		gridData.minimumWidth = 200;
		lblMessage.setLayoutData(gridData);
		
		return composite;
	}
	
	
	private Image loadImage(String name) {
		InputStream stream = TicTacToe.class.getResourceAsStream(name);
		try {
			return new Image(getShell().getDisplay(), stream);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					//Ignore
				}
			}
		}
	}
	
	
	@Override
	protected void handleShellCloseEvent() {
		cancelPressed();
	}
	
	
	/**
	 * Constructor for the button bar.
	 * 
	 * @param parent the parent
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		Label lblSeparator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		lblSeparator.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		Composite buttonsComposite = new Composite(parent, SWT.NONE);
		GridLayout grdLayoutButtonBar = new GridLayout(2, false);
		//Change button bar position
		grdLayoutButtonBar.marginLeft = 0;
		grdLayoutButtonBar.marginTop = 0;
		buttonsComposite.setLayout(grdLayoutButtonBar);
		buttonsComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, true));
		
		//Create buttons for the dialog
		//Play Again!
		Button btnContinue = new Button(buttonsComposite, SWT.NONE);
		btnContinue.setText("Play Again!");
		setButtonLayoutData(btnContinue);
		btnContinue.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clears the model first, then repaints the cells from it.
				init();
				fillBoard();
			}
		});
		
		//Close
		Button btnCloseDialog = new Button(buttonsComposite, SWT.NONE);
		btnCloseDialog.setText("Close");
		setButtonLayoutData(btnCloseDialog);
		// Sends the Close button through buttonPressed(CANCEL), so cancelPressed runs and frees
		// the images and font.
		btnCloseDialog.setData(new Integer(CANCEL));
		btnCloseDialog.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				buttonPressed(((Integer) e.widget.getData()).intValue());
			}
		});
		
		return buttonsComposite;
	}
	
	/**
	 * No button creation for the button bar.
	 * 
	 * @param parent the parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		//Do nothing
	}
	
	
	@Override
	protected void cancelPressed() {
		// Widgets are closed first. Images and font are disposed only after nothing can draw with
		// them any more.
		super.cancelPressed();
		
		//Destroy the images
		if (imgSystem != null) {
			imgSystem.dispose();
		}
		if (imgUser != null) {
			imgUser.dispose();
		}
		if (imgEmpty != null) {
			imgEmpty.dispose();
		}
		if (imgTable != null) {
			imgTable.dispose();
		}
		//Destroy created font
		if (fntMsgText != null) {
			fntMsgText.dispose();
		}
	}
	
	
	/**
	 * Initialize the game with empty values. 
	 */
	private void init() {
		//Create a three-by-three board and fill it with empty values
		board = new int[3][3];
		for (int i = 0; i < 3; i++) {
			Arrays.fill(board[i], EMPTY);
		}
		gameFinished = false;
		posUserSelected = null;
		winner = EMPTY;
		
		if (lblMessage != null) {
			lblMessage.setText("");
		}
	}
	
	
	/**
	 * Fill the board with images based on the board structure. 
	 */
	private void fillBoard() {
		//Change the UI based on the two-dimensional array
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				// Cells that already show a mark are left alone. After init the board is all
				// EMPTY, so Play Again resets every cell to imgEmpty.
				if (board[i][j] != EMPTY && cells[i][j].getImage() != imgEmpty) {
					continue;
				}
				
				//Set the image of the label based on the value
				cells[i][j].setImage((board[i][j] == USER) ? imgUser : board[i][j] == SYSTEM ? imgSystem : imgEmpty);
			}
		}
	}
	
	
	/**
	 * Keeps the statistics of the user and system played cells 
	 * @param statistics
	 * @param board
	 * @param x
	 * @param y
	 */
	private void populateStat(Statistics statistics, int[][] board, int x, int y) {
		//First check if the row and col are User icon
		if (board[x][y] == USER) {
			statistics.userCells++;
		} else if (board[x][y] == SYSTEM) {
			statistics.systemCells++;
		} else {
			statistics.listAvailPos.add(new Position(x, y));
		}
	}
	
	
	/**
	 * Returns the 8 possible statistics. Columns, rows and diagonals. 
	 * @param board
	 * @return
	 */
	private List<Statistics> prepareStatistics(int[][] board) {
		// Eight lines, in this order: three rows, three columns, then both diagonals.
		// placeSystemIcon depends on this order for ties.
		List<Statistics> statsList = new ArrayList<Statistics>(8);
		int row;
		int col;
		
		//Create list of possible "Three-in-row" cases
		//Three-in-row (rows) cases
		for (int i = 0; i < 3; i++) {
			Statistics statistics = new Statistics();
			row = i;
			
			for (int j = 0; j < 3; j++) {
				populateStat(statistics, board, row, j);
			}
			statsList.add(statistics);
		}
		
		//Three-in-row (cols) cases
		for (int i = 0; i < 3; i++) {
			Statistics statistics = new Statistics();
			col = i;
			
			for (int j = 0; j < 3; j++) {
				populateStat(statistics, board, j, col);
			}
			statsList.add(statistics);
		}
		
		//Three-in-row (diagonal) cases
		for (int i = 1; i <=2; i++) {
			Statistics statistics = new Statistics();
			if (i == 1) {
				//Diagonal - top left to bottom right
				for (int j = 0; j < 3; j++) {
					populateStat(statistics, board, j, j);
				}
			} else {
				//Diagonal - top right to bottom left
				for (int j = 0, z = 2; j < 3; j++, z--) {
					populateStat(statistics, board, j, z);
				}
			}
			statsList.add(statistics);
		}
		
		return statsList;
	}
	
	
	/**
	 * Check if the game is over. 
	 * @param data
	 * @return
	 */
	private boolean isBoardOver(List<Statistics> data) {
		//Check if someone won...
		gameFinished = true;
		
		for (Statistics statistics : data) {
			if (statistics.userCells == 3 || statistics.systemCells == 3) {
				// Also stores the winner in the field that onCellSelected reads. Only init resets
				// it.
				winner = (statistics.userCells == 3) ? USER : statistics.systemCells == 3 ? SYSTEM : EMPTY;
				break;
			}
		}
		
		//Check if the game finished...
		if (winner == EMPTY) { //No one won...
			for (int[] row : board) {
				for (int value : row) {
					if (value == EMPTY) {
						gameFinished = false;
					}
				}
			}
		}
		
		return gameFinished;
	}
	
	
	/**
	 * Find possible the cells around of user's selected cell 
	 * @param posUserSelected
	 * @return
	 */
	private List<Position> findAvailPosAround(Position posUserSelected) {
		List<Position> listPossiblePos = new ArrayList<Position>();
		
		for (int x = -1; x <= 1; x++) {
			for (int y = -1; y <= 1; y++) {
				int row = posUserSelected.row + x;
				int col = posUserSelected.col + y;
				if ((row >= 0 && row <= 2) && (col >= 0 && col <= 2) && (row != posUserSelected.row || col != posUserSelected.col) && board[row][col] == EMPTY) {
					listPossiblePos.add(new Position(row, col));
				}
			}
		}
		
		return listPossiblePos;
	}
	
	
	/**
	 * Find the best cell to place the icon 
	 * @param listPossiblePos
	 * @return
	 */
	private Position findBestPosToPlace(List<Position> listPossiblePos) {
		//First create a copy of board
		int[][] tempBoard = new int[3][];
		for (int i = 0; i < board.length; i++) {
			// Rows are shared with board, not copied, so each trial mark below lands on the live
			// board and must be undone before the next candidate.
			tempBoard[i] = board[i];
		}
		
		//Find the best cell to place the icon
		Map<Statistics, Position> listPossibleCells = new LinkedHashMap<Statistics, Position>();
		StatisticsComparator comparator = new StatisticsComparator();
		
		for (Position position : listPossiblePos) {
			tempBoard[position.row][position.col] = SYSTEM;
			
			List<Statistics> data = prepareStatistics(tempBoard);
			Collections.sort(data, comparator);
			
			//Add it to list of possible cells
			listPossibleCells.put(data.get(0), position);
			
			//Reset
			tempBoard[position.row][position.col] = EMPTY;
		}
		
		//Sort the list of possible cells in descending order 
		List<Statistics> listPossibleCellsList = new ArrayList<Statistics>(listPossibleCells.keySet());
		Collections.sort(listPossibleCellsList, comparator);
		
		return listPossibleCells.get(listPossibleCellsList.get(0));
	}
	
	
	/**
	 * Place the system icon to the board 
	 * @param data
	 */
	private void placeSystemIcon(List<Statistics> data) {
		Position posToPlace = null;
		for (Statistics statistics : data) {
			// Looks for any line with two marks of one side and a free cell, so the system either
			// completes or blocks. A line with two system marks and one user mark has no free cell
			// and is skipped.
			if ((statistics.systemCells == 2 || statistics.userCells == 2) && statistics.listAvailPos.size() > 0) {
				posToPlace = statistics.listAvailPos.get(0);
				
				/* Note:
				 * It's important that "If System can win, it must win it." 
				 * So we check the system cells first, and if there are two then it will choose, else user. 
				 * Give the system winning more priority.
				 */
				if (statistics.systemCells == 2) {
					// A winning line ends the search; a blocking line is kept but later lines may
					// replace it, so the last blocking line in row, column, diagonal order is
					// used.
					break;
				}
			}
		}
		
		// With no line to win or block, the system plays next to the user's last cell. For
		// example, after (0,0) the candidates are (0,1), (1,0) and (1,1) if empty.
		if (posToPlace == null) {
			//System cannot win and even block the user
			List<Position> listPossiblePos = findAvailPosAround(posUserSelected);
			//No free neighbour: any free cell is a candidate
			if (listPossiblePos.isEmpty()) {
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						if (board[i][j] == EMPTY) {
							listPossiblePos.add(new Position(i, j));
						}
					}
				}
			}
			posToPlace = findBestPosToPlace(listPossiblePos);
		}
		
		board[posToPlace.row][posToPlace.col] = SYSTEM;
	}
	
	
	/**
	 * Fill and validate the board with the icons. 
	 */
	private void fillAndValidateBoard() {
		List<Statistics> data;
		
		//Fill user's cell
		board[posUserSelected.row][posUserSelected.col] = USER;
		fillBoard();
		
		//Validates board
		data = prepareStatistics(board);

		// The system moves only if the user's move did not end the game; the board is then checked
		// again and repainted.
		if (!isBoardOver(data)) {
			//Place the System's icon
			placeSystemIcon(data);
			
			//Validate board
			data = prepareStatistics(board);
			fillBoard();
			
			if (isBoardOver(data)) {
				return;
			}
		} else {
			return;
		}
	}
	
	
	/**
	 * Fills the board with user's selected cell.
	 * @param position
	 */
	private void onCellSelected(Position position) {
		// Clicks on taken cells, or after the game has ended, do nothing.
		if (board[position.row][position.col] != EMPTY || gameFinished) {
			return;
		}
		
		//Keep user's position for future decision
		posUserSelected = position;
		fillAndValidateBoard();
		
		if (gameFinished) {
			if (winner == EMPTY) {
				lblMessage.setText("The game is Tied.");
			} else {
				lblMessage.setText((winner == SYSTEM) ? "System won the game." : "You won the game.");
			}
		}
	}
	
	
	/**************************************************************************
	 Helpers and Comparator classes
	 **************************************************************************/
	
	/**
	 * 
	 * Helper class. 
	 *
	 */
	class Position {
		/**
		 * Defaults to (0,0) when built without arguments.
		 */
		public int row = 0;
		public int col = 0;
		
		public Position() {
		}
		
		public Position(int row, int col) {
			this.row = row;
			this.col = col;
		}
		
		@Override
		public String toString() {
			return new StringBuilder("(").append(row).append(", ").append(col).append(")").toString();
		}
	}
	
	/**
	 * 
	 * Helper class. 
	 * 
	 *
	 */
	class Statistics {
		public int userCells = 0;
		public int systemCells = 0;
		public List<Position> listAvailPos = new ArrayList<TicTacToe.Position>(3);
		
		@Override
		public String toString() {
			return new StringBuilder("\n[").append("listAvailPos=")
					.append(listAvailPos).append(", ").append("systemCells=")
					.append(systemCells).append(", ").append("userCells=")
					.append(userCells).append("]").toString();
		}
	}
	
	class StatisticsComparator implements Comparator<Statistics> {
		@Override
		public int compare(Statistics stat1, Statistics stat2) {
			// Returns 1 (stat1 after stat2) when stat2 has more system marks and still a free
			// cell, or the same system count and more free cells; -1 in the mirrored case; 0
			// otherwise. The stable sort then keeps the rest in their order.
			if ((stat2.systemCells > stat1.systemCells && stat2.listAvailPos.size() > 0) ||
					(stat2.systemCells == stat1.systemCells && stat2.listAvailPos.size() > stat1.listAvailPos.size())) {
				return 1;
			} else if ((stat1.systemCells > stat2.systemCells && stat1.listAvailPos.size() > 0) ||
					(stat1.systemCells == stat2.systemCells && stat1.listAvailPos.size() > stat2.listAvailPos.size())) {
				return -1;
			} else {
				return 0;
			}
		}
	}
	
}
