package com.pelviza.xctung.dialogs;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.ease.Sine;

/**
 * Abstract dialog that can be used as a notification when a message has to be shown to the user. This dialog opens in
 * the bottom right part of the screen with an animation and provides actions to do not see it again and to show or
 * not show the message in the next version of XCTU (only if the user decides to do not see the notification again).
 * 
 * @see org.eclipse.jface.dialogs.Dialog
 * @see org.eclipse.jface.dialogs.PopupDialog
 */
public abstract class AbstractNotificationDialog extends PopupDialog {

	// Variables.
	protected boolean doNotShowAgain = false;
	protected boolean showInNextVersion = true;
	
	// Flag to know if the status bar is at the bottom right.
	private boolean statusBarShowing = false;
	
	/**
	 * Instantiates a new {@code AbstractNotificationDialog} with the given shell as parent and
	 * the given title.
	 * 
	 * @param parentShell The parent shell for this dialog.
	 * @param title The title of this dialog.
	 */
	public AbstractNotificationDialog(Shell parentShell, String title) {
		// Tool shell that takes no focus, saves neither size nor location, and has no dialog menu
		// or persist actions.
		super(parentShell, SWT.TOOL, false, false, false, false, false, title, null);
		// Replaces the style passed above, so the shell opens with no trim at all.
		this.setShellStyle(SWT.NO_TRIM);
		
		// Keeps the popup pinned to the parent's bottom-right corner; getShell() is null before
		// opening and after closing, so the handler then does nothing.
		parentShell.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Shell shell = getShell();
				if (shell == null)
					return;
				
				shell.setLocation(calculateLocation(shell.getSize()));
			}
		});
		
		parentShell.addListener(SWT.Move, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Shell shell = getShell();
				if (shell == null)
					return;
				
				shell.setLocation(calculateLocation(shell.getSize()));
			}
		});
	}

	@Override
	protected void configureShell(Shell shell) {
		// Zero margins let the coloured composite from createContents reach the shell edges.
		GridLayoutFactory.fillDefaults().margins(0, 0).spacing(5, 5).applyTo(shell);
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// The light blue composite with 3-pixel margins shows as a frame around the standard popup
		// content built inside it.
		Composite popupShell = new Composite(parent, SWT.NONE);
		popupShell.setBackground(ColorsPalette.COLOR_PLOT_LIGHT_BLUE.getColor());
		GridLayout gl = new GridLayout(1, true);
		gl.marginHeight = 3;
		gl.marginWidth = 3;
		popupShell.setLayout(gl);
		
		super.createContents(popupShell);
		return popupShell;
	}

	@Override
	protected Control createTitleMenuArea(Composite parent) {
		Composite titleArea = (Composite)super.createTitleMenuArea(parent);
		
		// Create the close button.
		ToolBar toolBar = new ToolBar(titleArea, SWT.FLAT);
		// Aligned to the end of the title row, the toolbar puts the close button at the right.
		ToolItem closeItem = new ToolItem(toolBar, SWT.PUSH, 0);
		GridDataFactory.fillDefaults().align(SWT.END, SWT.CENTER).applyTo(toolBar);
		closeItem.setImage(ImagesPalette.OBJ_16_CLOSE.getImage());
		closeItem.setHotImage(ImagesPalette.OBJ_16_CLOSE_HOT.getImage());
		closeItem.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});

		return titleArea;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.PopupDialog#createTitleControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createTitleControl(Composite parent) {
		Control titleLabel = super.createTitleControl(parent);
		if (titleLabel instanceof Label)
			((Label)titleLabel).setFont(FontsPalette.FONT_10_BOLD.getFont());
		// One column, so the close toolbar added in createTitleMenuArea fits beside the title.
		if (titleLabel.getLayoutData() instanceof GridData)
			((GridData)titleLabel.getLayoutData()).horizontalSpan = 1;
		return titleLabel;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#getInitialLocation(org.eclipse.swt.graphics.Point)
	 */
	@Override
	protected Point getInitialLocation(Point initialSize) {
		return calculateLocation(initialSize);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.PopupDialog#open()
	 */
	@Override
	public int open() {
		// Set initial location.
		int res = super.open();
		final AbstractNotificationDialog notification = this;
		// Generate opening animation.
		Shell shell = getShell();
		// Without a shell there is nothing to animate.
		if (shell == null)
			return res;
	
		Point size = shell.getSize();
		Point loc = shell.getLocation();
		// The shell starts at zero height with its top at the final bottom edge, then grows while
		// rising by the same amount, so its bottom edge stays fixed. With y 600 and height 120 it
		// goes from y 720, height 0 to y 600, height 120.
		int initialY = loc.y + size.y;
		shell.setSize(size.x, 0);
		// Set the start location out of the screen.
		shell.setLocation(loc.x, initialY);
		
		// The "height" and "locationY" properties map to setHeight and setLocationY.
		Timeline timeline = new Timeline(notification);
	    // The timeline calls setHeight and setLocationY for these property names over 500 ms.
	    timeline.addPropertyToInterpolate("height", 0, size.y);
	    timeline.addPropertyToInterpolate("locationY", initialY, loc.y);
	    timeline.setDuration(500);
	    timeline.setEase(new Sine());
	    timeline.play();
		
		return res;
	}
	
	/**
	 * Returns whether the user selected to do not show this message again.
	 * 
	 * @return {@code true} if the user selected to do not show this message again, {@code false} otherwise.
	 */
	public abstract boolean shouldShowAgain();
	
	/**
	 * Returns whether the user selected to show this message in the next version of XCTU.
	 * 
	 * @return {@code true} if the user selected to show this message in the next version of XCTU, 
	 *                      {@code false} otherwise.
	 */
	public abstract boolean shouldShowInNextXCTUVersion();
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.PopupDialog#getForeground()
	 */
	@Override
	protected Color getForeground() {
		return ColorsPalette.COLOR_VERY_DARK_GRAY.getColor();
	}
	
	/**
	 * Sets if the status bar is showing at the bottom right in the main XCTU window.
	 * 
	 * @param statusBarShowing {@code true} if the status bar is showing at the bottom right in the main XCTU window, 
	 * {@code false} otherwise.
	 */
	public void setStatusBarShowing(boolean statusBarShowing) {
		if (getShell() != null) {
			Rectangle rect = getShell().getBounds();
			// Only a change of the flag moves an open shell: 30 pixels up when the status bar
			// appears, back down when it hides, matching the 50 versus 20 offset in
			// calculateLocation.
			if (!this.statusBarShowing && statusBarShowing)
				getShell().setBounds(rect.x, rect.y - 30, rect.width, rect.height);
			else if (this.statusBarShowing && !statusBarShowing)
				getShell().setBounds(rect.x, rect.y + 30, rect.width, rect.height);
		}
		// Stored even without a shell, so the next calculateLocation uses it.
		this.statusBarShowing = statusBarShowing;
	}
	
	/**
	 * Changes the dialog height. Needed for the animation.
	 * 
	 * @param height The new height to set on the dialog shell.
	 */
	public void setHeight(final int height) {
		// Timeline updates may arrive off the UI thread, so the shell is changed through syncExec.
		getShell().getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				getShell().setSize(getShell().getSize().x, height);
			}
		});
	}
	
	/**
	 * Changes the dialog location in Y coordinate. Needed for the animation.
	 * 
	 * @param locationY The new location Y coordinate to set on the dialog shell.
	 */
	public void setLocationY(final int locationY) {
		getShell().getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				getShell().setLocation(getShell().getLocation().x, locationY);
			}
		});
	}
	
	/**
	 * Calculates the dialog initial location according to the window dimensions and location or the active screen.
	 * 
	 * @param initialSize The dialog size.
	 * 
	 * @return The location where the dialog has to be shown.
	 */
	final Point calculateLocation(Point initialSize) {
		Point windowSize = null;
		Point windowLocation = null;
		Shell parentShell = getParentShell();

		if (parentShell != null) {
			windowSize = parentShell.getSize();
			windowLocation = parentShell.getLocation();
		} else {
			// Without a parent shell the whole display is used as the window.
			Rectangle bounds = getShell().getDisplay().getBounds();
			windowSize = new Point(bounds.width, bounds.height);
			windowLocation = new Point(0, 0);
		}
		
		// 20 pixels in from the right and bottom edges, or 50 from the bottom when the status bar
		// shows. A parent at (100, 50) sized 1000 by 800 with a 300 by 120 dialog gives (780,
		// 710), or (780, 680).
		return new Point(windowSize.x - initialSize.x + windowLocation.x - 20, 
				windowSize.y - initialSize.y + windowLocation.y - (statusBarShowing ? 50 : 20));
	}
}
