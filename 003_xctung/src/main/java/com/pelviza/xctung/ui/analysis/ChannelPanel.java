/*
 * Shows the selected channel (a Sample) in an SWT composite: a title, a signal-strength image and
 * four dBm value labels arranged in two columns. setChannel stores the sample, then runs
 * ChannelPanelUpdater on the display thread, which fills the labels and calls back into
 * updateStrengthImage. updateStrength and setEnabled also hand their work to runnables through the
 * plugin's standard display with syncExec. The label and channel fields are package-private so
 * those runnables can reach them directly.
 */
package com.pelviza.xctung.ui.analysis;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.ui.spectrum.Sample;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The channel panel used to show the currently selected channel information.
 */
public final class ChannelPanel extends Composite {
	
	// Variables.
	
	private Composite valuesPanel;
	
	/**
	 * Package-private so ChannelPanelUpdater can set its text; channelLabel holds the channel
	 * title and strengthLabel the strength image.
	 */
	Label channelLabel;
	Label strengthLabel;
	
	/**
	 * Value labels written by ChannelPanelUpdater, which blanks all four when no channel is
	 * selected.
	 */
	Label currentLabel;
	Label maximumLabel;
	Label minimumLabel;
	Label averageLabel;

    /**
     * Selected sample, or null when cleared; updateStrength and updateStrengthImage test it before
     * using it.
     */
    Sample channel;
	
