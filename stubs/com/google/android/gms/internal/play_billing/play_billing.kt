// Stand-in for Google Play Billing's internal helpers, not the real library.
package com.google.android.gms.internal.play_billing

object zzbl {
    fun <T> zzc(value: T?, message: String): T = value ?: throw NullPointerException(message)
}

object zzca {
    fun <T> zzj(list: List<T>) = list.toList()
    fun <T> zzk() = emptyList<T>()
}

enum class zzjs { MISSING_RESULT_FROM_EXECUTE_ASYNC }
