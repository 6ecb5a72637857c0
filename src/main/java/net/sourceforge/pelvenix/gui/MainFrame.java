/*
 * Swing window that takes an archive path and an output folder, runs an ArchiveUnpackManager on a
 * new thread for each Unpack click and receives its reports as callbacks. The report methods may
 * run off the event thread, so each one hands its Swing work to invokeLater. Cancel only sets
 * AbortRequested and pauses the manager; when the manager later calls verifyAbort, a blocking
 * dialog asks the user. setUnpacking swaps the Unpack and Cancel buttons when a run starts and
 * again in the worker's finally block.
 */
package net.sourceforge.pelvenix.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.sourceforge.pelvenix.core.ArchiveUnpackManager;
import net.sourceforge.pelvenix.core.ArchiveUnpackManagerException;
import net.sourceforge.pelvenix.core.ArchiveUnpackManagerReportReceiver;

/**
 * The main window. It unpacks through ArchiveUnpackManager on a background thread and shows the
 * manager's reports; every Swing call runs on the event thread.
 */
public class MainFrame implements ArchiveUnpackManagerReportReceiver
{
	private String ArchivePath;
	private String OutputDirectory;

	private JFrame Frame;
	private JTextField ArchivePathField;
	private JTextField OutputDirectoryField;
	private JButton UnpackButton;
	private JButton CancelButton;
	private JProgressBar ProgressBar;

	/**
	 * Written by the worker thread and read by the Cancel listener on the event thread, hence
	 * volatile; it is null whenever no run is in progress.
	 */
	private volatile ArchiveUnpackManager RunningManager;

	// Set by Cancel and used up by the next verifyAbort, because pause() cannot be undone and the
	// unpacking loop asks again after every step.
	private volatile boolean AbortRequested;

	public MainFrame(String archivePath, String outputDirectory)
	{
		ArchivePath = archivePath;
		OutputDirectory = outputDirectory;
	}

	public void showFrame()
	{
		SwingUtilities.invokeLater(() ->
		{
			Frame = new JFrame("TMFP unpacker");
			Frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			ArchivePathField = new JTextField(ArchivePath, 40);
			OutputDirectoryField = new JTextField(OutputDirectory, 40);
			ProgressBar = new JProgressBar(0, 100);
			UnpackButton = new JButton("Unpack");
			CancelButton = new JButton("Cancel");
			CancelButton.setEnabled(false);

			UnpackButton.addActionListener(e -> startUnpacking());
			CancelButton.addActionListener(e ->
			{
				// Copied to a local so that the worker clearing the field between the check and
				// pause() cannot cause a null dereference.
				ArchiveUnpackManager manager = RunningManager;
				if (manager != null)
				{
					AbortRequested = true;
					manager.pause();
				}
			});

			JPanel buttons = new JPanel();
			buttons.add(UnpackButton);
			buttons.add(CancelButton);

			JPanel content = new JPanel(new GridLayout(0, 1, 5, 5));
			content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			content.add(createRow("Archive:", ArchivePathField, JFileChooser.FILES_ONLY));
			content.add(createRow("Output folder:", OutputDirectoryField, JFileChooser.DIRECTORIES_ONLY));
			content.add(ProgressBar);
			content.add(buttons);

			Frame.setContentPane(content);
			Frame.pack();
			Frame.setLocationRelativeTo(null);
			Frame.setVisible(true);
		});
	}

	private JPanel createRow(String label, JTextField field, int selectionMode)
	{
		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(e ->
		{
			JFileChooser chooser = new JFileChooser(field.getText());
			chooser.setFileSelectionMode(selectionMode);
			if (chooser.showOpenDialog(Frame) == JFileChooser.APPROVE_OPTION)
			{
				field.setText(chooser.getSelectedFile().getPath());
			}
		});

		JPanel row = new JPanel(new BorderLayout(5, 0));
		row.add(new JLabel(label), BorderLayout.WEST);
		row.add(field, BorderLayout.CENTER);
		row.add(browseButton, BorderLayout.EAST);
		return row;
	}

