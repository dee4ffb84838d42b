// Stand-in for the ad service (com.google.android.gms.ads), which can't be had here: no ad network
// is reached. Loads complete on a later pass of the main looper; a shown interstitial is used up
// and closes on a later pass, as the network would drive them.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun addTestDevice(deviceId: String) = this
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdClosed() {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var adListener: AdListener? = null

    /**
     * Never calls adListener, unlike the real AdView, which reports load success or failure.
     */
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        handler.post { isLoaded = true }
    }

    fun show() {
        isLoaded = false
        handler.post { adListener?.onAdClosed() }
    }
}
