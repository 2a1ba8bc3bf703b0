/*
 * Runs the purchase lifecycle for unlock and premium products on top of a billing client held in
 * billingClient. startConnection builds the client with this manager as its purchase listener, and
 * retryConnection schedules later rebuilds. launchPurchaseFlow turns cached product details into
 * flow parameters, and updates come back through onPurchasesUpdated. That method hands each
 * purchase to handlePurchaseUpdate, which sets unlock flags, records credit purchases,
 * acknowledges or consumes tokens and calls notifyUnlocked. Progress and errors go into the events
 * StateFlow, while unlocked product ids also go into the replaying purchaseResults flow.
 */
package billing

import android.app.Activity
import android.content.Context
import android.text.TextUtils

import com.google.android.gms.internal.play_billing.zzbl
import com.google.android.gms.internal.play_billing.zzca
import com.google.android.gms.internal.play_billing.zzjs

import credits.CreditsRepository
import credits.SaveResult
import lifetime.LifetimeManager
import unlock.UnlockManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PurchaseManager(
    val context: Context,
    val unlockManager: UnlockManager,
    val lifetimeManager: LifetimeManager,
    val creditsRepository: CreditsRepository
) {

    /**
     * Stays null until startConnection runs; every call on it uses a safe call, so before that it
     * does nothing and returns null.
     */
    var billingClient: S2.c_2? = null
    /**
     * Counts scheduled reconnects; nothing in this class resets it, so at most five retries happen
     * over the manager's lifetime.
     */
    var retryCount = 0
    var retryJob: Job? = null

    /**
     * The Main dispatcher keeps flow updates and client calls on the main thread, and
     * SupervisorJob stops one failed coroutine from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val productDetailsState = MutableStateFlow<Map<String, S2.j_2>>(emptyMap())
    val productDetailsFlow: StateFlow<Map<String, S2.j_2>> = productDetailsState

    /**
     * As a StateFlow it holds only the latest event, so quick successive assignments can hide
     * earlier ones from slow collectors.
     */
    val events = MutableStateFlow<PurchaseEvent?>(PurchaseEvent.Reset)
    val eventsFlow: StateFlow<PurchaseEvent?> = events

    /**
     * Keeps the last five results so a collector that subscribes after an unlock still receives
     * it.
     */
    val purchaseResults = MutableSharedFlow<PurchaseResult>(replay = 5)
    val purchaseResultsFlow: SharedFlow<PurchaseResult> = purchaseResults

    /**
     * Calls c() on any previous client before building a replacement, then passes this manager as
     * the listener and stores the new client before calling f on it.
     */
    fun startConnection() {
        billingClient?.c()

        val builder = S2.b_2(context)
        builder.c = this
        builder.b = I4.e_2(12)
        if (builder.c == null) {
            throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
        }
        if (builder.b == null) {
            throw IllegalArgumentException("Pending purchases for one-time products must be supported.")
        }

        val client: S2.c_2
        if (builder.c != null) {
            val pendingPurchasesParams = builder.b as I4.e_2
            val listener = builder.c as PurchaseManager
            // builder.a() decides whether the client is an S2.x_2 or a plain S2.c_2.
            client = if (builder.a()) {
                S2.x_2(pendingPurchasesParams, context, listener, builder)
            } else {
                S2.c_2(pendingPurchasesParams, context, listener, builder)
            }
        } else {
            val pendingPurchasesParams = builder.b as I4.e_2
            client = if (builder.a()) {
                S2.x_2(pendingPurchasesParams, context, builder)
            } else {
                S2.c_2(pendingPurchasesParams, context, builder)
            }
        }

        billingClient = client
        client.f(q3.i_2(this))
    }

    /**
     * The delay grows linearly with the attempt number: the first retry waits 2000 ms and the
     * fifth waits 10000 ms. After five attempts the method returns without scheduling anything.
     */
    fun retryConnection() {
        if (retryCount >= 5) return
        retryCount++
        var delayMs = retryCount * 2000L
        if (delayMs > 30000L) delayMs = 30000L

        // Cancelling the pending job keeps only one delayed reconnect queued.
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(delayMs)
            startConnection()
        }
    }

    /**
     * Needs details already in productDetailsState and a non-null a() offer; otherwise it emits an
     * Error and launches nothing.
     */
    fun launchPurchaseFlow(activity: Activity, productId: String) {
        val productDetails = productDetailsState.value[productId]
        if (productDetails == null) {
            events.value = PurchaseEvent.Error("Product not available")
            return
        }

        if (productDetails.a() == null) {
            events.value = PurchaseEvent.Error("Offer not available")
            return
        }

        val productParamsBuilder = x2.a_2(6, false)
        productParamsBuilder.b = productDetails
        if (productDetails.a() != null) {
            val offerToken = productDetails.a().b
            if (offerToken != null) {
                productParamsBuilder.c = offerToken
            }
        }
        zzbl.zzc(
            productParamsBuilder.b,
            "ProductDetails is required for constructing ProductDetailsParams."
        )

        val paramsList = ArrayList(listOf(S2.d_2(productParamsBuilder)))
        if (paramsList.isEmpty()) {
            throw IllegalArgumentException("Details of the products must be provided.")
        }
        for (params in paramsList) {
            if (params == null) {
                throw IllegalArgumentException("ProductDetailsParams cannot be null.")
            }
        }

        val flowParams = S2.e_2()
        // The flag is true only when the first product's JSON carries a non-empty packageName.
        flowParams.a = !paramsList[0].a.b.optString("packageName").isEmpty()
        flowParams.b = X5.c_2(11)
        flowParams.d = ArrayList()
        flowParams.c = zzca.zzj(paramsList)

        // Started is set before the launch call, so a failed start replaces it with Error. A null
        // result from a missing client also ends in Error.
        events.value = PurchaseEvent.Started
        val result = billingClient?.d(activity, flowParams)
        if (result != null && result.a == 0) {
            return
        }
        events.value = PurchaseEvent.Error("Could not start purchase")
    }

    fun getOfferToken(productId: String): String? {
        val details = productDetailsState.value[productId] ?: return null
        return details.a()?.a
    }

    /**
     * Status 0 handles each purchase in its own coroutine, 7 emits Recovered and re-queries, 1
     * resets, and any other status becomes an Error.
     */
    fun onPurchasesUpdated(res: S2.g_2, purchases: List<S2.k_2>?) {
        when (res.a) {
            0 -> {
                purchases?.forEach { purchase ->
                    scope.launch { handlePurchaseUpdate(purchase) }
                }
            }
            7 -> {
                // Falls back to an empty id when purchases is null or empty, or has no product
                // ids.
                val productId = purchases?.firstOrNull()?.a()?.firstOrNull().orEmpty()
                events.value = PurchaseEvent.Recovered(productId)
                queryPurchases(null)
            }
            1 -> events.value = PurchaseEvent.Reset
            else -> {
                val message = res.c
                events.value = PurchaseEvent.Error(
                    if (message.isBlank()) "Purchase failed" else message
                )
            }
        }
    }

    /**
     * Purchases in state 2 only emit Pending, and any state other than 1 is ignored. Unlock
     * products are handled first, and the method continues to premium handling only when a premium
     * id is also present.
     */
    suspend fun handlePurchaseUpdate(purchase: S2.k_2) {
        val json = purchase.c
        if (purchase.b() == 2) {
            events.value = PurchaseEvent.Pending
            return
        }

        if (purchase.b() != 1) {
            return
        }

        val products = purchase.a()
        if (products.any { it in ProductIds.unlockProducts }) {
            // Because the default is true, a JSON without the field counts as already acknowledged
            // and skips acknowledgement.
            if (!json.optBoolean("acknowledged", true)) {
                acknowledgePurchase(1, purchase.c())
            }

            if (products.contains("unlock_veraoutline") ||
                products.contains("unlock_all") ||
                products.contains("unlock_all_sale")
            ) {
                unlockManager.allUnlocked.value = true
                unlockManager.save()
                val id = products.first { it in listOf("unlock_veraoutline", "unlock_all", "unlock_all_sale") }
                notifyUnlocked(id)
            }

            if (products.contains("unlock_all_packs")) {
                unlockManager.allPacksUnlocked.value = true
                unlockManager.save()
                // The save runs in a separate coroutine that is not awaited, so notifyUnlocked
                // fires before it finishes.
                scope.launch {
                    val orderId = purchase.c.optString("orderId")
                    creditsRepository.savePurchase(
                        "unlock_all_packs",
                        purchase.c(),
                        if (TextUtils.isEmpty(orderId)) null else orderId
                    )
                }
                notifyUnlocked("unlock_all_packs")
            }
        }

        if (products.none { it in ProductIds.premiumProducts }) {
            return
        }

        val premiumProductId = products.firstOrNull { it in ProductIds.premiumProducts } ?: products.first()

        // Only products with a positive credit amount are saved; a FAILED save stops the method
        // before the token is consumed, leaving it for a later query.
        val isCreditPurchase = creditsRepository.creditsFor(premiumProductId) > 0
        val saveResult = if (isCreditPurchase) {
            val orderId = json.optString("orderId")
            creditsRepository.savePurchase(
                premiumProductId,
                purchase.c(),
                if (TextUtils.isEmpty(orderId)) null else orderId
            )
        } else {
            null
        }

        if (isCreditPurchase && saveResult == SaveResult.FAILED) {
            events.value = PurchaseEvent.Error("Could not save premium purchase")
            return
        }

        val purchaseToken = purchase.c() ?: throw IllegalArgumentException("Purchase token must be set")
        val consumeParams = q3.i_2()
        consumeParams.a_3 = purchaseToken
        // The consume callback ignores its result, so a failed consume is not reported.
        billingClient?.b(consumeParams) { _, _ -> }
        scope.launch {
            // Non-credit premium purchases are consumed without calling notifyUnlocked.
            if (isCreditPurchase && saveResult != null) {
                notifyUnlocked(premiumProductId)
            }
        }
    }

    /**
     * The attempt argument is not read here; a zero status in the callback triggers a re-query so
     * the state is refreshed.
     */
    fun acknowledgePurchase(attempt: Int, purchaseToken: String) {
        val params = S2.a_2()
        params.a = purchaseToken

        billingClient?.a(params) { res ->
            if (res.a == 0) {
                queryPurchases(null)
            }
        }
    }

    /**
     * With no client, or when H() is false, it reports false to onComplete and queries nothing.
     */
    fun queryPurchases(onComplete: ((Boolean) -> Unit)?) {
        val client = billingClient
        if (client != null && client.H()) {
            val listener = C4.h_2(5, this, onComplete)
            // Runs the query with a 30 second timeout; a null task means it could not be scheduled
            if (S2.c_2.h(
                    S2.q(client, listener),
                    30000L,
                    D6.g_2(4, client, listener, false),
                    client.i(),
                    client.g()
                ) == null
            ) {
                // When the timed task cannot be scheduled, the listener still gets a result from
                // l() and an empty list, so the caller's callback is not left waiting.
                val result = client.l()
                client.u(9, result, zzjs.MISSING_RESULT_FROM_EXECUTE_ASYNC)
                listener.b(result, zzca.zzk())
                return
            }
        } else if (onComplete != null) {
            onComplete(false)
        }
    }

    /**
     * Unlocked is immediately replaced by Reset, so observers of eventsFlow may see only Reset;
     * purchaseResultsFlow is the one that keeps the id.
     */
    fun notifyUnlocked(productId: String) {
        purchaseResults.tryEmit(PurchaseResult(productId))
        events.value = PurchaseEvent.Unlocked(productId)
        events.value = PurchaseEvent.Reset
    }
}
