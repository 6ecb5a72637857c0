/*
 * Tests the command-line entry point by starting a separate java process in a temporary folder and
 * checking its exit code and combined output. TestArchives builds the archives in memory and
 * writes them as one file, as numbered volumes or behind an executable stub; unpack runs --cli on
 * one and compares the unpacked tree with the entries. The checked exit codes are 0 for success,
 * help and license, 200 for a missing file or a file that is not an archive, and 1 for a failed
 * unpack or wrong arguments.
 */
package net.sourceforge.pelvenix.cli;

import static net.sourceforge.pelvenix.TestArchives.assertUnpacked;
import static net.sourceforge.pelvenix.TestArchives.entries;
import static net.sourceforge.pelvenix.TestArchives.stream;
import static net.sourceforge.pelvenix.TestArchives.writeArchive;
import static net.sourceforge.pelvenix.TestArchives.writeSelfExtracting;
import static net.sourceforge.pelvenix.TestArchives.writeVolumes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CLIMain in a child JVM, as a user does, since it ends the process with System.exit.
 */
public class CLIMainTest
{
	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();

	private int ExitCode;
	private String Output;

	private void run(String... args) throws IOException, InterruptedException
	{
		// Uses the running JVM's java binary and class path, so the child loads the same compiled
		// classes and resources as the test.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), CLIMain.class.getName()));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so Output also holds error text.
		Process process = new ProcessBuilder(command).directory(Folder.getRoot()).redirectErrorStream(true).start();
		// All output is read before waitFor, so a child that prints a lot cannot block on a full
		// pipe while the test waits for it to exit.
		Output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		ExitCode = process.waitFor();
	}

	private void unpack(File archive, Object[] entries) throws Exception
	{
		File output = new File(Folder.getRoot(), "out");
		run("--cli", archive.getPath(), output.getPath());
		// Output is passed as the assertion message, so a failure shows what the child printed.
		assertEquals(Output, 0, ExitCode);
		assertUnpacked(output, entries);
	}

	@Test
	public void helpPrintsTheArguments() throws Exception
	{
		run("--help");
		assertEquals(0, ExitCode);
		assertTrue(Output, Output.contains("--cli ARCHIVE [OUTPUT_DIR]"));
	}

	@Test
	public void licensePrintsNoticeLicenceAndPointerToTheShippedText() throws Exception
	{
		run("--license");
		assertEquals(0, ExitCode);
		int notice = Output.indexOf("TMFP unpacker");
		int heading = Output.indexOf("THE CONTENTS OF THE FILE \"LICENSE\" FOLLOW");
		int license = Output.indexOf("Licensed under the Apache License, Version 2.0");
		int pointer = Output.indexOf("To read the file \"APACHE-LICENSE-2.0\"");
		// Checks that the four markers appear in this order, not only that they are present.
		assertTrue(Output, notice >= 0 && notice < heading && heading < license && license < pointer);
		assertNotNull(ClassLoader.getSystemResource("APACHE-LICENSE-2.0"));
	}

	/**
	 * 300 root files make the file table over 8 KiB, so table records straddle the read buffer.
	 */
	@Test
	public void unpacksCompressedArchiveWithFoldersAndLargeFileTable() throws Exception
	{
		Object[] entries = entries(300, 100000);
		unpack(writeArchive(new File(Folder.getRoot(), "x.tmfp"), stream("PSCF", entries)), entries);
	}

	@Test
	public void unpacksUncompressedArchiveWithNote() throws Exception
	{
		Object[] entries = entries(3, 20000);
		unpack(writeArchive(new File(Folder.getRoot(), "x.tmfp"), stream("PSPF", entries)), entries);
		assertTrue(Output, Output.contains("This is an uncompressed TMFP archive."));
	}

	/**
	 * The signature ends 5 bytes before the read buffer's end at 8192, so the 16 bytes skipped
	 * after it straddle the buffer.
	 */
	@Test
	public void unpacksSelfExtractingArchiveWithSignatureBeforeBufferEnd() throws Exception
	{
		Object[] entries = entries(3, 20000);
		// 8192 - 5 - 4 = 8183, so the 4-byte signature fills bytes 8183 to 8186 and the 16 skipped
		// bytes run from 8187 to 8202, across the boundary at 8192.
		unpack(writeSelfExtracting(new File(Folder.getRoot(), "x.exe"), stream("PSCF", entries), 8192 - 5 - 4),
				entries);
	}

	@Test
	public void unpacksVolumes() throws Exception
	{
		Object[] entries = entries(3, 3000);
		// 37-byte volumes spread even this small archive over many files, so reading has to
		// continue across many volume breaks.
		unpack(writeVolumes(Folder.getRoot(), stream("PSCF", entries), 37), entries);
	}

	@Test
	public void wrongSizeIsReportedAndUnpackingGoesOn() throws Exception
	{
		Object[] entries = entries(3, 20000);
		byte[] stream = stream("PSPF", entries);
		// The lowest byte of one.bin's size: signature, 16 bytes, block header, folder record "a"
		// (1 + 27 + 4 + 4 bytes), flag byte and 27 skipped bytes.
		stream[4 + 16 + 8 + 36 + 28] ^= 1;
		unpack(writeArchive(new File(Folder.getRoot(), "x.tmfp"), stream), entries);
		assertTrue(Output, Output.contains("its size is incorrect"));
	}

	@Test
	public void errorPaths() throws Exception
	{
		File output = new File(Folder.getRoot(), "out");

		run("--cli", new File(Folder.getRoot(), "missing.tmfp").getPath(), output.getPath());
		assertEquals(200, ExitCode);
		assertTrue(Output, Output.contains("An error happened!"));

		// PSXF is neither of the two signatures used by the passing tests; only the error text is
		// checked here, not the exit code.
		run("--cli", writeArchive(Folder.newFile("bad.tmfp"), stream("PSXF", entries(0, 10))).getPath());
		assertTrue(Output, Output.contains("An error happened!"));

		File text = Folder.newFile("notes.txt");
		Files.write(text.toPath(), "Not an archive".getBytes(StandardCharsets.UTF_8));
		run("--cli", text.getPath(), output.getPath());
		assertEquals(200, ExitCode);
		assertTrue(Output, Output.contains("An error happened!"));

		// With 500-byte volumes, deleting x.002 removes the third volume, so the archive opens but
		// unpacking fails partway, giving exit code 1 rather than 200.
		File archive = writeVolumes(Folder.newFolder("volumes"), stream("PSCF", entries(3, 3000)), 500);
		assertTrue(new File(archive.getParentFile(), "x.002").delete());
		run("--cli", archive.getPath(), output.getPath());
		assertEquals(1, ExitCode);
		assertTrue(Output, Output.contains("Unpacking failed"));

		// Three arguments after --cli are more than the usage line allows.
		run("--cli", "a", "b", "c");
		assertEquals(1, ExitCode);
		assertTrue(Output, Output.contains("Incorrect usage"));
	}
}
