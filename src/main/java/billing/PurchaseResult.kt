/*
 * Names the product of a finished purchase, compared by value.
 */
package billing

data class PurchaseResult(val productId: String)
