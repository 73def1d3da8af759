/*
 * Keeps the sync settings of the DAV server account: periodic sync for calendar and contacts
 * through ContentResolver, and the Wi-Fi and past-days options as AccountManager user data. Every
 * getter and setter first looks up the account whose name equals the account name saved in
 * SyncPreferences. Without that account, setters do nothing and getters return defaults.
 * initAccountSettings writes the defaults once, guarded by a preference flag. A period of -1 means
 * automatic sync is off, both when read and when written.
 */
package com.cyvotec.gwoneui.sync

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.util.Log
import com.cyvotec.gwoneui.R
import com.cyvotec.gwoneui.api.sync.SyncPreferences
import com.cyvotec.gwoneui.helper.writeLog

object SyncAccountManager {

    var protocol : String = "http"

    fun initAccountSettings(context : Context) {
        getAccount(context)?.run {
            val pref = SyncPreferences.getInstance(context)
            // Because of the flag, the defaults apply only while it is unset: Wi-Fi off, 90 days
            // back, and contacts auto sync off. The calendar period is left as it is.
            if (!pref.isFirstAccountCreated()) {

                pref.putBoolean("davServerCreateFirstAccount", true)

                setWifiOnly(context, false)
                setBeforeSyncDays(context, 90)
                setContactsSyncPeriod(context, -1L)
            }
        }
    }

    /**
     * Returns null when no account name is saved or when no account of the DAV type has exactly
     * that name; the first match wins.
     */
    fun getAccount(context: Context) : Account? {
        val accountType = context.getString(R.string.davserver_account_type)
        val pref = SyncPreferences.getInstance(context)
        val email = pref.getAccountName() ?:return null

        val mAccountManager = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager

        val accounts = mAccountManager.getAccountsByType(accountType)
        for (account in accounts) {
            writeLog(31, "account.name : " + account.name)
            writeLog(31, "email : " + email)
            if (account.name == email) {
                println("Account exists")
                return account
            }
        }

        return null
    }

    fun getCalendarSyncPeriod(context: Context) : Long? {
        return getSyncPeriod(context, CalendarContract.AUTHORITY)
    }

    fun getContactsSyncPeriod(context: Context) : Long? {
        return getSyncPeriod(context, ContactsContract.AUTHORITY)
    }

    /**
     * No account, a syncable value of 0 or below, or auto sync off all give -1. Otherwise the
     * result is the period in seconds of the first registered periodic sync. When that period is
     * missing or not positive, 86400 is registered and returned. The result is therefore never
     * null.
     */
    private fun getSyncPeriod(context: Context, authority:String) : Long? {
        val account = getAccount(context)
        account?.run {
            val isSyncable = ContentResolver.getIsSyncable(this, authority)
            if (isSyncable <= 0) return -1L
            val isSyncAuto = ContentResolver.getSyncAutomatically(this, authority)
            if (isSyncAuto) {
                val periodList = ContentResolver.getPeriodicSyncs(this, authority)
                val period = periodList.firstOrNull()?.period
                Log.d("SyncAdapterManager", "period : $period")
                // no valid period registered yet: fall back to daily sync
                return if (period == null || period <= 0) {
                    setPeriodicSync(context, authority, 86400L)
                    86400L
                }
                else
                    period
            }
            else
                return -1L
        }
        return -1L
    }

    /**
     * Only "adr_wifi" is read, though setWifiOnly writes the same value to "cal_wifi" as well.
     */
    fun isWifiOnly(context: Context) : Boolean {
        val account = getAccount(context) ?: return false
        val mAccountManager = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        val str = mAccountManager.getUserData(account, "adr_wifi")
        return ("1" == str)
    }

    /**
     * No account or no stored value gives 90, and a stored negative gives null. For example, a
     * stored "-1" returns null and "30" returns 30.
     */
    fun getBeforeSyncDays(context: Context) : Int? {
        val account = getAccount(context) ?: return 90
        val mAccountManager = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        var str = mAccountManager.getUserData(account, "beforeSyncDay")
        return if (str != null) {
            val days = str.toInt()
            if (days < 0)
                null
            else
                days
        }
        else
            90
    }

    fun setCalendarSyncPeriod(context: Context, time: Long) {
        setPeriodicSync(context, CalendarContract.AUTHORITY, time)
    }

    fun setContactsSyncPeriod(context: Context, time: Long) {
        setPeriodicSync(context, ContactsContract.AUTHORITY, time)
    }

    // a period of -1 turns automatic sync off
    private fun setPeriodicSync(context: Context, authority: String, time: Long) {
        val account = getAccount(context)
        account?.run {
            // Turning sync off leaves any registered periodic sync in place. getSyncPeriod still
            // reports -1 because it checks auto sync first.
            if (time == -1L)
                ContentResolver.setSyncAutomatically(this, authority, false)
            else {
                ContentResolver.setSyncAutomatically(this, authority, true)
                // With the same account, authority and empty extras, addPeriodicSync updates the
                // existing period instead of adding a second entry.
                ContentResolver.addPeriodicSync(this, authority, Bundle(), time)
            }
        }
    }

    fun setWifiOnly(context: Context, wifiOnly: Boolean) {
        val account = getAccount(context) ?: return
        val mAccountManager = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        mAccountManager.setUserData(account, "adr_wifi", if (wifiOnly) "1" else "0")
        mAccountManager.setUserData(account, "cal_wifi", if (wifiOnly) "1" else "0")
    }

    fun setBeforeSyncDays(context: Context, beforeSyncDays: Int?) {
        val account = getAccount(context) ?: return
        val mAccountManager = context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        // Null is stored as -1 so that getBeforeSyncDays maps it back to null.
        mAccountManager.setUserData(account, "beforeSyncDay", "${beforeSyncDays ?: -1}")
    }

}
