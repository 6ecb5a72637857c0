package net.sourceforge.pelvenix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds TMFP archives in the format that TMFPUnpackManager reads, and checks what was unpacked.
 */
public class TestArchives
{
	/**
	 * Folders a (with a/one.bin, a/b/two.bin and, last, the empty a/e) and the empty "empty", then
	 * the given number of small files in the root. A name is followed by its folder's child count
	 * or its file's content.
	 */
	public static Object[] entries(int rootFiles, int largeFileSize)
	{
		// Depth-first: each folder's children follow it. assertUnpacked relies on one.bin's
		// content at index 3 and two.bin's at 7.
		List<Object> entries = new ArrayList<>(Arrays.asList("a", 3, "one.bin", randomBytes(largeFileSize), "b", 1,
				"two.bin", randomBytes(300), "e", 0, "empty", 0));
		for (int i = 0; i < rootFiles; i++)
		{
			entries.add("f" + i);
			entries.add(("content " + i).getBytes(StandardCharsets.UTF_8));
		}
		return entries.toArray();
	}

	public static void assertUnpacked(File output, Object[] entries) throws IOException
	{
		assertArrayEquals((byte[]) entries[3], Files.readAllBytes(new File(output, "a/one.bin").toPath()));
		assertArrayEquals((byte[]) entries[7], Files.readAllBytes(new File(output, "a/b/two.bin").toPath()));
		assertTrue(new File(output, "a/e").isDirectory());
		assertTrue(new File(output, "empty").isDirectory());
		// Root files start at index 12, after the six fixed name/value pairs.
		for (int i = 12; i < entries.length; i += 2)
		{
			assertArrayEquals((byte[]) entries[i + 1], Files.readAllBytes(new File(output, (String) entries[i]).toPath()));
		}
	}

	/**
	 * The archive without its padding: the signature, 16 skipped bytes, the file table block and
	 * one block per file.
	 */
	public static byte[] stream(String signature, Object[] entries) throws IOException
	{
		// Only "PSCF" deflates the blocks; any other signature stores them raw.
		boolean packed = signature.equals("PSCF");
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		ByteArrayOutputStream blocks = new ByteArrayOutputStream();
		for (int i = 0; i < entries.length; i += 2)
		{
			if (entries[i + 1] instanceof Integer)
			{
				// Folder record: flag 0x10, 27 zero bytes and a 4-byte child count, 32 bytes
				// before the name.
				table.write(0x10);
				table.write(new byte[27]);
				table.write(littleEndian((Integer) entries[i + 1], 4));
			}
			else
			{
				byte[] data = (byte[]) entries[i + 1];
				// File record: flag 0, 27 zero bytes and an 8-byte size, 36 bytes before the name.
				table.write(0);
				table.write(new byte[27]);
				table.write(littleEndian(data.length, 8));
				blocks.write(block(data, packed));
			}
			// Names are UTF-16LE ended by a 2-byte zero.
			table.write(((String) entries[i]).getBytes(StandardCharsets.UTF_16LE));
			table.write(new byte[2]);
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(signature.getBytes(StandardCharsets.US_ASCII));
		stream.write(new byte[16]);
		stream.write(block(table.toByteArray(), packed));
		// File blocks follow the table in the same order as its file records.
		blocks.writeTo(stream);
		return stream.toByteArray();
	}

	/**
	 * Writes the stream as one volume with its 2 padding bytes.
	 */
	public static File writeArchive(File file, byte[] stream) throws IOException
	{
		// Every volume gets the 2 padding bytes, not just the last.
		Files.write(file.toPath(), concat(stream, new byte[2]));
		return file;
	}

	/**
	 * Writes the stream as volumes of volumeSize bytes each with 2 padding bytes: x.tmfp, then
	 * x.001, x.002 and so on.
	 */
	public static File writeVolumes(File folder, byte[] stream, int volumeSize) throws IOException
	{
		// A 100-byte stream in 37-byte volumes gives x.tmfp and x.001 of 37 bytes and x.002 of 26,
		// each plus 2 padding bytes.
		for (int start = 0, index = 0; start < stream.length; start += volumeSize, index++)
		{
			String name = index == 0 ? "x.tmfp" : String.format("x.%03d", index);
			writeArchive(new File(folder, name),
					Arrays.copyOfRange(stream, start, Math.min(stream.length, start + volumeSize)));
		}
		return new File(folder, "x.tmfp");
	}

	/**
	 * A self-extracting archive: "MZ", the PE offset 128 at byte 60, "PE\0\0" there, the stream
	 * starting at streamOffset, then 28 extra trailing bytes (one more when uncompressed) and the
	 * padding.
	 */
	public static File writeSelfExtracting(File file, byte[] stream, int streamOffset) throws IOException
	{
		byte[] head = new byte[streamOffset];
		head[0] = 'M';
		head[1] = 'Z';
		head[60] = (byte) 128;
		System.arraycopy("PE\0\0".getBytes(StandardCharsets.US_ASCII), 0, head, 128, 4);
		// stream[2] is the third signature letter, 'C' only for "PSCF".
		int trailing = stream[2] == 'C' ? 28 : 29;
		return writeArchive(file, concat(concat(head, stream), new byte[trailing]));
	}

	private static byte[] block(byte[] data, boolean packed) throws IOException
	{
		if (packed)
		{
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			try (DeflaterOutputStream output = new DeflaterOutputStream(deflated))
			{
				output.write(data);
			}
			data = deflated.toByteArray();
		}
		// The header's two words are added, so the length is split between them.
		byte[] block = concat(concat(littleEndian(data.length / 2, 4), littleEndian(data.length - data.length / 2, 4)), data);
		for (int i = 0; i < block.length; i++)
		{
			// The whole block, header included, is XORed with 0x56.
			block[i] ^= 0x56;
		}
		return block;
	}

	private static byte[] littleEndian(long value, int length)
	{
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
		{
			// Keeps the lowest length bytes; higher bits are dropped.
			bytes[i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}

	private static byte[] concat(byte[] first, byte[] second)
	{
		byte[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	private static byte[] randomBytes(int size)
	{
		byte[] bytes = new byte[size];
		// Seeded with the size, so the same size always gives the same bytes.
		new Random(size).nextBytes(bytes);
		return bytes;
	}
}
