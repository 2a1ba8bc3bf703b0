// Stand-in for Google Play Billing's pending purchases params, not the real library.
package I4

class e_2(a: Int)
