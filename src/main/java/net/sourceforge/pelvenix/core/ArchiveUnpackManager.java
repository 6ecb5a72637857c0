/*
 * Opens the first file of an archive, identifies its format from the leading bytes, and hands
 * extraction to a TMFPUnpackManager. A bare archive starts with a four-byte signature beginning
 * with P and S. A Windows executable (MZ plus a PE header) is searched forward for that signature
 * and is flagged as self-extracting. After construction the shared stream sits just past the
 * signature, and BytesLeftInFile counts the bytes that remain. The TMFP manager reads that stream
 * and calls openNextSource to move to numbered follow-on volumes. Reports, pause requests and
 * abort confirmations pass through here to the caller's receiver.
 */
package net.sourceforge.pelvenix.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ArchiveUnpackManager implements UnpackManager
{
	public static final int ARCHIVE_TMFP = 1;
	public static final int ARCHIVE_TMFP_UNPACKED = 2;

	public static final int MEMORY_ALLOCATION_LIMIT = 10 * 1000 * 1000;

	/**
	 * Absolute path up to and including the last dot of the file name; volume names are built by
	 * appending a three-digit index to it.
	 */
	private String SourceBase;
	private int SourceIndex = 0;
	private String RootOutputDirectory;
	private int ArchiveType;

	private File CurrentSourceInputFile;
	private BufferedInputStream CurrentSourceInput;
	private ArchiveUnpackManagerReportReceiver ReportReceiver;

	/**
	 * Bytes not yet read from the current volume. The signature checks subtract what they consume,
	 * so when unpacking starts the count runs from the current stream position.
	 */
	private long BytesLeftInFile;

	private UnpackManager UsedUnpackManager;

	private boolean isSFX = false;

	/**
	 * Volatile, because pause may be called from a thread other than the one that runs unpack.
	 */
	private volatile boolean shouldStop = false;
	private volatile Thread BlockingThread;

	public ArchiveUnpackManager(String sourcePath, String outputDirectory, ArchiveUnpackManagerReportReceiver receiver)
			throws ArchiveUnpackManagerException
	{
		ReportReceiver = receiver;

		CurrentSourceInputFile = new File(sourcePath);
		if (!CurrentSourceInputFile.exists())
		{
			throw new ArchiveUnpackManagerException(ArchiveUnpackManagerException.REASON_FILENOTFOUND);
		}

		SourceBase = CurrentSourceInputFile.getAbsolutePath();
		// The dot counts only if it comes after the last separator. /tmp/v1.2/archive becomes
		// /tmp/v1.2/archive. while /tmp/a.bin becomes /tmp/a.
		if (SourceBase.lastIndexOf(".") > SourceBase.lastIndexOf(File.separator))
		{
			SourceBase = SourceBase.substring(0, SourceBase.lastIndexOf(".") + 1);
		}
		else
		{
			SourceBase += ".";
		}

		RootOutputDirectory = outputDirectory;

		BytesLeftInFile = CurrentSourceInputFile.length();

		try
		{
			CurrentSourceInput = new BufferedInputStream(new FileInputStream(CurrentSourceInputFile));
		}
		catch (FileNotFoundException e)
		{
			throw new ArchiveUnpackManagerException(ArchiveUnpackManagerException.REASON_FILENOTFOUND, e);
		}

		try
		{
			byte[] signature = new byte[4];
			if (CurrentSourceInput.read(signature) != 4)
			{
				throw new ArchiveUnpackManagerException(ArchiveUnpackManagerException.REASON_CANNOTREAD);
			}
			BytesLeftInFile -= 4;

			if (signature[0] == 'P' && signature[1] == 'S')
			{
				if (signature[2] == 'C' && signature[3] == 'F')
				{
					ArchiveType = ARCHIVE_TMFP;
				}
				else if (signature[2] == 'P' && signature[3] == 'F')
				{
					ArchiveType = ARCHIVE_TMFP_UNPACKED;
				}
				else
				{
					throw new ArchiveUnpackManagerException(ArchiveUnpackManagerException.REASON_FORMATNOTSUPPORTED);
				}
			}
			else if (signature[0] == 'M' && signature[1] == 'Z')
			{
				// In the DOS header, the four bytes at offset 60 hold the little-endian offset of
				// the PE header. The 4 signature bytes plus 56 skipped reach that offset.
				CurrentSourceInput.skip(56);
				BytesLeftInFile -= 56;

				long peOffset = 0;

				for (int i = 0, lastMultiplier = 1; i < 4; i++)
				{
					int nextByte = CurrentSourceInput.read();

					if (nextByte == -1)
					{
						throw new ArchiveUnpackManagerException(ArchiveUnpackManagerException.REASON_CANNOTREAD);
					}

					peOffset += nextByte * lastMultiplier;

					if (i < 3)
					{
						lastMultiplier *= 256;
					}
				}
				BytesLeftInFile -= 4;

				// This check is first required to validate our assumption of peOffset in the next block of code
				if (peOffset < 60)
				{
					throw new ArchiveUnpackManagerException(ArchiveUnpackManagerException.REASON_FORMATNOTSUPPORTED);
				}

				// After the offset is read the stream is at byte 64, so skipping peOffset - 64
				// lands on the PE signature. The count drops by peOffset - 60 to cover the skip
				// and the four signature bytes read next; an offset of 128 skips 64 and subtracts
				// 68.
				CurrentSourceInput.skip(peOffset - 60 - 4);
				BytesLeftInFile -= peOffset - 60;

				CurrentSourceInput.read(signature);
				if (signature[0] == 'P' && signature[1] == 'E' && signature[2] == 0x00 && signature[3] == 0x00)
				{
					isSFX = true;

					// Scans byte by byte for the first PSCF or PSPF after the PE header. It leaves
					// the stream just past that signature, the same position a bare archive has
					// after its first four bytes.
					int next = 0;
					do
					{
						next = CurrentSourceInput.read();
						BytesLeftInFile--;

						if (next == 'P')
						{
							next = CurrentSourceInput.read();
							BytesLeftInFile--;
							if (next == 'S')
							{
								next = CurrentSourceInput.read();
								BytesLeftInFile--;
								if (next == 'C')
								{
									next = CurrentSourceInput.read();
									BytesLeftInFile--;
									if (next == 'F')
									{
										ArchiveType = ARCHIVE_TMFP;
										break;
									}
								}
								if (next == 'P')
								{
									next = CurrentSourceInput.read();
									BytesLeftInFile--;
									if (next == 'F')
									{
										ArchiveType = ARCHIVE_TMFP_UNPACKED;
										break;
									}
								}
							}
						}
					}
					while (next != -1);

					// The end of the file was reached without finding a TMFP signature
					if (next == -1)
					{
						throw new ArchiveUnpackManagerException(ArchiveUnpackManagerException.REASON_FORMATNOTSUPPORTED);
					}
				}
				else
				{
					throw new ArchiveUnpackManagerException(ArchiveUnpackManagerException.REASON_FORMATNOTSUPPORTED);
				}
			}
			else
			{
				throw new ArchiveUnpackManagerException(ArchiveUnpackManagerException.REASON_FORMATNOTSUPPORTED);
			}
		}
		catch (ArchiveUnpackManagerException e)
		{
			try
			{
				CurrentSourceInput.close();
			}
			catch (Exception ex)
			{
				// do nothing
			}
			throw e;
		}
		catch (IOException e)
		{
			try
			{
				CurrentSourceInput.close();
			}
			catch (Exception ex)
			{
				// do nothing
			}
			throw new ArchiveUnpackManagerException(ArchiveUnpackManagerException.REASON_IOEXCEPTION, e);
		}

		// Only the PSPF form makes areFilesPacked false, and the receiver is told about it before
		// any unpacking starts.
		if (ArchiveType == ARCHIVE_TMFP_UNPACKED)
		{
			receiver.reportTMFPUnpacked();
		}

		UsedUnpackManager = new TMFPUnpackManager(this, ArchiveType != ARCHIVE_TMFP_UNPACKED);
	}

	public BufferedInputStream getCurrentSourceInput()
	{
		return CurrentSourceInput;
	}

	public String getRootOutputDirectory()
	{
		return RootOutputDirectory;
	}

	/**
	 * Closes the current volume and opens the next one by index. With SourceBase /tmp/a., index 7
	 * gives /tmp/a.007, 42 gives /tmp/a.042 and 123 gives /tmp/a.123. Empty volumes are skipped by
	 * recursing to the next index. A missing file returns false, leaving CurrentSourceInputFile on
	 * the path that was tried.
	 */
	public boolean openNextSource()
	{
		try
		{
			CurrentSourceInput.close();

			SourceIndex++;

			String nextSourcePath = SourceIndex < 10 ? SourceBase + "00" : (SourceIndex < 100 ? SourceBase + "0" : SourceBase);
			nextSourcePath += SourceIndex;

			CurrentSourceInputFile = new File(nextSourcePath);
			System.err.println(nextSourcePath);

			if (CurrentSourceInputFile.exists())
			{
				BytesLeftInFile = CurrentSourceInputFile.length();

				if (BytesLeftInFile == 0)
				{
					return openNextSource();
				}
				else
				{
					CurrentSourceInput = new BufferedInputStream(new FileInputStream(CurrentSourceInputFile));
					return true;
				}
			}
			else
			{
				return false;
			}
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public long getBytesLeftInFile()
	{
		return BytesLeftInFile;
	}

	public File getCurrentSourceInputFile()
	{
		return CurrentSourceInputFile;
	}

	@Override
	public void unpack()
	{
		// Outcomes are not returned; they reach the receiver through the report methods below.
		UsedUnpackManager.unpack();
	}

	/**
	 * Make any necessary reports on a task failure.
	 *
	 * @param e
	 *            exception that describes the failure (optional)
	 */
	public void reportUnpackingAborted(Exception e)
	{
		ReportReceiver.report(ArchiveUnpackManagerReportReceiver.UNPACK_FAILED, e);
	}

	/**
	 * Make any necessary reports on a task being aborter by user.
	 */
	public void reportUnpackingAbortedByUser()
	{
		ReportReceiver.reportUnpackingAbortedByUser();
	}

	/**
	 * Make any necessary reports on a task success.
	 */
	public void reportUnpackingSuccessful()
	{
		ReportReceiver.report(ArchiveUnpackManagerReportReceiver.UNPACK_SUCCESS);
	}

	/**
	 * Make any necessary reports on one percent of the unpacking task finishing.
	 */
	public void reportOnePercentUnpacked()
	{
		ReportReceiver.report(ArchiveUnpackManagerReportReceiver.ONE_PERCENT_UNPACKED);
	}

	public void reportFileUnpackedIncorrectSize(File file)
	{
		ReportReceiver.report(ArchiveUnpackManagerReportReceiver.FILE_UNPACKED_SIZE_INCORRECT, file.getAbsolutePath());
	}

	public int getSourceIndex()
	{
		return SourceIndex;
	}

	public boolean isSFX()
	{
		return isSFX;
	}

	/**
	 * Requests a stop and records the calling thread. continueUnpackBlock checks shouldStop once
	 * per chunk and then asks the receiver, through verifyAbort, whether to really abort.
	 */
	public void pause()
	{
		shouldStop = true;
		BlockingThread = Thread.currentThread();
	}

	public boolean shouldStop()
	{
		return shouldStop;
	}

	public boolean verifyAbort()
	{
		return ReportReceiver.verifyAbort();
	}

	public Thread getBlockingThread()
	{
		return BlockingThread;
	}
}
