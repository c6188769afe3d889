package com.pelviza.xctung.uicomponents;

import com.pelviza.xctung.uicomponents.preferences.AppearancePreferencesManager;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
* Plugin implementation.
* 
*
*/
public class UIComponentsPlugin extends AbstractUIPlugin  implements BundleActivator {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.pelviza.xctung.uicomponents"; //$NON-NLS-1$

	// Constant that defines the ID of the data plugin
	public static final String DATA_PLUGIN_ID = "com.pelviza.xctung.data"; //$NON-NLS-1$
	
	//The customization file name
	private static final String CUSTOMIZATION_FILE = "customization.txt";
	
	// The operating systems
	private static final String PLATFORM_WINDOWS = "WINDOWS";
	private static final String PLATFORM_LINUX = "LINUX";
	private static final String PLATFORM_MACOS = "MAC OS";

	// Property to retrieve the operating system.
	private static final String PROPERTY_NAME = "os.name"; //$NON-NLS-1$
	
	// the shared instance
	private static UIComponentsPlugin plugin;
	
    // current context
    private static BundleContext context;
    
    // default font
    private String defaultFontName = null;
    
    /**
     * Holds the answer from the last openQuestion call. It is shared by all callers and is written
     * on the UI thread.
     */
    static boolean questionAnswer = false;
    
    private Cursor handCursor;
	
	/**
	 * The constructor.
	 */
	public UIComponentsPlugin() {
	}
	
    /**
     * Null before start and after stop.
     */
    static BundleContext getContext() {
        return context;
    };

	/**
	 * Publishes the context and the shared instance. Until this runs, getDefault and getContext
	 * return null.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		UIComponentsPlugin.context = context;
		// Store this plugin as the default plugin
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		UIComponentsPlugin.context = null;
		// Store the default plugin
		plugin = null;
		super.stop(context);
	}
	

	/**
	 * Returns the shared instance.
	 */
	public static UIComponentsPlugin getDefault() {
		// Null outside start/stop, so the preference getters that go through it need the bundle
		// started.
		return plugin;
	}
	
	/**
	* Returns the standard display to be used. The method first checks, if
	* the thread calling this method has an associated disaply. If so, this
	* display is returned. Otherwise the method returns the default display.
	*/
	public static Display getStandardDisplay() {
		// getCurrent is non-null only on a UI thread. Other threads fall back to the default
		// display.
		Display display;
		display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();
		return display;
	}
	
	/**
	 * Centers a dialog and changes its size.
	 * 
	 * @param parent
	 *            Dialog to use as a reference
	 * @param dialog
	 *            Dialog to be centered with respect to the reference
	 * @param dialogWidth
	 *            New width of the dialog
	 * @param dialogHeight
	 *            New height of the dialog
	 */
	public static void centerAndResizeDialog(Shell parent, Shell dialog,
			int dialogWidth, int dialogHeight) {

		// A null parent means the main shell found by getXCTUShell is used.
		if(parent == null)
			parent = UIComponentsPlugin.getXCTUShell();
		
		// Get the size of the dialog and the location
		Point dialogSize = parent.getSize();
		Point parentLocation = parent.getLocation();

		// Calculate the x-axis location
		int x = (dialogSize.x - dialogWidth) / 2 + parentLocation.x;
		// Parent 800x600 at (100,50) and a 400x300 dialog give (300,200). A dialog larger than the
		// parent gets a negative offset and overhangs both sides equally.
		int y = (dialogSize.y - dialogHeight) / 2 + parentLocation.y;

		// Set the new size of the dialog
		dialog.setSize(dialogWidth, dialogHeight);
		// Set the new location
		dialog.setLocation(x, y);
	}
	
	/**
	 * Centers a dialog.
	 * 
	 * @param parent
	 *            Dialog to use as a reference
	 * @param dialog
	 *            Dialog to be centered with respect to the reference
	 */
	public static void centerDialog(Shell parent, Shell dialog) {

		if(parent == null)
			parent = UIComponentsPlugin.getXCTUShell();
		
		// Get the size of the dialog and the location
		Point dialogSize = parent.getSize();
		Point parentLocation = parent.getLocation();

		// Get dialog size
		Point tableDialogSize = dialog.getSize();

		// Compute location
		int x = (dialogSize.x - tableDialogSize.x) / 2 + parentLocation.x;
		// Uses the dialog's current size, so size the dialog before calling this.
		int y = (dialogSize.y - tableDialogSize.y) / 2 + parentLocation.y;

		// Set position
		dialog.setLocation(x, y);
	}
	
	public void setDefaultFontName(String default_font){
		this.defaultFontName = default_font;
	}
	
	/**
	 * Returns the XCTUShell of XCTU_NG.
	 * 
	 * @return The Shell of XCTU_NG, null if no shell found.
	 */
	public static Shell getXCTUShell(){
		int i;
		int limit = UIComponentsPlugin.getStandardDisplay().getShells().length;
		
		// Returns the first shell, in Display.getShells order, whose single child is a Composite.
		// Returns null if none matches.
		for(i=0;i<limit;i++){
			if(UIComponentsPlugin.getStandardDisplay().getShells()[i].getChildren().length == 1)
				if(UIComponentsPlugin.getStandardDisplay().getShells()[i].getChildren()[0] instanceof Composite)
					return UIComponentsPlugin.getStandardDisplay().getShells()[i];
		}
		return null;
	}
	
