package com.pelviza.xctung.ui.chart;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The panel containing the transfer ratio data.
 *
 */
public final class TransferRatioPanel extends Composite {

	// Variables.
	private float instantRatio = 0;
	private float averageRatio = 0;

	// Widgets.
	private Label instantValue;
	private Label averageValue;

	/**
	 * Creates a TransferRatioPanel.
	 * 
	 * @param parent
	 */
	public TransferRatioPanel(Composite parent) {
		super(parent, SWT.NONE);

		// Main layout.
		GridLayout groupLayout = new GridLayout(2, false);
		// Two columns: captions right-aligned and values left-aligned, meeting at the column
		// boundary.
		groupLayout.marginWidth = 0;
		setLayout(groupLayout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		// INHERIT_FORCE makes the child labels use this panel's background.
		setBackgroundMode(SWT.INHERIT_FORCE);

		// Instant ratio label.
		Composite mainComposite = this;
		Label instantLabel = new Label(mainComposite, SWT.NONE);
		instantLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		instantLabel.setFont(FontsPalette.FONT_16.getFont());
		instantLabel.setAlignment(SWT.RIGHT);
		instantLabel.setText("Instant transfer ratio: ");
		instantLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());

		// Instant value.
		instantValue = new Label(mainComposite, SWT.NONE);
		GridData instantValueLayout = new GridData(SWT.FILL, SWT.CENTER, true, true);
		instantValue.setLayoutData(instantValueLayout);
		instantValue.setAlignment(SWT.LEFT);
		instantValue.setFont(FontsPalette.FONT_16_BOLD.getFont());
		instantValue.setForeground(ColorsPalette.COLOR_DARK_GREEN.getColor());

		// Average ratio label.
		Label averageLabel = new Label(mainComposite, SWT.NONE);
		averageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		averageLabel.setFont(FontsPalette.FONT_16.getFont());
		averageLabel.setAlignment(SWT.RIGHT);
		averageLabel.setText("Average transfer ratio: ");
		averageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());

		// Average value.
		averageValue = new Label(mainComposite, SWT.NONE);
		GridData averageValueLayout = new GridData(SWT.FILL, SWT.CENTER, true, true);
		averageValue.setLayoutData(averageValueLayout);
		averageValue.setAlignment(SWT.LEFT);
		averageValue.setFont(FontsPalette.FONT_16_BOLD.getFont());
		averageValue.setForeground(ColorsPalette.COLOR_DARK_GREEN.getColor());

		// Set the initial values.
		reset();
	}

	/**
	 * Resets all data to their initial values.
	 */
	public final void reset() {
		// Reset the internal values.
		instantRatio = 0.0f;
		averageRatio = 0.0f;

		// Refresh the labels.
		refreshLabels();
	}

	/**
	 * Refresh all labels to reflect current internal values.
	 */
	private void refreshLabels() {
		// The labels are created before the constructor calls reset(), so only disposal needs
		// checking. Both value labels are disposed with this panel.
		if (instantValue.isDisposed())
			return;

		// Values are shown rounded to hundredths via float text. For example, 12.5 shows as "12.5
		// Kbps" and 0 shows as "0.0 Kbps".
		instantValue.setText(roundToHundredths(instantRatio) + " Kbps");
		averageValue.setText(roundToHundredths(averageRatio) + " Kbps");

		// Relayout because the text width changes with the value.
		layout();
	}

	/**
	 * Updates the instant and average transfer ratios.
	 * 
	 * @param instantRatio
	 * @param averageRatio
	 */
	public final void setRatios(float instantRatio, float averageRatio) {
		// Set the values.
		this.instantRatio = instantRatio;
		this.averageRatio = averageRatio;

		// Refresh the label values.
		refreshLabels();
	}

	/**
	 * Round the given value to hundredths.
	 * 
	 * @param value
	 * @return The value provided rounded to hundredths.
	 */
	public static float roundToHundredths(float value) {
		// Example: 3.14159 * 100 = 314.159, which rounds to 314 and gives 3.14. Math.round(float)
		// returns an int, so inputs above about 21474836 are clamped.
		return (Math.round(value * 100)) / 100.0f;
	}

}
