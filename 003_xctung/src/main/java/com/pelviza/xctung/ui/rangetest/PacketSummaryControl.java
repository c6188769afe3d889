/*
 * An SWT panel that counts range-test packets (sent, received, transmit errors, lost) and shows a
 * success percentage as text and as a vertical bar. The constructor builds a two-column content
 * area, with counter labels on the left and the percentage label and bar plot on the right. The
 * increase and reset methods change the int counters on the calling thread, then use syncExec on
 * the standard display to refresh the labels and, in most cases, recompute the percentage.
 * updatePercentage notifies listeners first, then stores the bar's top and height in fields that
 * the bar's overridden setBounds methods apply whenever layout runs.
 */
package com.pelviza.xctung.ui.rangetest;

import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class PacketSummaryControl extends Composite {

	Composite content;
	Composite plotBar;
	Composite plotBackground;

	Label packetsSentLabel;
	Label packetsReceivedLabel;
	Label percentageLabel;
	Label transmitErrorsLabel;
	Label packetsLostLabel;

	Composite transmitErrorsGroup;

	/**
	 * The counters are the model; the labels only mirror them when a syncExec runnable reads these
	 * fields at run time.
	 */
	int packetsSent;
	int packetsReceived;
	int transmitErrors;
	int packetsLost;

	/**
	 * Bar geometry in pixels, written by updatePercentage and read by the plotBar setBounds
	 * overrides; 0 and 10 hold only until the first computation.
	 */
	int plotBarTop = 0;
	int plotBarHeight = 10;
	
	/**
	 * Set by the first paint of plotBackground with a nonzero height, so the initial percentage is
	 * drawn only once.
	 */
	boolean initialized = false;
	
	/**
	 * EQUALITY compares with equals, so adding a listener equal to a registered one has no effect.
	 */
	private ListenerList percentageListeners = new ListenerList(ListenerList.EQUALITY);


	public PacketSummaryControl(Composite parent, int style) {
		super(parent, style);

		// Runs before content is created, because content's GridData needs this composite's
		// GridLayout.
		init(parent);

		content = new Composite(this, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginRight = 10;
		gl.marginLeft = 10;
		content.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		content.setLayoutData(gd);
		content.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());

		createLabelsComposite();
		createPercentageComposite();
	}

	/**
	 * One column with no margins; the panel fills horizontally but takes no extra height, and
	 * INHERIT_FORCE makes children draw the parent's background.
	 */
	protected void init(Composite parent) {
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));

		setBackground(parent.getBackground());
		setBackgroundMode(SWT.INHERIT_FORCE);
	}

	public void createLabelsComposite() {

		Composite packetsComposite = new Composite(content, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		packetsComposite.setLayout(gl);
		packetsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		packetsComposite.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		packetsComposite.setBackgroundMode(SWT.INHERIT_FORCE);

		// Sent label
		Label sentLabel = new Label(packetsComposite, SWT.NONE);
		sentLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		sentLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		sentLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		sentLabel.setText("Packets sent");
		
		packetsSentLabel = new Label(packetsComposite, SWT.NONE);
		packetsSentLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		packetsSentLabel.setFont(FontsPalette.FONT_14.getFont());
		packetsSentLabel.setForeground(ColorsPalette.COLOR_DARK_GREEN.getColor());	
		// The counters are still 0 during construction; the leading space matches the format the
		// refresh methods use.
		packetsSentLabel.setText(" " + packetsSent);

		// Transmit errors composite
		transmitErrorsGroup = new Composite(packetsComposite, SWT.NONE);
		GridLayout glTE = new GridLayout(2, false);
		glTE.marginHeight = 0;
		glTE.marginWidth = 0;
		glTE.verticalSpacing = 0;
		transmitErrorsGroup.setLayout(glTE);
		transmitErrorsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label transmitErrorsLabelText = new Label(transmitErrorsGroup, SWT.NONE);
		transmitErrorsLabelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		transmitErrorsLabelText.setText(" Tx errors: ");
		transmitErrorsLabelText.setFont(FontsPalette.FONT_10.getFont());
		transmitErrorsLabelText.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		transmitErrorsLabel = new Label(transmitErrorsGroup, SWT.NONE);
		transmitErrorsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		transmitErrorsLabel.setFont(FontsPalette.FONT_10.getFont());
		transmitErrorsLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
		transmitErrorsLabel.setText("" + transmitErrors);
		
		// A grab-vertical filler with heightHint 1 absorbs spare height, pushing the received
		// group toward the bottom.
		Composite space = new Composite(packetsComposite, SWT.NONE);
		gl = new GridLayout(1, false);
		space.setLayout(gl);
		GridData dt = new GridData(SWT.FILL, SWT.FILL, true, true);
		dt.heightHint = 1;
		space.setLayoutData(dt);
		
		// Received label
		Label receivedLabel = new Label(packetsComposite, SWT.NONE);
		receivedLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		receivedLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		receivedLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		receivedLabel.setText("Packets received");
		
		packetsReceivedLabel = new Label(packetsComposite, SWT.NONE);
		packetsReceivedLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		packetsReceivedLabel.setFont(FontsPalette.FONT_14.getFont());
		packetsReceivedLabel.setForeground(ColorsPalette.COLOR_DARK_GREEN.getColor());
		packetsReceivedLabel.setText(" " + packetsReceived);

		// Packet lost composite
		Composite packetsLostGroup = new Composite(packetsComposite, SWT.NONE);
		GridLayout glPL = new GridLayout(2, false);
		glPL.marginHeight = 0;
		glPL.marginWidth = 0;
		glPL.verticalSpacing = 0;
		packetsLostGroup.setLayout(glPL);
		packetsLostGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Label packetsLostLabelText = new Label(packetsLostGroup, SWT.NONE);
		packetsLostLabelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		packetsLostLabelText.setText(" Packets lost: ");
		packetsLostLabelText.setFont(FontsPalette.FONT_10.getFont());
		packetsLostLabelText.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());
		
		packetsLostLabel = new Label(packetsLostGroup, SWT.NONE);
		packetsLostLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		packetsLostLabel.setFont(FontsPalette.FONT_10.getFont());
		packetsLostLabel.setForeground(ColorsPalette.COLOR_DARK_RED.getColor());
		packetsLostLabel.setText("" + packetsLost);
	}

	public void createPercentageComposite() {

		Composite percentageComposite = new Composite(content, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.marginLeft = 10;
		percentageComposite.setLayout(gl);
		percentageComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		percentageComposite.setBackground(ColorsPalette.APPLICATION_PANELS_FRONT.getColor());
		percentageComposite.setBackgroundMode(SWT.INHERIT_FORCE);

		// Percentage label
		percentageLabel = new Label(percentageComposite, SWT.CENTER);
		percentageLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		percentageLabel.setFont(FontsPalette.FONT_10_BOLD.getFont());
		percentageLabel.setForeground(ColorsPalette.COLOR_VERY_DARK_GRAY.getColor());

		// Percentage plot composite
		plotBackground = new Composite(percentageComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		plotBackground.setLayout(gridLayout);
		plotBackground.setLayoutData(new GridData(GridData.FILL_BOTH));
		plotBackground.setBackground(ColorsPalette.APPLICATION_PANELS_BACK.getColor());
		plotBackground.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// The bar height is derived from this size, so a zero-height paint is skipped; the
				// first real paint computes it and then removes this listener.
				if(plotBackground.getSize().y == 0)
					return;
				if(!initialized) {
					updatePercentage();
					initialized = true;
					plotBackground.removePaintListener(this);
				}
			}
		});
		// The bar keeps the computed top and height whatever bounds the layout assigns
		plotBar = new Composite(plotBackground, SWT.NONE) {
			@Override
			public void setBounds(int x, int y, int width, int height) {
				// The y and height that the layout proposes are ignored, so any relayout keeps the
				// bar where updatePercentage placed it.
				super.setBounds(x, plotBarTop, width, plotBarHeight);
			}

			@Override
			public void setBounds(Rectangle rect) {
				rect = new Rectangle(rect.x, plotBarTop, rect.width, plotBarHeight);
				super.setBounds(rect);
			}
		};
		plotBar.setLayout(new GridLayout(1, false));
		plotBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true));
		plotBar.setBackground(ColorsPalette.COLOR_PLOT_LIGHT_BLUE.getColor());	
	}

	public void reset() {
		packetsSent = 0;
		packetsReceived = 0;
		transmitErrors = 0;
		packetsLost = 0;
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				packetsSentLabel.setText(" " + packetsSent);
				packetsReceivedLabel.setText(" " + packetsReceived);
				transmitErrorsLabel.setText("" + transmitErrors);
				packetsLostLabel.setText("" + packetsLost);
				updatePercentage();
			}
		});

	}

	public void increasePacketsSent() {
		packetsSent++;
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				packetsSentLabel.setText(" " + packetsSent);
			}
		});
	}

	public void increasePacketsReceived() {
		// A reply counts only while some sent packets are still unaccounted for; with sent 5,
		// errors 1, lost 1 and received 3, the difference 3 is not above 3, so the call is
		// ignored.
		if(packetsSent - transmitErrors - packetsLost > packetsReceived) {
			packetsReceived++;
			XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

				@Override
				public void run() {
					packetsReceivedLabel.setText(" " + packetsReceived);
					updatePercentage();
				}
			});
		}
	}

	public void increaseTransmitErrors() {
		transmitErrors++;
		// A transmit error also counts as a sent packet, so the caller must not call
		// increasePacketsSent for it as well.
		packetsSent++;
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				packetsSentLabel.setText(" " + packetsSent);
				transmitErrorsLabel.setText("" + transmitErrors);
				updatePercentage();
			}
		});
	}

	public void increasePacketsLost() {
		packetsLost++;
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				packetsLostLabel.setText("" + packetsLost);
				updatePercentage();
			}
		});
	}

	public void updatePercentage() {

		final double percentage;
		if (packetsSent == packetsReceived && packetsSent == 0) {
			percentage = 0;
		} else {
			// notAcked totals every sent packet with a known outcome. With sent 10, received 6,
			// lost 1 and errors 1, notAcked is 8, skipFromTotalPackets is 2 and the divisor is 8,
			// giving 75; packets still pending are left out of the ratio.
			int notAcked = packetsReceived + packetsLost + transmitErrors;
			double calculatedPercentage;
			if(notAcked == packetsSent || notAcked >= packetsSent)
				calculatedPercentage = 100 * ((double) packetsReceived / packetsSent);
			else {
				int skipFromTotalPackets = packetsSent - notAcked;
				// If nothing has an outcome yet, for example 3 sent and none resolved, the result
				// is shown as 100.
				if(packetsSent - skipFromTotalPackets == 0) {
					calculatedPercentage = 100;
				} else {
					calculatedPercentage = 100 * ((double) packetsReceived / (packetsSent - skipFromTotalPackets));
				}
			}
			// Rounds to two decimals: 66.666 becomes 6666.6, rounds to 6667, then 66.67. The
			// result is then clamped to the range 0 to 100.
			double finalPercentage =  Math.round(calculatedPercentage *  100)/ (double)100;
			if(finalPercentage > 100)
				finalPercentage = 100;
			if(finalPercentage < 0)
				finalPercentage = 0;
			percentage = finalPercentage;
		}
		double newPercentage = percentage;

		// Listeners run on the caller's thread before the display update is queued.
		Object[] listeners = percentageListeners.getListeners();
		for(int i=0; i<listeners.length; i++)
			((IPercentageListener)listeners[i]).percentageUpdated(newPercentage);
		
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				// The runnable can run after the widget is disposed; in that case nothing is
				// touched.
				if(isDisposed())
					return;

				String formattedPercentage;
				// 0 and 100 are shown without decimals, as "100%"; other values keep two, as
				// "75.00%".
				if (percentage == 0 || percentage == 100)
					formattedPercentage = String.format("%.0f", percentage);
				else
					formattedPercentage = String.format("%.2f", percentage);

				percentageLabel.setText(formattedPercentage + "%");
				Point plotRect = plotBackground.getSize();
				// take margin in to consideration
				int maxHeight = plotRect.y - (((GridLayout)plotBackground.getLayout()).marginHeight << 1);
				int plotAreaHeight = maxHeight - 5;
				plotBarHeight = (int) (percentage * plotAreaHeight / 100d + 5);
				plotBarTop = maxHeight + ((GridLayout)plotBackground.getLayout()).marginHeight - plotBarHeight;
				// The height of 100 is replaced by plotBarHeight in the override; only x and width
				// from the current bounds survive.
				plotBar.setBounds(plotBar.getBounds().x, plotBarTop, plotBar.getBounds().width, 100);

				// Ask the parent to layout when layout is invalid when setting bounds (when layout performed)
				plotBackground.getParent().layout(true);
				content.layout(true);

				content.getParent().layout();
			}
		});
	}

	/**
	 * Hides the transmit-error row; its GridData is not excluded, so its row space in the grid
	 * stays reserved.
	 */
	public void setTransmitErrorsVisible(final boolean visible) {
		XctungPlugin.getStandardDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				transmitErrorsGroup.setVisible(visible);
			}
		});
	}
	
	public void addPercentageListener(IPercentageListener percentageListener) {
		percentageListeners.add(percentageListener);
	}
	
	public void removePercentageListener(IPercentageListener percentageListener) {
		percentageListeners.remove(percentageListener);
	}
	
	/**
	 * Sets a height hint on content and lays out again; it does nothing if content has not been
	 * created.
	 */
	public void setHeight(final int height) {
		if(content == null)
			return;
		((GridData)content.getLayoutData()).heightHint = height;
		layout();
	}

	/**
	 * Interface to be implemented by any object listening to percentage update.
	 * the new percentage is passed to the event.
	 */
	public interface IPercentageListener {
		/**
		 * Receives the rounded percentage, clamped to the range 0 to 100, from the thread that
		 * changed the counters.
		 */
		public void percentageUpdated(double percentage);
	}
}
