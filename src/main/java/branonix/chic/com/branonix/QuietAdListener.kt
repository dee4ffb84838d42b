/*
 * An AdListener whose load-failure callback does nothing; the banner uses it.
 */
package branonix.chic.com.branonix

import com.google.android.gms.ads.AdListener

class QuietAdListener : AdListener() {
    override fun onAdFailedToLoad(errorCode: Int) {}
}
