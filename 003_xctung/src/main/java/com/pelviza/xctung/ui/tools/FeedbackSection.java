package com.pelviza.xctung.ui.tools;

/**
 * The parts of a feedback, each sent as its own message in this order: the message itself, then
 * the attached files.
 */
public enum FeedbackSection {

	MESSAGE,
	ATTACHMENTS
}
