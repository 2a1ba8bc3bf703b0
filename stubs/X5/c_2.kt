// Stand-in for a Google Play Billing flow setting, not the real library.
package X5

class c_2(a: Int)
