package com.pelviza.xctung.ui.rangetest;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This class reflects a custom control which allows to visualize the signal
 * strength information in a proper way.
 * 
 * It shows a title, a label with the signal strength in dBm and an image
 * representing the strength level.
 *
 */
public class SignalStrengthControl extends Composite {
	
	private Composite panel;
		
	private String title;
	/**
	 * Starts at -110, which updateStrengthImage treats as unknown, so the label first shows -110
	 * next to the unknown icon.
	 */
	private int dbm = -110;
	
	Label titleLabel;
	Label dbmLabel;
	Label unitLabel;
	
	Label strengthIcon;
	
	/**
	 * Class constructor. Instantiates a new {@code SignalStrengthControl} object 
	 * with the given parameters.
	 * 
	 * @param parent parent container of this control.
	 * @param style style for this control.
	 * @param title tittle of the signal strength panel.
	 */
	public SignalStrengthControl(final Composite parent, int style, final String title) {
		
		super(parent, style);
		
		this.title = title;
		
		// Must run before the panel is built: it gives this composite a one-column layout with no
		// margins, so the panel fills its width.
		init(parent);
		

		panel = new Composite(this, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginRight = 10;
		layout.marginLeft = 10;
		panel.setLayout(layout);
		GridData panelLayoutData;
		panelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		panel.setLayoutData(panelLayoutData);
		panel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		titleLabel = new Label(panel, SWT.NONE);
		GridData titleLayoutData;
		titleLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		titleLabel.setLayoutData(titleLayoutData);
		titleLabel.setText(title);
		titleLabel.setFont(FontsPalette.FONT_14_BOLD.getFont());
		titleLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		titleLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		dbmLabel = new Label(panel, SWT.NONE);
		GridData dbmLayoutData;
		dbmLayoutData = new GridData(SWT.FILL, SWT.END, false, false);
		dbmLabel.setLayoutData(dbmLayoutData);
		dbmLabel.setText(String.valueOf(dbm));
		dbmLabel.setFont(FontsPalette.FONT_24.getFont());
		dbmLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		dbmLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		unitLabel = new Label(panel, SWT.NONE);
		GridData unitLayoutData;
		unitLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		unitLabel.setLayoutData(unitLayoutData);
		unitLabel.setFont(FontsPalette.FONT_14.getFont());
		unitLabel.setText(" dBm");
		unitLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		unitLabel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		strengthIcon = new Label(panel, SWT.NONE);
		GridData iconLayoutData;
		// Spans all three columns, so the icon sits on its own row below the title, value and
		// unit.
		iconLayoutData = new GridData(SWT.CENTER, SWT.END, true, true, 3, 1);
		strengthIcon.setLayoutData(iconLayoutData);
		strengthIcon.setImage(ImagesPalette.IMAGE_STRENGTH_UNKNOWN.getImage());
		strengthIcon.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
	}
	
	/**
	 * Initializes the layout and background of this control.
	 * 
	 * @param parent Parent container of this control.
	 */
	protected void init(Composite parent) {
		
		GridLayout layout;
		
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		
		setLayout(layout);
		
		GridData controlLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		setLayoutData(controlLayoutData);
		setBackground(parent.getBackground());
		setBackgroundMode(SWT.INHERIT_DEFAULT);
	}
	
	/**
	 * Sets the dbm displayed on the main panel.
	 * Also updates the visual representation of the signal strength.
	 * 
	 * @param value dbm to display.
	 */
	public void setDbm(final int value) {
		
		dbm = value;
		
		// syncExec blocks the caller until the UI thread has updated the widgets, so this can be
		// called from worker threads; the dbm field itself is written on the caller's thread.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				dbmLabel.setText(String.valueOf(value));
				updateStrengthImage(value);
			}
		});
	}
	
	/**
	 * Updates the title of this signal strength control.
	 * 
	 * @param title the new control title.
	 */
	public void setTitle(final String title) {
		
		this.title = title;
		
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				titleLabel.setText(title);
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Control#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(final boolean enabled) {
		
		// Only the four labels change state, and the work runs synchronously on the UI thread.
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				titleLabel.setEnabled(enabled);
				dbmLabel.setEnabled(enabled);
				strengthIcon.setEnabled(enabled);
				unitLabel.setEnabled(enabled);
			}
		});
	}

	/**
	 * Sets the {@code SignalStrengthControl} height.
	 * 
	 * @param heightHint to be set.
	 */
	public void setHeight(final int heightHint) {
		// panel is null only during construction, while init runs and before the panel is created.
		if (panel == null)
			return;
		GridData panelLayoutData;
		panelLayoutData = (GridData)panel.getLayoutData();
		panelLayoutData.heightHint = heightHint;
		// Lays the control out again so that the new heightHint takes effect.
		layout();
	}
	
	/**
	 * Defines which image will be shown as the signal strength meter.
	 * 
	 * @param value dbm that will determine which image will be shown.
	 */
	private void updateStrengthImage(int value) {
		// Both 0 and -110 are taken as no reading, so they skip the percentage mapping.
		if (value == 0 || value == -110) {
			strengthIcon.setImage(ImagesPalette.IMAGE_STRENGTH_UNKNOWN.getImage());
			return;
		}
		
		// Clamping to -104..-29 maps that 75 dB span onto 0..100.
		if (value < -104)
			value = -104;
		if (value > -29)
			value = -29;
		
		// Integer division: -70 dBm gives 100 * 34 / 75 = 45, which falls in the third band
		// (IMAGE_STRENGTH_2).
		int percentage = ((100 * (value + 104)) / 75);
	
		// After clamping the percentage is always 0..100, so the final else covers 93..100.
		if (percentage >= 0 && percentage <= 8) {
			strengthIcon.setImage(ImagesPalette.IMAGE_STRENGTH_0.getImage());
		} else if (percentage > 8 && percentage <= 26) {
			strengthIcon.setImage(ImagesPalette.IMAGE_STRENGTH_1.getImage());
		} else if (percentage > 26 && percentage <= 48) {
			strengthIcon.setImage(ImagesPalette.IMAGE_STRENGTH_2.getImage());
		} else if (percentage > 48 && percentage <= 70) {
			strengthIcon.setImage(ImagesPalette.IMAGE_STRENGTH_3.getImage());
		} else if (percentage > 70 && percentage <= 92) {
			strengthIcon.setImage(ImagesPalette.IMAGE_STRENGTH_4.getImage());
		} else {
			strengthIcon.setImage(ImagesPalette.IMAGE_STRENGTH_5.getImage());
		}
	}
}
