package com.cyvotec.gwoneui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.xmlpull.v1.XmlPullParser;

import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The system's sync manager, as the run's host plays it: it reads the sync adapters the manifest
 * declares (android.content.SyncAdapter services and their XML), checks that an account of their
 * type has the app's authenticator (android.accounts.AccountAuthenticator) and makes it syncable
 * when the XML says isAlwaysSyncable, and runs each sync asked for with
 * ContentResolver.requestSync through the adapter service's binder (ISyncAdapter.startSync), then
 * unbinds and destroys the service once ISyncContext.onFinished comes. Also what a device does and
 * the JVM doesn't: URLConnection.getContent gives the stream for any content type.
 */
final class SyncHost {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private record Adapter(Class<? extends Service> service, String authority, String accountType, boolean alwaysSyncable) {}

    private final AppHarness h;
    private final List<Adapter> adapters = new ArrayList<>();
    private final List<String> authenticated = new ArrayList<>();
    private final Map<String, Integer> handled = new HashMap<>();
    private final AtomicInteger running = new AtomicInteger();
    final List<SyncResult> results = new ArrayList<>();

    /** kim's sync account, as the sync settings screen makes it when kim signs in. */
    static final Account KIM = new Account("kim@hanbit.example", "com.cyvotec.gwoneui.davsync");

    @SuppressWarnings("unchecked")
    SyncHost(AppHarness h) {
        this.h = h;
        try {
            for (ResolveInfo ri : services("android.accounts.AccountAuthenticator")) {
                authenticated.add(h.app.getString(meta(ri, "android.accounts.AccountAuthenticator").getAttributeResourceValue(ANDROID, "accountType", 0)));
            }
            for (ResolveInfo ri : services("android.content.SyncAdapter")) {
                XmlResourceParser xml = meta(ri, "android.content.SyncAdapter");
                adapters.add(new Adapter((Class<? extends Service>) Class.forName(ri.serviceInfo.name),
                        xml.getAttributeValue(ANDROID, "contentAuthority"),
                        h.app.getString(xml.getAttributeResourceValue(ANDROID, "accountType", 0)),
                        xml.getAttributeBooleanValue(ANDROID, "isAlwaysSyncable", false)));
            }
            AccountManager.get(h.app).addOnAccountsUpdatedListener(accounts -> syncable(), null, false);
            URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection c) throws java.io.IOException {
                    return c.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // the factory is set once a JVM
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List<ResolveInfo> services(String action) {
        return h.app.getPackageManager().queryIntentServices(new Intent(action).setPackage(h.app.getPackageName()), PackageManager.GET_META_DATA);
    }

    /** The XML a service's meta-data names, at its first element. */
    private XmlResourceParser meta(ResolveInfo ri, String name) throws Exception {
        XmlResourceParser xml = h.app.getResources().getXml(ri.serviceInfo.metaData.getInt(name));
        while (xml.next() != XmlPullParser.START_TAG) { }
        return xml;
    }

    /**
     * An account needs an authenticator of its type in the app; it is syncable at once for an
     * adapter whose XML says isAlwaysSyncable.
     */
    private void syncable() {
        for (Adapter a : adapters) {
            for (Account account : AccountManager.get(h.app).getAccountsByType(a.accountType)) {
                if (!authenticated.contains(account.type)) throw new SecurityException("no authenticator for " + account.type);
                if (a.alwaysSyncable && ContentResolver.getIsSyncable(account, a.authority) < 0) {
                    ContentResolver.setIsSyncable(account, a.authority, 1);
                }
            }
        }
    }

    /** Starts, through the binder, each sync asked for since the last call; true if any started. */
    boolean startRequested() {
        boolean any = false;
        syncable();
        for (Adapter a : adapters) {
            for (Account account : AccountManager.get(h.app).getAccountsByType(a.accountType)) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, a.authority, true);
                String key = account + a.authority;
                if (status.syncRequests > handled.getOrDefault(key, 0)) {
                    handled.put(key, status.syncRequests);
                    start(a, account, status.syncExtras == null ? new Bundle() : status.syncExtras);
                    any = true;
                }
            }
        }
        return any;
    }

    private void start(Adapter a, Account account, Bundle extras) {
        Intent intent = new Intent("android.content.SyncAdapter").setClassName(h.app, a.service.getName());
        ServiceController<? extends Service> service = Robolectric.buildService(a.service, intent).create();
        running.incrementAndGet();
        int uid = android.os.Binder.getCallingUid();
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // the sync manager calls as the system
        try {
            ISyncAdapter.Stub.asInterface(service.get().onBind(intent)).startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() { }

                @Override
                public void onFinished(SyncResult result) {
                    synchronized (results) {
                        results.add(result);
                    }
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        service.unbind().destroy();
                        running.decrementAndGet();
                    });
                }
            }, a.authority, account, extras);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        } finally {
            ShadowBinder.setCallingUid(uid);
        }
    }

    /** Runs the syncs asked for, and those their broadcasts' receivers ask for next, to the end. */
    void runRequested() {
        do {
            if (!h.idleUntil(() -> running.get() == 0, 60_000)) throw new AssertionError("a sync did not finish");
            h.idle(100); // the syncers' broadcasts reach their receivers
        } while (startRequested());
    }

    /** The user taps "sync now" on the sync settings screen; the syncs it asks for run to the end. */
    void syncNow(View screen) {
        screen.findViewById(R.id.btn_sync_now).performClick();
        runRequested();
    }

    /** The account KIM as the sync settings screen leaves it after kim signs in there (SyncTest goes through that screen). */
    Account signedIn() throws java.io.IOException {
        AccountManager am = AccountManager.get(h.app);
        am.addAccountExplicitly(KIM, "kim1234!", null);
        am.setUserData(KIM, "protocol", "http");
        am.setUserData(KIM, "url", h.server.listenOnDefaultPort());
        am.setUserData(KIM, "port", "");
        return KIM;
    }

    /** A sync the system starts by itself (periodic, or after a local change). */
    void sync(Account account, String authority) {
        ContentResolver.requestSync(account, authority, new Bundle());
        runRequested();
    }
}
