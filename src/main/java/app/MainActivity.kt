/*
 * Activity whose onCreate builds the PurchaseManager with new unlock, lifetime and credits
 * objects, then starts its billing connection; reading purchaseManager before onCreate throws, as
 * it is lateinit.
 */
package app

import android.app.Activity
import android.os.Bundle
import billing.PurchaseManager
import credits.CreditsRepository
import lifetime.LifetimeManager
import unlock.UnlockManager

class MainActivity : Activity() {
    lateinit var purchaseManager: PurchaseManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        purchaseManager = PurchaseManager(this, UnlockManager(this), LifetimeManager(), CreditsRepository(this))
        purchaseManager.startConnection()
    }
}
