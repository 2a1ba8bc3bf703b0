// Stand-in for Google Play Billing's query timeout task, not the real library.
package D6

class g_2(a: Int, client: S2.c_2, val listener: C4.h_2, d: Boolean) : Runnable {
    override fun run() = listener.b(S2.g_2(-3, "Timed out"), emptyList())
}
