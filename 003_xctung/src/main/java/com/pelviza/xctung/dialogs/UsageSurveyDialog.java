/*
 * Shows a web usage survey in a resizable dialog. A white header holds a title, a description and
 * an image, above a content stack that first shows a loading animation and then the browser.
 * createDialogArea starts the animation and the page load. On the first completed load, the
 * browser's progress listener swaps the stack page and stops the animation; surveyLoaded keeps
 * later loads from repeating this. close also stops the animation, which covers a dialog closed
 * before loading ends. getFinalSurveyURL builds the survey address from the operating system name
 * and the plug-in bundle version.
 */
package com.pelviza.xctung.dialogs;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.widgets.AnimatedImage;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to show the usage survey.
 */
public class UsageSurveyDialog extends Dialog {

	/**
	 * Set by the first completed load, so later completions, such as navigation inside the survey,
	 * do not repeat the page swap.
	 */
	boolean surveyLoaded = false;
	/**
	 * A field so that both the progress listener and close can stop it.
	 */
	AnimatedImage loadingAnimation;

	/**
	 * Class constructor. Instantiates a new {@code UsageSurveyDialog} 
	 * with the given parent shell.
	 * 
	 * @param parentShell The parent shell.
	 */
	public UsageSurveyDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		// After the default configuration, the shell is centred over the active shell at 550 by
		// 600.
		super.configureShell(shell);

