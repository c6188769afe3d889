/*
 * Sends user feedback as a progress-monitored operation by passing it to each FeedbackSection in
 * declaration order through FeedbackDialog.sendEmail. Each call's result is stored in the static
 * FeedbackDialog.supportAddress. The loop ends at the first section whose result is null or empty,
 * so that field holds the last result tried when run returns.
 */
package com.pelviza.xctung.ui.tools;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Sends the feedback through each section while the result is not empty.
 */
final class SendFeedbackRunnable implements IRunnableWithProgress {

	private FeedbackDialog exporter;
	private final String name;
	private final String email;
	private final FeedbackCategory category;
	private final String subject;
	private final String description;
	private final ArrayList attachments;
	
	/**
	 * Class constructor. Instantiates a new {@code SendFeedbackRunnable} object with the provided parameters.
	 */
	SendFeedbackRunnable(FeedbackDialog exporter, String name, String email, FeedbackCategory category, String subject, String description, ArrayList attachments) {
		this.exporter = exporter;
		this.name = name;
		this.email = email;
		this.category = category;
		this.subject = subject;
		this.description = description;
		this.attachments = attachments;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public final void run(IProgressMonitor monitor) {
		// The total work is UNKNOWN, so the monitor shows indeterminate progress; how many
		// sections will be tried depends on the results.
		monitor.beginTask("Sending feedback...", IProgressMonitor.UNKNOWN);
		FeedbackSection[] arrayOfFeedbackSection;
		int j = (arrayOfFeedbackSection = FeedbackSection.values()).length;
		for (int i = 0; i < j; i++)
		{
			FeedbackSection section = arrayOfFeedbackSection[i];
			// Every result overwrites the shared static field rather than a local, so code outside
			// this runnable can read it after the run.
			FeedbackDialog.supportAddress = exporter.sendEmail(
					section, name, email, category, subject, description, attachments);
			// A null or empty result stops the loop and later sections are not tried; for example,
			// if the second section returns "", the third is skipped.
			if (FeedbackDialog.supportAddress == null || FeedbackDialog.supportAddress.length() == 0) {
				break;
			}
		}
	}

}
