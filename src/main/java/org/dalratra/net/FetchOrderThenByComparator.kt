/*
 * Compares by thenBy first; only a tie there falls back to plain lexicographic order.
 */
package org.dalratra.net

class FetchOrderThenByComparator(private val thenBy: Comparator<String>) : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        val c = thenBy.compare(o1, o2)
        if (c != 0) return c
        // With FetchOrderKeyComparator as thenBy, "msg-10" and "msg-9" tie, then sort
        // lexicographically: "msg-10" first.
        return compareValues(o1, o2)
    }
}
