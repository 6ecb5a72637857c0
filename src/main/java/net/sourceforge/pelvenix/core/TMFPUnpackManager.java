/*
 * Extracts a TMFP archive from the stream that ArchiveUnpackManager has prepared. unpack sizes a
 * read buffer, unpacks the first block into a temporary file and parses it as the file table. It
 * then walks the table, creating folders and extracting each file's block in order. Each block is
 * a masked length header followed by masked data, inflated unless the archive is the unpacked
 * kind. Blocks may run across numbered volumes, and BytesLeftInFile tracks what is left in the
 * current one. Progress, failures and user aborts are reported through the parent manager, chosen
 * by the UnpackException reason.
 */
package net.sourceforge.pelvenix.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.InflaterOutputStream;

public class TMFPUnpackManager implements UnpackManager
{
	/**
	 * Bytes at the end of each volume that are never read as data; they are subtracted at unpack
	 * start and after every volume change.
	 */
	public static final long PADDING_ALL = 2;
	public static final long PADDING_SFX_EXTRA = 28;
	public static final int MAXIMUM_MEMORY_ALLOCATION = 10 * 1000 * 1000;
	public static final int MINIMUM_MEMORY_ALLOCATION = 10 * 1000;

	private ArrayList<FileBlock> FileTable;
	private ArchiveUnpackManager ParentManager;

	private boolean isPacked;
	private BufferedInputStream CurrentSourceInput;

	private long BytesLeftInFile;

	/**
	 * For a directory, Size holds its child count and is decremented as children are extracted;
	 * for a file, UnpackedSize holds the expected output length.
	 */
	private class FileBlock
	{
		public boolean isDirectory;// byte flags
		public long Size; // number of entries for folder
		public long UnpackedSize;
		public String Name;
		public File CorrespondingFile;

		public FileBlock()
		{
			UnpackedSize = 0;
			CorrespondingFile = null;
		}
	}

	/**
	 * One percent of the total unpacked size of all files. While it is zero, as it is during the
	 * file-table block, no progress is reported.
	 */
	private long UnpackedOnePercent;
	private long UnpackedLeftTillNextPercent;
	private int NumberOfFiles;

	private byte[] UsedBuffer;

	public TMFPUnpackManager(ArchiveUnpackManager parentManager, boolean areFilesPacked)
	{
		UnpackedOnePercent = 0;

		ParentManager = parentManager;
		isPacked = areFilesPacked;
	}

	/**
	 * The block header is two 4-byte little-endian XOR-masked words that are added together to
	 * give the data length. The one percent of size is handed on but unused: progress is counted
	 * over all files together.
	 */
	protected void unpackBlock(File outputFile, long size) throws UnpackException
	{
		long actualSize = 0;
		try
		{
			// Example: first-word bytes 46 56 56 56 in hex unmask to 16 and the second word 56 56
			// 56 56 unmasks to 0, so 16 data bytes follow. A long multiplier keeps 255 times 256
			// cubed from overflowing.
			long lastMultiplier = 1;
			for (int i = 0; i < 4; i++)
			{
				if (BytesLeftInFile == 0)
				{
					openNextSource();
				}

				int nextByte = CurrentSourceInput.read();

				if (nextByte == -1)
				{
					throw new UnpackException(1, outputFile.getPath());
				}

				BytesLeftInFile--;
				actualSize += (nextByte ^ 0x56) * lastMultiplier;

				if (i < 3)
				{
					lastMultiplier *= 256;
				}
			}
			lastMultiplier = 1;
			for (int i = 0; i < 4; i++)
			{
				if (BytesLeftInFile == 0)
				{
					openNextSource();
				}

				int nextByte = CurrentSourceInput.read();

				if (nextByte == -1)
				{
					throw new UnpackException(1, outputFile.getPath());
				}

				BytesLeftInFile--;
				actualSize += (nextByte ^ 0x56) * lastMultiplier;

				if (i < 3)
				{
					lastMultiplier *= 256;
				}
			}
		}
		catch (IOException e)
		{
			throw new UnpackException(2, outputFile.getPath(), e);
		}
		catch (UnpackException e)
		{
			if (e.getReason() == 5)
			{
				e.setFilePath(outputFile.getPath());
			}
			throw e;
		}

		OutputStream output;

		try
		{
			// The file-table block goes through the same inflate-or-copy choice as file data.
			if (isPacked)
			{
				output = new BufferedOutputStream(new InflaterOutputStream(new FileOutputStream(outputFile)));
			}
			else
			{
				output = new BufferedOutputStream(new FileOutputStream(outputFile));
			}
		}
		catch (IOException e)
		{
			throw new UnpackException(2, outputFile.getPath(), e);
		}

		long onePercentForCurrentFile = size / 100;

		try
		{
			continueUnpackBlock(output, outputFile, actualSize, onePercentForCurrentFile);
		}
		catch (UnpackException e)
		{
			try
			{
				output.close();
			}
			catch (IOException ex)
			{
				// do nothing as we are already in a recovery state
			}

			e.setFilePath(outputFile.getPath());
			throw e;
		}

		// Closing flushes the buffer and, for packed data, finishes inflating, so the length check
		// in unpack sees the whole file only after this.
		try
		{
			output.close();
		}
		catch (IOException e)
		{
			throw new UnpackException(2, outputFile.getPath(), e);
		}
	}

