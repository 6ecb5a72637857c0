/*
 * Checked exception raised while an archive is opened and identified. It carries a numeric reason
 * from the constants below and, when it wraps another failure, keeps that failure as its cause.
 */
package net.sourceforge.pelvenix.core;

public class ArchiveUnpackManagerException extends Exception
{
	public static final int REASON_FILENOTFOUND = 1;
	public static final int REASON_IOEXCEPTION = 2;
	public static final int REASON_FORMATNOTSUPPORTED = 3;

	public static final int REASON_CANNOTREAD = 4;

	private int Reason;
	private Throwable WrappedException;

	public ArchiveUnpackManagerException(int reason)
	{
		Reason = reason;
		WrappedException = null;
	}

	public ArchiveUnpackManagerException(int reason, Throwable cause)
	{
		super(cause);

		Reason = reason;
		WrappedException = cause;
	}

	public int getReason()
	{
		return Reason;
	}
}
