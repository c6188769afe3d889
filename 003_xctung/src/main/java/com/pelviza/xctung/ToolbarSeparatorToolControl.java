package com.pelviza.xctung;

import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import javax.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Toolbar separator tool control.
 * <p>
 * It is a container with a single label that displays the
 * separator image.
 */
public class ToolbarSeparatorToolControl {
	
	
	// Constants.
	/** Constant representing the no separator image.*/
	public static final int IMAGE_NONE          = 0;
	
	/** Constant representing the narrow no separator image.*/
	public static final int IMAGE_NONE_NARROW   = 1;
	
	/** Constant representing the left separator image.*/
	public static final int IMAGE_LEFT          = 2;
	
	/** Constant representing the right separator image.*/
	public static final int IMAGE_RIGHT         = 3;
	
	/** Constant representing the flipped left separator image.*/
	public static final int IMAGE_LEFT_FLIP     = 4;
	
	/** Constant representing the flipped right separator image.*/
	public static final int IMAGE_RIGHT_FLIP    = 5;
	
	/** Constant representing the narrow separator image.*/
	public static final int IMAGE_NARROW        = 6;
	
	
	// Variables.
	private Composite container;
	private Label imageLabel;
	
	/**
	 * Annotated method to create the UI controls.
	 * 
	 * @param parent The parent composite to place the controls.
	 */
	@PostConstruct
	public void createControls(final Composite parent) {
		// First create the main container.
		container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		// Zero margins and spacing keep the separator image flush with the toolbar edges.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		container.setLayout(layout);
		
		// Create the image label filling the container.
		imageLabel = new Label(container, SWT.NONE);
		// The label fills the cell but grabs only vertical space, so its width follows the image.
		imageLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));
		// No image is shown until setSeparatorImage is called.
		imageLabel.setImage(null);
	}
	
	/**
	 * Sets the separator image.
	 * 
	 * @param type The image type. Valid values are:
	 *                 <li> {@code ToolbarSeparatorToolControl.IMAGE_NONE}
	 *                 <li> {@code ToolbarSeparatorToolControl.IMAGE_NONE_NARROW}
	 *                 <li> {@code ToolbarSeparatorToolControl.IMAGE_LEFT}
	 *                 <li> {@code ToolbarSeparatorToolControl.IMAGE_RIGHT}
	 *                 <li> {@code ToolbarSeparatorToolControl.IMAGE_LEFT_FLIP}
	 *                 <li> {@code ToolbarSeparatorToolControl.IMAGE_RIGHT_FLIP}
	 *                 <li> {@code ToolbarSeparatorToolControl.IMAGE_NARROW}
	 */
	public void setSeparatorImage(int type) {
		switch (type) {
		case IMAGE_NONE_NARROW:
			imageLabel.setImage(ImagesPalette.IMAGE_TOOLBAR_SEPARATOR_NONE_NARROW.getImage());
			break;
			
		case IMAGE_LEFT:
			imageLabel.setImage(ImagesPalette.IMAGE_TOOLBAR_SEPARATOR_LEFT.getImage());
			break;
			
		case IMAGE_RIGHT:
			imageLabel.setImage(ImagesPalette.IMAGE_TOOLBAR_SEPARATOR_RIGHT.getImage());
			break;
			
		case IMAGE_LEFT_FLIP:
			imageLabel.setImage(ImagesPalette.IMAGE_TOOLBAR_SEPARATOR_LEFT_FLIP.getImage());
			break;
			
		case IMAGE_RIGHT_FLIP:
			imageLabel.setImage(ImagesPalette.IMAGE_TOOLBAR_SEPARATOR_RIGHT_FLIP.getImage());
			break;
			
		case IMAGE_NARROW:
			imageLabel.setImage(ImagesPalette.IMAGE_TOOLBAR_SEPARATOR_NARROW.getImage());
			break;
			
		case IMAGE_NONE:
		// Any value outside the listed constants falls back to the IMAGE_NONE image.
		default:
			imageLabel.setImage(ImagesPalette.IMAGE_TOOLBAR_SEPARATOR_NONE.getImage());
		}
		// The parent is laid out again because a new image can change the label's preferred size,
		// for example when switching between narrow and normal images.
		container.getParent().layout();
	}
	

}
