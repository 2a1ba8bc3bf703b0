/*
 * On result code 0, launches handlePurchaseUpdate for each purchase on the manager's scope, then
 * tells onComplete whether the code was 0.
 */
package C4

import billing.PurchaseManager
import kotlinx.coroutines.launch

class h_2(a: Int, val manager: PurchaseManager, val onComplete: ((Boolean) -> Unit)?) {
    fun b(result: S2.g_2, purchases: List<S2.k_2>) {
        if (result.a == 0) {
            purchases.forEach { manager.scope.launch { manager.handlePurchaseUpdate(it) } }
        }
        onComplete?.invoke(result.a == 0)
    }
}
