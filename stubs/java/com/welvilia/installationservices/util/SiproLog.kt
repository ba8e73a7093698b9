// Stand-in for the maker's installation-services module, which is not served: its logger, writing to android.util.Log.
package com.welvilia.installationservices.util

import android.util.Log

object SiproLog {

    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun e(tag: String = "SiproLog", message: String) {
        Log.e(tag, message)
    }
}