	private void startUnpacking()
	{
		// Read on the event thread before the worker starts, so edits made to the fields during a
		// run do not affect it.
		String archivePath = ArchivePathField.getText();
		String outputDirectory = OutputDirectoryField.getText();

		// Clears a Cancel from an earlier run that no verifyAbort consumed, which would otherwise
		// make the new run ask straight away.
		AbortRequested = false;
		ProgressBar.setValue(0);
		setUnpacking(true);

		new Thread(() ->
		{
			try
			{
				// Built inside the try so that an ArchiveUnpackManagerException from the
				// constructor, as well as from unpack, is shown as an open error.
				RunningManager = new ArchiveUnpackManager(archivePath, outputDirectory, this);
				RunningManager.unpack();
			}
			catch (ArchiveUnpackManagerException e)
			{
				showMessage("The archive could not be opened: " + archivePath, JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
				// Cleared so that Cancel does nothing once the run has ended; the buttons are
				// reset through invokeLater because this runs on the worker.
				RunningManager = null;
				SwingUtilities.invokeLater(() -> setUnpacking(false));
			}
		}).start();
	}

	private void setUnpacking(boolean unpacking)
	{
		UnpackButton.setEnabled(!unpacking);
		CancelButton.setEnabled(unpacking);
	}

	private void showMessage(String message, int messageType)
	{
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(Frame, message, Frame.getTitle(), messageType));
	}

	@Override
	public void report(int code)
	{
		if (code == ONE_PERCENT_UNPACKED)
		{
			// The read and the write happen in one event-thread task, so reports that arrive close
			// together cannot lose an increment; 100 reports move the bar from 0 to its maximum of
			// 100.
			SwingUtilities.invokeLater(() -> ProgressBar.setValue(ProgressBar.getValue() + 1));
		}
		else if (code == UNPACK_SUCCESS)
		{
			// Set to the maximum rather than incremented, so the bar is full on success however
			// many one-percent reports came before.
			SwingUtilities.invokeLater(() -> ProgressBar.setValue(ProgressBar.getMaximum()));
			showMessage("Unpacking finished.", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	@Override
	public void report(int code, Exception exception)
	{
		showMessage("Unpacking failed. " + exception.getMessage(), JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void report(int code, String path)
	{
		showMessage("A file was unpacked but its size is incorrect. It may be corrupted. Path: " + path,
				JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public void reportUnpackingAbortedByUser()
	{
		showMessage("Unpacking was aborted.", JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	public boolean verifyAbort()
	{
		// Without a Cancel click this returns at once and shows no dialog. The flag is cleared
		// before asking, so one click yields at most one question, and a No answer lets the run go
		// on.
		if (!AbortRequested)
		{
			return false;
		}
		AbortRequested = false;

		int[] answer = new int[1];
		try
		{
			// invokeAndWait blocks the calling thread until the dialog is answered and must not be
			// called from the event thread itself; the one-element array carries the answer out of
			// the lambda.
			SwingUtilities.invokeAndWait(() -> answer[0] = JOptionPane.showConfirmDialog(Frame,
					"Do you want to abort unpacking?", Frame.getTitle(), JOptionPane.YES_NO_OPTION));
		}
		catch (InterruptedException | InvocationTargetException e)
		{
			// An interruption or a failure inside the dialog task counts as No, so unpacking
			// continues.
			return false;
		}
		return answer[0] == JOptionPane.YES_OPTION;
	}

	@Override
	public void reportTMFPUnpacked()
	{
		// HTML wraps the long note, which would otherwise be wider than the screen.
		showMessage("<html><body style='width: 400px'>" + TMFP_UNPACKED_NOTE, JOptionPane.INFORMATION_MESSAGE);
	}
}
