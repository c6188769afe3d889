/*
 * Opens a standalone SWT window split by a horizontal SashForm into a red and a green pane
 * weighted 30 to 70, then watches the form's sash. When the sash is moved to within 200 pixels of
 * the shell's right edge, the weights are reset so the second pane is about 200 pixels wide. The
 * event loop runs until the shell is closed, and the display is disposed afterwards.
 */
package com.pelviza.xctung.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;

public class TestSash {

    /**
     * Launch the application
     * 
     * @param args
     */
    public static void main(String[] args) {
        Display display = new Display ();
        final Shell shell = new Shell(display);
        shell.setLayout(new GridLayout(1, false));
        shell.setText("SashFormTest");

        final SashForm form = new SashForm(shell, SWT.HORIZONTAL);
        form.setLayout(new GridLayout(2, false));

        Composite rightComp = new Composite(form, SWT.NONE);
        rightComp.setLayout(new GridLayout(1, false));
        rightComp.setBackground(new Color(shell.getDisplay(), 255, 0, 0));

        Composite leftComp = new Composite(form, SWT.NONE);
        leftComp.setLayout(new GridLayout(1, false));
        leftComp.setBackground(new Color(shell.getDisplay(), 0, 255, 0));

        form.setWeights(new int[] { 30, 70 });

        shell.setSize(500, 200);

        // findSash returns null when none of the form's children is a Sash.
        final Sash sash = findSash(form);

        sash.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                if (e.x >= shell.getBounds().width-200) {

                    // Example: a 500-pixel-wide shell gives floor(100 / (500/300)) = 60, so
                    // weights of 60/40 leave the second pane about 200 pixels.
                    int weightLeft = (int) Math.floor(100d / ((double)shell.getBounds().width/(double)Math.abs(shell.getBounds().width - 200)));

                    form.setWeights(new int[] { weightLeft, 100-weightLeft });
                    form.layout();
                }
            }

        });

        shell.open();
        
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }

    private static Sash findSash(SashForm form) {
        Control[] children = form.getChildren();
        for (int i = 0; i < children.length; i++) {
            // Each child's class is printed to standard output while the search runs.
            System.out.println(children[i].getClass());
            if (children[i] instanceof Sash)
                return (Sash) children[i];
        }
        return null;
    }
}
