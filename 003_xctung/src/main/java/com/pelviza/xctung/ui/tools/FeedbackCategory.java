package com.pelviza.xctung.ui.tools;

/**
 * The kinds of feedback the user can send.
 */
public enum FeedbackCategory {

	PROBLEM("Problem report"),
	SUGGESTION("Suggestion"),
	OTHER("Other");

	// Variables.
	private final String label;

	private FeedbackCategory(String label) {
		this.label = label;
	}

	/**
	 * Returns the text shown for this category.
	 * 
	 * @return The category text.
	 */
	public String getLabel() {
		return label;
	}
}
