package com.pelviza.xctung.uicomponents.colors;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * This class lists the whole set of colors used in the application. 
 * 
 */
public enum ColorsPalette implements ApplicationCustomization{

	/**
	 * Constants are built once, when the enum class is first loaded. System colors belong to the
	 * display, while the others are created here and shared by every user.
	 */
	COLOR_WHITE(UIComponentsPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_WHITE)),
	
	COLOR_BLACK(UIComponentsPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_BLACK)),
	
	COLOR_RED(UIComponentsPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_RED)),
	
	COLOR_LIGHT_RED(new Color(UIComponentsPlugin.getStandardDisplay(), new RGB(255,180,180))),
	
	COLOR_VERY_LIGHT_RED(new Color(UIComponentsPlugin.getStandardDisplay(), new RGB(255,225,225))),
	
	COLOR_LIGHT_YELLOW(new Color(UIComponentsPlugin.getStandardDisplay(), new RGB(255,255,200))),
	
	COLOR_DARK_RED(new Color(UIComponentsPlugin.getStandardDisplay(), new RGB(128,23,23))),
	
	COLOR_VERY_LIGHT_GREEN(new Color(UIComponentsPlugin.getStandardDisplay(),
			new RGB(161,224,179))),
			
	COLOR_DARK_GREEN(new Color(UIComponentsPlugin.getStandardDisplay(),
			new RGB(0,90,0))),
			
	COLOR_BLUE(UIComponentsPlugin.getStandardDisplay().getSystemColor(SWT.COLOR_BLUE)),
			
	COLOR_DARK_BLUE(new Color(UIComponentsPlugin.getStandardDisplay(),
			new RGB(0,75,125))),
    
    COLOR_LIGHT_GRAY(new Color(UIComponentsPlugin.getStandardDisplay(), new RGB(200,200,200))),
    
    COLOR_VERY_LIGHT_GRAY(new Color(UIComponentsPlugin.getStandardDisplay(), new RGB(240,240,240))),
	
	COLOR_VERY_DARK_GRAY(new Color(UIComponentsPlugin.getStandardDisplay(), new RGB(60,60,60))),
    
    COLOR_PLOT_RED(new Color(UIComponentsPlugin.getStandardDisplay(),
            new RGB(255,102,51))),
    
    COLOR_PLOT_GREEN(new Color(UIComponentsPlugin.getStandardDisplay(),
            new RGB(0,204,102))),
    
    COLOR_PLOT_BLUE(new Color(UIComponentsPlugin.getStandardDisplay(),
            new RGB(0,0,153))),
    
    COLOR_PLOT_LIGHT_BLUE(new Color(UIComponentsPlugin.getStandardDisplay(),
            new RGB(51,153,204))),
            
    COLOR_FOR_ALPHA(new Color(UIComponentsPlugin.getStandardDisplay(),
			new RGB(0,255,0))),
			
	COLOR_GRAY_CORPORATIVE(new Color(UIComponentsPlugin.getStandardDisplay(),
			new RGB(100,100,102))),
			
	COLOR_GREEN_CORPORATIVE(new Color(UIComponentsPlugin.getStandardDisplay(),
			new RGB(132,195,97))),
    
	// Application custom colors
	APPLICATION_BACKGROUND (hexToRgbColor(COLOR_APPLICATION_BACKGROUND)),
	/**
	 * These take hex strings from the ApplicationCustomization constants. An unparsable value
	 * gives white.
	 */
	APPLICATION_TABS(hexToRgbColor(COLOR_APPLICATION_TABS)),
	APPLICATION_PANELS_BACK(hexToRgbColor(COLOR_APPLICATION_PANELS_BACK)),
	APPLICATION_PANELS_FRONT(hexToRgbColor(COLOR_APPLICATION_PANELS_FRONT)),
	DEVICE(hexToRgbColor(COLOR_DEVICE)),
	DEVICE_TEXTS_PANEL(hexToRgbColor(COLOR_DEVICE_TEXTS_PANEL)),
	DEVICE_SELECTED(hexToRgbColor(COLOR_DEVICE_SELECTED)),
	DEVICE_SELECTED_TEXTS_PANEL(hexToRgbColor(COLOR_DEVICE_SELECTED_TEXTS_PANEL)),
	DEVICE_HIGHLIGHT(hexToRgbColor(COLOR_DEVICE_HIGHLIGHT)),
	DEVICE_HIGHLIGHT_TEXTS_PANEL(hexToRgbColor(COLOR_DEVICE_HIGHLIGHT_TEXTS_PANEL)),
	SETTING(hexToRgbColor(COLOR_SETTING)),
	SETTING_NOT_DEFAULT(hexToRgbColor(COLOR_SETTING_NOT_DEFAULT)),
	SETTING_NOT_DEFAULT_NOT_WRITTEN(hexToRgbColor(COLOR_SETTING_NOT_DEFAULT_NOT_WRITTEN)),
	SETTING_ERROR(hexToRgbColor(COLOR_SETTING_ERROR)),
	SETTING_HIGHLIGHT(hexToRgbColor(COLOR_SETTING_HIGHLIGHT)),
	SETTING_DESCRIPTION(hexToRgbColor(COLOR_SETTING_DESCRIPTION)),
	SETTING_ERROR_DESCRIPTION(hexToRgbColor(COLOR_SETTING_ERROR_DESCRIPTION));
	
	/**
	 * Assigned once in the constructor and shared across the application.
	 */
	private Color color;
	
	/**
	 * Constructor class. Assigns a color to the palette.
	 *
	 * @param color color constant value.
	 */
	private ColorsPalette(Color color){
		this.color = color;
	}
	
	/**
	 * Returns the <code>Color</code> to be used by the application.
	 * 
	 * @return the <code>Color</code> to be used by the application.
	 */
	public Color getColor(){
		return color;
	}
	
	/**
	 * Returns the <code>awt Color</code> to be used by the application.
	 * 
	 * @return the <code>awt Color</code> to be used by the application.
	 */
	public java.awt.Color getAWTColor(){
		// A new opaque AWT color with the same RGB on every call.
		return new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue());
	}
	
	/**
	 * Same value for every constant, independent of its color.
	 */
	public String getAppColor(){
		return "#84C361";
	}
	
	/**
	 * Converts an hexadecimal color value to a <code>Color</code> element.
	 * Invalid values result in white.
	 * 
	 * @param hexColor Hexadecimal color value to convert.
	 * @return The <code>Color</code> equivalent element of the passed hexadecimal color value.
	 */
	public static Color hexToRgbColor(String hexColor){
		int red, green, blue;
		
		// "#84C361" becomes 84C361, giving (132,195,97). Short input is padded with F, so "0A"
		// becomes 0AFFFF, giving (10,255,255). Input longer than six digits is cut to six.
		String hex = hexColor.trim();

		if (hex.startsWith("#"))
			hex = hex.substring(1);

		if (hex.length() > 6)
			hex = hex.substring(0, 6);

		if (hex.length() < 6) {
			int r = 6 - hex.length();
			for (int i = 0; i < r; i++)
				hex = hex + "F";
		}
		
		try {
			// Two hex digits are always in 0..255, so only non-hex characters can fail here.
			red = Integer.valueOf(hex.substring(0, 2), 16).intValue();
			green = Integer.valueOf(hex.substring(2, 4), 16).intValue();
			blue = Integer.valueOf(hex.substring(4, 6), 16).intValue();
			// Each call creates a new Color.
			return new Color(UIComponentsPlugin.getStandardDisplay(), red, green, blue);
		} catch (Exception ex) {
			return new Color(UIComponentsPlugin.getStandardDisplay(), 255, 255, 255);
		}
	}
}
