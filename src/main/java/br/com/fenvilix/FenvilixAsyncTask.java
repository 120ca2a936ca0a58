/*
 * Starts an AsyncTask so that tasks run concurrently where the platform allows it.
 */
package br.com.fenvilix;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public abstract class FenvilixAsyncTask<T, V, Q> extends AsyncTask<T, V, Q> {
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void goInParallel(T... content) {
	    // From API 11 on, plain execute runs tasks one at a time, so the thread pool executor is
	    // named explicitly. Older versions fall back to execute.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content);
	    } else {
	    	execute(content);
	    }
	 }

}
