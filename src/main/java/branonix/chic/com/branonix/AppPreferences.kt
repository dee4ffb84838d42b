/*
 * Keeps two flags in a private preferences file: whether the user liked the app and whether pro
 * was bought. Writes go through apply, so they are saved asynchronously, and both reads default to
 * false.
 */
package branonix.chic.com.branonix

import android.content.Context

class AppPreferences(context: Context) {

    private val prefs = context.getSharedPreferences("lights_prefs", Context.MODE_PRIVATE)

    fun setAppLiked(liked: Boolean) {
        prefs.edit().putBoolean("app_liked", liked).apply()
    }

    fun isAppLiked(): Boolean {
        return prefs.getBoolean("app_liked", false)
    }

    fun markPro(pro: Boolean) {
        prefs.edit().putBoolean("pro", pro).apply()
    }

    fun isPro(): Boolean {
        return prefs.getBoolean("pro", false)
    }
}
