package net.sourceforge.pelvenix.core;

/**
 * Callbacks from the unpacker to a front end. The int constants are the codes passed to the report
 * methods.
 */
public interface ArchiveUnpackManagerReportReceiver
{
	int UNPACK_SUCCESS = 1;
	int UNPACK_FAILED = 2;
	int UNPACK_ABORTED_BY_USER = 3;
	int ONE_PERCENT_UNPACKED = 4;
	int FILE_UNPACKED_SIZE_INCORRECT = 5;

	/**
	 * The note that front ends show the user on reportTMFPUnpacked.
	 */
	String TMFP_UNPACKED_NOTE = "This is an uncompressed TMFP archive. "
			+ "We cannot check its integrity yet. If you think this archive could be corrupted (e.g. while downloading), please check. "
			+ "If it contains another archive, e.g. RAR, don't worry.";

	/**
	 * Make any necessary reports on a task success, failure or one percent being unpacked.
	 *
	 * @param code
	 *            code of the event. Possible values: UNPACK_SUCCESS, UNPACK_FAILED, ONE_PERCENT_UNPACKED
	 */
	void report(int code);

	/**
	 * Make any necessary reports on a task failure.
	 *
	 * @param code
	 *            code of the result. This method accepts only UNPACK_FAILED at the moment.
	 * @param e
	 *            the cause for the failure, can be null
	 */
	void report(int code, Exception e);

	/**
	 * Make any necessary reports when something went wrong with a specific file/directory and its absolute path
	 * is known
	 */
	void report(int code, String path);

	/**
	 * Make any necessary reports on a task being aborter by user.
	 */
	void reportUnpackingAbortedByUser();

	/**
	 * Check if the user wants to abort unpacking or they actually did not want to.
	 */
	boolean verifyAbort();

	/**
	 * Called from the ArchiveUnpackManager constructor, before unpacking starts, when the archive
	 * is uncompressed.
	 */
	void reportTMFPUnpacked();
}