	/**
	 * Returns the default font name being used by the application.
	 * This method must be called always after initializing 
	 * the XCTU_NG main shell
	 * @return the default font name, null if it could not be determined.
	 */
	public String getDefaultFontName(){
		// Caches the first successful lookup. It keeps retrying while the main shell does not
		// exist yet. setDefaultFontName(null) forces a fresh lookup.
		if(defaultFontName == null){
			Shell shell = getXCTUShell();
			if(shell != null)
				defaultFontName = shell.getFont().getFontData()[0].getName();
		}
		return defaultFontName;
	}
	
	/**
	 * Tells whether the current OS is Windows or not.
	 * 
	 * @return <code>true</code> if the OS is Windows, <code>false</code> 
	 * otherwhise.
	 */
	public static boolean isWindows() {
		// Case-insensitive substring match, so "Windows 10" matches. The same holds for the Linux
		// and Mac checks.
		if (System.getProperty(PROPERTY_NAME).toUpperCase().indexOf(
				PLATFORM_WINDOWS) != -1)
			return true;
		return false;
	}

	/**
	 * Tells whether the current OS is Linux or not.
	 * 
	 * @return <code>true</code> if the OS is Linux, <code>false</code> 
	 * otherwhise.
	 */
	public static boolean isLinux() {
		if (System.getProperty(PROPERTY_NAME).toUpperCase().indexOf(
				PLATFORM_LINUX) != -1)
			return true;
		return false;
	}
	
	/**
	 * Tells whether the current OS is Mac OS or not.
	 * 
	 * @return <code>true</code> if the OS is Mac OS, <code>false</code> 
	 * otherwhise.
	 */
	public static boolean isMACOS() {
		if (System.getProperty(PROPERTY_NAME).toUpperCase().indexOf(
				PLATFORM_MACOS) != -1)
			return true;
		return false;
	}
	
	/**
	 * Returns the hand cursor.
	 * 
	 * @return The hand cursor.
	 */
	public Cursor getHandCursor() {
		// Created on first use and reused, so every call returns the same Cursor.
		if (handCursor == null)
			handCursor = new Cursor(getStandardDisplay(), SWT.CURSOR_HAND);
		return handCursor;
	}
	
	/**
	 * Returns null for null or empty input. In regex mode the text is used as-is. The
	 * non-capturing group makes "a|b" bounded as a whole by the word boundaries. Otherwise, * and
	 * ? are wildcards and everything else is literal. For example, whole-word "a*b" becomes
	 * \ba.*b\b.
	 */
	public static Pattern createPattern(String stringToConvert, boolean regex,
			boolean caseSensitive, boolean wholeWord){
		
		int stringLength;
		StringBuffer strbuff;
		String string = "";
		Pattern pattern = null;
		
		if (stringToConvert == null || stringToConvert.length() == 0) {
			return null;
		}

		if (regex) {
			if (wholeWord) {
				strbuff = new StringBuffer(stringToConvert.length() + 10);
				strbuff.append("\\b(?:").append(stringToConvert).append(")\\b");  //$NON-NLS-1$ //$NON-NLS-2$
				string = strbuff.toString();
			}
			else
				string = stringToConvert;
		}
		else {
			stringLength = stringToConvert.length();
			strbuff = new StringBuffer(stringLength + 10);
			// A boundary is added only at a letter or digit end. Next to a symbol, \b would demand
			// a word character on the other side. stringLength is always positive here.
			if (wholeWord && stringLength > 0
					&& Character.isLetterOrDigit(stringToConvert.charAt(0)))
				strbuff.append("\\b"); //$NON-NLS-1$

			appendAsRegEx(stringToConvert, strbuff);

			if (wholeWord && stringLength > 0
					&& Character.isLetterOrDigit(stringToConvert.charAt(stringLength - 1)))
				strbuff.append("\\b"); //$NON-NLS-1$

			string = strbuff.toString();
		}
		
		// MULTILINE lets ^ and $ match at each line. UNICODE_CASE extends case folding beyond
		// ASCII.
		int flags = Pattern.MULTILINE;
		if (!caseSensitive)
			flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

		// In regex mode, invalid user input makes this throw PatternSyntaxException to the caller.
		pattern = Pattern.compile(string, flags);

		return pattern;
	}
	
