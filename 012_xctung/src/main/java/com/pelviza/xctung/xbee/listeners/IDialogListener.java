package com.pelviza.xctung.xbee.listeners;

/**
 * This interface defines all the dialogs to be shown to the user from the core library.
 * <p>Implement this so top level application can show the dialogs in the proper parent shell.
 */
public interface IDialogListener {
	public void showError(String title, String message);
	public void showInformation(String title, String message);
	public boolean showQuestion(String title, String message);
	/**
	 * This overload lets the caller choose which answer is preselected.
	 */
	public boolean showQuestion(String title, String message, boolean defaultAnswer);
	public boolean[] showDontShowAgainQuestion(String dialogID,	String message);
	public boolean showModemUpdateUsbDialog(boolean showWarningMessage);
	/**
	 * defaultIndex is meant as an index into buttonLabels, so it should stay within that array's
	 * bounds.
	 */
	public int showDialog(String title, String message, String dialogID,
				int dialogType, String[] buttonLabels, int defaultIndex);
	
	public int[] showDialogWithCheckbox(String title, String message, String checkBoxMessage,
			String dialogID, int dialogType, String[] buttonLabels, int defaultIndex);

}
