package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * X-CTU NG tools abstract dialog implementation. Provides common UI settings 
 * and functionality to all tools dialogs.
 * 
 */
@SuppressWarnings("restriction")
public abstract class AbstractToolDialog extends Dialog {

	/**
	 * Dialog with non-blocking behavior.
	 */
	protected final static int DIALOG_MODE_NON_BLOCK = 0;
	
	/**
	 * Dialog with blocking behavior.
	 */
	protected final static int DIALOG_MODE_BLOCK = 1;
	
	/**
	 * Dialog with non-blocking behavior and resizable.
	 */
	protected final static int DIALOG_MODE_NON_BLOCK_RESIZE = 2;
	
	/**
	 * Dialog with blocking behavior and resizable.
	 */
	protected final static int DIALOG_MODE_BLOCK_RESIZE = 3;
	
	private String title = "";
	private String description = "";
	
	// Headers components.
	private Label headerImageLabel;
	private Label errorIconLabel;
	protected StyledText errorLabel;
	protected Composite headerTextsComposite;
	
	
	/**
	 * Class constructor. Instantiates a new <code>AbstractToolDialog</code> with 
	 * the specified parent and values.
	 * 
	 * @param parentShell The shell's parent.
	 * @param title The dialog's title.
	 * @param description The small tip text below the main title.
	 */
	public AbstractToolDialog(Shell parentShell, String title, String description) {
		super(parentShell);
		this.title = title;
		this.description = description;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Centring and sizing use the display's active shell, not necessarily the parent shell.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), newShell, getDialogWidth(), getDialogHeight());
		newShell.setText(title);
	}
	
	@Override
	protected void setShellStyle(int newShellStyle) {
		// Only the two non-blocking modes replace the incoming style with plain dialog trim and
		// turn off blocking on open. DIALOG_MODE_BLOCK and any unknown mode value keep the
		// requested style unchanged.
		switch(getDialogMode()) {
		case DIALOG_MODE_BLOCK_RESIZE:
			super.setShellStyle(newShellStyle | SWT.MAX | SWT.RESIZE);
			break;
		case DIALOG_MODE_NON_BLOCK:
			super.setShellStyle(SWT.DIALOG_TRIM);
			setBlockOnOpen(false);
			break;
		case DIALOG_MODE_NON_BLOCK_RESIZE:
			super.setShellStyle(SWT.DIALOG_TRIM | SWT.MAX | SWT.RESIZE);
			setBlockOnOpen(false);
			break;
		default:
			super.setShellStyle(newShellStyle);
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// Dialog main grid.
		((GridLayout)parent.getLayout()).marginHeight = 0;
		((GridLayout)parent.getLayout()).marginWidth = 0;
		((GridLayout)parent.getLayout()).verticalSpacing = 0;
		
		Composite headerComposite;
		GridData data;
		GridLayout layout;
		
		// Header composite.
		headerComposite = new Composite(parent, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		headerComposite.setLayout(layout);
		data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.heightHint = 83;
		headerComposite.setLayoutData(data);
		headerComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_FORCE makes every header child, including the StyledText, paint on the white
		// background.
		headerComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Header texts composite.
		headerTextsComposite = new Composite(headerComposite, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginWidth = 12;
		layout.marginHeight = 8;
		headerTextsComposite.setLayout(layout);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		headerTextsComposite.setLayoutData(data);
		
		// Header title and description.
		Label titleLabel = new Label(headerTextsComposite, SWT.NONE);
		titleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		titleLabel.setText(title);
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		// The error icon column starts at zero width so only the description shows. setError
		// widens it to 16 to fit the 16-pixel error image.
		errorIconLabel = new Label(headerTextsComposite, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.TOP, false, true);
		data.widthHint = 0;
		errorIconLabel.setLayoutData(data);
		errorIconLabel.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
		
		errorLabel = new StyledText(headerTextsComposite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		// Disabled so the header text cannot take focus or be edited. The read-only flag alone
		// would still let it take focus.
		errorLabel.setEnabled(false);
		errorLabel.setAlwaysShowScrollBars(false);

		errorLabel.setText(description);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		errorLabel.setLayoutData(data);
		errorLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		/* Header image. */
		headerImageLabel = new Label(headerComposite, SWT.NONE);
		data = new GridData(SWT.FILL, SWT.FILL, false, true);
		headerImageLabel.setLayoutData(data);
		headerImageLabel.setImage(ImagesPalette.HEADER_TOOLS_BACKGROUND.getImage());
		
		/* Header separator. */
		Label separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Dialog area grid.
		Composite dialogAreaComposite = new Composite(parent, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		dialogAreaComposite.setLayout(layout);
		dialogAreaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The listener is added each time the dialog area is created.
		getShell().addListener(SWT.Traverse, new ShellEventListener(this));

		return dialogAreaComposite;
	}
	
	/**
	 * Sets the header image.
	 * 
	 * @param image The image to set.
	 */
	protected void setHeaderImage(Image image) {
		// Only valid after createDialogArea has run. Relayout is needed so a differently sized
		// image is given space.
		headerImageLabel.setImage(image);
		headerImageLabel.getParent().layout(true);
	}
	
	/**
	 * Sets the given text to be displayed as a message on the dialog's header.
	 * <p>
	 * If the text is set to <code>null</code>, the {@code description} message
	 * is used to replace it.
	 * </p>
	 * 
	 * @param error The error message to display.
	 */
	public void setError(String error) {
		// Only valid after createDialogArea has run, because errorLabel and errorIconLabel are
		// created there.
		if (error == null) {
			errorLabel.setText(description);
			errorLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
			errorLabel.setForeground(ColorsPalette.COLOR_BLACK.getColor());
			((GridData)errorLabel.getLayoutData()).verticalIndent = 0;
			((GridData)errorIconLabel.getLayoutData()).widthHint = 0;
		} else {
			errorLabel.setText(error);
			errorLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
			errorLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
			((GridData)errorLabel.getLayoutData()).verticalIndent = 1;
			((GridData)errorIconLabel.getLayoutData()).widthHint = 16;
		}
		// Changing GridData hints takes effect only after the parent is laid out again.
		errorLabel.getParent().layout(true);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Overriden to change the default buttons font.
		Button closeButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, true);
		closeButton.setFont(FontsPalette.FONT_STANDARD.getFont());
	}

	/**
	 * Returns the dialog's mode.
	 * <p>
	 * To be implemented by subclasses.
	 * </p>
	 * 
	 * @return The dialog mode.
	 */
	protected abstract int getDialogMode();

	/**
	 * Returns the width desired for this tool dialog.
	 * <p>
	 * To be implemented by subclasses.
	 * </p>
	 * 
	 * @return The dialog width.
	 */
	protected abstract int getDialogWidth();
	
	/**
	 * Returns the height desired for this tool dialog.
	 * <p>
	 * To be implemented by subclasses.
	 * </p>
	 * 
	 * @return The dialog height.
	 */
	protected abstract int getDialogHeight();
}
