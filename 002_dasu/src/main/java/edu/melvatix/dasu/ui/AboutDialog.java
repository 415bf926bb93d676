package edu.melvatix.dasu.ui;

import edu.melvatix.dasu.DasuConfiguration;

import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class AboutDialog extends Dialog {
	protected Object result;
	protected Shell shell;
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public AboutDialog(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// createContents() creates the shell, so it has to run before the shell is opened or laid
		// out; each call to open() builds a new shell.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, dispatching all events for the display
		// meanwhile; sleep() gives up the thread while no event is pending.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	
	private Label labelVersion;
	private Label labelCopyright;
	private Label labelDasu;
	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		// This is the outer size at first; the activation listener later grows it by the frame
		// size so the client area ends up 272 by 197.
		shell.setSize(272, 197);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, true));
		
		Composite outerComposite = new Composite(shell, SWT.NONE);
		// Centered and not grabbing extra height, so the logo sits at the top while the bottom
		// composite takes the remaining space.
		outerComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		outerComposite.setLayout(new FillLayout(2));
		
		Label canvas = new Label(outerComposite, SWT.CENTER);
		try {
			// If the image is not at this path on the classpath, the stream is null, the Image
			// constructor throws, and the catch below leaves the label without an image.
			ClassLoader classLoader = ClassLoader.getSystemClassLoader();
			InputStream is = classLoader.getResourceAsStream("imgs/DasuLogo_64x64.png");
			final Image icon = new Image(this.shell.getDisplay(), is);
			is.close();
			canvas.setImage(icon);
			// SWT images hold native resources that garbage collection does not free, so the image
			// is disposed together with the label that shows it.
			canvas.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					icon.dispose();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Composite bottomComposite = new Composite(shell, SWT.NONE);
		bottomComposite.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		bottomComposite.setLayout(new FillLayout(3));
		
		labelDasu = new Label(bottomComposite, 16777249);
		labelDasu.setFont(SWTResourceManager.getFont("Lucida Grande", 14, SWT.BOLD));
		labelDasu.setText("Dasu - beta");
		
		labelVersion = new Label(bottomComposite, SWT.CENTER);
		labelVersion.setFont(SWTResourceManager.getFont("Lucida Grande", 10, SWT.NORMAL));
		// Both versions are read from the configuration singleton once, when the dialog is built.
		labelVersion.setText("Version " + DasuConfiguration.getInstance().getPluginVersion() + " (" + DasuConfiguration.getInstance().getInferenceVersion() + ")");
		
		labelCopyright = new Label(bottomComposite, SWT.CENTER | SWT.WRAP);
		labelCopyright.setFont(SWTResourceManager.getFont("Lucida Grande", 10, SWT.NORMAL));
		labelCopyright.setAlignment(SWT.CENTER);
		labelCopyright.setText("Copyright \u00a9 2010-2013 Example Lab\nAll Rights Reserved.");
		
		shell.addShellListener(new ShellListener() {
			public void shellIconified(ShellEvent e) {}
			public void shellDeiconified(ShellEvent e) {}
			public void shellDeactivated(ShellEvent e) {}
			public void shellClosed(ShellEvent e) {}
			public void shellActivated(ShellEvent e) {
				// Keep the client area at its fixed size, whatever the frame adds
			    int frameX = shell.getSize().x - shell.getClientArea().width;
			    int frameY = shell.getSize().y - shell.getClientArea().height;
			    shell.setSize(272+frameX, 197+frameY);
			}

		});
	}
}
