/*
 * Result of savePurchase: SAVED, also for an already stored token, or FAILED.
 */
package credits

enum class SaveResult { SAVED, FAILED }
