/*
 * Decides from the arguments whether to open the graphical front end or to unpack an archive on
 * the command line. With no arguments, or with an archive path, it opens MainFrame and picks a
 * default output folder. --help and --license print text resources from the classpath. --cli
 * builds an ArchiveUnpackManager with the nested ReportReceiver and runs it. In that mode the
 * process ends inside the receiver, because its success and failure reports call System.exit.
 */
package net.sourceforge.pelvenix.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.sourceforge.pelvenix.core.ArchiveUnpackManager;
import net.sourceforge.pelvenix.core.ArchiveUnpackManagerException;
import net.sourceforge.pelvenix.core.ArchiveUnpackManagerReportReceiver;
import net.sourceforge.pelvenix.gui.MainFrame;

public class CLIMain
{
	public static final int EXIT_OK = 0;
	public static final int EXIT_INCORRECT_USAGE = 1;
	public static final int EXIT_EXCEPTION = 100;
	public static final int EXIT_INIT_EXCEPTION = 200;

	private static int ExitCode = EXIT_OK;

	public static void main(String args[])
	{
		// Checks run in this order: no arguments, then too many arguments or a lone --cli, then
		// --help, --license and --cli, and finally any other first argument is taken as an archive
		// path for the GUI.
		if (args.length == 0)
		{
			launchGUI("", "");
		}
		else if (args.length > 3 || (args.length == 1 && args[0].equals("--cli")))
		{
			if (args[0].equals("--cli"))
			{
				System.err.println("Incorrect usage. Run with --help to see the list of possible arguments.");
				System.err.println("Exiting");
				System.exit(EXIT_INCORRECT_USAGE);
			}
			else
			{
				System.err.println("Incorrect usage. Run with --help to see the list of possible arguments.");
				System.err.println("Launching GUI");
				launchGUI("", "");
			}
		}
		else if (args[0].equals("--help"))
		{
			printFile("HELP");

			System.exit(EXIT_OK);
		}
		else if (args[0].equals("--license"))
		{
			printFile("NOTICE");

			System.out.println();
			System.out.println();
			System.out.println("THE CONTENTS OF THE FILE \"LICENSE\" FOLLOW");
			System.out.println();
			System.out.println();

			printFile("LICENSE");

			System.out.println();
			System.out.println();
			System.out.println("To read the file \"APACHE-LICENSE-2.0\" open it manually. If you received this program as a JAR file, unpack the JAR file with any ZIP archiver.");
		}
		else if (args[0].equals("--cli"))
		{
			try
			{
				// With no third argument the output goes to the working directory ".".
				if (args.length > 2)
				{
					unpackInCLI(args[1], args[2]);
				}
				else
				{
					unpackInCLI(args[1], ".");
				}
			}
			catch (ArchiveUnpackManagerException e)
			{
				System.err.println("An error happened! More details below.");
				e.printStackTrace();
				System.exit(EXIT_INIT_EXCEPTION);
			}
		}
		else
		{
			// args[0] is the archive and args[1], if given, is the output folder; a third argument
			// is ignored.
			if (args.length > 1)
			{
				launchGUI(args[0], args[1]);
			}
			else
			{
				launchGUI(args[0], "");
			}
		}
	}

	private static void unpackInCLI(String sourcePath, String outputDirectory) throws ArchiveUnpackManagerException
	{
		new ArchiveUnpackManager(sourcePath, outputDirectory, new ReportReceiver()).unpack();
	}

	private static void launchGUI(String archivePath, String outputDirectory)
	{
		// With an archive but no output folder, the folder that holds the archive becomes the
		// default, so /data/x.bin gives /data. If canonicalising the path fails, the GUI gets an
		// empty folder.
		if (!archivePath.isEmpty() && outputDirectory.isEmpty())
		{
			try
			{
				outputDirectory = new File(archivePath).getCanonicalFile().getParent();
			}
			catch (IOException e)
			{
				outputDirectory = "";
			}
		}

		new MainFrame(archivePath, outputDirectory).showFrame();
	}

	private static void printFile(String resourceName)
	{
		try
		{
			InputStream inputStream = ClassLoader.getSystemResource(resourceName).openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

			String line;
			while ((line = reader.readLine()) != null)
			{
				System.out.println(line);
			}

			reader.close();
		}
		catch (IOException e)
		{
			System.err.println("ERROR: an I/O error happened. More details below");
			e.printStackTrace();
		}
	}

	private static class ReportReceiver implements ArchiveUnpackManagerReportReceiver
	{
		@Override
		public void report(int code)
		{
			// Each case ends in System.exit, which does not return, so no case falls through.
			// ONE_PERCENT_UNPACKED reaches default and is ignored.
			switch (code)
			{
			case UNPACK_SUCCESS:
				System.exit(EXIT_OK);

			case UNPACK_FAILED:
				System.err.println("Unpacking failed for some reason");
				System.exit(EXIT_INCORRECT_USAGE);

			default:
				// do nothing
			}
		}

		@Override
		public void report(int code, Exception exception)
		{
			if (code == UNPACK_FAILED)
			{
				System.err.println("Unpacking failed. More details below.");
				exception.printStackTrace();

				System.exit(EXIT_INCORRECT_USAGE);
			}
		}

		@Override
		public void report(int code, String path)
		{
			System.err.println("A file was unpacked but its size is incorrect. It may be corrupted. Path: " + path);
		}

		/**
		 * Throws instead of reporting. TMFPUnpackManager.unpack catches only IOException and
		 * UnpackException, so this exception leaves unpack and then main.
		 */
		@Override
		public void reportUnpackingAbortedByUser()
		{

			throw new UnsupportedOperationException("Unexpected internal error");
		}

		@Override
		public boolean verifyAbort()
		{
			throw new UnsupportedOperationException("Unexpected internal error");
		}

		@Override
		public void reportTMFPUnpacked()
		{
			System.err.println(TMFP_UNPACKED_NOTE);
		}
	}
}
