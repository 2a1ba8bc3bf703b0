/*
 * Holds the two unlock flags as state flows seeded from private preferences; changes to the flows
 * reach storage only when save() writes both back asynchronously via apply.
 */
package unlock

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

class UnlockManager(context: Context) {
    val prefs = context.getSharedPreferences("unlock", Context.MODE_PRIVATE)
    val allUnlocked = MutableStateFlow(prefs.getBoolean("allUnlocked", false))
    val allPacksUnlocked = MutableStateFlow(prefs.getBoolean("allPacksUnlocked", false))

    fun save() {
        prefs.edit()
            .putBoolean("allUnlocked", allUnlocked.value)
            .putBoolean("allPacksUnlocked", allPacksUnlocked.value)
            .apply()
    }
}