		// Set the dialog's Shell properties.
		UIComponentsPlugin.centerAndResizeDialog(XctungPlugin.getStandardDisplay().getActiveShell(), shell, 550, 600);
		shell.setText("Usage survey");
		// The minimum equals the opening size, so with the resize style the window can grow but
		// not shrink below where it opened.
		shell.setMinimumSize(550, 600);
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		// Adds SWT.RESIZE to whatever style JFace supplies, so the survey window can be resized.
		super.setShellStyle(newShellStyle | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		((GridLayout)parent.getLayout()).marginHeight = 0;
		((GridLayout)parent.getLayout()).marginWidth = 0;
		((GridLayout)parent.getLayout()).verticalSpacing = 0;

		// Create the components dialog main composite.
		Composite mainComposite = parent;

		// ********************************************************************
		// ** Create the dialog's header.
		// ********************************************************************
		Composite headerComposite = new Composite(mainComposite, SWT.NONE);
		// The header, separator and content stack are added straight to the parent composite,
		// whose grid margins and spacing were zeroed above, so they stack edge to edge. The
		// header's two columns hold the texts and the image.
		GridLayout headerGridLayout = new GridLayout(2, false);
		headerGridLayout.marginWidth = 0;
		headerGridLayout.marginHeight = 0;
		headerComposite.setLayout(headerGridLayout);
		GridData headerCompositeGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The header has a fixed 83-pixel height. It fills horizontally but does not take extra
		// vertical space.
		headerCompositeGridData.heightHint = 83;
		headerComposite.setLayoutData(headerCompositeGridData);
		headerComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		// INHERIT_FORCE makes the texts composite and its labels draw on the header's white
		// background.
		headerComposite.setBackgroundMode(SWT.INHERIT_FORCE);

		// *******************
		// ** Title & Descripton.
		// *******************
		Composite headerTextsComposite = new Composite(headerComposite, SWT.NONE);
		GridLayout headerTextsCompositeLayout = new GridLayout();
		headerTextsCompositeLayout.marginWidth = 12;
		headerTextsCompositeLayout.marginHeight = 8;
		headerTextsComposite.setLayout(headerTextsCompositeLayout);
		headerTextsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Label mainTitleLabel = new Label(headerTextsComposite, SWT.WRAP);
		mainTitleLabel.setText("XCTU usage survey");
		mainTitleLabel.setFont(FontsPalette.FONT_11_BOLD.getFont());
		mainTitleLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Label descriptionLabel = new Label(headerTextsComposite, SWT.WRAP);
		descriptionLabel.setText("Help us to improve XCTU by taking this anonymous survey about some aspects of the application. It won't take you more than 2 minutes.");
		descriptionLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// *******************
		// ** Background image.
		// *******************
		Label imageLabel = new Label(headerComposite, SWT.NONE);
		// The image column does not grab horizontal space, so the texts column takes all remaining
		// width and its labels wrap within it.
		imageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true));
		imageLabel.setImage(ImagesPalette.HEADER_FEEDBACK_BACKGROUND.getImage());
		
		// Add a separator.
		new Label(mainComposite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// ********************************************************************
		// ** Create the dialog's content area.
		// ********************************************************************
		Composite contentComposite = new Composite(parent, SWT.NONE);
		StackLayout stackLayout = new StackLayout();
		stackLayout.marginWidth = 0;
		stackLayout.marginHeight = 0;
		// Only the stack's top control is shown, so the loading page and the browser share the
		// same area.
		contentComposite.setLayout(stackLayout);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		contentComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		Composite loadingComposite = new Composite(contentComposite, SWT.NONE);
		GridLayout loadingCompositeLayout = new GridLayout(1, false);
		loadingCompositeLayout.marginWidth = 0;
		loadingCompositeLayout.marginHeight = 0;
		loadingCompositeLayout.verticalSpacing = 10;
		loadingComposite.setLayout(loadingCompositeLayout);
		loadingComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		loadingComposite.setBackground(ColorsPalette.COLOR_WHITE.getColor());

		Label loadingIconLabel = new Label(loadingComposite, SWT.CENTER);
		loadingIconLabel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		loadingAnimation = new AnimatedImage(loadingIconLabel, 8);
		loadingIconLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true));
		// The animation starts now and runs until the progress listener or close stops it.
		loadingAnimation.startAnimation();
		
		Label loadingLabel = new Label(loadingComposite, SWT.CENTER);
		loadingLabel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		loadingLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		loadingLabel.setText("Loading survey...");
		loadingLabel.setFont(FontsPalette.FONT_14.getFont());

		final Browser surveyBrowser = new Browser(contentComposite, SWT.NONE);
		surveyBrowser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// JavaScript is turned off for the survey browser, and nothing in this class turns it back
		// on.
		surveyBrowser.setJavascriptEnabled(false);
		surveyBrowser.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		surveyBrowser.addProgressListener(new ProgressListener() {
			@Override
			public void changed(ProgressEvent event) {}
			@Override
			public void completed(ProgressEvent event) {
				// completed can fire more than once. Only the first call switches the stack to the
				// browser, re-lays out the content composite so the new top control appears, and
				// stops the animation.
				if (surveyLoaded)
					return;
				stackLayout.topControl = surveyBrowser;
				contentComposite.layout();
				loadingAnimation.stopAnimation();
				surveyLoaded = true;
			}
		});

		// The loading page becomes the top control before setUrl starts the load, so it shows
		// while the survey downloads.
		stackLayout.topControl = loadingComposite;
		surveyBrowser.setUrl(getFinalSurveyURL());

		return contentComposite;
	}

	/**
	 * Adds no buttons and only zeroes the button bar's margin and spacing, so the window is closed
	 * some other way, such as the shell's close control.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		((GridLayout)parent.getLayout()).verticalSpacing = 0;
		((GridLayout)parent.getLayout()).marginHeight = 0;
	}

	@Override
	public boolean close() {
		// loadingAnimation is null if close runs before createDialogArea. Stopping it here also
		// covers closing while the survey is still loading.
		if (loadingAnimation != null)
			loadingAnimation.stopAnimation();
		return super.close();
	}

	/**
	 * Returns the final URL for the usage survey, including the plug-in's 
	 * specific information like the operating system or the version.
	 * 
	 * @return The final URL for the usage survey.
	 */
	public static String getFinalSurveyURL() {
		// The format fills in each field name followed by its value. With an os.name of Linux, the
		// address ends in field633=Linux&field634= followed by the bundle version string.
		String OPERATING_SYSTEM = System.getProperty("os.name");
		String XCTU_VERSION = XctungPlugin.getDefault().getBundle().getVersion().toString();
		String FIELD_OS = "field633";
		String FIELD_VERSION = "field634";
		String SURVEY_URL_FORMAT = "https://surveys.example/forms/usage-survey/def/%s=%s&%s=%s";
		return String.format(SURVEY_URL_FORMAT, FIELD_OS, OPERATING_SYSTEM, FIELD_VERSION, XCTU_VERSION);
	}
}
