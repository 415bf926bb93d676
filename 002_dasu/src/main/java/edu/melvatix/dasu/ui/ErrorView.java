/*
 * Shows a blocking error message box with the given text, then disposes its shell and the display.
 */
package edu.melvatix.dasu.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class ErrorView {
	MessageBox messageBox;

	public ErrorView(String message) {
		this(message, new Display());
	}

	/**
	 * The display passed in is disposed as well, so callers must not use it afterwards.
	 */
	public ErrorView(String message, Display display) {
		Shell shell = new Shell(display);
		messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.ABORT);
		messageBox.setText("Error");
		messageBox.setMessage(message);
		messageBox.open();

		shell.dispose();
		display.dispose();
	}

}
