/*
 * Robolectric tests driving PurchaseManager through the billing client of the activity each test
 * instance builds: launch errors, update result codes, unlocks, credits, restore and reconnection.
 * settle() runs work posted to the main looper and queued on the client's executor before the
 * assertions, and paid() builds purchase JSON and also adds it to the client's purchase list so
 * that acknowledge, consume and query can find it.
 */
package billing

import android.os.Looper.getMainLooper
import app.MainActivity
import billing.PurchaseEvent.Error
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unlock.UnlockManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PurchaseManagerTest {
    /**
     * JUnit creates a new instance per test, so each test gets a fresh activity, manager and
     * client.
     */
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val pm = activity.purchaseManager
    /**
     * A getter, not a stored value, because reconnecting replaces billingClient with a new object.
     */
    val client get() = pm.billingClient!!
    val balance get() = pm.creditsRepository.prefs.getInt("balance", 0)
    val ok = S2.g_2(0, "")

    init {
        settle()
    }

    /**
     * Several rounds, since an executor task can post to the looper and a looper callback can
     * queue more executor work; waiting on an empty task drains the single-thread executor up to
     * that point.
     */
    fun settle() = repeat(3) {
        shadowOf(getMainLooper()).idle()
        client.g().submit {}.get()
    }

    /**
     * The default state 1 is the paid case; credits() passes 2 to get Pending instead.
     */
    fun paid(id: String, token: String, state: Int = 1) = S2.k_2(
        """{"productIds":["$id"],"purchaseState":$state,"purchaseToken":"$token","acknowledged":false}"""
    ).also { client.purchases += it }

    @Test
    fun buy() {
        // Launching posts a code 1 "User canceled" result, so Started holds until settle runs it
        // and the event becomes Reset.
        pm.launchPurchaseFlow(activity, "credits_10")
        assertEquals(PurchaseEvent.Started, pm.eventsFlow.value)
        settle()
        assertEquals(PurchaseEvent.Reset, pm.eventsFlow.value)
        // Only the listed ids get details, so an unknown id fails before any launch.
        pm.launchPurchaseFlow(activity, "unknown")
        assertEquals(Error("Product not available"), pm.eventsFlow.value)
        // c() clears the ready flag, so the launch call answers -1 and the manager reports it
        // cannot start.
        client.c()
        pm.launchPurchaseFlow(activity, "credits_10")
        assertEquals(Error("Could not start purchase"), pm.eventsFlow.value)
        // Details with empty JSON have no offer, so j_2.a() returns null and the launch stops with
        // "Offer not available".
        pm.productDetailsState.value = mapOf("bare" to S2.j_2(JSONObject()))
        pm.launchPurchaseFlow(activity, "bare")
        assertEquals(Error("Offer not available"), pm.eventsFlow.value)
    }

    @Test
    fun offerToken() {
        // The billing client builds each offer token as "offer_" plus the product id.
        assertEquals("offer_credits_10", pm.getOfferToken("credits_10"))
        assertNull(pm.getOfferToken("unknown"))
    }

    @Test
    fun updateOutcomes() {
        // Code 7 with a purchase yields Recovered with that purchase's first product id, and code
        // 1 yields Reset.
        pm.onPurchasesUpdated(S2.g_2(7, ""), listOf(S2.k_2("""{"productIds":["unlock_all"]}""")))
        assertEquals(PurchaseEvent.Recovered("unlock_all"), pm.eventsFlow.value)
        pm.onPurchasesUpdated(S2.g_2(1, ""), null)
        assertEquals(PurchaseEvent.Reset, pm.eventsFlow.value)
        // A code 6 message is shown as given unless blank, as the single space shows, which falls
        // back to "Purchase failed".
        pm.onPurchasesUpdated(S2.g_2(6, "Declined"), null)
        assertEquals(Error("Declined"), pm.eventsFlow.value)
        pm.onPurchasesUpdated(S2.g_2(6, " "), null)
        assertEquals(Error("Purchase failed"), pm.eventsFlow.value)
    }

    @Test
    fun unlock() {
        val purchase = paid("unlock_all", "u1")
        pm.onPurchasesUpdated(ok, listOf(purchase, paid("unlock_all_packs", "p1")))
        settle()
        // A new UnlockManager reads preferences, so this proves the flag was saved, not only set
        // in memory.
        assertTrue(UnlockManager(activity).allUnlocked.value)
        // The client marks acknowledgment in the same JSON object, so the held purchase shows it.
        assertTrue(purchase.c.getBoolean("acknowledged"))
        assertTrue(PurchaseResult("unlock_all") in pm.purchaseResultsFlow.replayCache)
        assertTrue(pm.unlockManager.allPacksUnlocked.value)
        assertTrue(pm.creditsRepository.prefs.contains("p1"))
    }

    @Test
    fun credits() {
        val purchase = paid("credits_10", "c1")
        pm.onPurchasesUpdated(ok, listOf(purchase))
        settle()
        assertEquals(10, balance)
        // Consuming removes the token from the client's list, so an empty list means the credit
        // purchase was consumed.
        assertTrue(client.purchases.isEmpty())
        assertEquals(listOf(PurchaseResult("credits_10")), pm.purchaseResultsFlow.replayCache)
        // Sending the same token again must leave the balance at 10.
        pm.onPurchasesUpdated(ok, listOf(purchase))
        settle()
        assertEquals(10, balance)
        // purchaseState 2 gives Pending and adds no credits.
        pm.onPurchasesUpdated(ok, listOf(paid("credits_50", "c2", 2)))
        settle()
        assertEquals(PurchaseEvent.Pending, pm.eventsFlow.value)
        assertEquals(10, balance)
    }

    @Test
    fun restore() {
        val done = mutableListOf<Boolean>()
        paid("credits_50", "r1")
        // The query returns the purchase added by paid(), so the restored credits_50 raises the
        // balance to 50 and the callback gets true.
        pm.queryPurchases { done += it }
        settle()
        assertEquals(50, balance)
        // With the executor shut down, submitting the query is rejected and the callback gets
        // false at once, without settle.
        client.g().shutdown()
        pm.queryPurchases { done += it }
        // Once c() has cleared ready, the query also reports false immediately.
        client.c()
        pm.queryPurchases { done += it }
        assertEquals(listOf(true, false, false), done)
    }

    @Test
    fun reconnect() {
        val first = client
        pm.retryConnection()
        // The retry is delayed by 2000 ms: at 1999 ms the client is unchanged, at 2000 ms a new
        // one exists and is connected.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertSame(first, client)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1))
        assertNotSame(first, client)
        assertTrue(client.H())
        // settle runs the new client's connection callback, which resets retryCount to 0 through
        // i_2.a.
        settle()
        // Six retries in a row must leave retryCount at 5.
        repeat(6) { pm.retryConnection() }
        assertEquals(5, pm.retryCount)
    }
}
