/*
 * Exception holding a numeric reason code and an optional path; getMessage maps known codes to a
 * fixed sentence, falls back to quoting the number, and appends the path whenever it is not null.
 */
package net.sourceforge.pelvenix.core;

/**
 * Carries the reason code with which TMFPUnpackManager failed and the path of the entry or volume
 * it failed on. Reason 11 is an abort confirmed by the user.
 */
public class UnpackException extends Exception
{
	private int Reason;
	private String FilePath;

	public UnpackException(int reason, String path)
	{
		this(reason, path, null);
	}

	public UnpackException(int reason, String path, Throwable cause)
	{
		super(cause);

		Reason = reason;
		FilePath = path;
	}

	public int getReason()
	{
		return Reason;
	}

	/**
	 * Lets code that catches the exception attach or replace the path after it was thrown, since
	 * getMessage reads FilePath each time it is called.
	 */
	public void setFilePath(String path)
	{
		FilePath = path;
	}

	@Override
	public String getMessage()
	{
		String text;
		switch (Reason)
		{
		case 1:
			text = "The archive ends inside a block header.";
			break;
		case 2:
			text = "An I/O error happened while reading a block header or writing a file.";
			break;
		case 3:
			text = "The archive ends inside a block.";
			break;
		case 4:
			text = "A block could not be read, decompressed or written.";
			break;
		case 5:
			text = "The next volume of the archive is missing or cannot be opened.";
			break;
		case 6:
			text = "The file table of the archive is incomplete.";
			break;
		case 7:
			text = "The file table of the archive could not be read.";
			break;
		case 9:
			text = "A block is longer than its header says.";
			break;
		case 11:
			text = "Unpacking was aborted by the user.";
			break;
		// Codes without their own case, such as 8 or 10, get this generic text; reason 8, for
		// example, gives "Unpacking failed for reason 8."
		default:
			text = "Unpacking failed for reason " + Reason + ".";
		}

		return FilePath == null ? text : text + " Path: " + FilePath;
	}
}
