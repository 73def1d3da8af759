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

/**
 * Contact sync adapter for one account. It checks the Wi-Fi-only flag, then delegates the whole
 * run to ContactSyncer.
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {
	
	private Context context;
	// 동기화하고자 하는 계정의 정보를 가질 변수
	private Account account;
	// 계정매니저를 담고 있는 변수
	private AccountManager accountManager;
	
	public ContactSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        context.getContentResolver();
        
        this.context = context;
        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
	}
	
	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		// Only "1" in "adr_wifi" limits contact sync to Wi-Fi. A missing or other value allows any
		// network.
		boolean wifiOnly = (accountManager.getUserData(account, "adr_wifi") != null && accountManager.getUserData(account, "adr_wifi").equals("1"));

		ConnectivityManager connectivityManager = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiOnly && !wifi.isConnected()) {
            //no wifi connection
            return;
        }

		Log.i("SyncAdapter", "Beginning network synchronization");
		try {
			// 현재 동기화하려는 계정 정보 세팅
			this.account = account;
			String accountName = account.name;
			String accountPass = accountManager.getPassword(account);
			
			Log.i("SyncAdapter", "contactSync() start");
			// The syncer builds its server client from the account's "protocol", "url" and "port"
			// user data.
			ContactSyncer contactSyncer = new ContactSyncer(context, accountManager, account);
			
			// ContactSyncer.sync() catches its own errors inside its try block and reports them by
			// broadcast; a failed run is counted so that the system retries it. This catch only logs.
			if (!contactSyncer.sync()) {
				syncResult.stats.numIoExceptions++;
			}
			Log.i("SyncAdapter", "contactSync() destroyed");
		}catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("SyncAdapter", "Finishing network synchronization");
	}
}
