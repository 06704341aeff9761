/*
 * Shows a modal SWT dialog with the licence text and Accept and Decline buttons, and builds its
 * shell anew on each open call. open runs its own event loop until the shell is disposed, then
 * returns the accepted flag. That flag is the only state linking the button listeners to the
 * result.
 */
package fr.ac6.mcu.ide.ui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The licence terms of a firmware package, to accept before it is downloaded.
 */
public class LicenseDialog extends Dialog {

	/**
	 * Only the Accept listener sets this, and open does not reset it.
	 */
	private boolean accepted = false;

	public LicenseDialog(Shell parent) {
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// up.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Firmware license agreement");
	}

	/**
	 * Opens the dialog and waits until it is closed.
	 * @return <code>true</code> if the terms have been accepted.
	 */
	public boolean open() {
		Shell shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setLayout(new GridLayout(2, true));

		Label terms = new Label(shell, SWT.WRAP);
		terms.setText("The firmware package is the property of its vendor. It is downloaded\n"
				+ "and used under the vendor's licence terms, which come with the package.\n"
				+ "Do you accept these terms?");
		// Spanning both columns of the two-column grid puts the text on its own row, with the two
		// buttons side by side below it.
		terms.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button accept = new Button(shell, SWT.PUSH);
		accept.setText("Accept");
		accept.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 1, 1));
		// The flag is set before close, because close disposes the shell and ends the loop in
		// open, which then reads it.
		accept.addListener(SWT.Selection, e -> {
			accepted = true;
			shell.close();
		});

		Button decline = new Button(shell, SWT.PUSH);
		decline.setText("Decline");
		// Decline only closes, so accepted keeps its earlier value, as it also does when the
		// window is closed from its trim.
		decline.addListener(SWT.Selection, e -> shell.close());

		// Pressing Enter activates Decline, so a stray Enter does not accept the terms.
		shell.setDefaultButton(decline);
		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
		// Pending events are dispatched and the thread sleeps when there are none, until close
		// disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return accepted;
	}
}
