/*
 * Maps dotted status codes to user-facing message text through one stateless companion function,
 * so callers need no instance of the class.
 */
package com.peltanex.util

class Error {

    companion object{

        fun getErrorMessage(code:String):String{
            // Matching is exact string equality, so "79.1" does not find "79.10", and any unlisted
            // or empty code gets the fallback text; not every entry is a failure, as "79.11"
            // reports a save.
            return when (code) {
                "79.01" -> "Enter Code"
                "79.02" -> "Enter login id"
                "79.03" -> "Enter password"
                "79.04" -> "Invalid Userid or Password"
                "79.05" -> "Application has been closed"
                "79.06" -> "Your application already has been submitted"
                "79.07" -> "Session has been expired or invalid token"
                "79.08" -> "Select Latitude & Longitude Coordinates"
                "79.09" -> "Address is Required"
                "79.10" -> "Pin code is Required"
                "79.11" -> "Data saved successfully"
                "79.12" -> "Updating or Insertion error"
                "79.13" -> "Select picture"
                "79.14" -> "Latitude can't be blank"
                "79.15" -> "Failed to save picture."
                "79.16" -> "Server is not responding at this moment. Please try after some time."
                else -> "Something wrong"
            }
        }
    }

}
