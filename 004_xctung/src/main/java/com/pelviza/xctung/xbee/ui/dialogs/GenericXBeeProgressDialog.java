package com.pelviza.xctung.xbee.ui.dialogs;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;
import com.pelviza.xctung.uicomponents.widgets.AnimatedImage;

import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This class represents a progress dialog with an animated image.
 * 
 */
public class GenericXBeeProgressDialog extends ProgressMonitorDialog {

	/**
	 * 0 is also the style that AbstractSearchXBeeDevicesDialog passes in.
	 */
	private static final int ANIMATION_DEFAULT = 0;
	
	private static final String TEXT_STOP = "Stop";

	// Variables.
	private String title;
	private int animation = ANIMATION_DEFAULT;
	
	/**
	 * Controls only whether the Stop button is visible. Enablement follows enableCancelButton.
	 */
	protected boolean cancelable = false;
	
	protected AnimatedImage animationImage;
	
	protected Label informationLabel;
	
	/**
	 * Class constructor. Instantiates a new {@code GenericXBeeProgressDialog} with 
	 * the given parent shell, title and animation style. The cancel button is
	 * shown.
	 * 
	 * @param parentShell The parent shell or {@code null} to create a top-level 
	 * 		  shell.
	 * @param dialogTitle The dialog's title.
	 * @param animationStyle The animation style of this animated image.
	 */
	public GenericXBeeProgressDialog(Shell parentShell, String dialogTitle, int animationStyle) {
		// Shows the Stop button by default.
		this(parentShell, dialogTitle, animationStyle, true);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code GenericXBeeProgressDialog} with 
	 * the given parent shell, title, animation style and show cancel button flag.
	 * 
	 * @param parentShell The parent shell or {@code null} to create a top-level 
	 * 		  shell.
	 * @param dialogTitle The dialog's title.
	 * @param animationStyle The animation style of this animated image.
	 * @param showCancel {@code true} if the cancel button will be shown, {@code 
	 * 		  false} otherwise.
	 */
	public GenericXBeeProgressDialog(Shell parentShell, String dialogTitle, int animationStyle, boolean showCancel) {
		super(parentShell);
		this.title = dialogTitle;
		this.animation = animationStyle;
		this.cancelable = showCancel;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
        newShell.setCursor(arrowCursor);
        newShell.setText(title);
        newShell.setFont(FontsPalette.FONT_STANDARD.getFont());
	}
	
	/**
	 * Lays out the given parent composite and creates the progress area
	 * inside it.
	 *
	 * @param parent The parent composite to contain the dialog area.
	 * 
	 * @return the dialog area control.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The parent composite itself receives the layout and colours. No inner container is
		// created, so the returned control is the parent.
		Composite containerMainPanel = parent;

		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginHeight = 10;
		mainLayout.marginWidth = 10;
		containerMainPanel.setLayout(mainLayout);
		// INHERIT_FORCE makes every child, including the labels and the indicator, paint the white
		// background.
		containerMainPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		containerMainPanel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		
		createProgressArea(containerMainPanel);
		
		return containerMainPanel;
	}
	
	/**
	 * Creates the progress area.
	 */
	private void createProgressArea(Composite parent){
		// Information panel.
		Composite infoPanel = new Composite(parent, SWT.NONE);
		// Two columns: the animated image on the left and the progress panel on the right.
		GridLayout infoLayout = new GridLayout(2, false);
		infoLayout.marginHeight = 0;
		infoLayout.marginWidth = 0;
		infoPanel.setLayout(infoLayout);
		GridData infoData = new GridData(SWT.FILL, SWT.FILL, true, false);
		infoPanel.setLayoutData(infoData);

		// Animation area.
		imageLabel = new Label(infoPanel,SWT.NONE);
		GridData imageData = new GridData(SWT.FILL, SWT.FILL, false, false);
		imageLabel.setLayoutData(imageData);
		// Animation.
		animationImage = new AnimatedImage(imageLabel, animation);
		// The animation starts as soon as the area is built. close, setFinished and setAnimation
		// stop it.
		animationImage.startAnimation();

		// Progress area.
		Composite progressPanel = new Composite(infoPanel, SWT.NONE);
		// The message, indicator and subtask label each span both columns. The information label
		// and the Stop button share the last row.
		GridLayout progressLayout = new GridLayout(2, false);
		progressLayout.marginHeight = 0;
		progressLayout.marginWidth = 0;
		progressPanel.setLayout(progressLayout);
		GridData progressData = new GridData(SWT.FILL, SWT.FILL, true, false);
		progressPanel.setLayoutData(progressData);
		
		// Message label.
		messageLabel = new Label(progressPanel, getMessageLabelStyle());
		messageLabel.setText(""); //$NON-NLS-1$
		GridData messageData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		messageLabel.setLayoutData(messageData);
		messageLabel.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// Progress indicator.
		progressIndicator = new ProgressIndicator(progressPanel);
	    GridData indicatorData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		progressIndicator.setLayoutData(indicatorData);

		// Subtask label.
		subTaskLabel = new Label(progressPanel,SWT.LEFT | SWT.WRAP);
		GridData subTaskData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		subTaskLabel.setLayoutData(subTaskData);
		subTaskLabel.setFont(FontsPalette.FONT_STANDARD.getFont());

  		// Information label.
  		informationLabel = new Label(progressPanel,SWT.CENTER);
  		GridData informationData = new GridData(SWT.FILL, SWT.CENTER, true, false);
  		informationLabel.setLayoutData(informationData); 		
  		informationLabel.setFont(FontsPalette.FONT_12.getFont());
		
		// Stop button.
		cancel = new Button(progressPanel, SWT.PUSH);
		// Tags the button with the standard cancel id.
		cancel.setData(CANCEL);
		cancel.setText(TEXT_STOP);
		setButtonLayoutData(cancel);
		// The cursor is created only once and then reused on the shell and the button.
		if (arrowCursor == null)
			arrowCursor = new Cursor(cancel.getDisplay(), SWT.CURSOR_ARROW);
		cancel.setCursor(arrowCursor);    
		cancel.setImage(ImagesPalette.OBJ_16_ERROR.getImage());
		cancel.setFont(FontsPalette.FONT_STANDARD.getFont());
	    // There is no button bar, so this listener is the only route to cancelPressed, which
	    // subclasses override.
	    cancel.addSelectionListener(new SelectionListener(){
	    	@Override
	        public void widgetSelected(SelectionEvent e2) {
	        	cancelPressed();
	        }

	    	@Override
	        public void widgetDefaultSelected(SelectionEvent e2) {
	        	// Do nothing.
	        }
	    });  

	    // Set the cancel button visibility.
	    cancel.setVisible(cancelable);
	    // Reflect the current cancel button enablement.
	    setOperationCancelButtonEnabled(enableCancelButton);
	}
	
	/**
	 * Sets the animation of this dialog to the given one.
	 * 
	 * @param animation The animation style.
	 */
	public synchronized void setAnimation(int animation) {
		
		// Before createDialogArea runs there is no image to replace, so the call is ignored.
		if (animationImage == null)
			return;
		
		animationImage.stopAnimation();

		// The same label hosts the new animation. The old one is stopped first so that two never
		// run on it.
		animationImage = new AnimatedImage(imageLabel, animation);
		animationImage.startAnimation();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Do not create any buttons, we have created a progress indicator instead on createDialogArea.
	}
	
	@Override
	public boolean close() {
		boolean closed = super.close();
		// If the superclass refuses to close, the animation keeps running.
		if (closed && animationImage != null)
			animationImage.stopAnimation();
		return closed;
	}
}