	private void continueUnpackBlock(OutputStream output, File outputFile, long remainingSize, long onePercent)
			throws UnpackException
	{
		// Progress counts how much the output file grew on disk, so packed data is measured in
		// inflated bytes, matching the file-table totals.
		long outputFileLengthCache = 0;

		try
		{
			while (true)
			{
				// A pause request alone does not stop; the receiver must confirm it, and reason 11
				// becomes a user-abort report in unpack.
				if (ParentManager.shouldStop() && ParentManager.verifyAbort())
				{
					throw new UnpackException(11, null, null);
				}

				if (BytesLeftInFile == 0)
				{
					openNextSource();
				}

				// Each read is bounded by the buffer, the bytes left in the entry and the bytes
				// left in the volume. With a 10000-byte buffer, 25000 left in the entry and 4000
				// in the volume, it reads 4000, and the next pass opens the next volume.
				int limit;

				if (remainingSize <= BytesLeftInFile)
				{
					limit = UsedBuffer.length < remainingSize ? UsedBuffer.length : (int) remainingSize;
				}
				else
				{
					limit = UsedBuffer.length < BytesLeftInFile ? UsedBuffer.length : (int) BytesLeftInFile;
				}

				if (CurrentSourceInput.read(UsedBuffer, 0, limit) < limit)
				{
					throw new UnpackException(3, null);
				}

				BytesLeftInFile -= limit;

				for (int i = 0; i < limit; i++)
				{
					UsedBuffer[i] = (byte) (UsedBuffer[i] ^ 0x56);
				}

				output.write(UsedBuffer, 0, limit);
				remainingSize -= limit;

				// One chunk can cover several percent. With one percent at 1000, 300 left and 2500
				// bytes of growth, the count goes to -2200, and three reports bring it back to
				// 800.
				if (UnpackedOnePercent > 0)
				{
					long newOutputFileLengthCache = outputFile.length();
					UnpackedLeftTillNextPercent -= newOutputFileLengthCache - outputFileLengthCache;
					outputFileLengthCache = newOutputFileLengthCache;

					while (UnpackedLeftTillNextPercent <= 0)
					{
						ParentManager.reportOnePercentUnpacked();
						UnpackedLeftTillNextPercent += UnpackedOnePercent;
					}
				}

				if (remainingSize == 0)
				{
					return;
				}
				else if (remainingSize < 0)
				{
					throw new UnpackException(9, null);
				}
			}
		}
		catch (IOException e)
		{
			throw new UnpackException(4, null, e);
		}
	}

	/**
	 * Rejects an entry whose canonical path is not strictly inside the canonical root. The
	 * appended separator keeps /out2 from passing for /out, and .. from /out is refused. The
	 * uncanonicalised path is returned.
	 */
	private File resolveEntryFile(File parent, String name, File canonicalRoot) throws IOException
	{
		File file = new File(parent.getAbsolutePath() + File.separator + name);
		String rootPath = canonicalRoot.getPath();
		if (!rootPath.endsWith(File.separator))
		{
			rootPath += File.separator;
		}
		if (!file.getCanonicalFile().getPath().startsWith(rootPath))
		{
			throw new IOException("Archive entry is outside of the output directory: " + name);
		}
		return file;
	}

