/*
 * Helpers over private SharedPreferences files named "NAAppPassLib_" plus the name argument.
 * Writes use apply, so a later read in the same process sees the new value at once while the disk
 * write finishes in the background. Read helpers return null or an empty set when nothing is
 * stored.
 */
package com.cyvotec.naonpasslib.fido.datastore

import android.content.Context

/**
 * The library's SharedPreferences: name picks the preference file, key the entry.
 */
object NAAppPassLibProperty {

    private fun prefs(context: Context, name: String) =
        context.getSharedPreferences("NAAppPassLib_$name", Context.MODE_PRIVATE)

    @JvmStatic
    fun getStringPreference(context: Context, name: String, key: String): String? =
        prefs(context, name).getString(key, null)

    @JvmStatic
    fun setStringPreference(context: Context, name: String, key: String, value: String) {
        prefs(context, name).edit().putString(key, value).apply()
    }

    @JvmStatic
    fun deleteStringPreference(context: Context, name: String, key: String): Boolean {
        val preferences = prefs(context, name)
        // Returns false without writing when the key is absent, so the result tells whether
        // anything was removed.
        if (!preferences.contains(key)) return false
        preferences.edit().remove(key).apply()
        return true
    }

    /** A copy the caller may change and store back. */
    @JvmStatic
    fun getPropertyStringSet(context: Context, name: String, key: String): MutableSet<String> =
        HashSet(prefs(context, name).getStringSet(key, null) ?: emptySet())

    @JvmStatic
    fun setPropertyStringSet(context: Context, name: String, key: String, value: Set<String>) {
        // Saving a copy means later changes to value do not change what was stored.
        prefs(context, name).edit().putStringSet(key, HashSet(value)).apply()
    }
}
