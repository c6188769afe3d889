/*
 * Shows the serial modem status lines in a console toolbar: CTS, CD and DSR as indicators the user
 * cannot change, and DTR, RTS and BRK as toggles the user can click. The constructor builds the
 * widgets greyed out. consoleConnected enables them, attaches the click listeners and starts two
 * workers. A RefreshLinesThread samples the port into the cts to breakState fields, and a PollTask
 * on a Timer copies those fields into icon images on the UI thread, both every 100 ms.
 * consoleDisconnected stops both workers and greys the lines again, so the two calls are meant to
 * alternate, connect first. The package-private fields are the state shared with the two workers.
 */
package com.pelviza.xctung.ui.consoles;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.uicomponents.UIComponentsPlugin;
import com.pelviza.xctung.uicomponents.colors.ColorsPalette;
import com.pelviza.xctung.uicomponents.customization.ApplicationCustomization;
import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Graphical component that shows the current state of the modem status lines.
 * <p>This control can be interacted to set DTR, RTS and/or break state when the serial connection
 * is established.</p>
 * 
 *
 */
public class ConsoleStatusControl extends Composite implements ApplicationCustomization {
	
	/**
	 * Captions for the three toggles; the CTS, CD and DSR labels carry only an image.
	 */
	private static final String DTR_TEXT = new String("DTR");
	private static final String RTS_TEXT = new String("RTS");
	private static final String BREAK_TEXT = new String("BRK");
	
	/**
	 * Values the icons currently show, as last applied by PollTask. consoleConnected resets them
	 * to false to match the OFF images it sets, so any line that is already high is redrawn on the
	 * first poll.
	 */
	boolean lastCts = false;
	boolean lastCd = false;
	boolean lastDsr = false;
	boolean lastDtr = false;
	boolean lastRts = false;
	boolean lastBreak = false;
		
	/**
	 * Loop flag of RefreshLinesThread: the thread sets it true when it starts, and
	 * consoleDisconnected sets it false to end the loop. It is volatile, so a write made on the UI
	 * thread is seen by the sampling thread.
	 */
	volatile boolean running = false;
	
	private Composite pinsPanel;
	
	/**
	 * Package-private so PollTask can swap their images directly.
	 */
	Label ctsLabel;
	Label cdLabel;
	Label dsrLabel;
	
	Label dtrIcon;
	private Label dtrText;
	
	Label rtsIcon;
	private Label rtsText;
	
	Label breakIcon;
	private Label breakText;
	
	/**
	 * consoleConnected and RefreshLinesThread use this without a null check, so it must be set
	 * before connecting.
	 */
	AbstractXBeeSerialPort serialPort;
	
	/**
	 * A cancelled TimerTask cannot be scheduled again, so a new PollTask is built on each connect,
	 * while the Timer itself is created once and reused.
	 */
	private TimerTask pollTask;
	private Timer pollTimer = null;

	/**
	 * Replaced on each connect, because a Thread can be started only once.
	 */
	private RefreshLinesThread refreshLinesThread = new RefreshLinesThread(this);
	
	/**
	 * Latest line states, written by RefreshLinesThread and read by PollTask. PollTask redraws a
	 * line only when its value here differs from the matching last field.
	 */
	boolean cts = false;
	boolean cd = false;
	boolean dsr = false;
	boolean dtr = false;
	boolean rts = false;
	boolean breakState = false;
	
