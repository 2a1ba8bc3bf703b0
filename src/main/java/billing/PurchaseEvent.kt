/*
 * Closed set of purchase events; Error carries a message, Recovered and Unlocked a product id.
 */
package billing

sealed class PurchaseEvent {
    object Reset : PurchaseEvent()
    object Started : PurchaseEvent()
    object Pending : PurchaseEvent()
    data class Error(val message: String) : PurchaseEvent()
    data class Recovered(val productId: String) : PurchaseEvent()
    data class Unlocked(val productId: String) : PurchaseEvent()
}
