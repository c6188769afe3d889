/*
 * Dialog that collects a name, e-mail, category, subject, description and attached file paths, and
 * on Send runs a SendFeedbackRunnable inside a progress dialog. sendEmail posts one section as a
 * URL-encoded form to the address read from feedback.properties and returns the trimmed response
 * body. The static supportAddress links the sender back to okPressed: okPressed clears it before
 * sending, and a null or empty value afterwards means failure. Send stays disabled until both
 * subject and description hold non-blank text.
 */
package com.pelviza.xctung.ui.tools;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to send feedback (a message and attached files) to the feedback service named in
 * {@code feedback.properties}.
 */
public class FeedbackDialog extends Dialog {

	// Constants.
	private static final String TITLE = "Send feedback";
	/**
	 * NLS.bind replaces {0} with the supportAddress value.
	 */
	private static final String TEXT_SENT = "Thank you. Your feedback was sent to {0}.";
	private static final String ERROR_SEND = "The feedback could not be sent. Check the connection and try again.";

	/**
	 * Resolved from the classpath root of this class's loader. Its url key holds the service
	 * address.
	 */
	private static final String SETTINGS_FILE = "/feedback.properties";
	private static final String SETTING_URL = "url";

	/**
	 * The address the service delivered the last section to, null or empty if it failed.
	 */
	static String supportAddress;

	// Variables.
	private Text nameText;
	private Text emailText;
	private Combo categoryCombo;
	private Text subjectText;
	private Text descriptionText;
	private List attachmentsList;

	/**
	 * Full paths in the order they were attached. Duplicates are kept, so attaching a file twice
	 * sends it twice.
	 */
	private ArrayList<String> attachments = new ArrayList<String>();

