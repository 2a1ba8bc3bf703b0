/*
 * Checks that starting MainActivity loads details for exactly the unlock and credit ids. The
 * connection result is posted to the main looper, so the looper must be drained before
 * productDetailsFlow holds anything.
 */
package app

import android.os.Looper.getMainLooper
import billing.ProductIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startLoadsEveryProduct() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(getMainLooper()).idle()
        val ids = ProductIds.unlockProducts + ProductIds.premiumProducts
        assertEquals(ids.toSet(), activity.purchaseManager.productDetailsFlow.value.keys)
    }
}
