/*
 * Android Service that hands the sync framework the binder of one process-wide
 * CalendarSyncAdapter. onCreate builds the adapter once, and onBind returns its binder.
 */
package com.cyvotec.gwoneui.naondavsync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cyvotec.gwoneui.caldav.sync.CalendarSyncAdapter;

public class CalendarSyncAdapterService extends Service {

    /**
     * Static so every instance of this service in the process shares one adapter; creation is
     * guarded by lock.
     */
    private static CalendarSyncAdapter adapter = null;
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SyncService", "Calendar Service created");
        synchronized (lock) {
            if (adapter == null) {
                adapter = new CalendarSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SyncService", "Calendar Service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if its process is killed while the
        // service is started.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }

}
