package com.pelviza.xctung.uicomponents.images;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Images and icons utilities.
 *
 */
public class ImageUtils {

	/**
	 * Corner codes accepted by decorateImage. Any value outside 1 to 4 makes it return null.
	 */
	public static final int TOP_LEFT = 1;
	public static final int TOP_RIGHT = 2;
	public static final int BOTTOM_LEFT = 3;
	public static final int BOTTOM_RIGHT = 4;
	
	/**
	 * Helper method to overlap an image with a smaller decorator on the top-left, top-right,
	 * bottom-left or bottom-right corner.
	 * 
	 * @param image
	 *            The main image.
	 * @param decorator
	 *            The overlapping decorator image.
	 * @param location
	 *            The location of the decorator (TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, or BOTTOM_RIGHT).
	 * 
	 * @return The decorated image.
	 */
	public static Image decorateImage(Image image, Image decorator, int location) {
		// If the location is not correct, do not decorate and return null.
		if (location < 1 || location > 4)
			return null;

		// If the decorator is null, return the main image.
		if (decorator == null)
			return image;

		Rectangle mainRect = image.getBounds();
		Rectangle decoratorRect = decorator.getBounds();

		// Build the image.
		byte[] alphaData = decorator.getImageData().alphaData;
		// The new image takes the main image's size, depth, palette and alpha. Its pixels are
		// painted in below.
		ImageData imgData = new ImageData(mainRect.width, mainRect.height, image.getImageData().depth,
				image.getImageData().palette);
		imgData.alphaData = image.getImageData().alphaData;
		// Decorator alpha is stored row by row, so index i is column i % width and row i / width.
		// For example, a 16-wide decorator at TOP_RIGHT of a 32-wide image with i = 17 gives x =
		// 17, y = 1.
		for (int i = 0; alphaData != null && i < alphaData.length; i++) {
			int x = 0, y = 0;
			switch (location) {
			// Top left.
			case TOP_LEFT:
				x = i % decoratorRect.width;
				y = i / decoratorRect.width;
				break;

			// Top right.
			case TOP_RIGHT:
				x = mainRect.width - decoratorRect.width + (i % decoratorRect.width);
				y = i / decoratorRect.width;
				break;

			// Bottom left
			case BOTTOM_LEFT:
				x = i % decoratorRect.width;
				y = mainRect.height - decoratorRect.height + (i / decoratorRect.width);
				break;
				
			// Bottom right
			default:
				x = mainRect.width - decoratorRect.width + (i % decoratorRect.width);
				y = mainRect.height - decoratorRect.height + (i / decoratorRect.width);
				break;
			}

			// Merge both alpha values, keeping the result within a byte.
			int mask = 0xFF;
			// OR-ing the two bytes makes each covered pixel at least as opaque as either source.
			imgData.setAlpha(x, y, (alphaData[i] | imgData.getAlpha(x, y)) & mask);
		}


		// Paint the main image and the decorator onto the new image.
		Image mainImage = new Image(Display.getCurrent(), imgData);
		// The GC must be disposed once drawing ends. The caller owns the returned image and must
		// dispose it.
		GC gc = new GC(mainImage);
		gc.drawImage(image, 0, 0);
		
		switch (location) {
		// Top left.
		case TOP_LEFT:
			gc.drawImage(decorator, 0, 0);
			break;

		// Top right.
		case TOP_RIGHT:
			gc.drawImage(decorator, mainRect.width - decoratorRect.width, 0);
			break;

		// Bottom left
		case BOTTOM_LEFT:
			gc.drawImage(decorator, 0, mainRect.height - decoratorRect.height);
			break;
			
		// Bottom right
		default:
			gc.drawImage(decorator, mainRect.width - decoratorRect.width, mainRect.height - decoratorRect.height);
			break;
		}

		gc.dispose();

		return mainImage;
	}
}