	/**
	 * Class constructor. Instantiates a new {@code ConsoleStatusControl} with the given parameters.
	 * 
	 * @param parent Parent of this control.
	 * @param serialPort Serial port object associated with this status control.
	 */
	public ConsoleStatusControl(Composite parent, AbstractXBeeSerialPort serialPort) {
		super(parent, SWT.NONE);
		
		this.serialPort = serialPort;
				
		// The outer composite has no margins and fills the width, while pinsPanel below is pushed
		// to the right edge.
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		this.setLayout(layout);
		
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		this.setLayoutData(gd);
		
		// INHERIT_FORCE makes every child paint with this background instead of its own default.
		this.setBackground(this.getParent().getBackground());
		this.setBackgroundMode(SWT.INHERIT_FORCE);
		
		pinsPanel = new Composite(this, SWT.NONE);
		// Seven columns, one per child in creation order: CTS, CD, DSR, the separator, and the
		// DTR, RTS and BRK composites.
		layout = new GridLayout(7, false);
		layout.marginWidth = 6;
		pinsPanel.setLayout(layout);
		gd = new GridData(SWT.RIGHT, SWT.CENTER, true, true);
		pinsPanel.setLayoutData(gd);
		
		pinsPanel.setBackground(ColorsPalette.COLOR_WHITE.getColor());
		pinsPanel.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// CTS
		ctsLabel = new Label(pinsPanel, SWT.CENTER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		ctsLabel.setLayoutData(gd);
		ctsLabel.setBackground(ctsLabel.getParent().getBackground());
		
		// CD
		cdLabel = new Label(pinsPanel, SWT.CENTER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		cdLabel.setLayoutData(gd);
		cdLabel.setBackground(cdLabel.getParent().getBackground());
		
		// DSR
		dsrLabel = new Label(pinsPanel, SWT.CENTER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		dsrLabel.setLayoutData(gd);
		dsrLabel.setBackground(dsrLabel.getParent().getBackground());
		
		// Separator
		Label separator = new Label(pinsPanel, SWT.SEPARATOR | SWT.VERTICAL);
		gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		// Gives the vertical separator the same preferred height as the DSR indicator.
		gd.heightHint = dsrLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		separator.setLayoutData(gd);
		
		// DTR
		Composite stateComp1 = new Composite(pinsPanel, SWT.NONE);
		// With the small-toolbar preference the icon and caption sit side by side in two columns;
		// otherwise one column stacks the caption below the icon. The RTS and BRK blocks repeat
		// the same choice.
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			layout = new GridLayout(2, false);
		else
			layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 2;
		stateComp1.setLayout(layout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		stateComp1.setLayoutData(gd);
		stateComp1.setBackground(stateComp1.getParent().getBackground());
		stateComp1.setBackgroundMode(SWT.INHERIT_FORCE);
		
		dtrIcon = new Label(stateComp1, SWT.CENTER);
		// Left alignment keeps icon and caption packed together in the two-column layout; in one
		// column each fills the width.
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		else
			gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		dtrIcon.setLayoutData(gd);
		
		dtrText = new Label(stateComp1, SWT.CENTER);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		else
			gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		dtrText.setLayoutData(gd);
		dtrText.setText(DTR_TEXT);
		dtrText.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// RTS
		Composite stateComp2 = new Composite(pinsPanel, SWT.NONE);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			layout = new GridLayout(2, false);
		else
			layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 2;
		stateComp2.setLayout(layout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		stateComp2.setLayoutData(gd);
		stateComp2.setBackground(stateComp2.getParent().getBackground());
		stateComp2.setBackgroundMode(SWT.INHERIT_FORCE);
		
		rtsIcon = new Label(stateComp2, SWT.CENTER);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		else
			gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		rtsIcon.setLayoutData(gd);
		
		rtsText = new Label(stateComp2, SWT.CENTER);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		else
			gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		rtsText.setLayoutData(gd);
		rtsText.setText(RTS_TEXT);
		rtsText.setFont(FontsPalette.FONT_STANDARD.getFont());
		
		// BREAK
		Composite stateComp3 = new Composite(pinsPanel, SWT.NONE);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			layout = new GridLayout(2, false);
		else
			layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 2;
		stateComp3.setLayout(layout);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		stateComp3.setLayoutData(gd);
		stateComp3.setBackground(stateComp3.getParent().getBackground());
		stateComp3.setBackgroundMode(SWT.INHERIT_FORCE);
		
		breakIcon = new Label(stateComp3, SWT.CENTER);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		else
			gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		breakIcon.setLayoutData(gd);
		
		breakText = new Label(stateComp3, SWT.CENTER);
		if (UIComponentsPlugin.getDefault().getUseSmallToolbarsPreference())
			gd = new GridData(SWT.LEFT, SWT.CENTER, true, true);
		else
			gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		breakText.setLayoutData(gd);
		breakText.setText(BREAK_TEXT);
		breakText.setFont(FontsPalette.FONT_STANDARD.getFont());

		// Start with all the lines disabled.
		setLinesDisabled();
	}
	
	/**
	 * Sets the serial port associated with this console status control.
	 * 
	 * @param serialPort The serial port associated with this console status control.
	 */
	public void setSerialPort(AbstractXBeeSerialPort serialPort) {
		// Only the reference changes. RefreshLinesThread, PollTask and the click listeners read
		// this field on every access, so they pick up the new port on their next use.
		this.serialPort = serialPort;
	}
	
	/**
	 * Sets all the lines to disabled.
	 */
	private void setLinesDisabled() {
		// Shows the DISABLED images and greys the captions. Cursors and listeners are left to the
		// caller, which is why consoleDisconnected clears them separately.
		ctsLabel.setImage(ImagesPalette.CONSOLE_LINE_CTS_DISABLED.getImage());
		cdLabel.setImage(ImagesPalette.CONSOLE_LINE_CD_DISABLED.getImage());
		dsrLabel.setImage(ImagesPalette.CONSOLE_LINE_DSR_DISABLED.getImage());
		dtrIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_DISABLED.getImage());
		rtsIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_DISABLED.getImage());
		breakIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_DISABLED.getImage());
		dtrText.setEnabled(false);
		rtsText.setEnabled(false);
		breakText.setEnabled(false);
	}
	
	/**
	 * This method must be invoked when the console is successfully connected.
	 */
	public void consoleConnected() {
		// Hand cursors mark the three toggles as clickable; consoleDisconnected resets them to
		// null.
		dtrIcon.setCursor(XctungPlugin.getDefault().getHandCursor());
		rtsIcon.setCursor(XctungPlugin.getDefault().getHandCursor());
		breakIcon.setCursor(XctungPlugin.getDefault().getHandCursor());
		
		// Register mouse listeners
		dtrIcon.addMouseListener(dtrListener);
		rtsIcon.addMouseListener(rtsListener);
		breakIcon.addMouseListener(breakListener);
		
		// Enable the lines.
		ctsLabel.setImage(ImagesPalette.CONSOLE_LINE_CTS_OFF.getImage());
		cdLabel.setImage(ImagesPalette.CONSOLE_LINE_CD_OFF.getImage());
		dsrLabel.setImage(ImagesPalette.CONSOLE_LINE_DSR_OFF.getImage());
		dtrIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_OFF.getImage());
		rtsIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_OFF.getImage());
		breakIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_OFF.getImage());
		dtrText.setEnabled(true);
		rtsText.setEnabled(true);
		breakText.setEnabled(true);
		
