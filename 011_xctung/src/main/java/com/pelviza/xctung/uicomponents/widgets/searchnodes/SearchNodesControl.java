/*
 * Search box with an icon that splits the typed text into a prefix and a wildcard expression, and
 * asks a SearchNodesInterface to highlight matching nodes. Each text change, and each focus gain
 * with non-empty text, runs highlighFoundNodes. That method validates the prefix, shows a red
 * balloon and beeps for an unknown one, and colours the box by whether anything matched. The icon
 * and the text box share one hover popup that shows the search help below the hovered control.
 */
package com.pelviza.xctung.uicomponents.widgets.searchnodes;

import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.providers.IControlHoverContentProvider;
import com.pelviza.xctung.uicomponents.widgets.TextHover;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;

/**
 * Search XBee Network Nodes composite. Contains an image, a text box and a
 * tooltip shown only in case of error.
 * 
 */
public class SearchNodesControl extends Composite {

	/**
	 * The greedy first group takes everything up to the last colon and the second takes the rest.
	 * "NI:Router*" gives "NI:" and "Router*", while "NI:a:b" gives "NI:a:", which later fails the
	 * prefix check. Text without a colon does not match.
	 */
	private static final String SEARCH_BASIC_PATTERN_STRING = "(.*:){1}(.*)";

