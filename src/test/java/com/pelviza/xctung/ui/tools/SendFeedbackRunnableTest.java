/*
 * Starts the feedback service script as a child process on port 8025, with a mailbox folder for
 * its output. It sends one problem report with a three-byte log attached through
 * SendFeedbackRunnable, then stops the process and sends a second report. The checks read only the
 * mailbox and the dialog's static support address. After the first send the mailbox holds three
 * files: a message file with the sender, the category-prefixed subject and the body, and a
 * byte-exact copy of the log. After the second send the support address is null and no file has
 * been added.
 */
package com.pelviza.xctung.ui.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The feedback dialog's send job against the feedback service stand-in
 * (stubs/feedback-service) at the address of feedback.properties: the message and the attached
 * file are delivered, and nothing is sent while the service is down.
 */
class SendFeedbackRunnableTest {

	@TempDir
	Path dir;

	@Test
	void feedbackReachesTheService() throws Exception {
		File mailbox = dir.resolve("mailbox").toFile();
		File log = dir.resolve("session.log").toFile();
		Files.write(log.toPath(), new byte[] {1, 2, 3});
		ArrayList<String> attachments = new ArrayList<String>();
		attachments.add(log.getPath());
		FeedbackDialog dialog = new FeedbackDialog(null);

		Process service = new ProcessBuilder("python3", "stubs/feedback-service/feedback_service.py", "--port", "8025",
				"--mailbox", mailbox.getPath()).redirectErrorStream(true).start();
		try {
			// Blocks until the script prints its first line. Standard error is merged into this
			// stream, so an error line also ends the wait. The send therefore starts only once the
			// script has written something.
			new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
			new SendFeedbackRunnable(dialog, "Ann", "ann@example.org", FeedbackCategory.PROBLEM, "Range test",
					"It stops.", attachments).run(new NullProgressMonitor());
		} finally {
			// Destroying the process and then waiting for it ensures it has ended before the
			// second send, which must find no service on the port.
			service.destroy();
			service.waitFor();
		}
		assertEquals("support@localhost", FeedbackDialog.supportAddress);
		String[] mails = mailbox.list();
		// The message file and the attachment are picked out by their name suffixes. If either is
		// missing, find returns null and the File constructor then throws NullPointerException, so
		// the test fails there.
		assertEquals(3, mails.length);
		String message = Files.readString(new File(mailbox, find(mails, "-message.txt")).toPath());
		// The header lines are separated by a single newline and a blank line comes before the
		// body. The PROBLEM category shows as the bracketed subject prefix. The second argument is
		// only the failure text.
		assertTrue(message.contains("From: Ann <ann@example.org>\nSubject: [Problem report] Range test\n\nIt stops."), message);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(mailbox, find(mails, "-session.log")).toPath()));

		// With the service stopped, run still returns without throwing. The state it leaves behind
		// is checked by the next two assertions.
		new SendFeedbackRunnable(dialog, "Ann", "ann@example.org", FeedbackCategory.OTHER, "Again", "Down?", attachments)
				.run(new NullProgressMonitor());
		assertNull(FeedbackDialog.supportAddress);
		assertEquals(3, mailbox.list().length);
	}

	/**
	 * Returns the first name ending with the suffix, or null when no name does.
	 */
	private static String find(String[] names, String suffix) {
		for (String name : names)
			if (name.endsWith(suffix))
				return name;
		return null;
	}
}