	/**
	 * Class constructor. Instantiates a new {@code FeedbackDialog} with the given parent shell.
	 * 
	 * @param parentShell The parent shell.
	 */
	public FeedbackDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Centers the dialog over the currently active shell at 500 by 520 pixels.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), shell, 500, 520);
		shell.setText(TITLE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout(2, false));

		nameText = createText(composite, "Name:", SWT.BORDER);
		emailText = createText(composite, "E-mail:", SWT.BORDER);
		new Label(composite, SWT.NONE).setText("Category:");
		categoryCombo = new Combo(composite, SWT.READ_ONLY);
		categoryCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Filled in enum order, so a combo index maps straight into FeedbackCategory.values() in
		// okPressed.
		for (FeedbackCategory category : FeedbackCategory.values())
			categoryCombo.add(category.getLabel());
		// Preselecting the first entry keeps the read-only combo from ever returning -1, which the
		// values() lookup would reject.
		categoryCombo.select(0);
		subjectText = createText(composite, "Subject:", SWT.BORDER);
		descriptionText = createText(composite, "Description:", SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		// Replaces the layout data set by createText so the description grows both horizontally
		// and vertically.
		descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(composite, SWT.NONE).setText("Attachments:");
		attachmentsList = new List(composite, SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, false);
		listData.heightHint = 60;
		attachmentsList.setLayoutData(listData);
		// Empty label fills the first grid column so the attach button sits under the list.
		new Label(composite, SWT.NONE);
		Button attachButton = new Button(composite, SWT.PUSH);
		attachButton.setText("Attach file...");
		attachButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// open returns null when the user cancels, so nothing is added in that case.
				String path = new FileDialog(getShell(), SWT.OPEN).open();
				if (path != null) {
					attachments.add(path);
					attachmentsList.add(path);
				}
			}
		});

		ModifyListener validator = new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validate();
			}
		};
		// Only subject and description are watched. Name, e-mail and category never affect whether
		// Send is enabled.
		subjectText.addModifyListener(validator);
		descriptionText.addModifyListener(validator);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Send", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// The buttons exist only from this point on, so this first call starts Send disabled on an
		// empty form.
		validate();
	}

	@Override
	protected void okPressed() {
		// Cleared so a value left from an earlier send is not taken as success.
		supportAddress = null;
		SendFeedbackRunnable sender = new SendFeedbackRunnable(this, nameText.getText().trim(), emailText.getText().trim(),
				FeedbackCategory.values()[categoryCombo.getSelectionIndex()], subjectText.getText().trim(),
				descriptionText.getText(), attachments);
		try {
			// Forks to a non-UI thread with cancel disabled, and returns once the runnable has
			// finished.
			new ProgressMonitorDialog(getShell()).run(true, false, sender);
		} catch (InvocationTargetException | InterruptedException e) {
			// A failure inside the runnable is treated the same as getting no address.
			supportAddress = null;
		}
		// On failure the dialog stays open with its input intact, so the user can try again.
		if (supportAddress == null || supportAddress.length() == 0) {
			MessageDialog.openError(getShell(), TITLE, ERROR_SEND);
			return;
		}
		MessageDialog.openInformation(getShell(), TITLE, NLS.bind(TEXT_SENT, supportAddress));
		super.okPressed();
	}

	/**
	 * Sends one section of the feedback to the feedback service.
	 * 
	 * @param section The section to send.
	 * @param name The name of the user.
	 * @param email The e-mail address of the user.
	 * @param category The category of the feedback.
	 * @param subject The subject.
	 * @param description The description.
	 * @param attachments The paths of the attached files.
	 * 
	 * @return The address the service delivered the section to, null if it could not be sent.
	 */
	public String sendEmail(FeedbackSection section, String name, String email, FeedbackCategory category,
			String subject, String description, ArrayList attachments) {
		try {
			StringBuilder form = new StringBuilder();
			// Fields are joined with '&' in this order. Example: section MESSAGE and name "a b"
			// give section=MESSAGE&name=a+b.
			addField(form, "section", section.name());
			addField(form, "name", name);
			addField(form, "email", email);
			addField(form, "category", category.getLabel());
			addField(form, "subject", subject);
			// The MESSAGE section carries the description. Any other section carries the
			// attachments instead, as repeated file and data pairs with the file contents in
			// Base64.
			if (section == FeedbackSection.MESSAGE)
				addField(form, "description", description);
			else {
				for (Object path : attachments) {
					File file = new File((String) path);
					addField(form, "file", file.getName());
					// Each file is read whole into memory. An unreadable file leads to the
					// IOException branch, so the whole section returns null.
					addField(form, "data", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
				}
			}
			// A missing settings resource raises IOException, which also yields null.
			HttpURLConnection connection = (HttpURLConnection) new URL(readServiceURL()).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Waits at most 10 seconds to connect and 30 seconds for the reply.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200 is treated as not sent.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			try (InputStream in = connection.getInputStream()) {
				// The body is trimmed, dropping surrounding whitespace such as a trailing newline,
				// and is returned as the delivery address.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Enables the send button once the subject and the description are given.
	 */
	private void validate() {
		Button sendButton = getButton(IDialogConstants.OK_ID);
		// getButton returns null until createButtonsForButtonBar has run. Text made only of spaces
		// counts as empty.
		if (sendButton != null)
			sendButton.setEnabled(subjectText.getText().trim().length() > 0 && descriptionText.getText().trim().length() > 0);
	}

	private static Text createText(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	private static void addField(StringBuilder form, String key, String value) {
		// No separator is added before the first field.
		if (form.length() > 0)
			form.append('&');
		// Values are encoded as UTF-8 form data: spaces become '+', and any '&' or '=' inside a
		// value is escaped so it cannot split fields.
		form.append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	/**
	 * Returns the address of the feedback service from the settings file.
	 */
	private static String readServiceURL() throws IOException {
		Properties settings = new Properties();
		try (InputStream in = FeedbackDialog.class.getResourceAsStream(SETTINGS_FILE)) {
			// getResourceAsStream returns null when the file is absent. Throwing IOException here
			// makes sendEmail report failure.
			if (in == null)
				throw new IOException("Missing " + SETTINGS_FILE);
			settings.load(in);
		}
		// Returns null if the url key is missing.
		return settings.getProperty(SETTING_URL);
	}
}
