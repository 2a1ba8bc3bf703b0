/*
 * Connection listener: on code 0 it resets retryCount, loads details for every unlock and credit
 * id into productDetailsState keyed by the productId field, then queries purchases; any other
 * code, or b(), calls retryConnection. Without a manager it does nothing.
 */
package q3

import billing.ProductIds
import billing.PurchaseManager

class i_2(val manager: PurchaseManager?) {
    constructor() : this(null)

    var a_3: String? = null

    fun a(result: S2.g_2) {
        val manager = manager ?: return
        if (result.a != 0) {
            manager.retryConnection()
            return
        }
        manager.retryCount = 0
        manager.billingClient?.e(ProductIds.unlockProducts + ProductIds.premiumProducts) { _, details ->
            manager.productDetailsState.value = details.associateBy { it.b.getString("productId") }
        }
        manager.queryPurchases(null)
    }

    fun b() {
        manager?.retryConnection()
    }
}
