package com.pelviza.xctung.uicomponents.widgets.searchnodes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The types of XBee network nodes filter available for searching.
 * 
 */
public enum SearchFilter {

	/**
	 * The id -1 keeps UNKNOWN out of the prefix regex. It is hidden from help and stands for a
	 * failed prefix lookup.
	 */
	UNKNOWN(-1, "", false, "Invalid prefix", false),
	MAC(0, "MAC:", "<b>MAC:</b> or <b>not prefix</b> to search by MAC Address."),
	SH(1, "SH:", "<b>SH:</b> to search by Serial Number High."),
	SL(2, "SL:", "<b>SL:</b> to search by Serial Number Low."),
	/**
	 * NI is the only case-sensitive filter.
	 */
	NI(3, "NI:", true, "<b>NI:</b> to search by Node Identifier.", true),
	MY(4, "MY:", "<b>MY:</b> to search by 16-bits Network Address."),
	/**
	 * NA is matched as a prefix but hidden from help. It shares MY's description.
	 */
	NA(5, "NA:", false, "<b>NA:</b> to search by 16-bits Network Address.", false),
	IMEI(6, "IMEI:", "<b>IMEI:</b> to search by IMEI Address.");
	
	private int id;
	
	private String prefix;
	
	private boolean isCaseSensitive;
	
	private String help;
	
	private boolean visible;
	
	private SearchFilter(int id, String prefix, boolean caseSensitive, String help, boolean visible) {
		this.id = id;
		this.prefix = prefix;
		this.isCaseSensitive = caseSensitive;
		this.help = help;
		this.visible = visible;
	}
	
	/**
	 * Case-insensitive and visible.
	 */
	private SearchFilter(int id, String prefix, String help) {
		this(id, prefix, false, help, true);
	}

	/**
	 * Returns the ID of the search filter.
	 * 
	 * @return The ID of the search filter.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the prefix of the search filter.
	 * 
	 * @return The prefix of the search filter.
	 */
	public String getPrefix() {
		return prefix;
	}
	
	/**
	 * Returns whether the search filter is case sensitive or not.
	 * 
	 * @return {@code true} if the search filter is case sensitive, {@code false}
	 *         otherwise.
	 */
	public boolean isCaseSensitive() {
		return isCaseSensitive;
	}
	
	/**
	 * Returns the help information of the search filter.
	 * 
	 * @return The help information of the search filter.
	 */
	public String getHelp() {
		return help;
	}
	
	/**
	 * Returns the help information of the search filter
	 * and remove html tags.
	 * 
	 * @return The help information of the search filter.
	 */
	public String getHelpPlain() {
		// Strips only these tags. Others such as <br/> or <ul> stay.
		return help.replace("<b>", "").replace("</b>", "").replace("<p>", "").replace("</p>", "").replace("<li>", "").replace("</li>", "");
	}
	
	/**
	 * Returns whether or not this filter should be displayed in the UI or it is
	 * private to the implementation.
	 * 
	 * @return {@code true} if this filter should be displayed in the UI,
	 *         {@code false} otherwise.
	 */
	public boolean isVisible() {
		return visible;
	}
	
	/**
	 * Returns the complete filters help information as formatted HTML
	 * 
	 * @return a complete HTML formatted help information
	 */
	public static String getCompleteHelp() {
		StringBuffer help = new StringBuffer();
		help.append("<p>The available <b>search prefixes</b> are:</p><ul>");
		SearchFilter[] filters = SearchFilter.values();
		for (int i = 0; i < filters.length; i++) {
			if (filters[i].isVisible())
				help.append("<li>" + filters[i].getHelp() + "</li>");
		}
		help.append("</ul>");
		help.append("<br/><p>Note the colon is included in the prefix.</p>");
		return help.toString();
	}

	/**
	 * Returns the complete filters help information as plain-text
	 * 
	 * @return a complete plain-text help information
	 */
	public static String getCompleteHelpPlain() {
		StringBuffer help = new StringBuffer();
		help.append("The available search prefixes are:\n");
		SearchFilter[] filters = SearchFilter.values();
		for (int i = 0; i < filters.length; i++) {
			if (filters[i].isVisible())
				help.append("  - " + filters[i].getHelpPlain() + "\n");
		}
		help.append("\nNote the colon is included in the prefix");
		return help.toString();
	}
	
	/**
	 * Returns the expression that represents a prefix.
	 * 
	 * @return a RegEx expression that represents a prefix.
	 */
	public static String getSearchPrefixPatternString() {
		StringBuffer patternString = new StringBuffer();
		patternString.append("(?:");
		SearchFilter[] filters = SearchFilter.values();
		for (int i = 0; i < filters.length; i++) {
			// Builds "(?:MAC:|SH:|SL:|NI:|MY:|NA:|IMEI:)". Prefixes are appended unescaped, so
			// they must hold no regex metacharacters. The separator depends on array position, so
			// a negative-id entry placed last would leave a trailing empty alternative.
			if (filters[i].getId() >= 0) {
				patternString.append(filters[i].getPrefix());
				if (i < filters.length - 1) patternString.append("|");
			}
		}
		patternString.append(")");
		return patternString.toString();
	}
	
	/**
	 * Returns the regular expression that represents a prefix.
	 * 
	 * @return a RegEx expression that represents a prefix.
	 */
	public static Pattern getSearchPrefixPattern() {
		// Case-insensitive, so "mac:" matches as well as "MAC:".
		return Pattern.compile(getSearchPrefixPatternString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}
	
	/**
	 * Returns whether the given string matches the given pattern.
	 * 
	 * @param prefix - the prefix string compared by the matcher.
	 * @param matchPattern - the pattern to be compared with given String.
	 * @return True if the given string is not empty and matches the given pattern
	 */
	public boolean stringMatches(String prefix, Pattern matchPattern) {
		// Null or empty input returns false without consulting the pattern.
		if (prefix == null || prefix.length() == 0) return false;
		Matcher m = matchPattern.matcher(prefix);
		return m.matches();
	}
}