		// With this flow control in use, RTS cannot be toggled manually.
		if (serialPort.getPortParameters().flowControl > 1) {
			// Undoes the RTS setup just above: the caption and icon are greyed, and the hand
			// cursor and click listener are removed, so clicks on RTS have no effect.
			rtsText.setEnabled(false);
			rtsIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_DISABLED.getImage());
			rtsIcon.setCursor(null);
			rtsIcon.removeMouseListener(rtsListener);
		}
		
		// Create a timer with a task to poll lines.
		if (pollTimer == null) pollTimer = new Timer();
		// Resetting to false matches the OFF images set above, so the first poll redraws exactly
		// the lines that are already high.
		lastCts = false;
		lastCd = false;
		lastDsr = false;
		lastDtr = false;
		lastRts = false;
		lastBreak = false;

		pollTask = new PollTask(this);
		refreshLinesThread = new RefreshLinesThread(this);
		// Polling starts at once and repeats every 100 ms, the same pause the refresh thread uses.
		// A line change therefore reaches its icon after about two periods at most, roughly 200
		// ms.
		pollTimer.schedule(pollTask, 0, 100);
		refreshLinesThread.start();
	}
	
	/**
	 * This method must be invoked when the console is successfully disconnected.
	 */
	public void consoleDisconnected() {
		// Clear the timer
		pollTask.cancel();
		// purge drops the cancelled task from the Timer queue; the Timer thread keeps running and
		// is reused by the next consoleConnected. pollTask is assigned only in consoleConnected,
		// so this method must follow a connect.
		pollTimer.purge();
		// The refresh thread is not interrupted; it exits at its next check of this flag, at the
		// latest after its current 100 ms pause.
		running = false;

		setLinesDisabled();

		dtrIcon.setCursor(null);
		rtsIcon.setCursor(null);
		breakIcon.setCursor(null);
		
		// Without the listeners the toggle icons do nothing while disconnected; mouseUp also
		// ignores clicks when no connected port is set.
		dtrIcon.removeMouseListener(dtrListener);
		rtsIcon.removeMouseListener(rtsListener);
		breakIcon.removeMouseListener(breakListener);
	}
	
	/**
	 * MouseListener used to receive DTR click events.
	 */
	private MouseListener dtrListener = new MouseListener() {
		
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
		 */
		@Override
		public void mouseUp(MouseEvent e) {
			// The listener fields are initialized before the constructor body runs, so they exist
			// when consoleConnected registers them. A click flips DTR from the port's current
			// state, then reads the state back to choose the image, so the icon shows what the
			// port reports rather than the requested value.
			if (serialPort == null || !serialPort.isConnected()) return;
			serialPort.setDTR(!serialPort.isDTR());
			if (serialPort.isDTR())
				dtrIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_ON.getImage());
			else
				dtrIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_OFF.getImage());
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
		 */
		@Override
		public void mouseDown(MouseEvent e) {
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
		 */
		@Override
		public void mouseDoubleClick(MouseEvent e) {
		}
	};
	
	/**
	 * MouseListener used to receive RTS click events.
	 */
	private MouseListener rtsListener = new MouseListener() {
		
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
		 */
		@Override
		public void mouseUp(MouseEvent e) {
			// Same toggle-and-read-back pattern as DTR; this listener stays registered only when
			// flowControl is not above 1.
			if (serialPort == null || !serialPort.isConnected()) return;
			serialPort.setRTS(!serialPort.isRTS());
			if (serialPort.isRTS())
				rtsIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_ON.getImage());
			else
				rtsIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_OFF.getImage());
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
		 */
		@Override
		public void mouseDown(MouseEvent e) {
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
		 */
		@Override
		public void mouseDoubleClick(MouseEvent e) {
		}
	};
	
	/**
	 * MouseListener used to receive Break click events.
	 */
	private MouseListener breakListener = new MouseListener() {
		
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
		 */
		@Override
		public void mouseUp(MouseEvent e) {
			if (serialPort == null || !serialPort.isConnected()) return;
			// Break is toggled with setBreakLong, and its icon is then set from isBreak.
			serialPort.setBreakLong(!serialPort.isBreak());
			if (serialPort.isBreak())
				breakIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_ON.getImage());
			else
				breakIcon.setImage(ImagesPalette.CONSOLE_LINE_RADIO_OFF.getImage());
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
		 */
		@Override
		public void mouseDown(MouseEvent e) {
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
		 */
		@Override
		public void mouseDoubleClick(MouseEvent e) {
		}
	};
	
}
