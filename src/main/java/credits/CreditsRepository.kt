/*
 * Keeps credit purchases in private preferences, one entry per purchase token, plus a running
 * total under "balance". A token already stored returns SAVED without adding credits again, ids
 * other than credits_10 and credits_50 add 0, and commit writes synchronously, so FAILED means the
 * write failed.
 */
package credits

import android.content.Context

class CreditsRepository(context: Context) {
    val prefs = context.getSharedPreferences("credits", Context.MODE_PRIVATE)

    fun creditsFor(productId: String) = when (productId) {
        "credits_10" -> 10
        "credits_50" -> 50
        else -> 0
    }

    fun savePurchase(productId: String, purchaseToken: String, orderId: String?): SaveResult {
        if (prefs.contains(purchaseToken)) return SaveResult.SAVED
        val saved = prefs.edit()
            .putString(purchaseToken, "$productId ${orderId.orEmpty()}")
            .putInt("balance", prefs.getInt("balance", 0) + creditsFor(productId))
            .commit()
        return if (saved) SaveResult.SAVED else SaveResult.FAILED
    }
}
