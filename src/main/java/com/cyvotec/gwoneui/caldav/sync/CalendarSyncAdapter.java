/*
 * Runs a calendar sync for one account when the sync framework calls it. It reads the account's
 * settings from AccountManager user data and skips the run when the account is set to Wi-Fi only
 * and Wi-Fi is down. Otherwise it hands the work to CalendarSyncer. A false return or a thrown
 * exception is counted in SyncResult as an I/O error, which the framework treats as a soft error.
 */
package com.cyvotec.gwoneui.caldav.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

public class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Kept from the constructor so each run can reach system services and pass the context on to
	 * CalendarSyncer.
	 */
	private Context context;
	// 동기화하고자 하는 계정의 정보를 가질 변수
	private Account account;
	// 계정매니저를 담고 있는 변수
	private AccountManager accountManager;

    public CalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        context.getContentResolver();

        this.context = context;
        // Looked up once here; onPerformSync reads the account's settings and password through it.
        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

		// Wi-Fi only is on just when the stored value is exactly "1"; a missing key or any other
		// value allows any network.
		boolean wifiOnly = accountManager.getUserData(account, "cal_wifi") != null
                && accountManager.getUserData(account, "cal_wifi").equals("1");
		// Days back to sync unless the account has a non-empty beforeSyncDay setting; a stored
		// "30" would replace it and be passed to CalendarSyncer.sync.
		int beforeSyncDay = 90;
		if (accountManager.getUserData(account, "beforeSyncDay") != null && !accountManager.getUserData(account, "beforeSyncDay").equals("")) {
			beforeSyncDay = Integer.parseInt(accountManager.getUserData(account, "beforeSyncDay"));
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // When this returns, SyncResult is left untouched, so the skipped run is not reported as a
        // failure.
        if (wifiOnly && !wifi.isConnected()) {
            return;
        }

		Log.i("SyncAdapter", "Beginning network synchronization");
		try {
			this.account = account;
			String accountName = account.name;
			String accountPass = accountManager.getPassword(account);

			Log.i("SyncAdapter", "sync() start");
			CalendarSyncer calendarSync = new CalendarSyncer(context, accountManager, account);

			try {
				// A false return and an exception below are each counted as one I/O error.
				if (!calendarSync.sync(beforeSyncDay)) {
					syncResult.stats.numIoExceptions++;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				syncResult.stats.numIoExceptions++;
			}
			Log.i("SyncAdapter", "sync() destroyed");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("SyncAdapter", "Finishing network synchronization");
    }
}
