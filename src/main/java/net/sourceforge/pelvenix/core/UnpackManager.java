package net.sourceforge.pelvenix.core;

/**
 * Unpacks an archive and tells the outcome through reports rather than through a return value.
 */
public interface UnpackManager
{
	/**
	 * Declares no checked exception, so every outcome, failure included, must go through reports.
	 */
	void unpack();
}
