/*
 * Reloads the activity's bottom bar on the UI thread; callers post it only when a bar exists.
 */
package jp.co.norvitra.millionliveapk;

class ReloadRunnable implements Runnable {
	
	final MainActivity activity;
	
	ReloadRunnable( MainActivity activity ){
		super();
		this.activity = activity;
	}
	
    @Override
    public void run() {
    	activity.bottomBar.reload();
    }
}
