/*
 * Enumerates fixed font sizes and styles, each constant building its SWT or AWT font lazily on
 * first request and caching it for later calls. Entries without a family take the plug-in's
 * default font name. On macOS sizes grow by three points and Consolas becomes Monaco. The size is
 * then scaled by the plug-in's font size preference, read as a percentage.
 */
package com.pelviza.xctung.uicomponents.fonts;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

/**
 * Simple fonts palette.
 */
public enum FontsPalette {

	// Standard fonts
	FONT_STANDARD(9, SWT.NORMAL),
	FONT_STANDARD_BOLD(9, SWT.BOLD),
	FONT_STANDARD_ITALIC(9, SWT.ITALIC),
	FONT_STANDARD_MONO("Consolas", 11, SWT.NORMAL),
	FONT_STANDARD_MONO_BOLD("Consolas", 11, SWT.BOLD),

	FONT_8_MONO("Consolas", 8, SWT.NORMAL),
	FONT_8_MONO_BOLD("Consolas", 8, SWT.BOLD),

	FONT_9_MONO("Consolas", 9, SWT.NORMAL),
	FONT_9_MONO_BOLD("Consolas", 9, SWT.BOLD),

	FONT_7(7, SWT.NORMAL),
	FONT_7_BOLD(7, SWT.BOLD),

	FONT_8(8, SWT.NORMAL),
	FONT_8_BOLD(8, SWT.BOLD),

	FONT_10(10, SWT.NORMAL),
	FONT_10_BOLD(10, SWT.BOLD),

	FONT_11(11, SWT.NORMAL),
	FONT_11_BOLD(11, SWT.BOLD),
	
	FONT_12(12, SWT.NORMAL),
	FONT_12_BOLD(12, SWT.BOLD),
	
	FONT_14(14, SWT.NORMAL),
	FONT_14_BOLD(14, SWT.BOLD),
	
	FONT_16(16, SWT.NORMAL),
	FONT_16_BOLD(16, SWT.BOLD),
	
	FONT_18(18, SWT.NORMAL),
	FONT_18_BOLD(18, SWT.BOLD),
	
	FONT_20(20, SWT.NORMAL),
	FONT_20_BOLD(20, SWT.BOLD),
	
	FONT_24(24, SWT.NORMAL),
	FONT_24_BOLD(24, SWT.BOLD),

	FONT_32(32, SWT.NORMAL),
	FONT_32_BOLD(32, SWT.BOLD);

	/**
	 * Built on the first getFont call and reused for the life of the constant.
	 */
	private Font font;
	private java.awt.Font awtFont;
	/**
	 * Null until a font is first built; declareFont or declareAWTFont then stores the resolved
	 * family here, and the other method reuses it.
	 */
	private String name;
	private int size;
	private int style;

	private FontsPalette(int size, int style) {
		this(null, size, style);
	}

	/**
	 * Constructor:
	 * 
	 * @param fontName
	 *            The font name.
	 * @param fontSize
	 *            The font size.
	 * @param fontStyle
	 *            The font style.
	 */
	private FontsPalette(String fontName, int fontSize, int fontStyle) {
		this.name = fontName;
		this.size = fontSize;
		this.style = fontStyle;
	}

	/**
	 * Later calls return the cached instance, so a font size preference changed after the first
	 * call is not applied.
	 */
	public Font getFont() {
		if (font == null)
			declareFont();

		return font;
	}

	public java.awt.Font getAWTFont() {
		if (awtFont == null)
			declareAWTFont();

		return awtFont;
	}

	/*
	 * Builds the font based on the attributes.
	 */
	private void declareFont() {
		if (name == null)
			name = UIComponentsPlugin.getDefault().getDefaultFontName();

		int fontSize = size;
		// The swap to Monaco is written back to name, so it carries over to later builds.
		if (UIComponentsPlugin.isMACOS()) {
			fontSize += 3;
			if (name.equals("Consolas"))
				name = "Monaco";
		}

		int currentPreference = UIComponentsPlugin.getDefault().getFontsSizePreference();
		// Integer percentage scaling: size 9 on macOS becomes 12, and a preference of 110 gives 12
		// * 110 / 100 = 13 after truncation.
		font = new Font(UIComponentsPlugin.getStandardDisplay(), name, (fontSize * currentPreference) / 100, style);
	}

	/*
	 * Builds the AWT font based on the attributes.
	 */
	private void declareAWTFont() {
		if (name == null)
			name = UIComponentsPlugin.getDefault().getDefaultFontName();

		int fontSize = size;
		if (UIComponentsPlugin.isMACOS()) {
			fontSize += 3;
			if (name.equals("Consolas"))
				name = "Monaco";
		}

		int currentPreference = UIComponentsPlugin.getDefault().getFontsSizePreference();
		// The AWT constructor takes style before size, unlike SWT; size is derived the same way as
		// in declareFont.
		awtFont = new java.awt.Font(name, style, (fontSize * currentPreference) / 100);
	}
}
