package com.pelviza.xctung.ui.analysis;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The panel used to show the samples read information.
 */
public final class SamplesReadPanel extends Composite {
	
	// Variables.
	
	private Composite panel;
	
	Label countLabel;
	
	/**
	 * Changed by the calling thread and shown through runnables run on the display thread.
	 */
	int count = 0;
	
	/**
	 * Class constructor.
	 * 
	 * @param parent
	 * 		The parent of the panel. Must be <code>Composite</code>.
	 * @param style
	 * 		The style of the panel.
	 */
	public SamplesReadPanel(final Composite parent, final int style) {
		
		super(parent, SWT.NONE);
		
		// Panel layout.
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		
		// Panel background color.
		this.setBackground(parent.getBackground());
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Parts panel.
		panel = new Composite(this, SWT.NONE);
		GridLayout partPanelLayout = new GridLayout(2, false);
		partPanelLayout.verticalSpacing = 0;
		partPanelLayout.horizontalSpacing = 0;
		partPanelLayout.marginRight = 10;
		partPanelLayout.marginLeft = 10;
		panel.setLayout(partPanelLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		panel.setLayoutData(gridData);
		panel.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		
		// Samples read label.
		Composite coreComposite = new Composite(panel, SWT.NONE);
		GridLayout coreLayout = new GridLayout(1, false);
		coreLayout.marginHeight = 0;
		coreLayout.marginWidth = 0;
		coreLayout.verticalSpacing = 10;
		coreComposite.setLayout(coreLayout);
		coreComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		coreComposite.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		// Lets both labels take the panel front color without setting their own background.
		coreComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		Label samplesReadLabel = new Label(coreComposite, SWT.NONE);
		gridData = new GridData(SWT.CENTER, SWT.FILL, true, false);
		samplesReadLabel.setLayoutData(gridData);
		samplesReadLabel.setFont(FontsPalette.FONT_14_BOLD.getFont());
		samplesReadLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		samplesReadLabel.setText("Samples Read");
		
		// Samples count label.
		countLabel = new Label(coreComposite, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		countLabel.setLayoutData(gridData);
		// The label fills its cell, and the number is centered inside it.
		countLabel.setAlignment(SWT.CENTER);
		countLabel.setFont(FontsPalette.FONT_32.getFont());
		countLabel.setForeground(ColorsPalette.COLOR_DARK_GREEN.getColor());
		// The leading space is kept in every later update of this label.
		countLabel.setText(" " + count);
	}

	/**
	 * Resets the samples read count.
	 */
	public final void resetCount() {
		// The count is reset before dispatching so that the refresher shows 0; syncExec blocks
		// until the label is updated.
		count = 0;
		XctungPlugin.getStandardDisplay().syncExec(new SampleCountRefresher(this));
	}

	/**
	 * Increments the samples read count by one.
	 */
	public final void incrementCount() {
		// Incremented on the caller's thread before the display update is dispatched; the caller
		// blocks until that update has run.
		++count;
		XctungPlugin.getStandardDisplay().syncExec(new StatusTextUpdater(this));
	}

	/**
	 * Sets the given height hint for this panel.
	 * 
	 * @param heightHint
	 * 		The height hint for this panel.
	 */
	public final void setHeightHint(final int heightHint) {
		
		if (panel == null)
			return;

		((GridData)panel.getLayoutData()).heightHint = heightHint;
		
		// Recomputes the layout so that the new hint takes effect.
		layout();
	}
	
}
