/*
 * Routes launch by saved session: when uid, token and parcode are all non-empty it opens
 * HomeActivity, else MainActivity, finishing itself either way so back does not return here.
 */
package com.peltanex.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.appcompat.app.AppCompatActivity

class FirstActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uid = SessionManager(this).uid
        val token = SessionManager(this).token
        val parcode = SessionManager(this).parcode
        // TextUtils.isEmpty counts null and empty alike as missing.
        if (!TextUtils.isEmpty(uid)&&
            !TextUtils.isEmpty(token)&&
            !TextUtils.isEmpty(parcode)){
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }else{
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
