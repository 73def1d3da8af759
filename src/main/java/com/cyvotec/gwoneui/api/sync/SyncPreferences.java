/*
 * Reads and writes sync settings in one private SharedPreferences file: boolean flags for CalDAV
 * sync, CardDAV sync and first-account creation, plus account, account-name and domain strings.
 * Every read and write reopens the file through getPreferences, and writes use commit, which
 * blocks until the data is stored. The static instance keeps the Context from the first
 * getInstance call, and later calls ignore their argument.
 */
package com.cyvotec.gwoneui.api.sync;

import android.content.Context;
import android.content.SharedPreferences;

// it's getter/setter
public class SyncPreferences {

    /**
     * Created on the first getInstance call and kept for the life of the process; its Context is
     * never replaced.
     */
    private static SyncPreferences instance;
    private Context context;

    public SyncPreferences(Context context){
        this.context = context;
    }

    private SharedPreferences getPreferences(){
        return context.getSharedPreferences("sync_adpater_properties", Context.MODE_PRIVATE);
    }

    public static SyncPreferences getInstance(Context context){
        if(instance == null){
            instance = new SyncPreferences(context);
        }
        return instance;
    }

    /**
     * Commits synchronously and returns true whatever commit reports; putString behaves the same
     * way.
     */
    public boolean putBoolean(String key, boolean value){
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
        return true;
    }

    public boolean putString(String key, String value){
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.commit();
        return true;
    }

    /**
     * An absent key reads as false, so each of the three flags is off until written.
     */
    public boolean isCaldavSyncEnabled(){
        return getPreferences().getBoolean("syncServerCaldavSyncStatus", false);
    }

    public boolean isCarddavSyncEnabled(){
        return getPreferences().getBoolean("syncServerCarddavSyncStatus", false);
    }

    public boolean isFirstAccountCreated(){
        return getPreferences().getBoolean("davServerCreateFirstAccount", false);
    }

    /**
     *
     * @return null or account name
     */
    public String getAccountName(){
        return getPreferences().getString("syncServerAccountName", null);
    }

    /**
     * A null argument removes the key instead of storing null. setAccountName and setDomain follow
     * the same rule, and getAccountName then returns null.
     */
    public void setAccount(String account){
        if(account == null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.remove("syncServerAccount");
            editor.commit();
        } else {
            putString("syncServerAccount", account);
        }
    }

    public void setAccountName(String accountName){
        if(accountName == null){
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.remove("syncServerAccountName");
            editor.commit();
        } else {
            putString("syncServerAccountName", accountName);
        }
    }

    public void setDomain(String domain){
        if(domain == null){
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.remove("syncServerDomain");
            editor.commit();
        } else {
            putString("syncServerDomain", domain);
        }
    }

}
