/*
 * GUI tests that open a real MainFrame on an archive in a temporary folder, press its buttons
 * through doClick on the event thread and answer the dialogs it shows. The frame is built with
 * invokeLater and unpacking runs on its own thread, so every lookup polls Window.getWindows within
 * a time limit instead of expecting a component or dialog to exist at once.
 */
package net.sourceforge.pelvenix.gui;

import static net.sourceforge.pelvenix.TestArchives.assertUnpacked;
import static net.sourceforge.pelvenix.TestArchives.entries;
import static net.sourceforge.pelvenix.TestArchives.stream;
import static net.sourceforge.pelvenix.TestArchives.writeArchive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window through its own buttons; needs a display (Xvfb).
 */
public class MainFrameTest
{
	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();

	@After
	public void disposeWindows() throws Exception
	{
		// Disposing every window after each test keeps the polling lookups from finding a frame or
		// dialog left over from an earlier test.
		SwingUtilities.invokeAndWait(() ->
		{
			for (Window window : Window.getWindows())
			{
				window.dispose();
			}
		});
	}

	private File showFrame(Object[] entries) throws Exception
	{
		File archive = writeArchive(new File(Folder.getRoot(), "x.tmfp"), stream("PSCF", entries));
		File output = new File(Folder.getRoot(), "out");
		new MainFrame(archive.getPath(), output.getPath()).showFrame();
		return output;
	}

	private static <T extends Component> T find(Class<T> type, String text) throws Exception
	{
		// Up to 500 tries, 20 ms apart, which is about 10 seconds.
		for (int i = 0; i < 500; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (window instanceof JFrame && window.isShowing())
				{
					T component = find(window, type, text);
					if (component != null)
					{
						return component;
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("No " + type.getSimpleName() + " " + text);
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text)
	{
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component)
					&& (text == null || text.equals(((AbstractButton) component).getText())))
			{
				return type.cast(component);
			}
			if (component instanceof Container)
			{
				T found = find((Container) component, type, text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static void click(String text) throws Exception
	{
		AbstractButton button = find(AbstractButton.class, text);
		// invokeAndWait returns after the listener has run; for Unpack, the listener only starts
		// the worker thread.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * Waits for a dialog, checks its message and answers it.
	 */
	private static void answerDialog(String message, int answer) throws Exception
	{
		// Up to 1500 tries, 20 ms apart, which is about 30 seconds, long enough to cover a whole
		// unpack.
		for (int i = 0; i < 1500; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (window instanceof JDialog && window.isShowing())
				{
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					assertEquals(message, pane.getMessage());
					// Setting the pane's value closes the dialog and becomes the value that
					// showConfirmDialog returns, so YES_OPTION makes verifyAbort return true.
					SwingUtilities.invokeAndWait(() -> pane.setValue(answer));
					return;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("No dialog: " + message);
	}

	@Test
	public void unpackButtonUnpacksAndFillsTheBar() throws Exception
	{
		Object[] entries = entries(3, 100000);
		File output = showFrame(entries);
		click("Unpack");
		answerDialog("Unpacking finished.", JOptionPane.OK_OPTION);
		assertUnpacked(output, entries);
		// The bar was created with the range 0 to 100, and success sets it to its maximum.
		assertEquals(100, find(JProgressBar.class, null).getValue());
	}

	@Test(timeout = 60000)
	public void cancelAnsweredYesAbortsUnpacking() throws Exception
	{
		// 3000 tiny root files make the run last long enough for Cancel to be clicked before it
		// ends.
		File output = showFrame(entries(3000, 10));
		click("Unpack");
		// Once folder a exists, unpacking has begun, so Cancel hits a run that is in progress.
		while (!new File(output, "a").exists())
		{
			Thread.sleep(1);
		}
		click("Cancel");
		answerDialog("Do you want to abort unpacking?", JOptionPane.YES_OPTION);
		answerDialog("Unpacking was aborted.", JOptionPane.OK_OPTION);
		// A full run leaves 3002 names in out (a, empty and f0 to f2999), so fewer than 3000 shows
		// that it stopped early.
		assertTrue(output.list().length < 3000);
	}
}
