/*
 * Gives a rounded composite red and blue system colors in its constructor, then passes null to
 * both color setters. It prints the composite into a 100 by 40 off-screen image and expects the
 * pixel at its center to be white.
 */
package com.pelviza.xctung.uicomponents.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The rounded composite paints the default colors for the null colors its setters are given, as
 * for those of its constructors.
 */
class RoundedCompositeTest {

	@Test
	void aNullColorPaintsTheDefault() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			RoundedComposite composite = new RoundedComposite(shell, 10, 2, display.getSystemColor(SWT.COLOR_RED),
					display.getSystemColor(SWT.COLOR_BLUE));
			composite.setSize(100, 40);
			composite.setBackgroundColor(null);
			composite.setBorderColor(null);
			shell.open();
			Image image = new Image(display, 100, 40);
			GC gc = new GC(image);
			// print draws the control and its contents into the image through the given GC, so no
			// screen capture is needed.
			composite.print(gc);
			gc.dispose();
			// The image data is taken before the image is disposed. The palette then maps the raw
			// pixel value at (50, 20) to an RGB. That point is the center of the 100 by 40 area,
			// away from the border and the rounded corners.
			ImageData data = image.getImageData();
			image.dispose();
			assertEquals(new RGB(255, 255, 255), data.palette.getRGB(data.getPixel(50, 20)));
		} finally {
			shell.dispose();
		}
	}
}
