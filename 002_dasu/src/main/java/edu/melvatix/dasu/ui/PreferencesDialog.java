/*
 * A settings window built with SWT holds three check boxes bound to the shared DasuConfiguration.
 * open builds the widgets and then runs the event loop until the shell is disposed. Each check box
 * listener first sets the matching configuration flag. It then calls changed, which saves the
 * configuration and pushes the key and value to DasuData, and reportConfigEvent, which queues a
 * configEvent fact with Statistics. Turning experiments off also stops the AMEManager when one
 * exists.
 */
package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.drools.ReportableFact;
import edu.melvatix.dasu.measurement.ame.AMEManager;
import edu.melvatix.dasu.stats.Statistics;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The user's choices: report measurements, show pop-ups, run experiments. A change is applied at
 * once, written to the configuration file, shown to the dashboard and reported.
 */
public class PreferencesDialog extends Dialog {
	protected Object result;
	protected Shell shell;

	Button buttonReport;
	Button buttonPopups;
	Button buttonExperiments;
	Button buttonClose;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public PreferencesDialog(Shell parent, int style) {
		super(parent, style);
		setText("Dasu Preferences");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// The shell only exists after createContents, so it must run before the shell is opened.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// This blocks the caller until Close or the window frame disposes the shell;
		// readAndDispatch returns false when no event is waiting, and sleep then waits for the
		// next one.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		final DasuConfiguration config = DasuConfiguration.getInstance();
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));

		buttonReport = new Button(shell, SWT.CHECK);
		buttonReport.setText("Report measurements");
		// Each box shows the configuration's value at the moment the dialog is built.
		buttonReport.setSelection(config.isSendToDatabase());
		buttonReport.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean on = buttonReport.getSelection();
				// the event is reported while reporting is on: before turning it off, after turning it on
				if (!on) {
					reportConfigEvent("enable.report", on);
				}
				config.setSendToDatabase(on);
				changed("dasu.config.enable.report", on);
				if (on) {
					reportConfigEvent("enable.report", on);
				}
			}
		});

		buttonPopups = new Button(shell, SWT.CHECK);
		buttonPopups.setText("Show pop-ups");
		buttonPopups.setSelection(config.isEnablePopups());
		buttonPopups.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				config.setEnablePopups(buttonPopups.getSelection());
				changed("dasu.config.enable.popups", buttonPopups.getSelection());
				reportConfigEvent("enable.popups", buttonPopups.getSelection());
			}
		});

		buttonExperiments = new Button(shell, SWT.CHECK);
		buttonExperiments.setText("Run experiments");
		buttonExperiments.setSelection(config.isRunExperiments());
		buttonExperiments.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean on = buttonExperiments.getSelection();
				config.setRunExperiments(on);
				changed("dasu.config.enable.experiments", on);
				reportConfigEvent("enable.experiments", on);
				// The null check means no stop call is made when no AMEManager instance exists.
				if (!on && AMEManager.getInstance() != null) {
					AMEManager.getInstance().stop();
				}
			}
		});

		buttonClose = new Button(shell, SWT.PUSH);
		buttonClose.setText("Close");
		// The Close button sits at the right end because its cell grabs the spare horizontal
		// space.
		buttonClose.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		buttonClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		// The window is sized to the preferred sizes of its widgets.
		shell.pack();
	}

	/**
	 * The configuration is saved before DasuData is updated, under keys such as
	 * "dasu.config.enable.popups".
	 */
	private static void changed(String key, boolean value) {
		DasuConfiguration.getInstance().updatePropertiesJson();
		DasuData.getInstance().update(key, value);
	}

	private static void reportConfigEvent(String name, boolean value) {
		ReportableFact rf = new ReportableFact("configEvent");
		// The event text joins name and value, for example "enable.popups=true".
		rf.getContentsMap().put("event", name + "=" + value);
		Statistics.getInstance().addReportableFact(rf);
	}
}
