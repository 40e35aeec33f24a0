package jp.co.norvitra.millionliveapk;

public class DebugLog {
	/**
	 * Does nothing, so callers may pass anything, including null.
	 */
	public static void log( String log )
	{
		// Logging is disabled.
	}
}
