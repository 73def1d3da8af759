/*
 * Stand-in for the maker's utility library (kr.co.cyvotec.util), which can't be had.
 * Written from its callers: an AsyncTask whose execute() runs tasks one after another, as
 * AsyncTask does, and whose executeTask() runs the task on the shared thread pool, beside others.
 */
package kr.co.cyvotec.util;

import android.os.AsyncTask;

public abstract class ThreadedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final ThreadedAsyncTask<Params, Progress, Result> executeTask(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }
}
