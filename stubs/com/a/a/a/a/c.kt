// Stand-in for the app's billing client (com.a.a.a.a), which can't be had here. It answers unpaid:
// a purchase never succeeds through it, it reports an error to the handler instead.
package com.a.a.a.a

import android.app.Activity
import android.content.Context
import android.content.Intent

class c private constructor(private val handler: b) {

    interface b {
        fun q()
        fun r()
        fun a(errorCode: Int, error: Throwable?)
        fun a(productId: String, details: h?)
    }

    fun c() {}

    fun d() {}

    fun a(requestCode: Int, resultCode: Int, data: Intent?) = false

    fun a(activity: Activity, productId: String) {
        handler.a(BILLING_UNAVAILABLE, null)
    }

    companion object {
        const val BILLING_UNAVAILABLE = 3

        @JvmStatic
        fun a(context: Context, key: String, handler: b) = c(handler)
    }
}

class h