	private static final Pattern SEARCH_BASIC_PATTERN = Pattern.compile(SEARCH_BASIC_PATTERN_STRING,
			Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	/**
	 * Alternation of each prefix whose filter id is not negative, which excludes UNKNOWN's empty
	 * prefix; matching ignores case.
	 */
	private static final Pattern SEARCH_PREFIX_PATTERN = SearchFilter.getSearchPrefixPattern();
	
	private static final String SEARCH_WILDCARD_USE = "<p>The available <b>wildcards</b> for search expressions are:</p><ul><li><b>*</b> = any string</li><li><b>?</b> = any character</li><li><b>\\</b> = escapes for literals: * ? \\</li></ul>";
	/**
	 * Built once at class load from the visible filters' HTML help, and returned unchanged by both
	 * hover content providers.
	 */
	private static final String TOOLTIP_SEARCH = "<p>Use a expression to search nodes.</p>" + "<br/>" + SEARCH_WILDCARD_USE + "<br/>" + SearchFilter.getCompleteHelp();

	// Constants.
	private static final String TEXT_SEARCH_DEVICE = "Find...";

	// Variables.
	private Text searchText;
	private IInformationControl fIC;
	private ToolTip searchTooltip;
	
	private boolean unhighlightOnFocusLost = true;
	
	private SearchNodesInterface searchNodesInterface;
	
	public SearchNodesControl(Composite parent, SearchNodesInterface searchNodesInterface) {
		this(parent, searchNodesInterface, true);
	}

	/**
	 * Creates a new Search Device Composite with the given parent.
	 * 
	 * @param parent
	 *            The parent of the Search Device composite.
	 */
	public SearchNodesControl(Composite parent, SearchNodesInterface searchNodesInterface, boolean unhighlightOnFocusLost) {
		super(parent, SWT.NONE);
		this.searchNodesInterface = searchNodesInterface;
		this.unhighlightOnFocusLost = unhighlightOnFocusLost;

		init();
		drawControls();
	}

	/**
	 * Initializes the components of the composite.
	 */
	private void init() {
		GridLayout mainLayout = new GridLayout(2, false);
		mainLayout.marginWidth = 0;
		this.setLayout(mainLayout);
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		setBackgroundMode(SWT.INHERIT_FORCE);
	}

	/**
	 * Draws the controls of the Search Device composite.
	 */
	private void drawControls() {
		// Draw image label.
		Label image = new Label(this, SWT.NONE);
		GridData imageLG = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		image.setCursor(UIComponentsPlugin.getDefault().getHandCursor());
		image.setLayoutData(imageLG);
		image.setImage(ImagesPalette.TOOL_24_NETWORK_SEARCH.getImage());
		// Must run before the listeners below, because fIC is passed by value; if it ran later,
		// they would receive null.
		createTextHover();
		TextHover.addHoverListenerToControl(fIC, image, new IControlHoverContentProvider() {
			@Override
			public String getHoverContent(Control hoverControl) {
				return TOOLTIP_SEARCH;
			}
		}, TextHover.POSITION_STATIC_BELOW);

		// Draw search text box.
		searchText = new Text(this, SWT.BORDER | SWT.SEARCH);
		GridData textLG = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		searchText.setLayoutData(textLG);
		// apply search text
		searchText.setMessage(TEXT_SEARCH_DEVICE);
		searchText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		searchText.setFont(FontsPalette.FONT_STANDARD.getFont());
		// One balloon on the shell, reused for every invalid-prefix message and hidden once the
		// prefix is valid again.
		searchTooltip = new ToolTip(searchText.getShell(), SWT.BALLOON | SWT.ICON_ERROR);
		// highlight on every text change
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				highlighFoundNodes();
			}
		});
		// unhighlight. Manage focus.
		searchText.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// When the flag is false, highlights made while typing remain after focus moves
				// away.
				if (unhighlightOnFocusLost && searchNodesInterface != null)
					searchNodesInterface.unHighlightNodes();
			}

			@Override
			public void focusGained(FocusEvent e) {
				// Empty text is skipped here, so focusing an empty box leaves existing highlights
				// untouched.
				String searchString = searchText.getText();
				if (searchString == null || searchString.length() == 0)
					return;
				highlighFoundNodes();
			}
		});

		TextHover.addHoverListenerToControl(fIC, searchText, new IControlHoverContentProvider() {
			@Override
			public String getHoverContent(Control hoverControl) {
				return TOOLTIP_SEARCH;
			}
		}, TextHover.POSITION_STATIC_BELOW);
	}

	protected void createTextHover() {
		// Parented to the parent composite's shell; the constraint bounds the popup size that
		// TextHover.updateHover computes.
		fIC = TextHover.getInformationControlCreator().createInformationControl(getParent().getShell());
		fIC.setSizeConstraints(350,  600);
		fIC.setForegroundColor(ColorsPalette.COLOR_BLACK.getColor());
	}

	/**
	 * Highlights found devices.
	 */
	private void highlighFoundNodes() {
		String searchString = searchText.getText();
		if (searchString == null)
			searchString = "";

		Matcher basicMatcher = SEARCH_BASIC_PATTERN.matcher(searchString);
		boolean valid = basicMatcher.matches();
		// A string with no colon, such as "0013A2", is treated as a MAC search by retrying with
		// "MAC:" prepended, giving prefix "MAC:" and expression "0013A2". Empty text likewise
		// becomes prefix "MAC:" with an empty expression.
		if (!valid) {
			// this may be MAC, prepend MAC prefix
			basicMatcher = SEARCH_BASIC_PATTERN.matcher(SearchFilter.MAC.getPrefix() + searchString);
			valid = basicMatcher.matches();
		}
		
		String seachPrefix = "";
		String searchExpression = "";
		// groupCount reflects the pattern, which has two groups, so both groups are read from the
		// latest match attempt.
		if (basicMatcher.groupCount() > 0)
			seachPrefix = basicMatcher.group(1);
		if (basicMatcher.groupCount() > 1)
			searchExpression = basicMatcher.group(2);
		
		Matcher prefixMatcher = SEARCH_PREFIX_PATTERN.matcher(seachPrefix);
		SearchFilter searchAttribute = getAttributeToSearch(seachPrefix);
		// A valid prefix must be in the regex alternation and also equal, ignoring case, to a
		// filter prefix. "na:" gives NA, while "XX:" or "NI:a:" gives UNKNOWN and an invalid
		// result.
		valid = prefixMatcher.matches() && searchAttribute != SearchFilter.UNKNOWN;
		if (valid)
		{
			// clear if previously invalid
			searchTooltip.setVisible(false);
			// clear color and tooltip
			searchText.setForeground(null);
		} else {
			// provide feedback
			searchText.setForeground(ColorsPalette.COLOR_LIGHT_RED.getColor());
			// The balloon goes under the text box, shifted right by the rendered width of the
			// typed text. Bounds are in parent coordinates, so the point is mapped from the parent
			// to the display.
			Rectangle textBounds = searchText.getBounds();
			GC gc = new GC(searchText);
			org.eclipse.swt.graphics.Point textSize = gc.textExtent(searchString);
			gc.dispose();
			searchTooltip.setLocation(searchText.getParent().getDisplay().map(searchText.getParent(), null, textBounds.x + textSize.x, textBounds.y + textBounds.height));
			searchTooltip.setText(seachPrefix + " is not a valid prefix");
			searchTooltip.setMessage(SearchFilter.getCompleteHelpPlain());
			searchTooltip.setVisible(true);
			Display.getCurrent().beep();
		}
		
		// An empty expression clears highlights by passing a null pattern, even with an invalid
		// prefix: "XX:" keeps the red text and the balloon but gets a white background.
		if (searchString.length() == 0 || searchExpression.length() == 0) {
			if (searchNodesInterface != null)
				searchNodesInterface.highlightNodes(null, SearchFilter.UNKNOWN);
			searchText.setBackground(ColorsPalette.COLOR_WHITE.getColor());
			return;
		}
		
		
		// Without an interface the validation feedback above still applies, but no search runs.
		if (searchNodesInterface == null)
			return;
		
		// Case sensitivity comes from the chosen filter; among the filters, only NI matches case
		// exactly.
		Pattern searchPattern = UIComponentsPlugin.createPattern(searchExpression, false, searchAttribute.isCaseSensitive(), false);
		if (searchNodesInterface.highlightNodes(searchPattern, searchAttribute)) {
			// found
			searchText.setBackground(ColorsPalette.DEVICE_HIGHLIGHT_TEXTS_PANEL.getColor());
		} else {
			// not found
			if (!valid) // keep prefix red
				searchText.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
			// A light red background marks no match; with an invalid prefix the text is also
			// darkened so it stays readable against it.
			searchText.setBackground(ColorsPalette.COLOR_LIGHT_RED.getColor());
		}
	}
	
	private SearchFilter getAttributeToSearch(String prefix) {
		SearchFilter[] searchFilters = SearchFilter.values();
		for (SearchFilter searchFilter: searchFilters) {
			// Linear scan in declaration order; UNKNOWN's empty prefix can only equal an empty
			// string.
			if (prefix.equalsIgnoreCase(searchFilter.getPrefix()))
				return searchFilter;
		}
		return SearchFilter.UNKNOWN;
	}
	
	public void setSearchNodesInterface(SearchNodesInterface searchNodesInterface) {
		this.searchNodesInterface = searchNodesInterface;
	}

	/**
	 * Clears the search text box.
	 */
	public void clearText() {
		// Routed through setSearchText so that clearing also resets highlights and the background
		// through the empty-text path.
		setSearchText("");
	}

	/**
	 * Returns the text in the field.
	 * 
	 * @return the search text string.
	 */
	public String getSearchText() {
		return searchText.getText();
	}

	/**
	 * Set the search text box field text and apply filters.
	 * 
	 * @param text the search text string.
	 */
	public void setSearchText(String text) {
		searchText.setText(text);
		highlighFoundNodes();
	}
}