	/**
	 * Wildcard to regex: * becomes .* and ? becomes a dot. A backslash protects only the next * or
	 * ?, so "a\*b?" becomes a\*b. and matches a literal star.
	 */
	public static void appendAsRegEx(String findString, StringBuffer strbuf) {
		char ch;
		boolean protectFollowingChar = false;
		for (int ix = 0; ix < findString.length(); ix++) {
			ch = findString.charAt(ix);
			switch (ch) {
				case '*':
					if (protectFollowingChar)
						strbuf.append('\\').append(ch); // append escaped char
					else
						strbuf.append(".*"); //$NON-NLS-1$
					protectFollowingChar = false;
					break;

				case '?':
					if (protectFollowingChar)
						strbuf.append('\\').append(ch); // append escaped char
					else
						strbuf.append('.');
					protectFollowingChar = false;
					break;

				// "\\\\" is two backslash characters, which the regex reads as one literal
				// backslash. So a doubled backslash in the input matches one backslash.
				case '\\':
					if (protectFollowingChar) {
						strbuf.append("\\\\"); //$NON-NLS-1$
						protectFollowingChar = false;
					}
					else
						protectFollowingChar = true;
					break;

				case '$':
				case '.':
				case '[':
				case '^':
				case '(':
				case ')':
				case '+':
				case '{':
				case '}':
				case ']':
				case '|':
					// A pending backslash before a metacharacter stays literal. "\." becomes \\\.
					// and matches backslash then dot.
					if (protectFollowingChar) {
						strbuf.append("\\\\"); //$NON-NLS-1$
						protectFollowingChar = false;
					}
					strbuf.append('\\').append(ch);
					break;

				default:
					// A backslash before an ordinary character is kept literally: "\a" matches
					// backslash then a.
					if (protectFollowingChar) {
						strbuf.append("\\\\"); //$NON-NLS-1$
						protectFollowingChar = false;
					}
					strbuf.append(ch);

			}
		}

		// A trailing lone backslash matches a literal backslash.
		if (protectFollowingChar)
			strbuf.append("\\\\"); //$NON-NLS-1$
	}
	
	/**
	 * Returns an instance of a file path of the customization file.
	 * @return the customization file path.
	 */
	public static String getCustomizationFilePath(){
		// Returns null when the data bundle is absent or the file URL cannot be resolved.
		URL customizationFileURL = null;
		String customizationFilePath = null;
		Bundle bundle = Platform.getBundle(DATA_PLUGIN_ID);
		if(bundle != null){
			customizationFileURL = FileLocator.find(bundle, 
					new Path(CUSTOMIZATION_FILE), null);
			if (customizationFileURL == null)
				return null;
			try {
				// toFileURL converts the bundle URL to a file: URL and may extract the file to
				// disk first.
				customizationFilePath = FileLocator.toFileURL(customizationFileURL).getFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return customizationFilePath;
		}
		else
			return null;
	}
	
	/**
	 * Returns the font size set in preferences for components that 
	 * use a customizable font size.
	 * 
	 * @return the font size set in preferences.
	 */
	public int getFontsSizePreference(){
		// A new manager is built on every call, so the current stored value is always read.
		return new AppearancePreferencesManager(getDefault().getPreferenceStore()).
				getTextSizePreference();
	}
	
	/**
	 * Returns whether texts under images in tool bars should be showed or not
	 * (user configuration from preferences).
	 * 
	 * @return <code>true</code> if texts in tool bars should be showed, 
	 * <code>false</code> otherwise.
	 */
	public boolean getShowTextsOnToolbarsPreference(){
		return new AppearancePreferencesManager(getDefault().getPreferenceStore())
				.getShowTextsOnToolbarsPreference();
	}
	
	/**
	 * Returns whether the user wants to use small tool bars or not (user configuration
	 * from preferences).
	 * 
	 * @return <code>true</code> if user wants to use small tool bars, 
	 * <code>false</code> otherwise.
	 */
	public boolean getUseSmallToolbarsPreference(){
		return new AppearancePreferencesManager(getDefault().getPreferenceStore()).getMakeToolbarsSmallPreference();
	}
	
	/**
	 * Returns whether the menu will be showed or not (user configuration
	 * from preferences).
	 * 
	 * @return <code>true</code> if menu should be showed, <code>false</code>
	 * otherwise.
	 */
	public boolean getShowMenuPreference(){
		return new AppearancePreferencesManager(getDefault().getPreferenceStore()).getShowMenuPreference();
	}
	
	/**
	 * Creates a questionDialog
	 * 
	 * @param errorTitle
	 *            Dialog title
	 * @param questionMessage
	 *            Dialog message
	 * @return <code>true</code> if the user answered "Yes", <code>false</code>
	 * otherwise.
	 */
	public static boolean openQuestion(final String errorTitle, final String questionMessage) {

		// syncExec runs the dialog on the UI thread and blocks until it closes, so this can be
		// called from any thread. Each call keeps its own answer, set before it is read below.
		final boolean[] answer = new boolean[1];
		getStandardDisplay().syncExec(new Runnable() {
			public void run() {
				MessageDialog errorDialog = new MessageDialog(
						getStandardDisplay().getActiveShell(), errorTitle, 
						null, questionMessage,
						MessageDialog.QUESTION,
						new String[] { "Yes", "No" }, 0) {
				};
				// Button index 0 is "Yes". Any other result, including closing the window, counts
				// as No.
				int result = errorDialog.open();
				if(result == 0)
					questionAnswer = true;
				else
					questionAnswer = false;
				answer[0] = result == 0;
		}});
		return answer[0];
	}
}
