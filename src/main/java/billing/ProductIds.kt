/*
 * Product ids loaded on connection: unlock products and credit packs.
 */
package billing

object ProductIds {
    val unlockProducts = listOf("unlock_veraoutline", "unlock_all", "unlock_all_sale", "unlock_all_packs")
    val premiumProducts = listOf("credits_10", "credits_50")
}
