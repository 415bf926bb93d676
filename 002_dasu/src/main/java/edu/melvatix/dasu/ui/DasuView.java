/*
 * Builds the main window, tray icon and menus, then runs the SWT event loop inside the
 * constructor, so creating the view blocks until the shell is disposed. The inner listener classes
 * carry the actions: opening the dashboard page on localhost at the port given to the constructor,
 * showing the About and Preferences dialogs, and quitting through Main.dasuUnload. When a system
 * tray exists, the window starts hidden and closing it only hides it. Without a tray, the window
 * opens at once and closing it quits. On OSX the native application menu is also wired to the same
 * Preferences and About actions.
 */
package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.host.Host;

import java.awt.Desktop;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class DasuView {

	/**
	 * Created when the view is instantiated, before the constructor body runs; every widget and
	 * the event loop use this one display, and quitting disposes it.
	 */
	Display display = new Display();
	Shell shell;

	Menu menuBar;
	Menu helpMenu;
	MenuItem helpMenuHeader;
	MenuItem helpGetHelpItem;

	/**
	 * Port of the local server; each dashboard action builds its localhost page address from it.
	 */
	Integer mserverPort;

	Button buttonPreferences;
	Button buttonDashboard;

	Label dasuUrl;
	Label DasuLogo;

	Desktop desktop;
	Group outerGroup;

	/**
	 * Adapts the About action to the Callable form the OSX menu enhancer takes; the listener
	 * ignores its event, so null is passed.
	 */
	class aboutCollable implements Callable<Event> {
		public Event call() throws Exception {
			new aboutListener().handleEvent(null);
			return null;
		}
	}

	/**
	 * Same adapter for the Preferences action.
	 */
	class preferencesCollable implements Callable<Event> {
		public Event call() throws Exception {
			new preferencesListener().handleEvent(null);
			return null;
		}
	}

	/**
	 * Builds every widget, then loops on the display until the shell is disposed, so this call
	 * returns only after the window is gone for good, either through Quit or through a close when
	 * there is no tray.
	 */
	public DasuView(int serverPort) {

		mserverPort = serverPort;

		Display.setAppName("Dasu");
		shell = new Shell(display, SWT.CLOSE | SWT.TITLE);
		shell.setLayout(new GridLayout(1, false));

		// Two-column grid: the banner label on the left, the button column on the right.
		outerGroup = new Group(shell, SWT.NONE);
		GridData outerGroupGd = new GridData(SWT.FILL, SWT.FILL, true, true);
		outerGroup.setLayoutData(outerGroupGd);
		outerGroup.setLayout(new GridLayout(2, false));

		// logo column
		DasuLogo = new Label(outerGroup, SWT.PUSH);

		// buttons column
		Composite cmp = new Composite(outerGroup, SWT.NONE);
		GridData cmpGridData = new GridData(SWT.LEFT, SWT.FILL, true, true);
		cmp.setLayoutData(cmpGridData);

		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.spacing = 0;
		rowLayout.fill = true;
		rowLayout.center = true;
		rowLayout.justify = true;
		cmp.setLayout(rowLayout);

		// Invisible but still laid out by the row layout, so this spacer and the second one pad
		// the column above and below the two real buttons.
		Button buttonSpacer = new Button(cmp, SWT.PUSH);
		buttonSpacer.setVisible(false);

		buttonPreferences = new Button(cmp, SWT.PUSH);
		buttonPreferences.setText("Open Dasu Preferences Window");

		buttonDashboard = new Button(cmp, SWT.PUSH);
		buttonDashboard.setText("Launch Dasu Dashboard");

		Button buttonSpacer2 = new Button(cmp, SWT.PUSH);
		buttonSpacer2.setVisible(false);

		// bottom url display
		dasuUrl = new Label(shell, SWT.PUSH);
		GridData dasuUrlGridData = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1);
		dasuUrl.setLayoutData(dasuUrlGridData);
		dasuUrl.setText("http://lab.example/projects/Dasu.html");

		// icons
		Image dasugui2 = null;
		// Any failure to find or decode an image is printed and skips the remaining image steps,
		// so the shell, the banner label and the tray item may end up without images.
		try {

			// print the system classpath for debugging resource lookup
			ClassLoader classLoader = ClassLoader.getSystemClassLoader();
			System.out.println(System.getProperty("java.class.path"));
			System.out.println(classLoader.getResource("imgs/DasuLogo_512x512.png"));

			// load images as streams from the classpath
			InputStream istream;

			// No leading slash, because ClassLoader resource lookups are already relative to the
			// classpath root.
			istream = classLoader.getResourceAsStream("imgs/DasuLogo_512x512.png");
			dasugui2 = new Image(display, istream);
			// The Image is built from the stream's contents, so the stream can be closed right
			// away.
			istream.close();
			shell.setImage(dasugui2);

			istream = classLoader.getResourceAsStream("imgs/DasuBanner.png");
			Image dasulogoicon = new Image(display, istream);
			istream.close();
			DasuLogo.setImage(dasulogoicon);

			// Two empty labels fill the next row of the two-column grid, below the banner and the
			// buttons.
			new Label(outerGroup, SWT.NONE);
			new Label(outerGroup, SWT.NONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// tray icon stuff
		Tray tray = display.getSystemTray();
		// Platforms without a tray return null; the app then has no tray menu, so the window is
		// shown at once and closing it quits.
		if (tray == null) {
			System.out.println("The system tray is not available");
			shell.open();
		} else {
			// The shell is not opened on this path; with a tray the window stays hidden until Open
			// Dasu is chosen from the tray menu.
			final TrayItem item = new TrayItem(tray, SWT.NONE);
			item.setToolTipText("Dasu");

			final Menu trayMenu = new Menu(shell, SWT.POP_UP);

			MenuItem aboutDasuTray = new MenuItem(trayMenu, SWT.PUSH);
			aboutDasuTray.setText("About Dasu...");
			aboutDasuTray.addListener(SWT.Selection,
					new aboutListener());

			new MenuItem(trayMenu, SWT.SEPARATOR);

			MenuItem openMainWindowTray = new MenuItem(trayMenu, SWT.PUSH);
			openMainWindowTray.setText("Open Dasu");
			openMainWindowTray.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					// open makes the hidden shell visible again and brings it forward; setFocus
					// then moves keyboard focus into it.
					shell.open();
					shell.setFocus();
				}
			});

			MenuItem openDashTray = new MenuItem(trayMenu, SWT.PUSH);
			openDashTray.setText("Launch Dashboard");
			openDashTray.addListener(SWT.Selection,
					new dashboardListener());

			MenuItem preferencesTray = new MenuItem(trayMenu, SWT.PUSH);
			preferencesTray.setText("Preferences...");
			preferencesTray.addListener(SWT.Selection,
					new preferencesListener());

			new MenuItem(trayMenu, SWT.SEPARATOR);

			MenuItem quitDasuTray = new MenuItem(trayMenu, SWT.PUSH);
			quitDasuTray.setText("Quit Dasu");
			quitDasuTray.addListener(SWT.Selection,
					new quitListener());

			// Right-click (MenuDetect) and left-click (Selection) both pop up the same tray menu.
			item.addListener(SWT.MenuDetect, new Listener() {
				public void handleEvent(Event event) {
					trayMenu.setVisible(true);
				}
			});

			item.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					trayMenu.setVisible(true);
				}
			});

			// dasugui2 is still null here if image loading failed above.
			item.setImage(dasugui2);
		}

		// Menu Bar stuff
		menuBar = new Menu(shell, SWT.BAR);

		helpMenuHeader = new MenuItem(menuBar, SWT.CASCADE);
		helpMenuHeader.setText("&Help"); // Sets the text for the menu
		helpMenu = new Menu(shell, SWT.DROP_DOWN); // Allows menu items to be
													// added to the menu
		helpMenuHeader.setMenu(helpMenu); // Sets the menu in the MenuItem

		helpGetHelpItem = new MenuItem(helpMenu, SWT.PUSH); // Add help menu
															// item
		helpGetHelpItem.setText("&Get Help"); // Set the text for the menu item
		helpGetHelpItem.addSelectionListener(new helpGetHelpItemListener());

		buttonDashboard.addSelectionListener(new buttonDashboardListener());
		buttonPreferences
				.addSelectionListener(new buttonPreferencesListener());

		shell.setMenuBar(menuBar);

		// OSX specific UI elements
		if (Host.getInstance().getPlatform().equals(Host.Platform.OSX)) {
			CocoaUIEnhancer enhancer = new CocoaUIEnhancer("Dasu", null, new preferencesCollable(),
					new aboutCollable());
			enhancer.hookApplicationMenu(display, new Listener() {
				public void handleEvent(Event e) {
					Main.dasuUnload();
				}
			});
		}

		// event listeners
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Without a tray a hidden window could not be reopened, so closing quits.
				// Otherwise the window is only hidden, and the app keeps running from the tray.
				if (display.getSystemTray() == null) {
					new quitListener().handleEvent(event);
					return;
				}
				shell.setVisible(false);
				event.doit = false; // Ensures that the shell does not get
									// disposed
			}
		});

		// event listeners
		shell.addShellListener(new ShellListener() {

			@Override
			public void shellIconified(ShellEvent e) {
			}

			@Override
			public void shellDeiconified(ShellEvent e) {
			}

			@Override
			public void shellDeactivated(ShellEvent e) {
			}

			@Override
			public void shellClosed(ShellEvent e) {
			}

			@Override
			public void shellActivated(ShellEvent e) {

				// adjust size of window for borders and title bars and such
				int ox = shell.getSize().x - shell.getClientArea().width;
				int oy = shell.getSize().y - shell.getClientArea().height;

				final int winwidth = 620;
				final int winheight = 225;
				shell.setSize(winwidth + ox, winheight + oy);
			}
		});

		// title & window size set up
		shell.setText("Dasu - beta");
		// This first size includes the trim, so the client area is smaller until the first
		// activation corrects it.
		shell.setSize(620, 225);

		// event loop
		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is waiting; sleep then blocks until one
			// arrives.
			if (!display.readAndDispatch())
				display.sleep();
		}

		// release resources
		display.dispose();
	}

	/**
	 * "Preferences.." button callback class
	 */
	class buttonPreferencesListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent event) {
			// Application-modal dialog parented to the main shell; it opens the same dialog as
			// preferencesListener.
			PreferencesDialog diag = new PreferencesDialog(shell, SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
			diag.open();
		}
	}

	/**
	 * Tray popup menu "Launch Dashboard" button callback class
	 */
	class dashboardListener implements Listener {
		/**
		 * Unlike the button listener, this does not check Desktop.isDesktopSupported; any failure,
		 * including an unsupported desktop, is caught and printed.
		 */
		public void handleEvent(Event event) {
			try {
				URI dashURL = new URI("http://localhost:"
						+ mserverPort
						+ "/index_standalone.html");
				Desktop.getDesktop().browse(dashURL);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * "Launch Dashboard" button callback class
	 */
	class buttonDashboardListener implements SelectionListener {

		@Override
		public void widgetSelected(SelectionEvent arg0) {
			// Without java.awt.Desktop support, the click does nothing.
			if (Desktop.isDesktopSupported()) {
				try {
					URI dashURL = new URI("http://localhost:"
							+ mserverPort
							+ "/index_standalone.html");
					Desktop.getDesktop().browse(dashURL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent arg0) {
			// Default selection, such as Enter on the focused button, does the same as a click.
			widgetSelected(arg0);
		}
	}

	/**
	 * Menu "Help"->"Get Help" callback class
	 */
	class helpGetHelpItemListener extends SelectionAdapter {
		/**
		 * Opens the same local dashboard page as the dashboard actions.
		 */
		public void widgetSelected(SelectionEvent event) {
			if (Desktop.isDesktopSupported()) {
				try {
					URI dashURL = new URI("http://localhost:"
							+ mserverPort
							+ "/index_standalone.html");
					Desktop.getDesktop().browse(dashURL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Menu "About Dasu..." callback class
	 */
	class aboutListener implements Listener {
		public void handleEvent(Event event) {
			AboutDialog diag = new AboutDialog(shell, SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
			diag.open();
		}
	}

	/**
	 * "Preferences..." callback class
	 */
	class preferencesListener implements Listener {
		/**
		 * Shared by the tray menu and, through preferencesCollable, the OSX application menu.
		 */
		public void handleEvent(Event event) {
			PreferencesDialog diag = new PreferencesDialog(shell, SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
			diag.open();
		}
	}

	/**
	 * "Quit Dasu" callback class
	 */
	class quitListener implements Listener {
		public void handleEvent(Event event) {
			// Disposing the shell ends the constructor's event loop; the display is disposed
			// before Main.dasuUnload runs.
			shell.dispose();
			display.dispose();
			Main.dasuUnload();
		}
	}

	/**
	 * Debug entry point for testing just the GUI
	 * 
	 * @param args
	 *            commandline args list
	 */
	public static void main(String[] args) {

		// OSX etc
		System.setProperty("com.apple.mrj.application.apple.menu.about.name",
				"Dasu");

		// Blocks until the window is disposed, because the constructor runs the event loop.
		new DasuView(-1);

	}

}