	/**
	 * Re-reads the stream from the parent because the parent replaces it on each volume change; a
	 * failure becomes reason 5 with the path the parent last tried.
	 */
	private void openNextSource() throws UnpackException
	{
		if (ParentManager.openNextSource())
		{
			BytesLeftInFile = ParentManager.getBytesLeftInFile() - PADDING_ALL;
			CurrentSourceInput = ParentManager.getCurrentSourceInput();
		}
		else
		{
			throw new UnpackException(5,
					ParentManager.getCurrentSourceInputFile().getAbsolutePath());
		}
	}

	/**
	 * Each record is a flag byte whose 0x10 bit marks a directory, 27 skipped bytes, then a 4-byte
	 * little-endian child count or an 8-byte little-endian file size. After that comes a UTF-16LE
	 * name ended by a zero byte pair, so 61 00 62 00 00 00 gives ab. End of stream between records
	 * ends the table; inside a record it is reason 6.
	 */
	protected void readFileTable(File input) throws UnpackException
	{
		FileTable = new ArrayList<>();
		NumberOfFiles = 0;

		long totalFilesSize = 0;

		Charset unicode = Charset.forName("UTF-16LE");
		ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();

		try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(input)))
		{
			while (true)
			{
				int nextByte = inputStream.read();

				if (nextByte == -1)
				{
					break;
				}
				else
				{
					FileBlock newBlock = new FileBlock();

					newBlock.isDirectory = (nextByte & 0x10) != 0;

					inputStream.skipNBytes(27);

					if (newBlock.isDirectory)
					{
						long lastMultiplier = 1;
						for (int i = 0; i < 4; i++)
						{
							nextByte = inputStream.read();
							if (nextByte == -1)
							{
								throw new UnpackException(6,
										input.getAbsolutePath());
							}

							newBlock.Size += nextByte * lastMultiplier;

							if (i < 3)
							{
								lastMultiplier *= 256;
							}
						}
					}
					else
					{
						long lastMultiplier = 1;
						for (int i = 0; i < 8; i++)
						{
							nextByte = inputStream.read();
							if (nextByte == -1)
							{
								throw new UnpackException(6,
										input.getAbsolutePath());
							}

							newBlock.UnpackedSize += nextByte * lastMultiplier;
							if (i < 7)
							{
								lastMultiplier *= 256;
							}
						}

						totalFilesSize += newBlock.UnpackedSize;
						NumberOfFiles++;
					}

					int wholeChar = 0;
					boolean nextHalfChar = false;

					while (true)
					{
						nextByte = inputStream.read();

						if (nextByte == -1)
						{
							throw new UnpackException(6,
									input.getAbsolutePath());
						}
						else if (nextHalfChar)
						{
							if (wholeChar == 0 && nextByte == 0)
							{
								break;
							}
							else
							{
								nameBytes.write(wholeChar);
								nameBytes.write(nextByte);

								wholeChar = 0;
								nextHalfChar = false;
							}
						}
						else
						{
							wholeChar = nextByte;
							nextHalfChar = true;
						}
					}

					newBlock.Name = unicode.decode(ByteBuffer.wrap(nameBytes.toByteArray())).toString();
					FileTable.add(newBlock);

					nameBytes.reset();
				}
			}
		}
		catch (IOException e)
		{
			throw new UnpackException(7, input.getAbsolutePath(), e);
		}

		// Integer division: 250000 bytes gives 2500, while a total under 100 gives 0 and turns
		// progress off.
		UnpackedOnePercent = totalFilesSize / 100;
		UnpackedLeftTillNextPercent = UnpackedOnePercent;
	}

	@Override
	public void unpack()
	{
		CurrentSourceInput = ParentManager.getCurrentSourceInput();
		BytesLeftInFile = ParentManager.getBytesLeftInFile() - PADDING_ALL;

		if (ParentManager.isSFX())
		{
			BytesLeftInFile -= PADDING_SFX_EXTRA;
			if (!isPacked)
			{
				BytesLeftInFile -= 1;
			}
		}

		File rootOutputDirectory = new File(ParentManager.getRootOutputDirectory());

		if (!rootOutputDirectory.exists())
		{
			rootOutputDirectory.mkdirs();
		}

		long freeMemoryBytes = Runtime.getRuntime().freeMemory();

		int memoryAllocation;

		// The buffer is 10000 bytes for small volumes. Otherwise it is the volume's remaining
		// size, capped at 10000000, or free memory minus 20000 when the JVM reports less than
		// that. 3000000 bytes left with ample memory gives a 3000000-byte buffer.
		if (MINIMUM_MEMORY_ALLOCATION > BytesLeftInFile)
		{
			memoryAllocation = MINIMUM_MEMORY_ALLOCATION;
		}
		else if (BytesLeftInFile > MAXIMUM_MEMORY_ALLOCATION)
		{
			if (freeMemoryBytes > MAXIMUM_MEMORY_ALLOCATION)
			{
				memoryAllocation = MAXIMUM_MEMORY_ALLOCATION;
			}
			else
			{
				memoryAllocation = (int) (freeMemoryBytes - 20 * 1000);
			}
		}
		else
		{
			if (freeMemoryBytes > BytesLeftInFile)
			{
				memoryAllocation = (int) BytesLeftInFile;
			}
			else
			{
				memoryAllocation = (int) (freeMemoryBytes - 20 * 1000);
			}
		}

		UsedBuffer = new byte[memoryAllocation];

		try
		{
			File canonicalRootDirectory = rootOutputDirectory.getCanonicalFile();

			CurrentSourceInput.skipNBytes(16);
			BytesLeftInFile -= 16;

			// The file table is stored as an ordinary block, so it is extracted to a temporary
			// file and parsed there; the temporary file is deleted even when either step fails.
			File fileTableTemp = File.createTempFile("noads", "filetable");

			try
			{
				unpackBlock(fileTableTemp, 0);
				readFileTable(fileTableTemp);
			}
			finally
			{
				fileTableTemp.delete();
			}

			ParentManager.reportOnePercentUnpacked();

			// Directories are tracked by remaining child counts. Entering a non-empty folder
			// pushes its parent, and every entry, file or folder, uses up one of its folder's slots.
			// When a folder's count reaches zero, the loop pops until it finds one with children
			// left. The root is given Size 1 and is never decremented.
			FileBlock rootBlock = new FileBlock();
			FileBlock newBlock, currentBlock;

			currentBlock = rootBlock;
			currentBlock.CorrespondingFile = rootOutputDirectory;
			currentBlock.Size = 1;

			ArrayDeque<FileBlock> folderDeque = new ArrayDeque<>();

			folderDeque.add(rootBlock);

			// Trace: dir A with 2 children, file f1, empty dir B, file f2. A pushes the root and
			// becomes current, and f1 drops A to 1. B is created in A and drops A to 0, which pops
			// back to the root, so f2 lands in the root.
			for (Iterator<FileBlock> iter = FileTable.iterator(); iter.hasNext();)
			{
				newBlock = iter.next();

				if (newBlock.isDirectory)
				{
					if (newBlock.Size > 0)
					{
						if (currentBlock != rootBlock)
						{
							currentBlock.Size--;
						}

						folderDeque.addFirst(currentBlock);
						newBlock.CorrespondingFile = resolveEntryFile(currentBlock.CorrespondingFile, newBlock.Name,
								canonicalRootDirectory);
						currentBlock = newBlock;

						currentBlock.CorrespondingFile.mkdir();
					}
					else
					{
						resolveEntryFile(currentBlock.CorrespondingFile, newBlock.Name, canonicalRootDirectory)
								.mkdir();

						if (currentBlock != rootBlock && --currentBlock.Size == 0)
						{
							do
							{
								currentBlock = folderDeque.pop();
							}
							while (currentBlock.Size == 0);
						}
					}
				}
				else
				{
					if (BytesLeftInFile == 0)
					{
						openNextSource();
					}

					File newFile = resolveEntryFile(currentBlock.CorrespondingFile, newBlock.Name,
							canonicalRootDirectory);

					newFile.createNewFile();

					unpackBlock(newFile, newBlock.UnpackedSize);

					// A length mismatch is only reported, and unpacking goes on.
					if (newFile.length() != newBlock.UnpackedSize)
					{
						ParentManager.reportFileUnpackedIncorrectSize(newFile);
					}

					// Root entries use no slot, so the root is never popped.
					if (currentBlock == rootBlock)
					{
						continue;
					}

					currentBlock.Size--;

					if (currentBlock.Size == 0)
					{
						do
						{
							currentBlock = folderDeque.pop();
						}
						while (currentBlock.Size == 0);
					}
				}
			}

			ParentManager.reportUnpackingSuccessful();
		}
		catch (IOException e)
		{
			ParentManager.reportUnpackingAborted(e);
		}
		catch (UnpackException e)
		{
			if (e.getReason() == 11)
			{
				ParentManager.reportUnpackingAbortedByUser();
			}
			else
			{
				ParentManager.reportUnpackingAborted(e);
			}
		}
	}
}
