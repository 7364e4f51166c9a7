/*
 * Keeps the user's UID, token and PARCODE in one private SharedPreferences file. Each getter reads
 * it afresh, so any new instance sees what addUserInfo wrote, and a missing key yields
 * defaultValue.
 */
package com.peltanex.activity

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {

    private val shareKey = "SHKEY" // Preference key to store data locally..
    private val defaultValue = ""
    private val sharedPref: SharedPreferences
    /**
     * One editor, made in init, serves both write methods; apply() updates memory at once and
     * writes to disk in the background.
     */
    private val editor: SharedPreferences.Editor

    init {
        // get your preference
        sharedPref = context.getSharedPreferences(shareKey, Context.MODE_PRIVATE)
        // get your editor
        editor = sharedPref.edit()
    }

    val parcode: String?
        get() = sharedPref.getString("PARCODE", defaultValue)

    val uid: String?
        get() = sharedPref.getString("UID", defaultValue)

    fun addUserInfo(uid: String, token: String, parcode: String) {
        editor.putString("UID", uid) // store value under preference key
        editor.putString("TOKEN", token) // store value under preference key
        editor.putString("PARCODE", parcode)
        editor.apply()
    }

    val token: String?
        get() = sharedPref.getString("TOKEN", defaultValue)

    /**
     * Removes only the three keys addUserInfo writes.
     */
    fun removeUserInfo() {
        editor.remove("UID")
        editor.remove("TOKEN")
        editor.remove("PARCODE")
        editor.apply()
    }
}
