/*
 * Shows a five-star row with a "Do not ask me again" link, records the clicked score, and reports
 * through its overrides whether the dialog should appear again. createDialogArea builds two pages
 * in one stack. Each star label's mouse-down handler stores its score, sets the inherited
 * doNotShowAgain and showInNextVersion flags, and switches the stack to the thank-you page. It
 * then starts a timer that closes the dialog two seconds later on the UI thread. Callers should
 * read getRating, shouldShowAgain and shouldShowInNextXCTUVersion after the dialog closes, because
 * only the handlers change those values.
 */
package com.pelviza.xctung.dialogs;

import com.pelviza.xctung.uicomponents.fonts.FontsPalette;
import com.pelviza.xctung.uicomponents.images.ImagesPalette;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class RatingDialog extends AbstractNotificationDialog {

	/**
	 * The two pages of the stack: the star page is the first top control, and the thank-you page
	 * replaces it after a click.
	 */
	Composite starsComposite;
	Composite thankYouComposite;
	/**
	 * Kept as a field so the click handlers, which run after createDialogArea returns, can switch
	 * its top control.
	 */
	StackLayout stackLayout;

	/**
	 * Stays -1 unless a star is clicked, because the link handler does not touch it.
	 */
	int rating = -1;

	/**
	 * Class constructor. Instantiates a new {@code RatingDialog} with 
	 * the given parent shell.
	 * 
	 * @param parentShell The parent shell.
	 */
	public RatingDialog(Shell parentShell) {
		super(parentShell, " How do you like XCTU?");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite mainComposite = new Composite(parent, SWT.NONE);
		// A stack layout shows only its top control, so the star page and the thank-you page take
		// up the same space.
		stackLayout = new StackLayout();
		mainComposite.setLayout(stackLayout);

		starsComposite = new Composite(mainComposite, SWT.NONE);
		// Five equal-width columns hold the five star labels, and the link below spans all of
		// them.
		starsComposite.setLayout(new GridLayout(5, true));

		GridData starGridData = new GridData(GridData.FILL_BOTH);
		starGridData.verticalIndent = 5;

		// One hand cursor is shared by all five labels and is freed when the main composite is
		// disposed. An SWT Cursor holds a native resource that is not released on its own.
		final Cursor cursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_HAND);
		mainComposite.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				cursor.dispose();
			}
		});
		// Labels are added in descending score order, so the grid puts score 5 in the leftmost
		// column and score 1 in the rightmost.
		Label rating5Label = new Label(starsComposite, SWT.NONE);
		rating5Label.setImage(ImagesPalette.OBJ_48_RATING_5.getImage());
		rating5Label.setLayoutData(starGridData);
		rating5Label.setCursor(cursor);
		rating5Label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				// A click sets doNotShowAgain true and showInNextVersion false, so afterwards
				// shouldShowAgain and shouldShowInNextXCTUVersion both return false.
				rating = 5;
				doNotShowAgain = true;
				showInNextVersion = false;
				// thankYouComposite is created later in createDialogArea, but this handler only
				// runs on a click after that method has finished, so the field is set by then.
				starsComposite.setVisible(false);
				thankYouComposite.setVisible(true);
				stackLayout.topControl = thankYouComposite;

				// java.util.Timer runs its task on a background thread. The task cancels the timer
				// to end that thread, then uses syncExec to close the dialog on the UI thread,
				// where SWT requires widget calls. The 2000 ms delay keeps the thank-you page
				// visible for two seconds.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						e.display.syncExec(new Runnable() {
							@Override
							public void run() {
								close();
							}
						});
					}
				}, 2000);
			}
		});

		// Same handler as for score 5, differing only in the stored score.
		Label rating4Label = new Label(starsComposite, SWT.NONE);
		rating4Label.setImage(ImagesPalette.OBJ_48_RATING_4.getImage());
		rating4Label.setLayoutData(starGridData);
		rating4Label.setCursor(cursor);
		rating4Label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				rating = 4;
				doNotShowAgain = true;
				showInNextVersion = false;
				starsComposite.setVisible(false);
				thankYouComposite.setVisible(true);
				stackLayout.topControl = thankYouComposite;

				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						e.display.syncExec(new Runnable() {
							@Override
							public void run() {
								close();
							}
						});
					}
				}, 2000);
			}
		});

		Label rating3Label = new Label(starsComposite, SWT.NONE);
		rating3Label.setImage(ImagesPalette.OBJ_48_RATING_3.getImage());
		rating3Label.setLayoutData(starGridData);
		rating3Label.setCursor(cursor);
		rating3Label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				rating = 3;
				doNotShowAgain = true;
				showInNextVersion = false;
				starsComposite.setVisible(false);
				thankYouComposite.setVisible(true);
				stackLayout.topControl = thankYouComposite;

				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						e.display.syncExec(new Runnable() {
							@Override
							public void run() {
								close();
							}
						});
					}
				}, 2000);
			}
		});

		Label rating2Label = new Label(starsComposite, SWT.NONE);
		rating2Label.setImage(ImagesPalette.OBJ_48_RATING_2.getImage());
		rating2Label.setLayoutData(starGridData);
		rating2Label.setCursor(cursor);
		rating2Label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				rating = 2;
				doNotShowAgain = true;
				showInNextVersion = false;
				starsComposite.setVisible(false);
				thankYouComposite.setVisible(true);
				stackLayout.topControl = thankYouComposite;

				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						e.display.syncExec(new Runnable() {
							@Override
							public void run() {
								close();
							}
						});
					}
				}, 2000);
			}
		});

		Label rating1Label = new Label(starsComposite, SWT.NONE);
		rating1Label.setImage(ImagesPalette.OBJ_48_RATING_1.getImage());
		rating1Label.setLayoutData(starGridData);
		rating1Label.setCursor(cursor);
		rating1Label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				rating = 1;
				doNotShowAgain = true;
				showInNextVersion = false;
				starsComposite.setVisible(false);
				thankYouComposite.setVisible(true);
				stackLayout.topControl = thankYouComposite;

				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						e.display.syncExec(new Runnable() {
							@Override
							public void run() {
								close();
							}
						});
					}
				}, 2000);
			}
		});

		// Spans the five star columns and is centred under the row.
		Link link = new Link(starsComposite, SWT.NONE);
		GridData linkGridData = new GridData(SWT.CENTER, SWT.FILL, true, true);
		linkGridData.verticalIndent = 5;
		linkGridData.horizontalSpan = 5;
		link.setLayoutData(linkGridData);
		link.setText("<a>Do not ask me again</a>");
		link.setFont(FontsPalette.FONT_STANDARD.getFont());
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Unlike a star click, this sets showInNextVersion true, closes at once with no
				// thank-you page and leaves rating at -1.
				doNotShowAgain = true;
				showInNextVersion = true;
				close();
			}
		});

		// Set before the thank-you page exists, so the dialog opens on the star page.
		stackLayout.topControl = starsComposite;

		// Create the thank you page.
		thankYouComposite = new Composite(mainComposite, SWT.NONE);
		thankYouComposite.setLayout(new GridLayout(1, true));
		thankYouComposite.setVisible(false);

		Label thankYouLabel = new Label(thankYouComposite, SWT.NONE);
		thankYouLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		thankYouLabel.setText("Thank you!");
		thankYouLabel.setFont(FontsPalette.FONT_14.getFont());

		return mainComposite;
	}

	/**
	 * Returns the rating selected by the user (from 1 to 5), or -1 if 
	 * no rating was selected.
	 * 
	 * @return The rating selected by the user.
	 */
	public int getRating() {
		return rating;
	}

	@Override
	public boolean shouldShowAgain() {
		// Inverts the inherited flag, so both a star click and the link make this return false.
		return !doNotShowAgain;
	}

	@Override
	public boolean shouldShowInNextXCTUVersion() {
		// True only after the link was chosen, because a star click sets it false.
		return showInNextVersion;
	}
}
