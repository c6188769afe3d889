package com.pelviza.xctung.uicomponents.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * This is a SWT component that shows its contents in a borderless pop-up
 * window at a given point of the display. The pop-up is disposed as soon as
 * it loses the focus.
 * <p>
 * Size, background and disposal apply to the pop-up window.
 */
public class PopupComposite extends Composite {

	// Variables.
	private final Shell popupShell;

	/**
	 * Creates a new pop-up composite over the given shell. It stays hidden until
	 * {@link #show(Point)} is called.
	 * 
	 * @param parent The shell that owns the pop-up.
	 */
	public PopupComposite(Shell parent) {
		super(new Shell(parent, SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL), SWT.BORDER);
		popupShell = getShell();
		popupShell.setLayout(new FillLayout());
		setLayout(new GridLayout(1, false));
		popupShell.addListener(SWT.Deactivate, new Listener() {
			@Override
			public void handleEvent(Event event) {
				popupShell.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (!popupShell.isDisposed())
							popupShell.dispose();
					}
				});
			}
		});
	}

	/**
	 * Shows the pop-up with its top-left corner at the given point.
	 * 
	 * @param location The point in display coordinates.
	 */
	public void show(Point location) {
		popupShell.setLocation(location);
		popupShell.open();
		setFocus();
	}

	@Override
	public void pack() {
		popupShell.pack();
	}

	@Override
	public void setSize(int width, int height) {
		popupShell.setSize(width, height);
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		popupShell.setBackground(color);
	}

	@Override
	public void dispose() {
		popupShell.dispose();
	}
}