	/**
	 * Class constructor.
	 * 
	 * @param parent
	 * 		The parent of the panel. Must be <code>Composite</code>.
	 * @param style
	 * 		The style of the panel.
	 */
	public ChannelPanel(final Composite parent, final int style) {
		
		super(parent, SWT.NONE);
		
		// Panel layout.
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Panel background color.
		this.setBackground(parent.getBackground());
		// INHERIT_FORCE makes child controls draw this panel's background unless they set their
		// own, as most below do.
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Parts panel.
		valuesPanel = new Composite(this, SWT.NONE);
		// Two columns: the left cell holds the title and strength image, the right cell the value
		// details.
		GridLayout valuesLayout = new GridLayout(2, false);
		valuesLayout.verticalSpacing = 0;
		valuesLayout.horizontalSpacing = 0;
		valuesLayout.marginRight = 10;
		valuesLayout.marginLeft = 10;
		valuesPanel.setLayout(valuesLayout);
		// setHeightHint later casts this layout data to GridData and changes its heightHint, so it
		// must stay a GridData.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		valuesPanel.setLayoutData(gridData);
		valuesPanel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		// Channel label.
		Composite coreComposite = new Composite(valuesPanel, SWT.NONE);
		coreComposite.setLayout(new GridLayout(1, false));
		coreComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		coreComposite.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		channelLabel = new Label(coreComposite, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		channelLabel.setLayoutData(gridData);
		channelLabel.setFont(FontsPalette.FONT_14_BOLD.getFont());
		channelLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		channelLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());

		// Strength label.
		strengthLabel = new Label(coreComposite, SWT.NONE);
		// Grabbing spare vertical space and aligning to the bottom keeps the image under the title
		// however tall the panel is.
		gridData = new GridData(SWT.CENTER, SWT.BOTTOM, true, true);
		strengthLabel.setLayoutData(gridData);
		strengthLabel.setImage(ImagesPalette.IMAGE_STRENGTH_UNKNOWN.getImage());
		strengthLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		// Details panel.
		Composite detailsPanel = new Composite(valuesPanel, SWT.NONE);
		detailsPanel.setLayout(new GridLayout(2, false));
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalIndent = 20;
		detailsPanel.setLayoutData(gridData);
		detailsPanel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		// Values title label.
		Label valuesLabel = new Label(detailsPanel, SWT.NONE);
		// Spans both detail columns, so the title sits above the name/value pairs.
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		valuesLabel.setLayoutData(gridData);
		valuesLabel.setFont(FontsPalette.FONT_12_BOLD.getFont());
		valuesLabel.setText("Channel values");
		
		// 'Current' title label.
		Label currentTitleLabel = new Label(detailsPanel, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		currentTitleLabel.setLayoutData(gridData);
		currentTitleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		currentTitleLabel.setText("  - Current: ");
		
		// 'Current' value label.
		currentLabel = new Label(detailsPanel, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		currentLabel.setLayoutData(gridData);
		currentLabel.setFont(FontsPalette.FONT_10.getFont());
		currentLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		currentLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());

		// 'Maximum' title label.
		Label maximumTitleLabel = new Label(detailsPanel, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		maximumTitleLabel.setLayoutData(gridData);
		maximumTitleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		maximumTitleLabel.setText("  - Maximum: ");
		
		// 'Maximum' value label.
		maximumLabel = new Label(detailsPanel, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		maximumLabel.setLayoutData(gridData);
		maximumLabel.setFont(FontsPalette.FONT_10.getFont());
		maximumLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		maximumLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		// 'Minimum' title label.
		Label minimumTitleLabel = new Label(detailsPanel, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		minimumTitleLabel.setLayoutData(gridData);
		minimumTitleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		minimumTitleLabel.setText("  - Minimum: ");
		
		// 'Minimum' value label.
		minimumLabel = new Label(detailsPanel, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		minimumLabel.setLayoutData(gridData);
		minimumLabel.setFont(FontsPalette.FONT_10.getFont());
		minimumLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		minimumLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());

		// 'Average' title label.
		Label averageTitleLabel = new Label(detailsPanel, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		averageTitleLabel.setLayoutData(gridData);
		averageTitleLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		averageTitleLabel.setText("  - Average: ");
		
		// 'Average' value label.
		averageLabel = new Label(detailsPanel, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		averageLabel.setLayoutData(gridData);
		averageLabel.setFont(FontsPalette.FONT_10.getFont());
		averageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		averageLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
	}

	/**
	 * Clears the selected channel.
	 */
	public final void clearChannel() {
		// Going through setChannel blanks the labels and resets the image to the unknown strength
		// icon.
		setChannel(null);
	}

	/**
	 * Sets the given channel as selected.
	 * 
	 * @param channel
	 * 		The channel to select.
	 */
	public final void setChannel(final Sample channel) {
		// Stored before the runnable runs because updateStrengthImage reads this field, not the
		// runnable's copy.
		this.channel = channel;
		// syncExec blocks the caller until the labels are updated on the UI thread, so this may be
		// called from a non-UI thread.
		XctungPlugin.getStandardDisplay().syncExec(new ChannelPanelUpdater(this, channel));
	}

	/**
	 * Returns the currently selected channel.
	 * 
	 * @return The currently selected channel.
	 */
	public final Sample getChannel() {
		return channel;
	}

	/**
	 * Updates the current channel signal strength.
	 */
	public final void updateStrength() {
		
		// With no channel selected there is nothing to refresh, and no runnable is queued.
		if (channel == null)
			return;
		
		XctungPlugin.getStandardDisplay().syncExec(new SampleValuesUpdater(this));
	}

	/**
	 * Enables or disables this panel and its sub-components based on the given parameter.
	 * 
	 * @see Control#setEnabled(boolean)
	 * 
	 * @param enabled
	 * 		The enabled value, if <code>true</code> the panel will be enabled.
	 */
	@Override
	public final void setEnabled(final boolean enabled) {
		
		// The change is run on the display thread through ControlsEnabler and syncExec, so the
		// caller waits until it completes.
		XctungPlugin.getStandardDisplay().syncExec(new ControlsEnabler(this, enabled));
	}
	
	/**
	 * Sets the given height hint for this panel.
	 * 
	 * @param heightHint
	 * 		The height hint for this panel.
	 */
	public final void setHeightHint(final int heightHint) {
		
		// Guards calls made before the constructor has built the values panel.
		if (valuesPanel == null)
			return;

		((GridData)valuesPanel.getLayoutData()).heightHint = heightHint;
		
		// Re-lays out the children so the new height hint takes effect at once.
		layout();
	}
	
	/**
	 * Updates the strength image from the current value of the selected channel.
	 */
	void updateStrengthImage() {
		
		// A current value of exactly 0.0 is treated like no channel and shows the unknown icon.
		if (channel == null || channel.getCurrentValue() == 0.0) {
			strengthLabel.setImage(ImagesPalette.IMAGE_STRENGTH_UNKNOWN.getImage());
			return;
		}

		// The cast truncates toward zero, so -67.8 becomes -67.
		int rssi = (int)channel.getCurrentValue();
		
		// Clamping to -104..-29 gives a 75-unit span, which the percent formula below maps onto
		// 0..100.
		if (rssi < -104)
			rssi = -104;

		if (rssi > -29)
			rssi = -29;

		// Integer arithmetic; for example -67 gives 100 * 37 / 75 = 49, while -104 gives 0 and -29
		// gives 100.
		int percent = (100 * (rssi + 104)) / 75;

		// After clamping, percent is always 0..100, so the bands are 0-8, 9-26, 27-48, 49-70 and
		// 71-85, and the final else covers 86-100; 49 selects IMAGE_STRENGTH_3.
		if (percent >= 0 && percent <= 8)
			strengthLabel.setImage(ImagesPalette.IMAGE_STRENGTH_0.getImage());
		else if (percent > 8 && percent <= 26)
			strengthLabel.setImage(ImagesPalette.IMAGE_STRENGTH_1.getImage());
		else if (percent > 26 && percent <= 48)
			strengthLabel.setImage(ImagesPalette.IMAGE_STRENGTH_2.getImage());
		else if (percent > 48 && percent <= 70)
			strengthLabel.setImage(ImagesPalette.IMAGE_STRENGTH_3.getImage());
		else if (percent > 70 && percent <= 85)
			strengthLabel.setImage(ImagesPalette.IMAGE_STRENGTH_4.getImage());
		else 
			strengthLabel.setImage(ImagesPalette.IMAGE_STRENGTH_5.getImage());
	}
	
}
