/*
 * Gives each display state of a topology node a fill colour, text colour, font, line style and
 * outline flag. All five constants share the black foreground, the FONT_8 entry, equal line
 * attributes and a false outline, so they differ only in background. The colour and font getters
 * resolve palette entries to SWT resources on each call rather than storing them.
 */
package com.pelviza.xctung.network.ui.internal.topology.figures;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.LineAttributes;

public enum NodeTheme{

	/**
	 * The LineAttributes arguments are width 0, flat caps, miter joins, solid style, no dash
	 * array, dash offset 0 and miter limit 10; each constant builds its own instance.
	 */
	DEFAULT(ColorsPalette.APPLICATION_PANELS_BACK,ColorsPalette.COLOR_BLACK,FontsPalette.FONT_8,new LineAttributes(0,SWT.CAP_FLAT,SWT.JOIN_MITER,SWT.LINE_SOLID,null,0,10),false),
	LOCAL(ColorsPalette.COLOR_GREEN_CORPORATIVE,ColorsPalette.COLOR_BLACK,FontsPalette.FONT_8,new LineAttributes(0,SWT.CAP_FLAT,SWT.JOIN_MITER,SWT.LINE_SOLID,null,0,10),false),
	SELECTED(ColorsPalette.DEVICE_SELECTED,ColorsPalette.COLOR_BLACK,FontsPalette.FONT_8,new LineAttributes(0,SWT.CAP_FLAT,SWT.JOIN_MITER,SWT.LINE_SOLID,null,0,10),false),
	FOUND(ColorsPalette.DEVICE_HIGHLIGHT,ColorsPalette.COLOR_BLACK,FontsPalette.FONT_8,new LineAttributes(0,SWT.CAP_FLAT,SWT.JOIN_MITER,SWT.LINE_SOLID,null,0,10),false),
	NOT_REACHABLE(ColorsPalette.COLOR_LIGHT_RED,ColorsPalette.COLOR_BLACK,FontsPalette.FONT_8,new LineAttributes(0,SWT.CAP_FLAT,SWT.JOIN_MITER,SWT.LINE_SOLID,null,0,10),false);

	private ColorsPalette background;
	private ColorsPalette foreground;
	private FontsPalette font;
	private LineAttributes lineAttr;
	private boolean outline;
	
	private NodeTheme(ColorsPalette background, ColorsPalette foreground, FontsPalette font, LineAttributes lineAttributes, boolean outline){
		this.background=background;
		this.foreground=foreground;
		this.font = font;
		this.lineAttr = lineAttributes ;
		this.outline = outline;
	}
	
	/**
	 * Returns null when the theme has no background entry, though none of the constants passes
	 * null.
	 */
	public Color getBackground(){
		if(background!=null)
			return background.getColor();
		else return null;
	}
	
	public Color getForeground(){
		if(foreground!=null)
			return foreground.getColor();
		else return null;
	}
	
	public Font getFont(){
		return font.getFont();
	}
	
	public LineAttributes getLineAttributes(){
		return lineAttr;
	}
	
	public boolean getOutline(){
		return outline;
	}
	
}
