/*
 * Returns the executer installed with setExecuter if there is one, logging a warning each time,
 * and otherwise a new GreeHttpExecuter per call; passing null restores the default.
 */
package net.talveren.asdk.core.request;

public class GreeHttpExecuterFactory {
  private static final String TAG = GreeHttpExecuterFactory.class.getSimpleName();
  
	private static IGreeHttpExecuter mExecuter = null;
	
	public static void setExecuter(IGreeHttpExecuter executer) {
		mExecuter = executer;
	}
	
	public static IGreeHttpExecuter getExecutor() {
	  IGreeHttpExecuter executer;
		if (mExecuter != null) {
		  RequestLogger.getInstance().w(TAG, "using mock executor");
			executer = mExecuter;
		} else {
			executer = new GreeHttpExecuter();
		}
		
		return executer;
	}

}
