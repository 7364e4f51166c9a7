package com.peltanex.util

import android.content.Context

/**
 * The context must be able to host an AppCompat dialog.
 */
fun alertMessage(context: Context, msg: String) {
    val builder = androidx.appcompat.app.AlertDialog.Builder(context)
    builder.setTitle("Info")
    builder.setMessage(msg)
    builder.setIcon(android.R.drawable.ic_dialog_info)
    // An empty click handler still adds the button, and the dialog then dismisses itself when it
    // is tapped.
    builder.setPositiveButton("Ok") { dialog, which -> }
    val alertDialog: androidx.appcompat.app.AlertDialog = builder.create()
    alertDialog.setCancelable(true)
    alertDialog.show()
}

/**
 * Base address of the portal; the system property portal.url points the app at another one.
 */
fun portalUrl(): String = System.getProperty("portal.url", "https://portal.example")!!
