package com.pelviza.xctung.ui.tools;

import java.util.Timer;

import org.eclipse.swt.widgets.Composite;

/**
 * Container of the session viewers of the console session dialog. Resizes asked by the user are
 * applied only once they stop for 200 ms, so the viewers are not laid out on every drag step.
 */
final class ConsoleContainer extends Composite {

	// Variables.
	private ConsoleSessionDialog dialog;
	boolean resizing = false;

	/**
	 * Class constructor.
	 * 
	 * @param dialog The console session dialog.
	 * @param parent The parent composite.
	 * @param style The composite style.
	 */
	ConsoleContainer(ConsoleSessionDialog dialog, Composite parent, int style) {
		super(parent, style);
		this.dialog = dialog;
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		// The first layout and the resizes run by the timer task are applied at once.
		if (resizing || dialog.scrollTimer == null) {
			super.setBounds(x, y, width, height);
			resizing = false;
			if (dialog.scrollTimer == null)
				dialog.scrollTimer = new Timer();
			return;
		}
		if (dialog.scrollTimerTask != null) {
			dialog.scrollTimerTask.cancel();
			dialog.scrollTimer.purge();
		}
		dialog.scrollTimerTask = dialog.createTimerTask(x, y, width, height);
		dialog.scrollTimer.schedule(dialog.scrollTimerTask, 200);
	}
}
