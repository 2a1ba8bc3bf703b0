// Stand-in for Google Play Billing's product details params builder, not the real library.
package x2

class a_2(a: Int, d: Boolean) {
    var b: S2.j_2? = null
    var c: String? = null
}
