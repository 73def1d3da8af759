/*
 * Android Service that gives the sync framework the binder of one process-wide ContactSyncAdapter,
 * created on the first onCreate under a static lock.
 */
package com.cyvotec.gwoneui.naondavsync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cyvotec.gwoneui.caldav.sync.ContactSyncAdapter;

public class ContactSyncAdapterService extends Service {

	private static ContactSyncAdapter adapter = null;
	private static final Object lock = new Object();
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("ContactSyncService", "Contact Service created");
		// The lock stops two racing creations on the shared static field from building two
		// adapters.
		synchronized (lock) {
			if (adapter == null) {
				adapter = new ContactSyncAdapter(getApplicationContext(), true);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("ContactSyncService", "Contact Service destroyed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return adapter.getSyncAdapterBinder();
	}

}
