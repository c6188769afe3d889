package com.pelviza.xctung.uicomponents.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * This is a SWT component that show a composite with rounded edges. It offers
 * customization for the border width, background and border colors, and corners
 * radio.
 * <p>
 * The composite will be filled with the given background color, and surrounded
 * by the given border color, knowing that the border width will be half of the
 * given width to each side, causing the real width of the border to be the
 * given width.
 */
public class RoundedComposite extends Composite {

	private int radius;

	private int borderWidth;

	/**
	 * Field initializers run after super(...) returns, so getDisplay() is usable here. These are
	 * the defaults that a null constructor argument leaves in place.
	 */
	private Color backgroundColor = getDisplay().getSystemColor(SWT.COLOR_WHITE);

	private Color borderColor = getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
	
	/**
	 * Guards against a nested paint call while one is in progress; that call returns without
	 * drawing.
	 */
	private boolean painting = false;

	/**
	 * Creates a new rounded composite with the specified parent, corners radio
	 * and a border width of 1. The background color will be white, and the
	 * border color will be a darker gray.
	 * 
	 * @param parent
	 *            The parent of this composite.
	 * @param radius
	 *            The corners radio to be used.
	 * 
	 * @see #RoundedComposite(Composite, int, int, Color, Color)
	 */
	public RoundedComposite(Composite parent, int radius) {
		// Null colors keep the white background and dark gray border from the field defaults.
		this(parent, radius, 1, null, null);
	}

	/**
	 * Creates a new rounded composite with the specified parent, corners radio,
	 * and border width. The background color will be white, and the border
	 * color will be a darker gray.
	 * 
	 * @param parent
	 *            The parent of this composite.
	 * @param radius
	 *            The corners radio to be used.
	 * @param borderWidth
	 *            The with of the border (surrounding background color).
	 * 
	 * @see #RoundedComposite(Composite, int, int, Color, Color)
	 */
	public RoundedComposite(Composite parent, int radius, int borderWidth) {
		this(parent, radius, borderWidth, null, null);
	}

	/**
	 * Creates a new rounded composite with the specified parent, corners radio,
	 * border width, and background color. The border color will be a darker
	 * gray.
	 * 
	 * @param parent
	 *            The parent of this composite.
	 * @param radius
	 *            The corners radio to be used.
	 * @param borderWidth
	 *            The with of the border (surrounding background color).
	 * @param backgroundColor
	 *            The background color.
	 * 
	 * @see #RoundedComposite(Composite, int, int, Color, Color)
	 */
	public RoundedComposite(Composite parent, int radius, int borderWidth, Color backgroundColor) {
		this(parent, radius, borderWidth, backgroundColor, null);
	}

	/**
	 * Creates a new rounded composite with the specified parent, corners radio,
	 * border width, background color, and border color.
	 * 
	 * @param parent
	 *            The parent of this composite.
	 * @param radius
	 *            The corners radio to be used.
	 * @param borderWidth
	 *            The with of the border (surrounding background color).
	 * @param backgroundColor
	 *            The background color.
	 * @param borderColor
	 *            The border color.
	 */
	public RoundedComposite(Composite parent, int radius, int borderWidth, Color backgroundColor, Color borderColor) {
		super(parent, SWT.NONE);
		this.radius = radius;
		this.borderWidth = borderWidth;
		if (backgroundColor != null)
			this.backgroundColor = backgroundColor;
		if (borderColor != null)
			this.borderColor = borderColor;
		// Child controls are forced to inherit this composite's background rather than use their
		// own.
		setBackgroundMode(SWT.INHERIT_FORCE);
		// Called once here. Every call to drawRoundedComposite registers one more paint listener.
		drawRoundedComposite();
	}

	/**
	 * Draws the rounded composite.
	 */
	public void drawRoundedComposite() {
		// The listener reads the fields at paint time, so setters only need a redraw to take
		// effect.
		this.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (painting)
					return;
				painting = true;
				try {
				GC gc = e.gc;
				Rectangle clientArea = getClientArea();
				gc.setAntialias(SWT.ON);
				gc.setLineStyle(SWT.LINE_SOLID);
				// Fill background.
				gc.setBackground(backgroundColor);
				// Inset by half the border so the stroke, centered on the outline, stays inside
				// the client area. With width 3 on a 100x40 area: 3/2 = 1, giving a shape at (1,1)
				// of 97x37. Integer division drops the odd pixel.
				gc.fillRoundRectangle(clientArea.x + borderWidth / 2, clientArea.y + borderWidth / 2,
						clientArea.width - borderWidth, clientArea.height - borderWidth, radius, radius);
				// Draw border.
				if (borderWidth > 0) {
					gc.setForeground(borderColor);
					gc.setLineWidth(borderWidth);
					gc.drawRoundRectangle(clientArea.x + borderWidth / 2, clientArea.y + borderWidth / 2,
							clientArea.width - borderWidth, clientArea.height - borderWidth, radius, radius);
				}
				} finally {
					painting = false;
				}
			}
		});
	}

	/**
	 * Gets the corners radio to be used.
	 * 
	 * @return The corners radio.
	 * 
	 * @see #setRadius(int)
	 */
	public int getRadius() {
		return radius;
	}

	/**
	 * Sets the corners radio.
	 * 
	 * @param radius
	 *            The corners radio.
	 * 
	 * @see #getRadius()
	 */
	public void setRadius(int radius) {
		this.radius = radius;
		// Redraw is needed because painting happens only in the listener.
		redraw();
	}

	/**
	 * Gets the with of the border (surrounding background color).
	 * 
	 * @return The border with.
	 * 
	 * @see #setBorderWidth(int)
	 */
	@Override
	public int getBorderWidth() {
		// Callers of Control.getBorderWidth get the painted border width here, not a native border
		// width.
		return borderWidth;
	}

	/**
	 * Sets the border width.
	 * 
	 * @param borderWidth
	 *            The border width.
	 * 
	 * @see #getBorderWidth()
	 */
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		redraw();
	}

	/**
	 * Gets the background color.
	 * 
	 * @return The background color.
	 * 
	 * @see #setBackgroundColor(Color)
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Sets the background color.
	 * 
	 * @param backgroundColor
	 *            The background color.
	 * 
	 * @see #getBackgroundColor()
	 */
	public void setBackgroundColor(Color backgroundColor) {
		// Null means the default color, as in the constructor.
		this.backgroundColor = backgroundColor != null ? backgroundColor : getDisplay().getSystemColor(SWT.COLOR_WHITE);
		redraw();
	}

	/**
	 * Gets the border color.
	 * 
	 * @return The border color.
	 * 
	 * @see #setBorderColor(Color)
	 */
	public Color getBorderColor() {
		return borderColor;
	}

	/**
	 * Sets the border color.
	 * 
	 * @param borderColor
	 *            The border color.
	 * 
	 * @see #getBorderColor()
	 */
	public void setBorderColor(Color borderColor) {
		// Null means the default color, as in the constructor.
		this.borderColor = borderColor != null ? borderColor : getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
		redraw();
	}

}
