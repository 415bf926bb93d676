/*
 * Wires the macOS application menu to the client's actions: hookApplicationMenu sets the
 * application name, gives each shell open at that moment the icon, then attaches listeners to
 * system menu items by their SWT ID. About and Preferences run their Callable with any failure
 * logged, while Quit gets the caller's listener directly.
 */
package edu.melvatix.dasu.ui;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import edu.melvatix.dasu.util.logging.Logging;

/**
 * Puts About, Preferences and Quit of the macOS application menu (SWT's system menu) on the
 * client's own actions.
 */
public class CocoaUIEnhancer {

	private final String appName;
	private final Image appImage;
	private final Callable<Event> preferences;
	private final Callable<Event> about;

	public CocoaUIEnhancer(String appName, Image appImage, Callable<Event> preferences, Callable<Event> about) {
		this.appName = appName;
		this.appImage = appImage;
		this.preferences = preferences;
		this.about = about;
	}

	public void hookApplicationMenu(Display display, final Listener quit) {
		Display.setAppName(appName);
		if (appImage != null) {
			for (Shell shell : display.getShells()) {
				shell.setImage(appImage);
			}
		}
		// Where SWT offers no system menu this is null, and only the name and icon take effect.
		Menu systemMenu = display.getSystemMenu();
		if (systemMenu == null) {
			return;
		}
		for (MenuItem item : systemMenu.getItems()) {
			switch (item.getID()) {
			case SWT.ID_ABOUT:
				item.addListener(SWT.Selection, e -> call(about));
				break;
			case SWT.ID_PREFERENCES:
				item.addListener(SWT.Selection, e -> call(preferences));
				break;
			case SWT.ID_QUIT:
				item.addListener(SWT.Selection, quit);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Exceptions are logged rather than rethrown so they stay inside the menu listener; the
	 * returned Event is ignored.
	 */
	private static void call(Callable<Event> action) {
		try {
			action.call();
		} catch (Exception e) {
			Logging.error("Application menu: %s", e.toString());
		}
	}
}
