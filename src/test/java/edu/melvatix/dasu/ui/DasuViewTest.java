/*
 * Opens DasuView on its own thread, named "main", and drives the tray menu and dialogs by firing
 * SWT Selection events, as a user's clicks would. Every widget access goes through the display's
 * thread; lookups poll until the dialog or menu exists. Tests run in name order, so the quit test,
 * whose name starts with z, runs last after the others have used the open window. The
 * configuration file is read back from disk to check what was saved.
 */
package edu.melvatix.dasu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import edu.melvatix.dasu.DasuConfiguration;
import edu.melvatix.dasu.DasuData;
import edu.melvatix.dasu.Main;
import edu.melvatix.dasu.TestStandIns;

/**
 * The window and tray menu under Xvfb, driven through DasuView's own listeners: the tray menu's
 * items and the dialogs' controls are selected as a user's clicks would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DasuViewTest {

    /**
     * The thread that runs DasuView's display loop; joining it shows whether the view ended.
     */
    private static Thread ui;
    private static Display display;
    private static File configFile;

    @BeforeClass
    public static void openTheView() throws Exception {
        File dir = TestStandIns.freshHome();
        configFile = new File(dir, "dasu.properties.AS0");
        try (FileWriter w = new FileWriter(configFile)) {
            w.write("{\"dasu.runExperiments\":false}");
        }
        assertTrue(DasuConfiguration.getInstance().initializeProperties("default"));
        Main.active = true;
        // The constructor keeps running its display loop on this thread until the client quits.
        ui = new Thread(() -> new DasuView(DasuUIServer.getServerPort()), "main");
        ui.start();
        // Setup ends once the display exists and the tray menu already holds its Quit item, or
        // fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            display = Display.findDisplay(ui);
            try {
                if (display != null && trayItem("Quit Dasu") != null) {
                    return;
                }
            } catch (RuntimeException e) {
                // the display is still being made
            }
            Thread.sleep(100);
        }
        assertNotNull(trayItem("Quit Dasu"));
    }

    /**
     * syncExec blocks until the call ran on the UI thread; checked exceptions are rethrown
     * unchecked because the Runnable cannot throw them.
     */
    private static <T> T onUi(Callable<T> call) {
        AtomicReference<T> result = new AtomicReference<T>();
        display.syncExec(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    /** An item of the tray's pop-up menu (a menu of the main window). */
    private static MenuItem trayItem(String text) {
        return onUi(() -> {
            // Pop-up menus are read by reflection from the private menus array SWT keeps for each
            // shell.
            Field menus = Decorations.class.getDeclaredField("menus");
            menus.setAccessible(true);
            for (Shell shell : display.getShells()) {
                Menu[] all = (Menu[]) menus.get(shell);
                // A shell without menus has a null array, so an empty one stands in.
                for (Menu menu : all == null ? new Menu[0] : all) {
                    if (menu != null && !menu.isDisposed()) {
                        for (MenuItem item : menu.getItems()) {
                            if (text.equals(item.getText())) {
                                return item;
                            }
                        }
                    }
                }
            }
            return null;
        });
    }

    /** Selects a widget as a click does; dialogs it opens run their own loop, so it is not awaited. */
    private static void select(Widget widget) {
        display.asyncExec(() -> widget.notifyListeners(SWT.Selection, new Event()));
    }

    /** The control with that text in a shown dialog, waiting for the dialog to open. */
    @SuppressWarnings("unchecked")
    private static <T extends Control> T control(Class<T> type, String text) throws Exception {
        // A dialog opened by an asynchronous select may not exist yet, so the search repeats every
        // 100 ms for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T found = onUi(() -> {
                for (Shell shell : display.getShells()) {
                    // Hidden shells are skipped, so a window that was only closed to hidden does
                    // not match.
                    if (shell.isVisible()) {
                        Control c = find(shell, type, text);
                        if (c != null) {
                            return (T) c;
                        }
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    private static Control find(Composite parent, Class<?> type, String text) {
        for (Control c : parent.getChildren()) {
            // Only labels and buttons carry text here; the match is by prefix, so "Version " finds
            // "Version 5.0 (5.0)". The search is depth-first and returns the first hit.
            String t = c instanceof Label ? ((Label) c).getText() : c instanceof Button ? ((Button) c).getText() : null;
            if (type.isInstance(c) && t != null && t.startsWith(text)) {
                return c;
            }
            if (c instanceof Composite) {
                Control inner = find((Composite) c, type, text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private static JSONObject savedConfiguration() throws Exception {
        try (FileReader r = new FileReader(configFile)) {
            return (JSONObject) JSONValue.parse(r);
        }
    }

    @Test
    public void aboutShowsTheVersions() throws Exception {
        select(trayItem("About Dasu..."));
        Label version = control(Label.class, "Version ");
        // The version label is expected to read "Version 5.0 (5.0)".
        assertEquals("Version 5.0 (5.0)", onUi(version::getText));
        onUi(() -> {
            // Disposing the dialog's shell closes it so later tests do not find its controls.
            version.getShell().dispose();
            return null;
        });
    }

    @Test
    public void dashboardAndHelpAskTheDesktopAndKeepTheWindow() throws Exception {
        select(trayItem("Open Dasu"));
        // The dashboard button sits in the main window that Open Dasu shows.
        Button dashboard = control(Button.class, "Launch Dasu Dashboard");
        select(dashboard);
        select(trayItem("Launch Dashboard"));
        // the desktop of Xvfb cannot browse; the client goes on with its window
        assertTrue(onUi(() -> dashboard.getShell().isVisible()));
        onUi(() -> {
            dashboard.getShell().close();
            return null;
        });
        // The window is hidden but not disposed, so it can be shown again.
        assertFalse("closing only hides the window", onUi(() -> dashboard.getShell().isDisposed()));
    }

    @Test
    public void preferencesChangeAndKeepAValue() throws Exception {
        // Pop-ups are on in a fresh configuration; the test relies on that.
        assertTrue(DasuConfiguration.getInstance().isEnablePopups());
        select(trayItem("Preferences..."));
        Button popups = control(Button.class, "Show pop-ups");
        onUi(() -> {
            // setSelection does not send a Selection event in SWT, so the listener is notified by
            // hand, as a click would.
            popups.setSelection(false);
            popups.notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // Closing the dialog is what applies the change, to the configuration, the saved file and
        // DasuData alike.
        select(control(Button.class, "Close"));
        assertFalse(DasuConfiguration.getInstance().isEnablePopups());
        assertEquals(Boolean.FALSE, savedConfiguration().get("dasu.enablePopups"));
        assertEquals(Boolean.FALSE, DasuData.getInstance().get("dasu.config.enable.popups"));

        // opened again and closed unchanged: nothing changes
        select(trayItem("Preferences..."));
        // Reopened, the checkbox shows the saved false value; closing it again must leave the file
        // as it was, with sendToDatabase still saved as true.
        assertFalse(onUi(control(Button.class, "Show pop-ups")::getSelection));
        select(control(Button.class, "Close"));
        assertEquals(Boolean.FALSE, savedConfiguration().get("dasu.enablePopups"));
        assertEquals(Boolean.TRUE, savedConfiguration().get("dasu.sendToDatabase"));
    }

    @Test
    public void zQuitUnloadsTheClientAndEndsTheWindow() throws Exception {
        select(trayItem("Quit Dasu"));
        // Quitting unloads the client and ends the display loop; up to 30 s are allowed before the
        // thread must be gone.
        ui.join(30000);
        assertFalse(ui.isAlive());
        assertTrue(display.isDisposed());
        // Unloading saves the configuration with the client's uuid.
        assertTrue(savedConfiguration().containsKey("dasu.uuid"));
        Main.active = false;
    }
}
