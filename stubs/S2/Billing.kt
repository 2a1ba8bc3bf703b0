// Stand-in for Google Play Billing's client, not the real library: it sells nothing, so it answers unpaid and
// `purchases` holds only what tests put there.
package S2

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import billing.PurchaseManager
import com.google.android.gms.internal.play_billing.zzjs
import org.json.JSONObject
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException

class g_2(val a: Int, val c: String)

class k_2(json: String) {
    val c = JSONObject(json)
    fun a() = c.getJSONArray("productIds").let { ids -> List(ids.length()) { ids.getString(it) } }
    fun b() = c.optInt("purchaseState")
    fun c(): String = c.getString("purchaseToken")
}

class a_2 {
    var a: String? = null
}

class b_2(context: Context) {
    var b: Any? = null
    var c: Any? = null
    fun a() = false
}

class d_2(builder: x2.a_2) {
    val a: j_2 = builder.b!!
}

class e_2 {
    var a = false
    var b: X5.c_2? = null
    var c: List<d_2>? = null
    var d: ArrayList<Any>? = null
}

open class c_2(params: I4.e_2, val context: Context, val listener: PurchaseManager?, builder: b_2) {
    constructor(params: I4.e_2, context: Context, builder: b_2) : this(params, context, null, builder)

    val purchases = mutableListOf<k_2>()
    val handler = Handler(Looper.getMainLooper())
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    var ready = false

    fun f(listener: q3.i_2) {
        ready = true
        handler.post { listener.a(g_2(0, "")) }
    }

    fun H() = ready

    fun c() {
        ready = false
        executor.shutdown()
    }

    /**
     * Answers code 0 with details for whatever ids are asked, each with offer token "offer_" plus
     * the id; the Google Play Billing client returns details only for products set up for the app.
     */
    fun e(ids: List<String>, callback: (g_2, List<j_2>) -> Unit) {
        callback(g_2(0, ""), ids.map {
            val offer = JSONObject().put("offerToken", "offer_$it")
            j_2(JSONObject().put("productId", it).put("packageName", context.packageName).put("offer", offer))
        })
    }

    fun d(activity: Activity, params: e_2): g_2 {
        if (!ready) return g_2(-1, "Service disconnected")
        // Once ready it never shows a purchase screen: it posts code 1, "User canceled", and
        // returns 0, where Google Play Billing lets the user buy.
        handler.post { listener?.onPurchasesUpdated(g_2(1, "User canceled"), null) }
        return g_2(0, "")
    }

    fun a(params: a_2, listener: (g_2) -> Unit) {
        val purchase = purchases.find { it.c() == params.a }
        purchase?.c?.put("acknowledged", true)
        listener(g_2(if (purchase == null) 8 else 0, ""))
    }

    fun b(params: q3.i_2, listener: (g_2, String?) -> Unit) {
        val consumed = purchases.removeAll { it.c() == params.a_3 }
        listener(g_2(if (consumed) 0 else 8, ""), params.a_3)
    }

    fun i() = handler
    fun g() = executor
    fun l() = g_2(6, "Service error")

    fun u(code: Int, result: g_2, reason: zzjs) {
        Log.w("Billing", "$code ${result.a} $reason")
    }

    companion object {
        fun h(task: Callable<*>, timeout: Long, onTimeout: Runnable, handler: Handler, executor: ExecutorService): Future<*>? {
            val future = try {
                executor.submit(task)
            } catch (e: RejectedExecutionException) {
                return null
            }
            handler.postDelayed({
                if (!future.isDone) {
                    future.cancel(true)
                    onTimeout.run()
                }
            }, timeout)
            return future
        }
    }
}

class x_2(params: I4.e_2, context: Context, listener: PurchaseManager?, builder: b_2) : c_2(params, context, listener, builder) {
    constructor(params: I4.e_2, context: Context, builder: b_2) : this(params, context, null, builder)
}

class q(val client: c_2, val listener: C4.h_2) : Callable<Unit> {
    override fun call() {
        client.i().post { listener.b(g_2(0, ""), ArrayList(client.purchases)) }
    }
}
