package com.pelviza.xctung.ui.chart;

import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The panel containing the throughput numeric data.
 *
 */
@SuppressWarnings("unused")
public final class TransferStatsPanel extends Composite {

	// Variables.
	private long txPackets = 0;
	private long txBytes = 0;
	/**
	 * Shared with ElapsedTimerThread and ElapsedUpdater. The timer loops while this is true, and
	 * stop() or a disposed elapsed label clears it.
	 */
	boolean running = false;

	// Widgets.
	private Label txPacketsValue;
	private Label txBytesValue;
	/**
	 * Package-visible because ElapsedUpdater writes it from the UI thread.
	 */
	Label elapsedValue;

	/**
	 * Creates a TransferStatsPanel.
	 * 
	 * @param parent
	 */
	public TransferStatsPanel(Composite parent) {
		super(parent, SWT.NONE);

		// Main layout.
		GridLayout groupLayout = new GridLayout(2, false);
		groupLayout.marginWidth = 0;
		setLayout(groupLayout);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		// INHERIT_FORCE makes the child labels draw with this panel's background.
		setBackgroundMode(SWT.INHERIT_FORCE);

		// Tx packets.
		Composite mainComposite = this;
		Label txPacketsLabel = new Label(mainComposite, SWT.NONE);
		txPacketsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		txPacketsLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		txPacketsLabel.setAlignment(SWT.RIGHT);
		txPacketsLabel.setText("Tx packets: ");
		txPacketsValue = new Label(mainComposite, SWT.NONE);
		GridData txPacketsLayout = new GridData(SWT.FILL, SWT.CENTER, true, true);
		txPacketsValue.setLayoutData(txPacketsLayout);
		txPacketsValue.setAlignment(SWT.LEFT);
		txPacketsValue.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Tx bytes.
		Label txBytesLabel = new Label(mainComposite, SWT.NONE);
		txBytesLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		txBytesLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		txBytesLabel.setAlignment(SWT.RIGHT);
		txBytesLabel.setText("Tx bytes: ");
		txBytesValue = new Label(mainComposite, SWT.NONE);
		GridData txBytesLayout = new GridData(SWT.FILL, SWT.CENTER, true, true);
		txBytesValue.setLayoutData(txBytesLayout);
		txBytesValue.setAlignment(SWT.LEFT);
		txBytesValue.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Elapsed time.
		Label elapsedLabel = new Label(mainComposite, SWT.NONE);
		elapsedLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		elapsedLabel.setFont(FontsPalette.FONT_STANDARD_BOLD.getFont());
		elapsedLabel.setAlignment(SWT.RIGHT);
		elapsedLabel.setText("Elapsed time: ");
		elapsedValue = new Label(mainComposite, SWT.NONE);
		GridData elapsedLayout = new GridData(SWT.FILL, SWT.CENTER, true, true);
		elapsedValue.setLayoutData(elapsedLayout);
		elapsedValue.setAlignment(SWT.LEFT);
		elapsedValue.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Set the initial values.
		reset();
	}

	/**
	 * Resets all data to their initial values.
	 */
	public final void reset() {
		// Reset the internal values.
		txPackets = 0;
		txBytes = 0;
		// The elapsed label is set here rather than in refreshLabels. reset() does not stop a
		// running timer, which overwrites this on its next tick.
		elapsedValue.setText(formatElapsed(0));

		// Refresh the labels.
		refreshLabels();
	}

	/**
	 * Refresh all labels to reflect current internal values.
	 */
	private void refreshLabels() {
		// Skip updates once the labels are disposed. Both value labels are children of this panel
		// and go away with it.
		if (txPacketsValue != null && !txPacketsValue.isDisposed()) {
			txPacketsValue.setText(txPackets + "");
			txBytesValue.setText(txBytes + "");

			// Relayout because the new text can change the label widths.
			layout();
		}
	}

	/**
	 * Updates the tx packets/bytes numbers.
	 * 
	 * @param txPackets
	 * @param txBytes
	 */
	public final void setCounters(long txPackets, long txBytes) {
		// Set the values.
		this.txPackets = txPackets;
		this.txBytes = txBytes;

		// Refresh the label values.
		refreshLabels();
	}

	/**
	 * Starts the elapsed time counter.
	 */
	public final void start() {
		// Each call creates a new thread. All of them share the running flag, so one stop() ends
		// every loop.
		ElapsedTimerThread ctt = new ElapsedTimerThread(this);
		ctt.start();
	}

	/**
	 * Stops the elapsed time counter.
	 */
	public final void stop() {
		// This only clears the flag. The thread sees it at its next check, up to 500 ms later, and
		// may post one last update.
		running = false;
	}

	/**
	 * Formats the given milliseconds to 'hh:mm:ss' format.
	 * 
	 * @param millis
	 * @return The 'hh:mm:ss' representation of millis.
	 */
	static String formatElapsed(long millis) {
		// Example: 3725000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, so
		// "01:02:05". Hours do not wrap at 24.
		return String.format("%02d:%02d:%02d", 
				TimeUnit.MILLISECONDS.toHours(millis), 
				TimeUnit.MILLISECONDS.toMinutes(millis) -  
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)), 
				TimeUnit.MILLISECONDS.toSeconds(millis) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
	}

}
